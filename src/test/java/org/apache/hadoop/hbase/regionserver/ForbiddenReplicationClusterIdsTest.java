/*
 * Writes a list of forbidden cluster ids to a ZooKeeper znode, then sends WAL entries straight to
 * the region server hosting the row, each tagged with a cluster id. The entries go through the
 * same replicateWALEntry call a replication source uses. An entry from the listed id must be
 * refused with a ReplicationForbiddenException, and one from an unlisted id must be applied and
 * readable. The @After method removes the znode so the list does not outlive the test.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.protobuf.ReplicationProtbufUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hadoop.hbase.wal.WALKeyImpl;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.junit.After;
import org.junit.Test;

/** Replicated edits sent to the region server's sink, as a source cluster's region server does. */
public class ForbiddenReplicationClusterIdsTest {
    private static final TableName TABLE = TableName.valueOf("forbidden_replication_t");
    private static final byte[] FAMILY = Bytes.toBytes("f");
    /**
     * Fresh random ids for each test instance, so neither can already be known to the cluster.
     */
    private final UUID forbidden = UUID.randomUUID();
    private final UUID allowed = UUID.randomUUID();
    /**
     * Set by the test and used by clear, which deletes the znode and closes the watcher.
     */
    private ZKWatcher zkw;
    private String node;

    @After
    public void clear() throws Exception {
        ZKUtil.deleteNodeFailSilent(zkw, node);
        zkw.close();
    }

    @Test
    public void editsFromForbiddenClusterAreRefusedOthersApplied() throws Exception {
        Connection connection = StandaloneHBase.connection();
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(TABLE)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build());
        }
        zkw = new ZKWatcher(StandaloneHBase.start(), "ForbiddenReplicationClusterIdsTest", null);
        node = ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode,
            ForbiddenReplicationClusterIdsTracker.FORBIDDEN_CLUSTER_IDS_ZNODE);
        // The list mixes an entry that is not a UUID with the forbidden id, separated by a comma
        // and a space; the forbidden id must still take effect.
        ZKUtil.createSetData(zkw, node, Bytes.toBytes("not-a-cluster, " + forbidden));

        IOException refused = null;
        // The region server learns of the znode some time after it is written, so edits are resent
        // under new rows, up to 50 times about 100 ms apart, until one is refused.
        for (int i = 0; i < 50 && refused == null; i++) {
            try {
                replicate(connection, forbidden, "r" + i);
                Thread.sleep(100);
            } catch (IOException e) {
                refused = e;
            }
        }
        // The refusal reaches the client as an IOException whose message names the server-side
        // exception class.
        assertTrue(String.valueOf(refused), refused != null
            && refused.getMessage().contains(ReplicationForbiddenException.class.getSimpleName()));

        replicate(connection, allowed, "applied");
        try (Table table = connection.getTable(TABLE)) {
            assertEquals("applied", Bytes.toString(
                table.get(new Get(Bytes.toBytes("applied"))).getValue(FAMILY, FAMILY)));
        }
    }

    private static void replicate(Connection connection, UUID clusterId, String row)
        throws IOException {
        byte[] rowKey = Bytes.toBytes(row);
        HRegionLocation location = connection.getRegionLocator(TABLE).getRegionLocation(rowKey);
        // The key carries the region's encoded name, sequence id 1, the current time and the given
        // cluster id as the edit's origin.
        WALKeyImpl key = new WALKeyImpl(location.getRegion().getEncodedNameAsBytes(), TABLE, 1,
            System.currentTimeMillis(), clusterId);
        WALEdit edit = new WALEdit();
        // The value is the row key itself, which is why reading row applied yields the string
        // applied.
        edit.add(new KeyValue(rowKey, FAMILY, FAMILY, rowKey));
        // Calls the hosting region server's admin stub directly, with the cluster id as the source
        // cluster and a 60 s timeout.
        ReplicationProtbufUtil.replicateWALEntry(
            ((ClusterConnection) connection).getAdmin(location.getServerName()),
            new WAL.Entry[] {new WAL.Entry(key, edit)}, clusterId.toString(), null, null, 60000);
    }
}
