/*
 * Drives the master's multiSplit procedure from a client through Admin.execProcedureWithReturn,
 * passing the split keys as one comma-separated string. The first test splits the single region of
 * a new, empty table. It then checks the children's start keys, that each has a server and a
 * directory, and that writes land in them. The second test checks three refusals: a region holding
 * data, keys outside the region, and a key given twice. Each refusal must raise an IOException and
 * leave the region count unchanged. Each test creates its own table on the shared StandaloneHBase
 * cluster.
 */
package org.apache.hadoop.hbase.master.assignment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.junit.Test;

/**
 * Multi-split as a client asks the master for it.
 */
public class MultiSplitTableRegionProcedureTest {
  private static final byte[] CF = Bytes.toBytes("f");

  @Test
  public void splitsAnEmptyRegionIntoOpenChildrenThatTakeTheRows() throws Exception {
    TableName name = createTable("ms_split");
    // The keys arrive unsorted as d, b, f, yet the children are expected to start at "", b, d and
    // f, so their order in the string must not matter; three keys give four children.
    multiSplit(admin().getRegions(name).get(0), "d,b,f");

    try (RegionLocator locator = StandaloneHBase.connection().getRegionLocator(name)) {
      List<HRegionLocation> locations = locator.getAllRegionLocations();
      assertEquals(4, locations.size());
      String[] starts = { "", "b", "d", "f" };
      Path tableDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(StandaloneHBase.start()),
          name);
      FileSystem fs = tableDir.getFileSystem(StandaloneHBase.start());
      for (int i = 0; i < 4; i++) {
        RegionInfo child = locations.get(i).getRegion();
        assertArrayEquals(Bytes.toBytes(starts[i]), child.getStartKey());
        assertTrue(locations.get(i).getServerName() != null);
        assertTrue(fs.exists(new Path(tableDir, child.getEncodedName())));
      }
      try (Table table = StandaloneHBase.connection().getTable(name)) {
        // Each row falls into a different child: a before b, c in [b, d), e in [d, f) and g after
        // f.
        for (String row : new String[] { "a", "c", "e", "g" }) {
          table.put(new Put(Bytes.toBytes(row)).addColumn(CF, CF, Bytes.toBytes(row)));
        }
      }
      for (int i = 0; i < 4; i++) {
        RegionInfo child = locations.get(i).getRegion();
        // Metrics come per server, so the child is picked out by its region name; a write count of
        // exactly 1 for each shows every row reached its own child.
        assertEquals(1, admin().getRegionMetrics(locations.get(i).getServerName(), name).stream()
            .filter(m -> Bytes.equals(m.getRegionName(), child.getRegionName()))
            .mapToLong(m -> m.getWriteRequestCount()).sum());
      }
    }
  }

  @Test
  public void refusesARegionWithRowsAndKeysOutsideTheRegionOrGivenTwice() throws Exception {
    TableName full = createTable("ms_full");
    try (Table table = StandaloneHBase.connection().getTable(full)) {
      table.put(new Put(Bytes.toBytes("r")).addColumn(CF, CF, CF));
    }
    // The row r alone makes this fail, since b and d lie inside the table's single region.
    assertRefused(admin().getRegions(full).get(0), "b,d");

    TableName name = createTable("ms_bounds");
    admin().splitRegionAsync(admin().getRegions(name).get(0).getRegionName(), Bytes.toBytes("m"))
        .get();
    RegionInfo upper = admin().getRegions(name).stream()
        .filter(r -> Bytes.equals(r.getStartKey(), Bytes.toBytes("m"))).findFirst().get();
    // c lies below m, the start key of the upper region.
    assertRefused(upper, "p,c");
    // p appears twice in the key list.
    assertRefused(upper, "p,q,p");
    // Still the two regions from the split at m: no refused call left children behind.
    assertEquals(2, admin().getRegions(name).size());
  }

  /**
   * Passes only when the call throws an IOException whose message holds NOT splittable; a normal
   * return fails the test, and any other exception propagates.
   */
  private static void assertRefused(RegionInfo region, String keys) throws Exception {
    try {
      multiSplit(region, keys);
      fail("split of " + region + " at " + keys);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("NOT splittable"));
    }
  }

  private static TableName createTable(String table) throws Exception {
    TableName name = TableName.valueOf(table);
    admin().createTable(TableDescriptorBuilder.newBuilder(name)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(CF)).build());
    return name;
  }

  /**
   * The procedure signature is multiSplit, the instance is the parent's region name, and the keys
   * travel in the splitKeys property.
   */
  private static void multiSplit(RegionInfo region, String keys) throws Exception {
    admin().execProcedureWithReturn("multiSplit", region.getRegionNameAsString(),
        Collections.singletonMap("splitKeys", keys));
  }

  private static Admin admin() throws Exception {
    return StandaloneHBase.connection().getAdmin();
  }
}
