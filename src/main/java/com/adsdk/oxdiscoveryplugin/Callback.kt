/*
 * Declares the hooks a host app implements to supply remote config doubles and observe tracked
 * events.
 */
package com.adsdk.oxdiscoveryplugin

import android.os.Bundle

interface Callback {
     fun getRcDouble(key:String, fallback:Double):Double
     fun onBeforeTrackingEvent(eventName:String)
     fun onEventTracked(eventName:String, params:Bundle)
     fun onEventTrackedRevenue(mediation:String, params:Bundle)
     fun onDailyLevelChanged(level:Int)
}
