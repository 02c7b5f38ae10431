package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.StatsTrack;

public class QuotaStats {
    private StatsTrack quotaLimit;
    private StatsTrack quotaStats;

    /**
     * Holds the limit and the current usage side by side so callers can compare them.
     */
    public QuotaStats(StatsTrack quotaLimit, StatsTrack quotaStats) {
        this.quotaLimit = quotaLimit;
        this.quotaStats = quotaStats;
    }

    /**
     * Return the limit set on the zNode.
     *
     * @return the quota set on the zNode
     */
    public StatsTrack getQuotaLimit() {
        return quotaLimit;
    }

    /**
     * Return the stats set on the zNode.
     *
     * @return the stats set on the zNode
     */
    public StatsTrack getQuotaStats() {
        return quotaStats;
    }
}
