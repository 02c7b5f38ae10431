package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.whitelist;

/**
 * The implementation of client bind port provider. It distributes the client's socket
 * across the whole bind port list in the range.
 */
public class ClientBindPortProvider {
    private final PortRange portRange;
    private int currentIndex = -1;

    public ClientBindPortProvider(PortRange portRange) {
        this.portRange = portRange;
    }

    /**
     * Client socket distributes the port bind across the whole range.
     *
     * @return the next port
     */
    public synchronized int getPort() {
        // Starts at -1 so the first call returns the start port, then cycles; with start 5000 and
        // size 3 the ports run 5000, 5001, 5002, 5000.
        currentIndex = ((currentIndex + 1) % portRange.size());
        return portRange.getStartPort() + currentIndex;
    }

    /**
     * Returns the latest port.
     *
     * @return the latest port
     */
    public synchronized int getCurrentPort() {
        // Before any getPort() call, reports the start port rather than start minus one.
        if (currentIndex == -1) {
            return portRange.getStartPort();
        }

        return portRange.getStartPort() + currentIndex;
    }

    public int size() {
        return portRange.size();
    }

    public PortRange getPortRange() {
        return portRange;
    }
}
