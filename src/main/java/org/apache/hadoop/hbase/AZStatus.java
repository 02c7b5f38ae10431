/*
 * Holds the status of one availability zone: its name, a health string, live and dead node counts,
 * and a list of server entries, each with a server name, an online flag and a region count. Values
 * are set once in the constructors and read through getters. The toString methods nest, so the
 * zone's string includes each server entry's string.
 */
package org.apache.hadoop.hbase;

import java.util.List;

import org.apache.yetus.audience.InterfaceAudience;
import org.apache.yetus.audience.InterfaceStability;

/**
 * a Record for AvailableZone Information
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class AZStatus {
    private String azName;

    private String azHealthStatus;

    /**
     * The counts are taken as given, and nothing checks them against serverDetails.
     */
    private int liveNodeCount;

    private int deadNodeCount;

    private List<AZServerDetail> serverDetails;

    /**
     * The list comes before the two counts here, unlike the field order. The list reference is
     * stored as passed, so the getter returns that same list.
     */
    public AZStatus(String azName, String azHealthStatus, List<AZServerDetail> serverDetails,
                           int liveNodeCount, int deadNodeCount) {
        this.azName = azName;
        this.azHealthStatus = azHealthStatus;
        this.serverDetails = serverDetails;
        this.liveNodeCount = liveNodeCount;
        this.deadNodeCount = deadNodeCount;
    }

    public String getAzName() {
        return azName;
    }

    public String getAzHealthStatus() {
        return azHealthStatus;
    }

    public List<AZServerDetail> getServerDetails() {
        return serverDetails;
    }

    public int getLiveNodeCount() {
        return liveNodeCount;
    }

    public int getDeadNodeCount() {
        return deadNodeCount;
    }

    /**
     * the server status information in available zone
     */
    public static class AZServerDetail {
        private ServerName sn;

        /**
         * True means online. isServerOnline returns it, and toString prints it as "Live" or
         * "Dead".
         */
        private boolean serverStatus;

        private int regionCount;

        public AZServerDetail(ServerName sn, boolean serverStatus, int regionCount) {
            this.sn = sn;
            this.serverStatus = serverStatus;
            this.regionCount = regionCount;
        }

        public ServerName getServerName() {
            return sn;
        }

        public boolean isServerOnline() {
            return serverStatus;
        }

        public int getRegionCount() {
            return regionCount;
        }

        @Override
        public String toString() {
            // For example, an online server with 3 regions prints
            // "AZServerDetail{serverName=<name>, serverStatus=Live, regionCount=3}".
            return "AZServerDetail{" +
                "serverName=" + sn +
                ", serverStatus=" + (serverStatus ? "Live" : "Dead") +
                ", regionCount=" + regionCount +
                '}';
        }
    }

    @Override
    public String toString() {
        return "AZStatus{" +
            "azName='" + azName + '\'' +
            ", azHealthStatus='" + azHealthStatus + '\'' +
            ", liveNodeCount=" + liveNodeCount +
            ", deadNodeCount=" + deadNodeCount +
            ", serverDetails=" + serverDetails +
            '}';
    }
}
