package org.apache.hadoop.hbase;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;

/**
 * Test helper: one standalone HBase 2.4.13 per test JVM (ZooKeeper, master and one region server
 * in-process), configured from conf/hbase-site.xml with a fresh root dir and ZooKeeper port.
 */
public final class StandaloneHBase {
    private static Configuration conf;
    private static Connection connection;
    private static LocalHBaseCluster cluster;

    private StandaloneHBase() {
    }

    /**
     * Starts the shared cluster on first use. Settings belong in conf/hbase-site.xml, with paths
     * under ${hbase.tmp.dir}, which is set here to a fresh directory.
     */
    public static synchronized Configuration start() throws Exception {
        // conf is assigned last, after the master has answered, so a start that throws leaves it
        // null and the next call starts over.
        if (conf != null) {
            return conf;
        }
        cluster = startCluster(1);
        Configuration c = cluster.getConfiguration();
        connection = ConnectionFactory.createConnection(c);
        // One round trip to the master, so a cluster that never comes up fails here rather than in
        // the first test that uses it.
        connection.getAdmin().listTableNames();
        conf = c;
        return conf;
    }

    /**
     * Starts a standalone HBase of its own, as the shared one is, with that many region servers and
     * the given settings (name, value, ...) over conf/hbase-site.xml; it stops with the JVM.
     */
    public static LocalHBaseCluster startCluster(int regionServers, String... settings) throws Exception {
        Configuration c = HBaseConfiguration.create();
        c.addResource(new Path(new File("conf/hbase-site.xml").getAbsolutePath()));
        // Settings are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < settings.length; i += 2) {
            c.set(settings[i], settings[i + 1]);
        }
        // Each cluster gets its own temporary directory, so clusters in one JVM never share a root
        // dir or ZooKeeper data.
        File dir = Files.createTempDirectory("hbase-test").toFile();
        c.set("hbase.tmp.dir", dir.getAbsolutePath());
        // The URI of an existing directory ends in "/", so this names a "root" subdirectory inside
        // it.
        c.set("hbase.rootdir", dir.toURI() + "root");
        MiniZooKeeperCluster zk = new MiniZooKeeperCluster(c);
        int port = zk.startup(new File(dir, "zookeeper"));
        // The ZooKeeper port is only known once it has started, and it must be in the
        // configuration before the servers are built.
        c.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, port);
        // Port 0 lets the system pick free ports, so several clusters can run in one JVM.
        c.setInt(HConstants.MASTER_PORT, 0);
        c.setInt(HConstants.REGIONSERVER_PORT, 0);
        DefaultMetricsSystem.setMiniClusterMode(true); // servers of one JVM name their metrics apart
        LocalHBaseCluster cluster = new LocalHBaseCluster(c, 1, regionServers);
        cluster.startup();
        // Nothing else stops a cluster; the hook shuts the servers down before their ZooKeeper.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cluster.shutdown();
            try {
                zk.shutdown();
            } catch (Exception ignored) {
                // the JVM is going down
            }
        }));
        return cluster;
    }

    /** The master of the shared cluster, not of another one that a test started. */
    public static synchronized HMaster master() throws Exception {
        start();
        return cluster.getActiveMaster();
    }

    public static synchronized Connection connection() throws Exception {
        start();
        return connection;
    }
}
