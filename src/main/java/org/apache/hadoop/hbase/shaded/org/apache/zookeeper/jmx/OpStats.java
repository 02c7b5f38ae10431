/*
 * Accumulates packet counts and request latency for a server, fed by callers once per packet and
 * once per finished request. Latency keeps a running total, count, minimum and maximum, so the
 * average is derived on read, and latency and packet counters reset separately.
 */
package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.jmx;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.Request;

/**
 * A class to store statistics for server packet and latency data. This
 * class is not thread-safe.
 */
public class OpStats {

    private long packetsSent;
    private long packetsReceived;
    private long maxLatency;
    /**
     * Long.MAX_VALUE marks "no samples yet", so the first latency always becomes the minimum;
     * getMinLatency reports 0 while the sentinel is in place.
     */
    private long minLatency = Long.MAX_VALUE;
    private long totalLatency = 0;
    private long totalReqCount = 0;

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public long getMinLatency() {
        return minLatency == Long.MAX_VALUE ? 0L : minLatency;
    }

    public long getMaxLatency() {
        return maxLatency;
    }

    public long getAvgLatency() {
        if (totalReqCount != 0) {
            // Integer division truncates, e.g. a total of 10 over 3 requests gives 3.
            return totalLatency / totalReqCount;
        }
        return 0L;
    }

    public void updateLatency(Request request, long currentTime) {
        // Latency is measured from the request's creation time, in whatever time unit the caller's
        // currentTime shares with it.
        long latency = currentTime - request.createTime;
        totalLatency += latency;
        totalReqCount++;
        if (latency < minLatency) {
            minLatency = latency;
        }
        if (latency > maxLatency) {
            maxLatency = latency;
        }
    }

    public void resetLatency() {
        totalLatency = 0;
        totalReqCount = 0;
        maxLatency = 0;
        minLatency = Long.MAX_VALUE;
    }

    public void resetMaxLatency() {
        // Restarts the maximum from the current minimum rather than 0, or from 0 if there are no
        // samples.
        maxLatency = getMinLatency();
    }

    public void incrementPacketsReceived() {
        packetsReceived++;
    }

    public void incrementPacketsSent() {
        packetsSent++;
    }

    public void resetRequestCounters() {
        packetsReceived = 0;
        packetsSent = 0;
    }

    public void reset() {
        resetLatency();
        resetRequestCounters();
    }

    public long getTotalLatency() {
        return totalLatency;
    }

    public long getTotalRequestCount() {
        return totalReqCount;
    }

}
