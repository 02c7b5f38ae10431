package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common;

public class ZNodeUsage {
    private int nodeCount;
    private long dataSize;

    /**
     * Node count and data size come from a single usage calculation over zNodes.
     */
    public ZNodeUsage(int nodeCount, long dataSize) {
        this.nodeCount = nodeCount;
        this.dataSize = dataSize;
    }

    /**
     * Return the number of nodes found in this calculation
     *
     * @return number of nodes found
     */
    public int getNodeCount() {
        return nodeCount;
    }

    /**
     * Return the data usage for this calculation
     *
     * @return usage of ZNodes in bytes
     */
    public long getDataSize() {
        return dataSize;
    }

}
