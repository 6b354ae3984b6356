/*
 * Drives OxDiscoveryPlugin through its static entry points and checks three outputs: calls
 * recorded by Host, event names the FirebaseAnalytics stub writes to the log, and values in
 * RevenuePrefs' preferences. Before each test the host becomes the callback and RevenuePrefs.prefs
 * is nulled by reflection, so no test sees the preferences object of the one before.
 */
package com.adsdk.oxdiscoveryplugin

import ads.revenue.AdLtvHelper
import ads.revenue.RevenuePrefs
import android.os.Bundle
import android.preference.PreferenceManager
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OxDiscoveryPluginTest {
    /**
     * Records each callback in call order; getRcDouble answers from rc, else the fallback, so an
     * empty rc leaves every threshold at the plugin's default.
     */
    private class Host : Callback {
        val rc = HashMap<String, Double>()
        val before = ArrayList<String>()
        val events = ArrayList<Pair<String, Bundle>>()
        val revenues = ArrayList<Pair<String, Bundle>>()
        val levels = ArrayList<Int>()
        override fun getRcDouble(key: String, fallback: Double) = rc[key] ?: fallback
        override fun onBeforeTrackingEvent(eventName: String) { before += eventName }
        override fun onEventTracked(eventName: String, params: Bundle) { events += eventName to params }
        override fun onEventTrackedRevenue(mediation: String, params: Bundle) { revenues += mediation to params }
        override fun onDailyLevelChanged(level: Int) { levels += level }
        fun names() = events.map { it.first }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val host = Host()

    @Before
    fun reset() {
        OxDiscoveryPlugin.callback = host
        RevenuePrefs::class.java.getField("prefs").set(null, null)
    }

    /**
     * The stub logs "logEvent <name> <params>", so the second space-separated word is the event
     * name, in the order events reached Firebase.
     */
    private fun firebase() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.split(' ')[1] }
    private fun prefs() = RevenuePrefs.prefs
    /**
     * Passes placement "ad_pl" and core level 3, which the first test reads back from the event
     * params.
     */
    private fun max(usd: Double) =
        OxDiscoveryPlugin.logMaxImpressionRevenue(context, "menu", usd, "US", "unit", "net", "np", "cr", "ad_pl", "BANNER", 3)
    /**
     * Passes a null placement and revenue in micros; the 2 after micros shows up as precisionType
     * "2".
     */
    private fun admob(micros: Long) =
        OxDiscoveryPlugin.logAdmobImpressionRevenue(context, null, "unit", "REWARDED", "net", micros, 2, 1)

    @Test
    fun maxImpressionIsLoggedTrackedAndReported() {
        max(0.0025)
        assertEquals(listOf("Ad_Impression_Revenue"), firebase())
        val params = host.events[0].second
        assertEquals("ad_pl", params.getString("placement"))
        assertEquals("MAX", params.getString("ad_platform"))
        assertEquals("USD", params.getString("currency"))
        assertEquals(3, params.getInt("core_level"))
        assertEquals(0.0025, params.getDouble("value"), 1e-9)
        // The daily total is kept in micros: 0.0025 USD × 1,000,000 = 2500.
        assertEquals(2500L, prefs().getLong("iaa_value", 0))
        assertEquals(listOf("Max" to params), host.revenues)
    }

    @Test
    fun admobImpressionIsLoggedTrackedAndReported() {
        admob(25000)
        assertEquals("Ad_Impression_Revenue", firebase()[0])
        val params = host.events[0].second
        assertFalse(params.containsKey("placement"))
        assertEquals("2", params.getString("precisionType"))
        assertEquals("AdMob", params.getString("ad_platform"))
        // AdMob reports micros, so 25000 becomes 0.025 USD in the params while the stored total
        // keeps 25000.
        assertEquals(0.025, params.getDouble("revenue"), 1e-9)
        assertEquals(25000L, prefs().getLong("iaa_value", 0))
        assertEquals(listOf("Admob" to params), host.revenues)
    }

    @Test
    fun nullContextTracksNothing() {
        OxDiscoveryPlugin.logMaxImpressionRevenue(null, "menu", 1.0, null, null, null, null, null, null, null, 1)
        OxDiscoveryPlugin.logAdmobImpressionRevenue(null, "menu", null, null, null, 1000000, 0, 1)
        assertTrue(host.before.isEmpty() && host.events.isEmpty() && host.revenues.isEmpty() && firebase().isEmpty())
    }

    @Test
    fun dailyTiersFireOnceADayInOrderWithTheirLevels() {
        // With this threshold at 0.0 the Top50 tier is expected not to fire, which is why it is
        // missing from the list below.
        host.rc["s_ad_top50percent"] = 0.0
        max(0.5)
        val tiers = listOf("Top60", "Top40", "Top30", "Top20", "Top10").map { "AdLTV_OneDay_${it}Percent" }
        assertEquals(tiers, host.names().filter { it.startsWith("AdLTV") })
        // Each tier reports a daily level in the same order: Top60 and Top40 give 1, Top30 to
        // Top10 give 2.
        assertEquals(listOf(1, 1, 2, 2, 2), host.levels)
        assertEquals(0.5, host.events[1].second.getDouble("Ad_User_Revenue"), 1e-9)
        host.events.clear()
        max(0.5)
        assertTrue(host.names().none { it.startsWith("AdLTV") })
        assertEquals(1000000L, prefs().getLong("iaa_value", 0))
    }

    @Test
    fun newDayResetsTotalAndTiersButKeepsTroasCache() {
        RevenuePrefs.initPrefs(context)
        // Backdating the last time by two days makes the next log a new day, so the seeded 900000
        // total and "{}" tier state are dropped and only 60000 remains.
        RevenuePrefs.setIaaLastTime(System.currentTimeMillis() - 2 * 86400000L)
        RevenuePrefs.setIaaValue(900000)
        RevenuePrefs.setIaaLtvValue("{}")
        RevenuePrefs.setTroasCache(0.005f)
        max(0.06)
        assertEquals(60000L, prefs().getLong("iaa_value", 0))
        assertEquals(listOf("Ad_Impression_Revenue", "AdLTV_OneDay_Top60Percent", "Total_Ads_Revenue_001"), host.names())
        // The sub-cent cache survives the day change: 0.005 cached plus 0.06 gives the 0.065 sent.
        assertEquals(0.065, host.events[2].second.getDouble("value"), 1e-6)
    }

    @Test
    fun dailyTotalSaturatesAtLongMax() {
        RevenuePrefs.initPrefs(context)
        RevenuePrefs.setIaaLastTime(System.currentTimeMillis())
        // Adding 100 micros would pass Long.MAX_VALUE, so the total is expected to stop there
        // rather than wrap negative.
        RevenuePrefs.setIaaValue(Long.MAX_VALUE - 10)
        admob(100)
        assertEquals(Long.MAX_VALUE, prefs().getLong("iaa_value", 0))
    }

    @Test
    fun troasCacheCarriesSubCentRevenueAndResetsAfterSending() {
        // Three 3000-micro impressions total 0.009 USD and stay cached; the fourth reaches 0.012,
        // is sent once and zeroes the cache.
        repeat(3) { admob(3000) }
        assertFalse(host.names().contains("Total_Ads_Revenue_001"))
        assertEquals(0.009f, prefs().getFloat("troas_cache_001", 0f), 1e-6f)
        admob(3000)
        val sent = host.events.filter { it.first == "Total_Ads_Revenue_001" }
        assertEquals(0.012, sent.single().second.getDouble("value"), 1e-6)
        assertTrue(firebase().contains("Total_Ads_Revenue_001"))
        assertEquals(0f, prefs().getFloat("troas_cache_001", -1f))
    }

    @Test
    fun fbEventFiresAtItsThresholdOutsideTheWhitelist() {
        // With a 0.05 threshold, one 0.03 impression is held back and the second reaches 0.06 and
        // is sent to the host only, never to Firebase.
        host.rc["adsdk_fb_threshold"] = 0.05
        max(0.03)
        assertFalse(host.names().contains("total_ads_revenue_fb"))
        max(0.03)
        assertEquals(0.06, host.events.single { it.first == "total_ads_revenue_fb" }.second.getDouble("value"), 1e-6)
        assertFalse(firebase().contains("total_ads_revenue_fb"))
        assertEquals(0f, prefs().getFloat("troas_cache_fb", -1f))
    }

    @Test
    fun fbEventIsOffAtZeroThreshold() {
        host.rc["adsdk_fb_threshold"] = 0.0
        max(1.0)
        assertFalse(host.names().contains("total_ads_revenue_fb"))
        assertFalse(prefs().contains("troas_cache_fb"))
    }

    @Test
    fun trackEventForwardsOnlyWhitelistedNamesButCallsBackForAll() {
        // Every name reaches onBeforeTrackingEvent and onEventTracked, but only the whitelisted
        // one is forwarded to Firebase.
        OxDiscoveryPlugin.trackEvent(context, "custom_event", Bundle())
        OxDiscoveryPlugin.trackEvent(context, "Total_Ads_Revenue_001", Bundle())
        assertEquals(listOf("custom_event", "Total_Ads_Revenue_001"), host.before)
        assertEquals(listOf("custom_event", "Total_Ads_Revenue_001"), host.names())
        assertEquals(listOf("Total_Ads_Revenue_001"), firebase())
    }

    @Test
    fun remoteConfigAsksTheHostElseFallsBack() {
        host.rc["key"] = 2.0
        assertEquals(2.0, OxDiscoveryPlugin.getRcDouble("key", 1.0), 0.0)
        OxDiscoveryPlugin.callback = null
        assertEquals(1.0, OxDiscoveryPlugin.getRcDouble("key", 1.0), 0.0)
    }

    @Test
    fun initPrefsCopiesTheOlderStoresOnce() {
        // Seeds the older stores with pref_-prefixed keys; initPrefs is expected to copy them into
        // "AdSdkDiscovery" without the prefix, add no keys they lacked, and set is_pref_migrated.
        val old = context.getSharedPreferences("MavlADSDK_sp", 0)
        old.edit().putLong("pref_iaa_value", 0).putString("pref_iaa_ltv_value", "{\"top10\":true}").commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("pref_TaichiTroasCache", 0.004f).commit()
        RevenuePrefs.initPrefs(context)
        val prefs = context.getSharedPreferences("AdSdkDiscovery", 0)
        assertEquals(0L, prefs.getLong("iaa_value", -1))
        assertEquals("{\"top10\":true}", prefs.getString("iaa_ltv_value", null))
        assertEquals(0.004f, prefs.getFloat("troas_cache_001", 0f))
        assertFalse(prefs.contains("iaa_last_time") || prefs.contains("troas_cache_fb"))
        assertTrue(prefs.getBoolean("is_pref_migrated", false))
        // A later change to the old store must not be copied again: reset clears the static prefs
        // so initPrefs runs a second time, and iaa_value stays 0.
        old.edit().putLong("pref_iaa_value", 7).commit()
        reset()
        RevenuePrefs.initPrefs(context)
        assertEquals(0L, prefs.getLong("iaa_value", -1))
    }

    @Test
    fun parseIaaValueLtvKeepsTiersOnForNoInputAndTurnsMissingKeysOff() {
        // Null and empty input parse to the same result with every tier on; a JSON object turns on
        // only the keys it holds, and text that is not JSON throws JSONException.
        assertEquals(AdLtvHelper.parseIaaValueLtv(null).toString(), AdLtvHelper.parseIaaValueLtv("").toString())
        assertTrue(AdLtvHelper.parseIaaValueLtv(null).run { top10Enabled && top60Enabled })
        val parsed = AdLtvHelper.parseIaaValueLtv("{\"top20\":true}")
        assertTrue(parsed.top20Enabled)
        assertFalse(parsed.top10Enabled || parsed.top30Enabled || parsed.top40Enabled || parsed.top50Enabled || parsed.top60Enabled)
        assertTrue(runCatching { AdLtvHelper.parseIaaValueLtv("not json") }.exceptionOrNull() is JSONException)
    }
}
