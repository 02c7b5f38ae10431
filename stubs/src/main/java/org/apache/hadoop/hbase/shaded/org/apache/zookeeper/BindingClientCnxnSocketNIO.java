/*
 * Stand-in for the client socket of the modified ZooKeeper that the helpers in
 * common/whitelist were written for: the stock NIO client socket of the relocated ZooKeeper 3.5.7,
 * which binds each new socket through ClientBindingHelper (zookeeper.client.bind.address,
 * zookeeper.client.bind.port.range) before it connects. A client selects it with
 * zookeeper.clientCnxnSocket=org.apache.hadoop.hbase.shaded.org.apache.zookeeper.BindingClientCnxnSocketNIO.
 */
package org.apache.hadoop.hbase.shaded.org.apache.zookeeper;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.client.ZKClientConfig;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.whitelist.ClientBindingHelper;

public class BindingClientCnxnSocketNIO extends ClientCnxnSocketNIO {
    private final ClientBindingHelper bindingHelper;

    BindingClientCnxnSocketNIO(ZKClientConfig clientConfig) throws IOException {
        super(clientConfig);
        this.bindingHelper = new ClientBindingHelper(clientConfig);
    }

    @Override
    SocketChannel createSock() throws IOException {
        SocketChannel sock = super.createSock();
        bindingHelper.bind(sock.socket());
        return sock;
    }
}
