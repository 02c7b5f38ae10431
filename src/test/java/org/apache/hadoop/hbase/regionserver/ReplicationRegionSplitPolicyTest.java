/*
 * Creates a table whose regions pass a 1 KB size limit after each flush and whose family has
 * global replication scope. It writes rows once with no replication peer, then again after adding
 * a peer for the table. Without a peer the region must stay whole; once a peer covering only this
 * table exists, the region must split within 30 s. The peer is removed in finally whether or not
 * the split happens.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * A table whose split policy is ReplicationRegionSplitPolicy, with regions over the size limit.
 */
public class ReplicationRegionSplitPolicyTest {
  private static final byte[] CF = Bytes.toBytes("f");

  @Test
  public void splitsOnlyWhileAReplicationPeerExists() throws Exception {
    TableName name = TableName.valueOf("rsp_split");
    Admin admin = StandaloneHBase.connection().getAdmin();
    // Sanity checks are turned off for this table because the 1 KB file size and 8 KB flush size
    // fall below what HBase accepts by default.
    admin.createTable(TableDescriptorBuilder.newBuilder(name)
        .setRegionSplitPolicyClassName(ReplicationRegionSplitPolicy.class.getName())
        // the key the delegate is read from names this policy too, as when it is set cluster-wide
        .setValue(HConstants.HBASE_REGION_SPLIT_POLICY_KEY, ReplicationRegionSplitPolicy.class.getName())
        .setMaxFileSize(1024).setMemStoreFlushSize(8192)
        .setValue("hbase.table.sanity.checks", "false")
        .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(CF)
            .setScope(HConstants.REPLICATION_SCOPE_GLOBAL).setBlocksize(1024).build())
        .build());
    // Rows 0 to 199; the three-second pause gives flushes, and any split they would cause, time to
    // happen.
    write(name, 0);
    Thread.sleep(3000);
    assertEquals(1, admin.getRegions(name).size());

    // The peer's cluster key points at this cluster's own ZooKeeper, under a separate znode.
    String zk = StandaloneHBase.start().get(HConstants.ZOOKEEPER_CLIENT_PORT);
    admin.addReplicationPeer("rsp", ReplicationPeerConfig.newBuilder()
        .setClusterKey("localhost:" + zk + ":/rsp-peer").setReplicateAllUserTables(false)
        .setTableCFsMap(Collections.singletonMap(name, null)).build());
    try {
      // Rows 200 to 399, so fresh flushes ask the policy again now that the peer exists.
      write(name, 200);
      long deadline = System.currentTimeMillis() + 30000;
      while (admin.getRegions(name).size() < 2 && System.currentTimeMillis() < deadline) {
        Thread.sleep(500);
      }
      assertTrue(admin.getRegions(name).size() > 1);
    } finally {
      admin.removeReplicationPeer("rsp");
    }
  }

  /** 200 rows of 100 bytes: the region server flushes every 8 KB and then asks the policy. */
  private static void write(TableName name, int from) throws Exception {
    try (Table table = StandaloneHBase.connection().getTable(name)) {
      for (int i = from; i < from + 200; i++) {
        // Zero-padded keys keep the rows in numeric order; each value is 100 zero bytes.
        table.put(new Put(Bytes.toBytes(String.format("row%04d", i)))
            .addColumn(CF, CF, new byte[100]));
      }
    }
  }
}
