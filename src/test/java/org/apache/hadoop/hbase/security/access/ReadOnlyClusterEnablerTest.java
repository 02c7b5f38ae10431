/*
 * Tests that the cluster mode znode under the base znode turns Standby mode on and off. A
 * ZooKeeper watcher writes STANDBY_BYTES or ACTIVE_BYTES to that znode, or deletes it. Puts by an
 * ordinary test user, retried until they reflect the new mode, show when the tracker has noticed
 * the change. The superuser connection comes from the shared cluster and creates the one table all
 * puts go to. After each test, activate deletes the znode and waits until ordinary puts pass
 * again, so the next test starts from Active.
 */
package org.apache.hadoop.hbase.security.access;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ReadOnlyClusterEnabler as loaded from conf/hbase-site.xml in the shared cluster. Every test puts
 * the mode znode back (deleted) so that other tests see an Active cluster.
 */
public class ReadOnlyClusterEnablerTest {
    private static final TableName TABLE = TableName.valueOf("readonly_cluster_t");
    private static final byte[] FAMILY = Bytes.toBytes("f");
    private static ZKWatcher zkw;
    /**
     * This path is resolved once in setUp, from the base znode and ClusterStateTracker's mode
     * znode name.
     */
    private static String modeNode;
    private static Connection superuser;
    private static Connection ordinary;

    @BeforeClass
    public static void setUp() throws Exception {
        Configuration conf = StandaloneHBase.start();
        superuser = StandaloneHBase.connection();
        // A test user with no groups, so that it is not treated as a superuser and Standby mode
        // applies to it.
        ordinary = ConnectionFactory.createConnection(conf,
            User.createUserForTesting(conf, "readonly_alice", new String[0]));
        zkw = new ZKWatcher(conf, "ReadOnlyClusterEnablerTest", null);
        // The mode znode sits directly under the cluster's base znode.
        modeNode = ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode,
            ClusterStateTracker.CLUSTER_MODE_ZNODE);
        create(superuser, TABLE);
    }

    @After
    public void activate() throws Exception {
        // Fails silently when the node is already absent, so it works whatever state a test left
        // behind.
        ZKUtil.deleteNodeFailSilent(zkw, modeNode);
        // Waiting here means a mode switch still in flight cannot spill into the next test.
        awaitOrdinaryPut(true);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        ordinary.close();
        zkw.close();
    }

    @Test
    public void standbyRefusesOrdinaryUserAndLetsSuperuserThrough() throws Exception {
        // createSetData creates the node or overwrites its data, so it works whether or not the
        // node exists.
        ZKUtil.createSetData(zkw, modeNode, ClusterStateTracker.STANDBY_BYTES);
        awaitOrdinaryPut(false);
        try {
            // Creating a table is refused for an ordinary user in Standby as well as puts. The
            // refusal must name "Standby cluster".
            create(ordinary, TableName.valueOf("readonly_cluster_denied"));
            fail("create table allowed on a standby cluster");
        } catch (AccessDeniedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Standby cluster"));
        }
        // The superuser can both write and create tables while the cluster is in Standby.
        put(superuser);
        create(superuser, TableName.valueOf("readonly_cluster_by_superuser"));

        // Writing the Active value, not only deleting the node, must re-enable ordinary puts.
        ZKUtil.setData(zkw, modeNode, ClusterStateTracker.ACTIVE_BYTES);
        awaitOrdinaryPut(true);
    }

    @Test
    public void standbyIsSeenAgainAfterTheNodeWasDeleted() throws Exception {
        ZKUtil.createSetData(zkw, modeNode, ClusterStateTracker.STANDBY_BYTES);
        awaitOrdinaryPut(false);
        // After a deletion the tracker must still be watching, so that the later re-creation is
        // noticed.
        ZKUtil.deleteNode(zkw, modeNode);
        awaitOrdinaryPut(true);
        ZKUtil.createSetData(zkw, modeNode, ClusterStateTracker.STANDBY_BYTES);
        awaitOrdinaryPut(false);
    }

    private static void create(Connection connection, TableName name) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build());
        }
    }

    private static void put(Connection connection) throws IOException {
        try (Table table = connection.getTable(TABLE)) {
            table.put(new Put(Bytes.toBytes("row")).addColumn(FAMILY, FAMILY, Bytes.toBytes("v")));
        }
    }

    /** The tracker learns of a switch through a ZooKeeper watch: wait until a put shows it. */
    private static void awaitOrdinaryPut(boolean allowed) throws Exception {
        AccessDeniedException denied = null;
        // Tries up to 100 times with 100 ms between tries, which is about 10 s for the watch to
        // fire.
        for (int i = 0; i < 100; i++) {
            try {
                put(ordinary);
                // Cleared on success so the check below judges only the latest attempt.
                denied = null;
            } catch (AccessDeniedException e) {
                denied = e;
            }
            // Returns once the outcome matches the expectation. For example, with allowed == false
            // a refused put leaves denied non-null, so false == false and the method returns.
            if ((denied == null) == allowed) {
                return;
            }
            Thread.sleep(100);
        }
        // When puts are still refused, the last AccessDeniedException is put in the failure
        // message to show why.
        fail(allowed ? "put still refused: " + denied : "put by an ordinary user allowed in Standby");
    }
}
