/*
 * Tests hot/cold tiered storage against StandaloneHBase through several paths. It covers mapping
 * paths between the hot and cold roots and moving a file across tiers. It checks a store engine
 * that splits compacted cells by a cold boundary, clearing that boundary, and the four
 * TimestampRangeFilter modes. The helpers major-compact and wait, list the family-f HFiles as
 * "firstRow:entries", and flatten rows or cells into strings so each result is one assertEquals.
 */
package org.apache.hadoop.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.CompactionState;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.TimestampRangeFilter;
import org.apache.hadoop.hbase.filter.TimestampRangeFilter.FilterType;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.fs.HFileWriterReaderUtils;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.junit.Test;

public class HotColdTest {
    /**
     * The same bytes serve as family and qualifier, and files() picks HFiles by a parent directory
     * named "f".
     */
    private static final byte[] F = Bytes.toBytes("f");

    @Test
    public void rootsMapAndFilesMoveAcross() throws Exception {
        assertEquals(new Path("file:///x/cold/data/default/t"), HotColdUtils.toColdPath(
            new Path("file:/x/root/data/default/t"), "file:///x/root", "file:///x/cold"));
        assertEquals(new Path("file:///x/root/data/default/t"), HotColdUtils.toHotPath(
            new Path("file:/x/cold/data/default/t"), "file:///x/root", "file:///x/cold"));
        Configuration conf = StandaloneHBase.start();
        HBaseFileSystemWrapper fs = HBaseFileSystemWrapper.getInstance();
        assertTrue(fs.isHotColdEnabled());
        Path hot = new Path(conf.get("hbase.rootdir"), "move-src");
        // The cold path comes from the roots in the running cluster's configuration rather than
        // from literal strings.
        Path cold = HotColdUtils.toColdPath(hot, conf);
        fs.create(StorageAccess.HOT, hot).close();
        HFileWriterReaderUtils.moveFile(hot, StorageAccess.HOT, cold, StorageAccess.COLD, fs);
        assertTrue(fs.exists(StorageAccess.COLD, cold));
        try {
            // A missing source must raise IOException; fail() catches a move that silently
            // returns.
            HFileWriterReaderUtils.moveFile(new Path(hot, "missing"), StorageAccess.HOT, cold,
                StorageAccess.COLD, fs);
            fail();
        } catch (IOException expected) {
            // the input file must exist
        }
    }

    @Test
    public void tieredCompactionScopedScansAndResetChore() throws Exception {
        Configuration conf = StandaloneHBase.start();
        Admin admin = StandaloneHBase.connection().getAdmin();
        TableName name = TableName.valueOf("hotcold_t");
        ColumnFamilyDescriptorBuilder family = ColumnFamilyDescriptorBuilder.newBuilder(F)
            .setValue("hbase.hstore.engine.class", "org.apache.hadoop.hbase.regionserver.HotColdStoreEngine");
        admin.createTable(TableDescriptorBuilder.newBuilder(name)
            .setColumnFamily(family.setValue(HotColdUtils.COLD_BOUNDARY, "3600").build()).build());
        long now = System.currentTimeMillis();
        try (Table table = StandaloneHBase.connection().getTable(name)) {
            for (int i = 0; i < 6; i++) {
                // Rows r0–r2 get now minus 86,400,000 ms (one day), and r3–r5 get now.
                table.put(new Put(Bytes.toBytes("r" + i)).addColumn(F, F, i < 3 ? now - 86400000L : now,
                    Bytes.toBytes(i)));
            }
            // The flush puts the six cells into an HFile, so the major compaction has files to
            // rewrite.
            admin.flush(name);
            compact(admin, name);
            // the store counts the compacted cells, which it failed on before
            assertEquals(6, admin.getRegionMetrics(admin.getRegionServers().iterator().next(), name)
                .get(0).getCompactingCellCount());
            Path storeDir = new Path(conf.get("hbase.rootdir"), "data/default/hotcold_t");
            // The hot store holds a file that starts at r3 with 3 entries.
            assertTrue(files(conf, storeDir).contains("r3:3"));
            // The cold side holds exactly one file, from r0 with 3 entries, so the compaction
            // wrote the old rows there and nowhere else.
            assertEquals("[r0:3]", files(conf, HotColdUtils.toColdPath(storeDir, conf)).toString());
            // A plain scan still returns all six rows in order, reading across both tiers.
            assertEquals("r0r1r2r3r4r5", rows(table));

            // Setting the boundary value to null marks the family as reset.
            admin.modifyColumnFamily(name, family.setValue(HotColdUtils.COLD_BOUNDARY, null).build());
            assertTrue(HotColdUtils.isColdBoundaryReset(admin.getDescriptor(name).getColumnFamily(F)));
            compact(admin, name);
            // Polls up to 150 × 200 ms = 30 s for the reset mark to clear after the compaction.
            for (int i = 0; i < 150 && HotColdUtils.isColdBoundaryReset(
                admin.getDescriptor(name).getColumnFamily(F)); i++) {
                Thread.sleep(200);
            }
            assertFalse(HotColdUtils.isColdBoundaryReset(admin.getDescriptor(name).getColumnFamily(F)));
            // Once the boundary is cleared, every row must still be readable.
            assertEquals("r0r1r2r3r4r5", rows(table));
        }
    }

    @Test
    public void timestampRangeFilterModes() throws Exception {
        Admin admin = StandaloneHBase.connection().getAdmin();
        TableName name = TableName.valueOf("hotcold_filter");
        admin.createTable(TableDescriptorBuilder.newBuilder(name)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(F).setMaxVersions(5).build()).build());
        try (Table table = StandaloneHBase.connection().getTable(name)) {
            Put put = new Put(Bytes.toBytes("r"));
            put.addColumn(F, Bytes.toBytes("a"), 100, F).addColumn(F, Bytes.toBytes("a"), 300, F);
            put.addColumn(F, Bytes.toBytes("b"), 200, F);
            for (long ts = 100; ts <= 300; ts += 100) {
                put.addColumn(F, Bytes.toBytes("c"), ts, F);
            }
            table.put(put);
            admin.flush(name);
            // The range is 150–250. IN_RANGE keeps single cells inside it and OUT_OF_RANGE the
            // rest. The versions modes keep whole columns: b has every version inside, a has every
            // version outside, and c, which has both, is dropped by each.
            assertEquals("b@200 c@200 ", cells(table, FilterType.IN_RANGE));
            assertEquals("a@300 a@100 c@300 c@100 ", cells(table, FilterType.OUT_OF_RANGE));
            assertEquals("b@200 ", cells(table, FilterType.VERSIONS_IN_RANGE));
            assertEquals("a@300 a@100 ", cells(table, FilterType.VERSIONS_OUT_OF_RANGE));
        }
    }

    private static String cells(Table table, FilterType type) throws IOException {
        // readAllVersions makes the filter see every version, not only the newest.
        Scan scan = new Scan().readAllVersions().setFilter(new TimestampRangeFilter(150L, 250L, type));
        StringBuilder sb = new StringBuilder();
        try (ResultScanner scanner = table.getScanner(scan)) {
            for (Result r : scanner) {
                for (Cell c : r.rawCells()) {
                    // Cells come out as qualifier@timestamp, newest version first within a column.
                    sb.append(Bytes.toString(CellUtil.cloneQualifier(c))).append('@').append(c.getTimestamp()).append(' ');
                }
            }
        }
        return sb.toString();
    }

    private static void compact(Admin admin, TableName name) throws Exception {
        admin.majorCompact(name);
        // majorCompact returns before the compaction runs, so the pause keeps the loop from
        // reading NONE before it starts.
        Thread.sleep(500);
        // This loop has no upper bound; it waits as long as the compaction lasts.
        while (admin.getCompactionState(name) != CompactionState.NONE) {
            Thread.sleep(200);
        }
    }

    /** First row and cell count of each HFile of family f under a table dir. */
    private static List<String> files(Configuration conf, Path tableDir) throws IOException {
        FileSystem fs = FileSystem.get(conf);
        List<String> found = new ArrayList<>();
        // listFiles with recursion yields only files, walking every region and family directory
        // under the table.
        for (RemoteIterator<LocatedFileStatus> it = fs.listFiles(tableDir, true); it.hasNext();) {
            Path p = it.next().getPath();
            if (p.getParent().getName().equals("f")) {
                try (HFile.Reader r = HFile.createReader(fs, p, CacheConfig.DISABLED, true, conf)) {
                    // getEntries is the cell count, so "r0:3" means a file starting at row r0
                    // holding three cells.
                    found.add(Bytes.toString(r.getFirstRowKey().get()) + ":" + r.getEntries());
                }
            }
        }
        return found;
    }

    private static String rows(Table table) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (ResultScanner scanner = table.getScanner(new Scan())) {
            for (Result r : scanner) {
                // Row keys are joined in scan order, e.g. "r0r1r2r3r4r5" for the six test rows.
                sb.append(Bytes.toString(r.getRow()));
            }
        }
        return sb.toString();
    }
}
