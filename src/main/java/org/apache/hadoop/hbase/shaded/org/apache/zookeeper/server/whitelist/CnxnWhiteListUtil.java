package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.whitelist;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.whitelist.PortRange;

/**
 * Parses the connection white list settings.
 */
public class CnxnWhiteListUtil {
    private static final int MAX_PORT = 65535;

    /**
     * Parses a range written "start-end", e.g. "22110-22119"; both ends are valid ports and the
     * start is not above the end.
     *
     * @throws IllegalArgumentException if the value is not such a range
     */
    public static PortRange getPortRange(String value) {
        // A negative number adds parts: "-5-10" splits into "", "5" and "10" and fails the length
        // check.
        String[] ports = value.trim().split("-");
        if (ports.length != 2) {
            throw new IllegalArgumentException("Port range " + value + " is not of the form start-end");
        }
        int start;
        int end;
        try {
            start = Integer.parseInt(ports[0].trim());
            end = Integer.parseInt(ports[1].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Port range " + value + " has a port that is not a number", e);
        }
        // Together with start <= end, this keeps both ends within 1 to 65535.
        if (start < 1 || end > MAX_PORT || start > end) {
            throw new IllegalArgumentException("Port range " + value + " is not within 1-" + MAX_PORT + " in order");
        }
        return new PortRange(start, end);
    }
}
