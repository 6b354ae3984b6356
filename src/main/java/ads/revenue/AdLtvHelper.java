/*
 * Parses a JSON string into an IaaValueLtv holding six top-percentile flags, and keeps a list of
 * eight event names alongside. A null or empty string returns the all-true defaults; otherwise
 * each flag is read from its own key.
 */
package ads.revenue;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdLtvHelper {
    public static final List<String> eventNames = CollectionsKt.mutableListOf("AdLTV_OneDay_Top10Percent",
                "AdLTV_OneDay_Top20Percent", "AdLTV_OneDay_Top30Percent",
                "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent",
                "AdLTV_OneDay_Top60Percent", "Ad_Impression_Revenue", "Total_Ads_Revenue_001");

    /**
     * Missing keys read as false through optBoolean, so {"top10":true} enables only top10, and
     * malformed text throws JSONException from the JSONObject constructor.
     */
    public static IaaValueLtv parseIaaValueLtv(String str) throws JSONException {
        IaaValueLtv iaaValueLtv = new IaaValueLtv();
        if (str == null || str.length() == 0) {
            return iaaValueLtv;
        }
        JSONObject jsonObject = new JSONObject(str);
        iaaValueLtv.top10Enabled = jsonObject.optBoolean("top10");
        iaaValueLtv.top20Enabled = jsonObject.optBoolean("top20");
        iaaValueLtv.top30Enabled = jsonObject.optBoolean("top30");
        iaaValueLtv.top40Enabled = jsonObject.optBoolean("top40");
        iaaValueLtv.top50Enabled = jsonObject.optBoolean("top50");
        iaaValueLtv.top60Enabled = jsonObject.optBoolean("top60");

        return iaaValueLtv;
    }
}
