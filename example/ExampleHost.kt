// Plays the host app: hands in a Callback, then reports one impression per value of -Dmax (USD) and -Dadmob (micros).
import android.os.Bundle
import com.adsdk.oxdiscoveryplugin.Callback
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        OxDiscoveryPlugin.callback = object : Callback {
            // Each remote-config lookup reads the JVM system property of the same name and parses
            // it as a Double, so thresholds can be set with -D flags; with no such property the
            // plugin's fallback is returned.
            override fun getRcDouble(key: String, fallback: Double) =
                System.getProperty(key)?.toDouble() ?: fallback
            override fun onBeforeTrackingEvent(eventName: String) {}
            override fun onEventTracked(eventName: String, params: Bundle) = println("event $eventName $params")
            override fun onEventTrackedRevenue(mediation: String, params: Bundle) = println("revenue $mediation $params")
            override fun onDailyLevelChanged(level: Int) = println("daily level $level")
        }
        val context = RuntimeEnvironment.getApplication()
        values("max").forEach {
            OxDiscoveryPlugin.logMaxImpressionRevenue(context, "main_menu", it.toDouble(), "US", "max-unit-1",
                "AppLovin", "network-placement", "creative-1", null, "INTER", 1)
        }
        values("admob").forEach {
            // Each value is parsed as a whole number of micros.
            OxDiscoveryPlugin.logAdmobImpressionRevenue(context, "level_end", "admob-unit-1", "REWARDED", "AdMob", it.toLong(), 3, 1)
        }
    }

    /**
     * Reads the property with an empty default, splits on commas and drops blank pieces, so
     * -Dmax=0.01,,0.5 yields two values and an unset property yields none, reporting nothing.
     */
    private fun values(name: String) = System.getProperty(name, "").split(',').filter { it.isNotBlank() }
}
