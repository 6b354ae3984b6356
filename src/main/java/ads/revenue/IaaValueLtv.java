/*
 * Holds six on/off flags for top-percentile tiers, all true on construction, and renders them as
 * text.
 */
package ads.revenue;

import java.io.Serializable;

public final class IaaValueLtv implements Serializable {
    public boolean top10Enabled;
    public boolean top20Enabled;
    public boolean top30Enabled;
    public boolean top40Enabled;
    public boolean top50Enabled;
    public boolean top60Enabled;

    /**
     * Defaults are true, so an object returned without parsing, as for a null or empty config
     * string, enables every tier; parsing then overwrites each flag.
     */
    public IaaValueLtv() {
        this.top10Enabled = true;
        this.top20Enabled = true;
        this.top30Enabled = true;
        this.top40Enabled = true;
        this.top50Enabled = true;
        this.top60Enabled = true;
    }

    @Override
    public final String toString() {
        // Produces text such as IaaValueLtv{top10=true, top20=false, ...} with the flags in
        // declared order.
        StringBuilder sb = new StringBuilder("IaaValueLtv{top10=");
        sb.append(this.top10Enabled);
        sb.append(", top20=");
        sb.append(this.top20Enabled);
        sb.append(", top30=");
        sb.append(this.top30Enabled);
        sb.append(", top40=");
        sb.append(this.top40Enabled);
        sb.append(", top50=");
        sb.append(this.top50Enabled);
        sb.append(", top60=");
        sb.append(this.top60Enabled);
        sb.append('}');
        return sb.toString();
    }
}
