/*
 * Keeps a running total of ad revenue for each calendar day and turns it into analytics events.
 * Revenue arrives as a Long that is divided by 1,000,000 to get the reported USD amount. Each
 * trackRevenue call first rolls or extends the stored daily total. It then fires each one-day tier
 * event at most once per day, using flags that saveLtvState persists as JSON. Finally it feeds two
 * carry-over counters, which emit a revenue event once they pass a fixed or remote-configured
 * amount. All state lives in RevenuePrefs.prefs, so RevenuePrefs.initPrefs must run before any
 * call here.
 */
package ads.revenue

import android.content.Context
import android.os.Bundle
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

object AdRevenueTracker {

    fun trackRevenue(context: Context, revenue: Long) {
        // The reads below use literal keys that must stay equal to the private key constants in
        // RevenuePrefs. This line throws if initPrefs has not run, because prefs is lateinit.
        val prefs = RevenuePrefs.prefs

        // ========== iaa_value + iaa_last_time ==========
        val last = prefs.getLong("iaa_value", 0)
        val now = System.currentTimeMillis()
        // Holds the time of the day's first call, because it is rewritten only on the first call
        // ever or when the date changes.
        val lastTime = prefs.getLong("iaa_last_time", -1)
        var isTheSameDay = false

        // On the first call ever, the stored total (0 by default) is treated as today's and added
        // to.
        if (lastTime == -1L) {
            RevenuePrefs.setIaaLastTime(now)
            isTheSameDay = true
        } else {
            try {
                // Both timestamps are reduced to yyyy-MM-dd in the device's default time zone, so
                // "same day" means the same local calendar date.
                val format = SimpleDateFormat("yyyy-MM-dd")
                val lastDate = format.parse(format.format(Date(lastTime)))
                val lastCal = Calendar.getInstance()
                lastCal.time = lastDate

                val nowDate = format.parse(format.format(Date()))
                val nowCal = Calendar.getInstance()
                nowCal.time = nowDate

                isTheSameDay = nowCal.get(Calendar.YEAR) == lastCal.get(Calendar.YEAR) &&
                        nowCal.get(Calendar.MONTH) == lastCal.get(Calendar.MONTH) &&
                        nowCal.get(Calendar.DATE) == lastCal.get(Calendar.DATE)

                if (!isTheSameDay) {
                    RevenuePrefs.setIaaLastTime(now)
                }
            } catch (e: Exception) {
                // If formatting or parsing throws, isTheSameDay stays false. The total then
                // restarts from this revenue and the tier flags are cleared, while iaa_last_time
                // keeps its old value.
                e.printStackTrace()
            }
        }

        // On the same day the revenue accumulates, saturating at Long.MAX_VALUE;
        // on a new day the total and the LTV flags start over.
        val total = if (isTheSameDay) {
            // Example: last = 300,000 and revenue = 50,000 gives 350,000.
            if (Long.MAX_VALUE - last >= revenue) {
                last + revenue
            } else {
                Long.MAX_VALUE
            }
        } else {
            // Removes the stored flag JSON, so today's flags come from whatever
            // AdLtvHelper.parseIaaValueLtv returns for a missing string.
            saveLtvState(null)
            revenue
        }
        RevenuePrefs.setIaaValue(total)

        // ========== remote config ==========
        val iaaTop10Percent = OxDiscoveryPlugin.getRcDouble("s_ad_top10percent", 0.4)
        val iaaTop20Percent = OxDiscoveryPlugin.getRcDouble("s_ad_top20percent", 0.3)
        val iaaTop30Percent = OxDiscoveryPlugin.getRcDouble("s_ad_top30percent", 0.2)
        val iaaTop40Percent = OxDiscoveryPlugin.getRcDouble("s_ad_top40percent", 0.10)
        val iaaTop50Percent = OxDiscoveryPlugin.getRcDouble("s_ad_top50percent", 0.08)
        val iaaTop60Percent = OxDiscoveryPlugin.getRcDouble("s_ad_top60percent", 0.05)

        // ========== log iaa event ==========
        if (total > 0L) {

        // Any parse failure falls back to a default-constructed IaaValueLtv.
        val ltvValue: IaaValueLtv = try {
            AdLtvHelper.parseIaaValueLtv(prefs.getString("iaa_ltv_value", null))
        } catch (e: Exception) {
            IaaValueLtv()
        }
        val params = Bundle()
        // All three amount keys carry the same daily total in USD; for example, 350,000 becomes
        // 0.35.
        params.putDouble("Ad_User_Revenue", (total.toDouble() / 1000000))
        params.apply {
            putDouble("value", (total.toDouble() / 1000000))
            putDouble("revenue", (total.toDouble() / 1000000))
            putString("currency", "USD")
        }

        // Tiers are checked from the lowest default threshold upward and independently, so one
        // call can fire several. Example with the defaults and all flags set: a total of 350,000
        // passes top60 through top20 but not top10 (0.4 × 1,000,000 = 400,000), so five events
        // fire. Each cleared flag is saved before the next tier is checked.
        if ((iaaTop60Percent != 0.0) && (total > iaaTop60Percent * 1000000) && ltvValue.top60Enabled) {
            OxDiscoveryPlugin.trackEvent(context, "AdLTV_OneDay_Top60Percent", params)
            ltvValue.top60Enabled = false
            saveLtvState(ltvValue)
            // The top60, top50 and top40 tiers report level 1, while top30, top20 and top10 report
            // level 2.
            OxDiscoveryPlugin.onDailyLevelChanged(1)
        }
        if ((iaaTop50Percent != 0.0) && (total > iaaTop50Percent * 1000000) && ltvValue.top50Enabled) {
            OxDiscoveryPlugin.trackEvent(context, "AdLTV_OneDay_Top50Percent", params)
            ltvValue.top50Enabled = false
            saveLtvState(ltvValue)
            OxDiscoveryPlugin.onDailyLevelChanged(1)
        }
        if ((iaaTop40Percent != 0.0) && (total > iaaTop40Percent * 1000000) && ltvValue.top40Enabled) {
            OxDiscoveryPlugin.trackEvent(context, "AdLTV_OneDay_Top40Percent", params)
            ltvValue.top40Enabled = false
            saveLtvState(ltvValue)
            OxDiscoveryPlugin.onDailyLevelChanged(1)
        }
        if ((iaaTop30Percent != 0.0) && (total > iaaTop30Percent * 1000000) && ltvValue.top30Enabled) {
            OxDiscoveryPlugin.trackEvent(context, "AdLTV_OneDay_Top30Percent", params)
            ltvValue.top30Enabled = false
            saveLtvState(ltvValue)
            OxDiscoveryPlugin.onDailyLevelChanged(2)
        }
        if ((iaaTop20Percent != 0.0) && (total > iaaTop20Percent * 1000000) && ltvValue.top20Enabled) {
            OxDiscoveryPlugin.trackEvent(context, "AdLTV_OneDay_Top20Percent", params)
            ltvValue.top20Enabled = false
            saveLtvState(ltvValue)
            OxDiscoveryPlugin.onDailyLevelChanged(2)
        }
        if ((iaaTop10Percent != 0.0) && (total > iaaTop10Percent * 1000000) && ltvValue.top10Enabled) {
            OxDiscoveryPlugin.trackEvent(context, "AdLTV_OneDay_Top10Percent", params)
            ltvValue.top10Enabled = false
            saveLtvState(ltvValue)
            OxDiscoveryPlugin.onDailyLevelChanged(2)
        }
        } // Only log the event if revenue is greater than 0

        // ========== log troas event ==========
        val next = (prefs.getFloat("troas_cache_001", 0.0f) + revenue.toDouble() / 1000000).toFloat()
        // This counter adds the raw revenue of every call rather than the daily total, runs even
        // when total is 0, and is not reset by the day change. Example: a cache of 0.007 plus
        // revenue 4,000 (0.004) gives 0.011, which is emitted and the cache is zeroed. A sum below
        // 0.01 is stored for the next call.
        if (next >= 0.01) {
            val eventName = "Total_Ads_Revenue_001"
            val params = Bundle()
            params.putDouble("value", next.toDouble())
            params.putDouble("revenue", next.toDouble())
            params.putString("currency", "USD")
            OxDiscoveryPlugin.trackEvent(context, eventName, params)
            RevenuePrefs.setTroasCache(0f)
        } else {
            RevenuePrefs.setTroasCache(next)
        }
        // ========== log troas_fb event ==========
        val fbThreshold = OxDiscoveryPlugin.getRcDouble("adsdk_fb_threshold", 0.0)
        // Without a positive remote threshold the method returns before touching troas_cache_fb,
        // so that counter keeps its value.
        if (fbThreshold <= 0.0)
            return

        val fbNext = (prefs.getFloat("troas_cache_fb", 0.0f) + revenue.toDouble() / 1000000).toFloat()
        // Same carry-over rule as above, but the limit is the remote-configured threshold.
        if (fbNext >= fbThreshold) {
            val eventName = "total_ads_revenue_fb"
            val params = Bundle()
            params.putDouble("value", fbNext.toDouble())
            params.putDouble("revenue", fbNext.toDouble())
            params.putString("currency", "USD")
            OxDiscoveryPlugin.trackEvent(context, eventName, params)
            RevenuePrefs.setTroasFbCache(0f)
        } else {
            RevenuePrefs.setTroasFbCache(fbNext)
        }
    }

    // ========== shared preference ==========
    fun saveLtvState(ltvValue: IaaValueLtv?) {
        // Writes all six flags as one JSON object under iaa_ltv_value. Passing null removes the
        // key instead, which the day rollover uses to reset every tier.
        if (ltvValue != null) {
            // Create JSON accumulation of flag states
            val jsonObject = JSONObject()
            jsonObject.put("top10", ltvValue.top10Enabled)
            jsonObject.put("top20", ltvValue.top20Enabled)
            jsonObject.put("top30", ltvValue.top30Enabled)
            jsonObject.put("top40", ltvValue.top40Enabled)
            jsonObject.put("top50", ltvValue.top50Enabled)
            jsonObject.put("top60", ltvValue.top60Enabled)
            RevenuePrefs.setIaaLtvValue(jsonObject.toString())
        } else {
            RevenuePrefs.setIaaLtvValue(null)
        }
    }
}
