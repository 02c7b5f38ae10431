/*
 * Reads the client bind address and bind port range from the client configuration once, at
 * construction, and uses them to bind sockets passed to bind. Bad values are logged and ignored,
 * not thrown. The port range is read first because, when a range is set but no address is, the
 * wildcard address is chosen.
 */
package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.whitelist;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.client.ZKClientConfig;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.whitelist.CnxnWhiteListUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client binding helper.
 */
public class ClientBindingHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ClientBindingHelper.class);
    private InetAddress clientBindAddress;
    private ClientBindPortProvider bindPortProvider;

    public ClientBindingHelper(ZKClientConfig config) {
        // Must run before initClientBindAddress, which checks bindPortProvider to decide on the
        // wildcard fallback.
        initClientBindingPort(config);
        initClientBindAddress(config);
    }

    private void initClientBindAddress(ZKClientConfig config) {
        String clientBindAddressProp = config.getProperty("zookeeper.client.bind.address");
        if (null != clientBindAddressProp) {
            try {
                clientBindAddress = InetAddress.getByName(clientBindAddressProp);
                LOG.info("{} configured value is {}.", "zookeeper.client.bind.address",
                        clientBindAddressProp);
            } catch (UnknownHostException e) {
                LOG.warn("The value configured {} for {} is not correct.  "
                                + "Going with the default, client will bind on any available address",
                        clientBindAddressProp, "zookeeper.client.bind.address");
            }
        } else {
            LOG.info("{} is not configured.", "zookeeper.client.bind.address");
            if (null != bindPortProvider) {
                // A port range without an address still needs an address to bind to, so the
                // wildcard address is used; without a range the address stays null and no binding
                // happens.
                clientBindAddress = new InetSocketAddress(0).getAddress();
                LOG.info("Client will bind on ip {}", clientBindAddress.getHostAddress());
            }
        }
    }

    private void initClientBindingPort(ZKClientConfig config) {
        String clientBindPortProp = config.getProperty("zookeeper.client.bind.port.range");
        if (null != clientBindPortProp) {
            LOG.info("{} configured value is {}.", "zookeeper.client.bind.port.range",
                    clientBindPortProp);
            PortRange portRange = null;
            try {
                portRange = CnxnWhiteListUtil.getPortRange(clientBindPortProp);

                // A single port still works, but every socket then binds to that same port.
                if (portRange.size() == 1) {
                    LOG.warn("There is only one port in the configured value of the property {}, "
                                    + "at least two ports should be configured.",
                            "zookeeper.client.bind.port.range");
                }
            } catch (IllegalArgumentException e) {
                // The range is dropped, so bindPortProvider stays null and the OS picks ports.
                LOG.error("The configured value {} for property {} is not correct. "
                        + "It is being ignored.", clientBindPortProp,
                        "zookeeper.client.bind.port.range", e);
            }

            if (null != portRange) {
                bindPortProvider = new ClientBindPortProvider(portRange);
            }
        } else {
            LOG.info("{} is not configured.", "zookeeper.client.bind.port.range");
        }
    }

    public InetAddress getClientBindAddress() {
        return clientBindAddress;
    }

    public ClientBindPortProvider getBindPortProvider() {
        return bindPortProvider;
    }

    public void bind(Socket sock) throws IOException {
        // If the address was never set, whether unconfigured or unresolvable, the socket is left
        // unbound even when a port range exists.
        if (null != clientBindAddress) {
            // Port 0 lets the OS choose; otherwise ports rotate through the range, e.g. start
            // 20000 with size 3 gives 20000, 20001, 20002, then 20000 again.
            int bindPort = null == bindPortProvider ? 0 : bindPortProvider.getPort();
            InetSocketAddress bindpoint = new InetSocketAddress(clientBindAddress, bindPort);
            LOG.debug("socket bind IP = {}, bind port = {}", clientBindAddress, bindPort);
            sock.bind(bindpoint);
        }
    }
}
