package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.whitelist;

/**
 * An inclusive range of ports, from the start port to the end port.
 */
public class PortRange {
    private final int startPort;
    private final int endPort;

    public PortRange(int startPort, int endPort) {
        this.startPort = startPort;
        this.endPort = endPort;
    }

    public int getStartPort() {
        return startPort;
    }

    public int size() {
        // Example: 22110-22119 gives 10, since both ends are included.
        return endPort - startPort + 1;
    }
}
