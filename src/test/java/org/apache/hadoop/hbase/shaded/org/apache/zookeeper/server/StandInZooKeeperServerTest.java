/*
 * Runs StandInZooKeeperServer in process on a free port, with number and byte quotas enforced, a
 * digest superuser id, and a root ACL set through system properties. The start method opens two
 * sessions. One is a plain user. The other adds digest auth and gets a "sasl" id attached on the
 * server side, so that it counts as the superuser. The tests share this one server and its data.
 * They cover writes to reserved /zookeeper paths, quota limits checked on writes and when quotas
 * are set, quota path validation against pending changes, binding a client to a fixed local port,
 * and the stats exposed through JMX. The stop method closes everything and clears the properties
 * again.
 */
package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.CreateMode;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.StatsTrack;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.Watcher;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.ZooDefs;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.ZooKeeper;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.client.ZKClientConfig;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.data.ACL;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.data.Id;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.whitelist.CnxnWhiteListUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StandInZooKeeperServerTest {
    /**
     * These are exactly the properties set in start. Clearing them in stop keeps them from leaking
     * into other tests in the same JVM.
     */
    private static final String[] PROPERTIES = { "zookeeper.enforce.number.quota", "zookeeper.enforce.byte.quota",
        "zookeeper.superUser", "zookeeper.root.node.permission" };

    private static ServerCnxnFactory factory;
    private static String admin;
    private static ZooKeeper user;
    private static ZooKeeper superUser;

    @BeforeClass
    public static void start() throws Exception {
        // The user:digest form that ZooKeeper compares digest ids against. It is reused as the
        // superuser name and in the root ACL.
        admin = DigestAuthenticationProvider.generateDigest("admin:secret");
        // With enforcement on, a write that exceeds a quota is refused with BadArgumentsException,
        // as the quota test expects.
        System.setProperty("zookeeper.enforce.number.quota", "true");
        System.setProperty("zookeeper.enforce.byte.quota", "true");
        System.setProperty("zookeeper.superUser", admin);
        // The entry without colons is skipped.
        System.setProperty("zookeeper.root.node.permission", "world:anyone:cdrw,nocolon,digest:" + admin + ":cdrwa");
        // A fresh directory each run, so no data tree from an earlier run is loaded.
        File dir = Files.createTempDirectory("standin-zk").toFile();
        // Port 0 lets the system pick a free port. The real port is read back through
        // factory.getLocalPort().
        factory = StandInZooKeeperServer.start(0, dir);
        user = connect(new ZKClientConfig());
        superUser = connect(new ZKClientConfig());
        // Digest auth alone does not grant superuser rights; the test
        // onlyTheSuperUserChangesReservedPaths shows this.
        superUser.addAuthInfo("digest", "admin:secret".getBytes());
        // stands in for a SASL login as zookeeper.superUser, which needs a JAAS set-up
        for (ServerCnxn cnxn : factory.getConnections()) {
            // The server-side connection is matched to the client session by session id, and only
            // that connection receives the extra id.
            if (cnxn.getSessionId() == superUser.getSessionId()) {
                // Adding this id to the server connection gives the session the same identity a
                // SASL login as the superuser would have.
                cnxn.addAuthInfo(new Id("sasl", admin));
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        user.close();
        superUser.close();
        // The server is fetched before the factory shuts down, so that both can be shut down, the
        // factory first.
        ZooKeeperServer zks = factory.getZooKeeperServer();
        factory.shutdown();
        zks.shutdown();
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    private static ZooKeeper connect(ZKClientConfig config) throws Exception {
        // Released on the first SyncConnected event, so connect returns only once the session is
        // established. The await has no timeout.
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper("localhost:" + factory.getLocalPort(), 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        }, config);
        connected.await();
        return zk;
    }

    private static void create(ZooKeeper zk, String path, byte[] data) throws Exception {
        // Nodes are created persistent and open to everyone, so any session can change them unless
        // the server itself refuses.
        zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /** Sets a quota the way the quota command does, through the limit and stats nodes. */
    private static void setQuota(String path, String limit) throws Exception {
        // A quota is a node at /zookeeper/quota plus the path, with a zookeeper_limits child and a
        // zookeeper_stats child. The parent must exist before its children are created.
        create(superUser, "/zookeeper/quota" + path, null);
        create(superUser, "/zookeeper/quota" + path + "/zookeeper_limits", limit.getBytes());
        // Stats start at zero, and the server is expected to keep them up to date from then on.
        create(superUser, "/zookeeper/quota" + path + "/zookeeper_stats", "count=0,bytes=0".getBytes());
    }

    @Test
    public void onlyTheSuperUserChangesReservedPaths() throws Exception {
        // A plain session may not create under the reserved /zookeeper tree.
        assertThrows(KeeperException.NoAuthException.class, () -> create(user, "/zookeeper/app", null));
        // a digest id equal to zookeeper.superUser is not the SASL login it names
        ZooKeeper digestAdmin = connect(new ZKClientConfig());
        digestAdmin.addAuthInfo("digest", "admin:secret".getBytes());
        // The digest session is refused even though its digest equals the zookeeper.superUser
        // value.
        assertThrows(KeeperException.NoAuthException.class, () -> create(digestAdmin, "/zookeeper/app", null));
        digestAdmin.close();
        // Only the session carrying the sasl superuser id may create under /zookeeper.
        create(superUser, "/zookeeper/app", null);
        // Changing the ACL, the data, or deleting a reserved node are refused too. Version -1
        // matches any version, so only authorization decides the outcome.
        assertThrows(KeeperException.NoAuthException.class,
            () -> user.setACL("/zookeeper/app", ZooDefs.Ids.READ_ACL_UNSAFE, -1));
        assertThrows(KeeperException.NoAuthException.class, () -> user.setData("/zookeeper/app", new byte[1], -1));
        superUser.setData("/zookeeper/app", new byte[1], -1);
        assertThrows(KeeperException.NoAuthException.class, () -> user.delete("/zookeeper/app", -1));
        superUser.delete("/zookeeper/app", -1);
        // /zookeeperapp shares the text prefix but is not under /zookeeper, so the plain user may
        // create it.
        create(user, "/zookeeperapp", null);

        // This is the ACL parsed from zookeeper.root.node.permission. world:anyone:cdrw becomes
        // ALL without ADMIN, nocolon is dropped, and the digest entry gets ALL.
        List<ACL> rootAcl = new ArrayList<>();
        rootAcl.add(new ACL(ZooDefs.Perms.ALL & ~ZooDefs.Perms.ADMIN, ZooDefs.Ids.ANYONE_ID_UNSAFE));
        rootAcl.add(new ACL(ZooDefs.Perms.ALL, new Id("digest", admin)));
        assertEquals(rootAcl, superUser.getACL("/", null));
    }

    @Test
    public void quotasLimitNodesAndBytesAndAreCheckedWhenSet() throws Exception {
        create(user, "/q", null);
        // A count of 3 includes /q itself, and a bytes value of -1 sets no byte limit.
        setQuota("/q", "count=3,bytes=-1");
        create(user, "/q/x", null);
        create(user, "/q/y", null);
        // /q plus x and y already make 3 nodes, so a fourth is refused.
        assertThrows(KeeperException.BadArgumentsException.class, () -> create(user, "/q/z", null));
        // A quota may not be set on a path that already has a quota above it.
        assertThrows(KeeperException.BadArgumentsException.class, () -> setQuota("/q/x", "count=5,bytes=-1"));
        assertThrows(KeeperException.BadArgumentsException.class,
            () -> create(superUser, "/zookeeper/quota/zookeeper_limits", "count=5,bytes=-1".getBytes()));

        create(user, "/b", new byte[4]);
        create(user, "/b/c", new byte[4]);
        // /b and /b/c already hold 4 + 4 = 8 bytes, so a 7-byte quota is refused at the moment it
        // is set.
        assertThrows(KeeperException.BadArgumentsException.class, () -> setQuota("/b", "count=-1,bytes=7"));
        // The limits and stats nodes are written one by one here, giving /b a 10-byte limit.
        create(superUser, "/zookeeper/quota/b/zookeeper_limits", "count=-1,bytes=10".getBytes());
        create(superUser, "/zookeeper/quota/b/zookeeper_stats", "count=0,bytes=0".getBytes());
        // Growing /b/c to 7 bytes would make 4 + 7 = 11 > 10, so the write is refused.
        assertThrows(KeeperException.BadArgumentsException.class, () -> user.setData("/b/c", new byte[7], -1));
        // 4 + 6 = 10 bytes reaches the limit exactly and is allowed.
        user.setData("/b/c", new byte[6], -1);
    }

    @Test
    public void pendingQuotasAreNestedOnlyAlongThePath() throws Exception {
        // The cast gives access to the server's data tree and its pending-change maps.
        StandInZooKeeperServer zks = (StandInZooKeeperServer) factory.getZooKeeperServer();
        // The nodes are written straight into the data tree, outside the request pipeline, so no
        // quota bookkeeping runs for them.
        zks.getZKDatabase().getDataTree().createNode("/p", null, null, -1L, 1, 1, 1);
        zks.getZKDatabase().getDataTree().createNode("/pq", null, null, -1L, 1, 1, 1);
        zks.getZKDatabase().getDataTree().createNode("/pq/r", null, null, -1L, 1, 1, 1);
        // The processor has no next stage. It serves only as the context validateQuotaPath reads
        // pending changes from.
        PrepRequestProcessor prep = new PrepRequestProcessor(zks, null);
        // The pending quota map is changed while holding outstandingChanges, the same monitor the
        // test uses again when clearing it.
        synchronized (zks.outstandingChanges) {
            // A pending, not yet applied, quota on /pq. Long.MAX_VALUE is passed as the record's
            // first argument.
            zks.outstandingChangesForQuota.put("/zookeeper/quota/pq", new StandInZooKeeperServer.QuotaChangeRecord(
                Long.MAX_VALUE, "/zookeeper/quota/pq", new StatsTrack(null), new StatsTrack(null)));
        }
        try {
            // /p is a sibling of /pq, not its ancestor, so the pending quota does not block a
            // quota on /p.
            QuotaHelper.validateQuotaPath(prep, "/zookeeper/quota/p", "/p", 1L);
            // /pq/r lies under the pending /pq quota, so a nested quota there is rejected.
            assertThrows(QuotaHelper.InvalidQuotaPathException.class,
                () -> QuotaHelper.validateQuotaPath(prep, "/zookeeper/quota/pq/r", "/pq/r", 1L));
        } finally {
            synchronized (zks.outstandingChanges) {
                zks.outstandingChangesForQuota.clear();
            }
        }
    }

    @Test
    public void clientBindsToTheConfiguredAddressAndPortRange() throws Exception {
        int port;
        // Opens a socket on port 0 to learn a free port, then closes it so the client can bind to
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ZKClientConfig config = new ZKClientConfig();
        // Selects the client socket class that applies the bind address and port range settings.
        config.setProperty(ZKClientConfig.ZOOKEEPER_CLIENT_CNXN_SOCKET,
            "org.apache.hadoop.hbase.shaded.org.apache.zookeeper.BindingClientCnxnSocketNIO");
        config.setProperty("zookeeper.client.bind.address", "localhost");
        // A range of port-port leaves exactly one port to bind to.
        config.setProperty("zookeeper.client.bind.port.range", port + "-" + port);
        ZooKeeper bound = connect(config);
        try {
            List<Integer> remotePorts = new ArrayList<>();
            // The server sees each client's local port as the remote port of that client's
            // connection.
            for (ServerCnxn cnxn : factory.getConnections()) {
                remotePorts.add(((InetSocketAddress) cnxn.getRemoteSocketAddress()).getPort());
            }
            assertTrue(remotePorts + " has " + port, remotePorts.contains(port));
        } finally {
            bound.close();
        }
        // Each is expected to be rejected: a single number, non-numbers, a start above the end, a
        // range from 0, and a range up to 65536.
        for (String bad : new String[] { "22110", "a-b", "22119-22110", "0-10", "1-65536" }) {
            assertThrows(bad, IllegalArgumentException.class, () -> CnxnWhiteListUtil.getPortRange(bad));
        }
    }

    @Test
    public void serverReportsOperationCountsLatenciesQuotasAndUsage() throws Exception {
        // The stats MBean is named after the standalone server's port.
        ObjectName name = new ObjectName(
            "org.apache.ZooKeeperService:name0=StandaloneServer_port" + factory.getLocalPort() + ",name1=Stats");
        // Earlier tests on the shared server may already have sent exists requests, so counts are
        // compared against this baseline.
        long before = exists(name);
        for (int i = 0; i < 5; i++) {
            user.exists("/", false);
        }
        // Each of the five exists calls counts as one received packet.
        assertEquals(before + 5, exists(name));
        // the latency of a request is taken after its reply is sent: the last one may lag the client
        CompositeData stats = (CompositeData) opStats(name).get(new Object[] { "exists" }).get("value");
        // Polls up to 50 × 20 ms = 1 s until the latency stats count the fifth request as well.
        for (int i = 0; i < 50 && (Long) stats.get("totalRequestCount") < before + 5; i++) {
            Thread.sleep(20);
            stats = (CompositeData) opStats(name).get(new Object[] { "exists" }).get("value");
        }
        assertTrue((Long) stats.get("maxLatency") >= (Long) stats.get("avgLatency"));
        assertEquals(before + 5, stats.get("totalRequestCount"));

        create(user, "/u", null);
        // The limit allows 10 nodes and sets no byte limit.
        setQuota("/u", "count=10,bytes=-1");
        create(user, "/u/v", new byte[3]);
        CompositeData quota = (CompositeData) ((TabularData) ManagementFactory.getPlatformMBeanServer()
            .getAttribute(name, "QuotaStats")).get(new Object[] { "/u" }).get("value");
        // Expected: a limit of 10, a count of 2 for /u and /u/v, and 3 bytes, since /u holds no
        // data and /u/v holds 3 bytes. Counts are Integer and bytes are Long.
        assertArrayEquals(new Object[] { 10, 2, 3L }, new Object[] {
            ((CompositeData) quota.get("quotaLimit")).get("count"), ((CompositeData) quota.get("quotaStats")).get("count"),
            ((CompositeData) quota.get("quotaStats")).get("bytes") });
        CompositeData usage = (CompositeData) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ZNodeUsage");
        // The reported node count must equal the database's own count.
        assertEquals(factory.getZooKeeperServer().getZKDatabase().getNodeCount(), usage.get("nodeCount"));
    }

    /**
     * OpStats is a table keyed by operation name, and each row holds its statistics under "value".
     */
    private static TabularData opStats(ObjectName name) throws Exception {
        return (TabularData) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "OpStats");
    }

    private static long exists(ObjectName name) throws Exception {
        CompositeData row = opStats(name).get(new Object[] { "exists" });
        // Returns 0 when no exists row exists yet, as on a server that has not yet seen the
        // operation.
        return row == null ? 0 : (Long) ((CompositeData) row.get("value")).get("packetsReceived");
    }
}
