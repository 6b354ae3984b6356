/*
 * Holds the SharedPreferences file that backs the revenue tracker's daily total, day marker, tier
 * flags and two carry-over counters, with one setter per key. initPrefs must be called before any
 * setter runs or AdRevenueTracker reads prefs. On its first run per install, initPrefs copies
 * values from two older preference stores and then marks the migration as done.
 */
package ads.revenue

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** Persists revenue-tracker state so it survives process death. */
object RevenuePrefs {
    private const val PREF_FILE = "AdSdkDiscovery"

    private const val KEY_IAA_VALUE = "iaa_value"
    private const val KEY_IAA_LAST_TIME = "iaa_last_time"
    private const val KEY_IAA_LTV_VALUE = "iaa_ltv_value"
    private const val KEY_TROAS_CACHE = "troas_cache_001"
    private const val KEY_TROAS_FB_CACHE = "troas_cache_fb"

    /**
     * Assigned only by initPrefs, so any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    fun initPrefs(context: Context) {
        // The guard makes repeated calls in one process do nothing, and the is_pref_migrated flag
        // makes the copy run once per install.
        if (!::prefs.isInitialized) {
            prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            if (!prefs.getBoolean("is_pref_migrated", false)) {
                val previousPrefs = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE)
                // The default passed here marks a missing key, so only values that were actually
                // stored get copied.
                val oldIaaValue = previousPrefs.getLong("pref_iaa_value", -9527)
                if (oldIaaValue != -9527L) setIaaValue(oldIaaValue)

                val oldIaaLastTime = previousPrefs.getLong("pref_iaa_last_time", -9527)
                if (oldIaaLastTime != -9527L) setIaaLastTime(oldIaaLastTime)

                val oldIaaLtvValue = previousPrefs.getString("pref_iaa_ltv_value", null)
                if (oldIaaLtvValue != null) setIaaLtvValue(oldIaaLtvValue)

                // The two counters are read from the app's default preferences rather than from
                // the older named file.
                val previousDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                val oldTroasCache = previousDefaultPrefs.getFloat("pref_TaichiTroasCache", -9527f)
                if (oldTroasCache != -9527f) setTroasCache(oldTroasCache)

                val oldTroasFbCache = previousDefaultPrefs.getFloat("pref_TaichiTroasFBCache", -9527f)
                if (oldTroasFbCache != -9527f) setTroasFbCache(oldTroasFbCache)

                // Written only after every copy has been issued.
                prefs.edit().putBoolean("is_pref_migrated", true).apply()
            }
        }
    }

    /**
     * Each setter opens its own editor and uses apply(), which updates the in-memory values at
     * once and writes to disk in the background.
     */
    fun setIaaValue(value: Long) = prefs.edit().putLong(KEY_IAA_VALUE, value).apply()
    fun setIaaLastTime(value: Long) = prefs.edit().putLong(KEY_IAA_LAST_TIME, value).apply()
    fun setIaaLtvValue(value: String?) {
        // Null removes the key, so a later getString returns its default.
        if (value == null) prefs.edit().remove(KEY_IAA_LTV_VALUE).apply()
        else prefs.edit().putString(KEY_IAA_LTV_VALUE, value).apply()
    }
    fun setTroasCache(value: Float) = prefs.edit().putFloat(KEY_TROAS_CACHE, value).apply()
    fun setTroasFbCache(value: Float) = prefs.edit().putFloat(KEY_TROAS_FB_CACHE, value).apply()
}
