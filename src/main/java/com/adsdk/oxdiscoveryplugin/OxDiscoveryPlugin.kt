/*
 * Turns ad impression revenue from MAX or AdMob into a shared Bundle of dollar-valued parameters,
 * then fans it out to three places. It goes to a tracking step that logs listed events to Firebase
 * Analytics, to AdRevenueTracker as micros, and to the host through Callback. The one mutable
 * callback field is the only shared state, and when it is null every hook is skipped. Both logging
 * methods need a non-null Context and initialize RevenuePrefs before anything is tracked.
 */
package com.adsdk.oxdiscoveryplugin

import ads.revenue.AdRevenueTracker
import ads.revenue.AdLtvHelper
import ads.revenue.RevenuePrefs
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

object OxDiscoveryPlugin {
    var callback:Callback?=null
    /**
     * The fallback is used only when no callback is registered, because a registered callback's
     * non-null answer is returned as is.
     */
    fun getRcDouble(key:String, fallback:Double):Double{
        return callback?.getRcDouble(key, fallback)
            ?: fallback
    }
    fun logMaxImpressionRevenue(
        context: Context?,
        placement: String?,
        adRevenue: Double,  // Revenue from Max in USD
        countryCode: String?,
        adUnitId: String?,
        networkName: String?,
        networkPlacement: String?,  // Network Placement from AppLovin
        creativeId: String?,
        adPlacement: String?,
        formatLabel: String?,
        coreLevel: Int
    ) {
        // A null context drops the whole impression, and no callback hook fires for it.
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        RevenuePrefs.initPrefs(context)
        // MAX reports dollars, so this scales them to micros, for example 0.0025 USD becomes
        // 2500.0. The Long passed to AdRevenueTracker later truncates any fractional micros.
        val micros = adRevenue * 1000000
        val params = Bundle()
        if (adUnitId != null) params.putString("adUnitIdentifier", adUnitId)
        if (networkName != null) params.putString("networkName", networkName)
        if (networkPlacement != null) params.putString("networkPlacement", networkPlacement)
        if (creativeId != null) params.putString("creativeIdentifier", creativeId)
        // The ad's own placement wins over the caller's placement when present
        params.putString("placement", if (!TextUtils.isEmpty(adPlacement)) adPlacement else placement)
        // The value is divided back to dollars, and both "value" and "revenue" carry the same
        // dollar amount.
        params.putDouble("value", micros / 1000000.0)
        params.putDouble("revenue", micros / 1000000.0)
        if (formatLabel != null) params.putString("adformat", formatLabel)
        if (countryCode != null) params.putString("country", countryCode)

        // Setup Params
        params.putString("ad_platform", "MAX")
        params.putString("currency", "USD")
        params.putInt("core_level", coreLevel)

        // Firebase Analytics
        trackEvent(context, "Ad_Impression_Revenue", params)

        // AdRevenueTracker
        AdRevenueTracker.trackRevenue(context, micros.toLong())

        // Receives the same Bundle that was already passed to trackEvent.
        trackEventRevenue("Max", params)
    }

    fun logAdmobImpressionRevenue(
        context: Context?,
        placement: String?,
        adUnitId: String?,
        formatName: String?,
        adNetwork: String?,
        valueMicros: Long,   // Revenue in Micros from Admob
        precisionType: Int,
        coreLevel: Int
    ) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        RevenuePrefs.initPrefs(context)

        // Track impression revenue
        val microsToDollar = valueMicros / 1000000.0
        val adRevenueParams = Bundle()
        adRevenueParams.putDouble("value", microsToDollar)
        adRevenueParams.putDouble("revenue", microsToDollar)
        if (placement != null) adRevenueParams.putString("placement", placement)
        adRevenueParams.putString("currency", "USD")
        // The precision type is stored as a string, unlike core_level, which is stored as an int.
        adRevenueParams.putString("precisionType", precisionType.toString())
        if (adNetwork != null) adRevenueParams.putString("networkName", adNetwork)
        if (adUnitId != null) adRevenueParams.putString("adUnitIdentifier", adUnitId)
        if (formatName != null) adRevenueParams.putString("adformat", formatName)

        // Setup Params
        adRevenueParams.putString("ad_platform", "AdMob")
        adRevenueParams.putInt("core_level", coreLevel)

        // Firebase Analytics
        trackEvent(context, "Ad_Impression_Revenue", adRevenueParams)

        // AdRevenueTracker
        AdRevenueTracker.trackRevenue(context, valueMicros)

        trackEventRevenue("Admob", adRevenueParams)
    }

    /**
     * Both callback hooks run even when the event is not in AdLtvHelper.eventNames or Firebase
     * throws, so the host sees every event name.
     */
    fun trackEvent(context: Context, eventName: String, params: Bundle) {
        callback?.onBeforeTrackingEvent(eventName)
        try {
            // Only whitelisted events are forwarded to Firebase
            if (AdLtvHelper.eventNames.contains(eventName)) {
                FirebaseAnalytics.getInstance(context).logEvent(eventName, params)
            }
        } catch (e: Exception) {
            // Swallowing the exception lets onEventTracked still run after a Firebase failure.
            e.printStackTrace()
        }
        callback?.onEventTracked(eventName, params)
    }

    fun trackEventRevenue(mediation:String, params:Bundle){
        callback?.onEventTrackedRevenue(mediation, params)
    }
    /**
     * Only relays the level to the callback, and nothing is stored here.
     */
    fun onDailyLevelChanged(level:Int){
        callback?.onDailyLevelChanged(level)
    }
}
