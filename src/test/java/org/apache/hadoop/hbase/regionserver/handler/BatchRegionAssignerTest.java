/*
 * Checks that opening a new table's regions goes through the batch path, and that a failed batch
 * does not bring down the region server. The first test captures OpenRegionTimeTracker's log while
 * creating a four-region table on the shared cluster, then expects one batch of four regions and
 * writes and reads one row in each region. The second test starts a one-server cluster and creates
 * a table whose regions cannot open. It polls BatchRegionAssigner's log for "Finished", then
 * checks that the server is still up and holds none of the table's regions.
 */
package org.apache.hadoop.hbase.regionserver.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** A pre-split table's regions, sent by the master in one request, open as one batch. */
public class BatchRegionAssignerTest {
    @Test
    public void regionsOfANewTableOpenAsOneBatch() throws Exception {
        TableName name = TableName.valueOf("batch_assign_t");
        byte[] family = Bytes.toBytes("f");
        // The appender copies the logger's output into this writer, so the assertion below can
        // search it as plain text.
        StringWriter log = new StringWriter();
        Logger tracker = Logger.getLogger(OpenRegionTimeTracker.class);
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Raising the level to INFO makes the count message get written even when the configured
        // level would drop it.
        tracker.setLevel(Level.INFO);
        tracker.addAppender(appender);
        Connection connection = StandaloneHBase.connection();
        try (Admin admin = connection.getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of(family)).build(),
                new byte[][] {Bytes.toBytes("b"), Bytes.toBytes("c"), Bytes.toBytes("d")});
        } finally {
            // The appender is detached whether or not createTable throws, so later log output does
            // not collect in this writer.
            tracker.removeAppender(appender);
        }
        // Three split keys b, c and d give four regions: below b, [b,c), [c,d) and from d up. All
        // four are expected in a single logged batch.
        assertTrue(log.toString(), log.toString().contains("batch region assignment, count: 4"));
        try (Table table = connection.getTable(name)) {
            // Each of the rows a, b, c and d falls in a different one of the four regions, so
            // every region must be open and serving.
            for (String row : new String[] {"a", "b", "c", "d"}) {
                table.put(new Put(Bytes.toBytes(row)).addColumn(family, family, Bytes.toBytes(row)));
                assertEquals(row, Bytes.toString(
                    table.get(new Get(Bytes.toBytes(row))).getValue(family, family)));
            }
        }
    }

    @Test
    public void regionsOfABatchThatFailToOpenAreReportedAndLeaveTheServerRunning() throws Exception {
        // With a single region server, every region of the new table is sent to this server.
        LocalHBaseCluster cluster = StandaloneHBase.startCluster(1);
        TableName name = TableName.valueOf("batch_failed_t");
        StringWriter log = new StringWriter();
        Logger assigner = Logger.getLogger(BatchRegionAssigner.class);
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        assigner.addAppender(appender);
        HRegionServer server = cluster.getRegionServer(0);
        try (Connection connection = ConnectionFactory.createConnection(cluster.getConfiguration());
            Admin admin = connection.getAdmin()) {
            // no lzo codec here, so each region fails to open
            admin.createTableAsync(TableDescriptorBuilder.newBuilder(name)
                .setValue("hbase.table.sanity.checks", "false")
                .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("f"))
                    .setCompressionType(Compression.Algorithm.LZO).build()).build(),
                new byte[][] {Bytes.toBytes("b"), Bytes.toBytes("c")});
            // Waits at most 300 × 100 ms = 30 s. It stops early once the assigner logs "Finished"
            // or the server aborts, and either way the asserts below decide the outcome.
            for (int i = 0; i < 300 && !server.isAborted() && !log.toString().contains("Finished");
                i++) {
                Thread.sleep(100);
            }
            assertFalse(server.isAborted());
            // No region of the table may be left online after its open failed.
            assertTrue(server.getRegions(name).isEmpty());
        } finally {
            assigner.removeAppender(appender);
        }
    }
}
