/*
 * Exercises global secondary indexes against the shared in-process cluster. The class setup
 * registers an ACTIVE index named by_n on the data table gsi_data: it keys on f:n as an integer
 * and f:c as a string, and covers f:x. The setup then writes four rows, overwrites one and deletes
 * another. Later tests read the resulting index rows, check which scanner a filter selects, and
 * manage index metadata in the meta table. They also drive a ZooKeeper-triggered client cache
 * reload and race removals against adds in the region server cache. The remaining tests check
 * index-key encoding and protobuf round-trips without touching the cluster. Every cluster test
 * relies on defineIndex having run first.
 */
package org.apache.hadoop.hbase.hindex.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.GlobalIndexMetaCache;
import org.apache.hadoop.hbase.client.GlobalIndexTracker;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.hindex.global.cache.GlobalIndexMetaDataCache;
import org.apache.hadoop.hbase.hindex.global.cache.IndexBuildManager;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.GlobalIndexClientUtils;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.common.ImmutableBytesPtr;
import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.hindex.global.scan.CoveredIndexClientScanner;
import org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.global.scan.GlobalIndexClientScanner;
import org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hadoop.hbase.hindex.global.util.ScanUtil;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.master.HIndexMetaDataManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalIndexTest {
  private static final TableName DATA = TableName.valueOf("gsi_data");
  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] N = Bytes.toBytes("n");
  private static final byte[] C = Bytes.toBytes("c");
  private static final byte[] X = Bytes.toBytes("x");
  private static final byte[] Y = Bytes.toBytes("y");
  private static final byte[] IDX = Bytes.toBytes("by_n");
  /**
   * Shared by all tests; it is the standalone cluster's connection, so it is not closed here.
   */
  private static Connection conn;

  @BeforeClass
  public static void defineIndex() throws Exception {
    conn = StandaloneHBase.connection();
    Admin admin = conn.getAdmin();
    // The cluster lives for the whole JVM, so the meta table may already exist; creating it again
    // would throw TableExistsException.
    if (!admin.tableExists(IndexBuildManager.INDEX_META_TABLE)) {
      admin.createTable(HIndexMetaDataManager.createHIndexMetaTableDescriptor());
    }
    admin.createTable(TableDescriptorBuilder.newBuilder(DATA)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
    HIndexSpecification spec = new HIndexSpecification(IDX);
    spec.addIndexColumn(F, N, ValueType.INTEGER);
    spec.addIndexColumn(F, C, ValueType.STRING);
    spec.addCoveredColumn(F, X);
    // The index table is named from the data table and index name, as gsi_meta and i1 give
    // gsi_meta_i1 further down. It holds the empty-column family, which marks each index row, and
    // family f for the covered column x.
    admin.createTable(TableDescriptorBuilder
        .newBuilder(GlobalIndexClientUtils.getIndexTableName(DATA.getName(), IDX))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(IndexMaintainer.EMPTY_COLUMN_BYTES))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build());
    // Registered before the writes below, which the index-row test then expects to see mirrored in
    // the index table.
    IndexBuildManager.putsToIndexMetaTable(conn,
        Collections.singletonList(IndexBuildManager.makePutForAddIndex(DATA, spec, IndexState.ACTIVE)));
    try (Table data = conn.getTable(DATA)) {
      data.put(Arrays.asList(row("r1", -5, "a"), row("r2", 3, "b"), row("r3", 7, "c"),
          row("r4", 1, "d")));
      // Overwrites r3, changing n from 7 to 2 and c to c2, so the index must end up with r3 under
      // the new values only.
      data.put(row("r3", 2, "c2"));
      data.delete(new Delete(Bytes.toBytes("r4")));
    }
  }

  /**
   * n is stored as a 4-byte int and c as a string, matching the index's value types; x is covered
   * by the index, and y is in neither the key nor the covered columns.
   */
  private static Put row(String row, int n, String c) {
    return new Put(Bytes.toBytes(row)).addColumn(F, N, Bytes.toBytes(n))
        .addColumn(F, C, Bytes.toBytes(c)).addColumn(F, X, Bytes.toBytes("x" + row))
        .addColumn(F, Y, Bytes.toBytes(row));
  }

  @Test
  public void indexMetadataIsStoredChangedCheckedAndDropped() throws Exception {
    TableName other = TableName.valueOf("gsi_meta");
    HIndexSpecification spec = new HIndexSpecification("i1");
    spec.addIndexColumn(F, N, ValueType.LONG);
    // Covers the whole family f rather than single columns, which the stored maintainer reports
    // back as the set {f}.
    spec.addCoveredFamilies("f");
    ImmutableBytesWritable name = spec.getName();
    IndexBuildManager.putsToIndexMetaTable(conn,
        Collections.singletonList(IndexBuildManager.makePutForAddIndex(other, spec, IndexState.ACTIVE)));
    assertTrue(IndexBuildManager.checkIndexExists(conn, other, name));
    assertFalse(IndexBuildManager.checkIndexExists(conn, other, new ImmutableBytesWritable(Bytes.toBytes("nope"))));
    IndexMaintainer stored = IndexBuildManager.getIndexMaintainer(conn, other).get(name);
    assertEquals(spec, stored.getSpec());
    assertEquals(Collections.singleton("f"), stored.getCoveredFamilies());
    assertEquals(TableName.valueOf("gsi_meta_i1"), stored.getIndexTableName());

    // Both puts go in one batch: one changes gsi_meta's index to UNUSABLE, and one adds the same
    // spec under gsi_meta2, which must not show up in gsi_meta's states.
    IndexBuildManager.putsToIndexMetaTable(conn, Arrays.asList(
        IndexBuildManager.makeIndexMetaPutForState(other, name.get(), IndexState.UNUSABLE),
        IndexBuildManager.makePutForAddIndex(TableName.valueOf("gsi_meta2"), spec, IndexState.ACTIVE)));
    // gsi_meta2's index is not one of gsi_meta's
    assertEquals(Collections.singletonList(IndexState.UNUSABLE),
        IndexBuildManager.getIndicesStateOfTable(conn, other));

    // Table.delete takes the done deletes out of the list
    IndexBuildManager.deleteFromIndexMetaTable(conn, new ArrayList<>(Arrays.asList(
        IndexBuildManager.makeIndexMetaDeleteForIndex(other, name.get()),
        IndexBuildManager.makeIndexMetaDeleteForIndex(TableName.valueOf("gsi_meta2"), name.get()))));
    assertFalse(IndexBuildManager.checkIndexExists(conn, other, name));
  }

  @Test
  public void writesKeepOneIndexRowPerDataRow() throws Exception {
    HIndexSpecification spec = IndexBuildManager.getIndexMaintainer(conn, DATA)
        .get(new ImmutableBytesWritable(IDX)).getSpec();
    List<String> rows = new ArrayList<>();
    try (Table index = conn.getTable(GlobalIndexClientUtils.getIndexTableName(DATA.getName(), IDX));
        ResultScanner scanner = index.getScanner(new Scan())) {
      for (Result r : scanner) {
        // Each index row key is decoded both into the indexed column values and into the data row
        // key, using the spec read back from the meta table.
        Map<ColumnQualifier, byte[]> values = IndexUtil.getColumnsFromIndexRowKey(r.getRow(), spec);
        // y is not covered, so r.getValue(F, Y) is null and the string concatenation prints it as
        // null.
        rows.add(Bytes.toString(IndexUtil.getDataTableRowKey(r.getRow(), spec)) + "="
            + Bytes.toInt(values.get(new ColumnQualifier(F, N))) + ","
            + Bytes.toString(values.get(new ColumnQualifier(F, C))) + ","
            + Bytes.toString(r.getValue(F, X)) + "," + r.getValue(F, Y));
        // Every index row carries the marker cell with the single byte 1.
        assertArrayEquals(new byte[] { 1 }, r.getValue(IndexMaintainer.EMPTY_COLUMN_BYTES,
            IndexMaintainer.EMPTY_COLUMN_QUALIFIER_BYTES));
      }
    }
    // index order: -5 < 2 < 3; r3's old row (7) and deleted r4 are gone
    assertEquals(Arrays.asList("r1=-5,a,xr1,null", "r3=2,c2,xr3,null", "r2=3,b,xr2,null"), rows);
  }

  @Test
  public void scansAnswerFromTheIndexOrTheDataTable() throws Exception {
    // The range -5 <= n <= 2 matches r1 (n = -5) and r3 (n = 2 after the overwrite), but not r2 (n
    // = 3).
    Filter range = new FilterList(
        new SingleColumnValueFilter(F, N, CompareOperator.GREATER_OR_EQUAL, Bytes.toBytes(-5)),
        new SingleColumnValueFilter(F, N, CompareOperator.LESS_OR_EQUAL, Bytes.toBytes(2)));
    // All requested columns, n, c and x, are held by the index table, so the covered scanner can
    // answer without reading data rows; caching 1 fetches one index row per call. setFilter
    // changes this same Scan in each block below.
    Scan covered = new Scan().addColumn(F, N).addColumn(F, C).addColumn(F, X).setCaching(1);
    try (ResultScanner scanner = indexScanner(covered.setFilter(range))) {
      assertTrue(scanner instanceof CoveredIndexClientScanner);
      assertEquals(Arrays.asList("r1:-5:a:xr1", "r3:2:c2:xr3"), rows(scanner));
    }
    // c, the second index column, is checked on the region server by IndexQueryRowKeyColumnFilter
    try (ResultScanner scanner = indexScanner(covered.setFilter(new FilterList(range,
        new SingleColumnValueFilter(F, C, CompareOperator.EQUAL, Bytes.toBytes("c2")))))) {
      assertEquals(Collections.singletonList("r3:2:c2:xr3"), rows(scanner));
    }
    // c = c2 and c = a: c's empty range reaches the region server as empty, not as every value
    try (ResultScanner scanner = indexScanner(covered.setFilter(new FilterList(range,
        new SingleColumnValueFilter(F, C, CompareOperator.EQUAL, Bytes.toBytes("c2")),
        new SingleColumnValueFilter(F, C, CompareOperator.EQUAL, Bytes.toBytes("a")))))) {
      // c cannot equal both c2 and a, so no index row can match.
      assertEquals(Collections.emptyList(), rows(scanner));
    }
    // y is in no index: the data rows are read in batches of the connection's scanner caching
    // (the scan sets none), here one row, and r1's comes back empty
    Configuration oneRowBatches = new Configuration(conn.getConfiguration());
    oneRowBatches.setInt(HConstants.HBASE_CLIENT_SCANNER_CACHING, 1);
    Scan all = new Scan().setFilter(new FilterList(range,
        new SingleColumnValueFilter(F, Y, CompareOperator.EQUAL, Bytes.toBytes("r3"))));
    // The filter on y still has the range on n, so the index narrows the rows and the data rows
    // are read for y; only r3 has y = r3.
    try (ResultScanner scanner = indexScanner(all, oneRowBatches)) {
      assertTrue(scanner instanceof GlobalIndexClientScanner);
      Result r3 = scanner.next();
      assertEquals("r3", Bytes.toString(r3.getValue(F, Y)));
      assertNull(scanner.next());
    }
    // a filter on a column no index holds takes the plain scan
    assertNull(indexScanner(new Scan().setFilter(
        new SingleColumnValueFilter(F, Y, CompareOperator.EQUAL, Bytes.toBytes("r1")))));
  }

  @Test
  public void reloadZnodeRefreshesTheClientCache() throws Exception {
    TableName table = TableName.valueOf("gsi_reload");
    HIndexSpecification spec = new HIndexSpecification("i2");
    spec.addIndexColumn(F, N, ValueType.INTEGER);
    GlobalIndexMetaCache cache = GlobalIndexMetaCache.of(conn).get();
    // after its first build, only the znode (or the 60 s timer) refreshes it
    for (int i = 0; i < 100 && !cache.isCacheInitialized(); i++) {
      Thread.sleep(50);
    }
    IndexBuildManager.putsToIndexMetaTable(conn,
        Collections.singletonList(IndexBuildManager.makePutForAddIndex(table, spec, IndexState.ACTIVE)));
    try (ZKWatcher zk = new ZKWatcher(conn.getConfiguration(), "test", null)) {
      String node = ZNodePaths.joinZNode(zk.getZNodePaths().baseZNode,
          GlobalIndexTracker.RELOAD_GSI_CACHE_ZNODE);
      // Writing the reload marker under the base znode makes the client cache re-read the index
      // metadata; the loop after it polls for up to another 5 s.
      ZKUtil.createSetData(zk, node, GlobalIndexTracker.RELOAD_CACHE_BYTES);
      for (int i = 0; i < 100 && cache.getIndexMetaData(table.getNameAsString()) == null; i++) {
        Thread.sleep(50);
      }
      assertEquals(1, cache.getIndexMetaData(table.getNameAsString()).size());
      // Removes the marker so it does not stay in the shared cluster's ZooKeeper for later tests.
      ZKUtil.deleteNode(zk, node);
    } finally {
      // The meta row is deleted even when the assertion fails, so gsi_reload's index does not leak
      // into other tests.
      IndexBuildManager.deleteFromIndexMetaTable(conn, new ArrayList<>(Collections.singletonList(
          IndexBuildManager.makeIndexMetaDeleteForIndex(table, spec.getName().get()))));
    }
  }

  @Test
  public void floatAndDoubleValuesDecodeFromTheIndexKey() throws IOException {
    byte[] fl = Bytes.toBytes("fl");
    byte[] db = Bytes.toBytes("db");
    HIndexSpecification spec = new HIndexSpecification("fd");
    spec.addIndexColumn(F, fl, ValueType.FLOAT);
    spec.addIndexColumn(F, db, ValueType.DOUBLE);
    // Built directly from the spec, so the key is computed locally with no cluster call.
    IndexMaintainer index =
        new IndexMaintainer(spec, spec.getName(), TableName.valueOf("t_fd"), IndexState.ACTIVE);
    // A positive and a negative value check that the sign survives the key encoding for both
    // types; the delta 0 demands the exact value back.
    for (float v : new float[] { 1.0f, -2.5f }) {
      Put put = new Put(Bytes.toBytes("r")).addColumn(F, fl, Bytes.toBytes(v))
          .addColumn(F, db, Bytes.toBytes((double) v));
      Map<ColumnQualifier, byte[]> values = IndexUtil.getColumnsFromIndexRowKey(
          index.buildGlobalRowKey(put, new ImmutableBytesPtr(put.getRow())), spec);
      assertEquals(v, Bytes.toFloat(values.get(new ColumnQualifier(F, fl))), 0);
      assertEquals(v, Bytes.toDouble(values.get(new ColumnQualifier(F, db))), 0);
    }
  }

  @Test
  public void indexColumnsAfterARangeAreCheckedNotScanned() throws IOException {
    HIndexSpecification spec = new HIndexSpecification("ncx");
    spec.addIndexColumn(F, N, ValueType.INTEGER);
    spec.addIndexColumn(F, C, ValueType.STRING);
    spec.addIndexColumn(F, X, ValueType.STRING);
    IndexMaintainer index =
        new IndexMaintainer(spec, spec.getName(), TableName.valueOf("t_ncx"), IndexState.ACTIVE);
    Scan scan = new Scan().setFilter(new FilterList(
        new SingleColumnValueFilter(F, N, CompareOperator.GREATER_OR_EQUAL, Bytes.toBytes(-5)),
        new SingleColumnValueFilter(F, C, CompareOperator.EQUAL, Bytes.toBytes("b")),
        new SingleColumnValueFilter(F, X, CompareOperator.EQUAL, Bytes.toBytes("xr2"))));
    // n is a range, so only n bounds the index scan; c and x are checked on each index row
    assertEquals(Collections.singleton(new ColumnQualifier(F, N)), IndexUtil
        .findBestIndex(scan, Collections.singletonList(index)).getSecond()
        .getUsedColumnInIndexColumns().keySet());
  }

  @Test
  public void regionServerIndexCacheLosesNoIndexWhileChanged() throws Exception {
    // The region server runs in this JVM, so this singleton is the cache the server itself uses.
    GlobalIndexMetaDataCache cache = IndexBuildManager.getInstance().getIndexCache();
    // a reload of the same metadata: the data table's index is seen all along
    List<Integer> seen = new ArrayList<>();
    // The overridden entrySet records, each time updateIndexStatesAll iterates the map, how many
    // writable indexes gsi_data has at that moment. The expected [1] means one iteration, with the
    // index still visible during the reload.
    Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> all =
        new HashMap<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>>() {
          @Override
          public Set<Map.Entry<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>>> entrySet() {
            seen.add(cache.getIndexMetaDataInWritableStates(DATA.getNameAsString()).size());
            return super.entrySet();
          }
        };
    // Fills the map with the cache's own current contents, so the update changes nothing but still
    // goes through the reload path.
    for (String table : cache.getTableIndices().keySet()) {
      all.put(table, cache.getIndicesMapForTable(table));
    }
    cache.updateIndexStatesAll(all);
    assertEquals(Collections.singletonList(1), seen);

    // a table's last index is removed while another one is added to it, alone or in bulk
    IndexMaintainer index = cache.getActiveIndices(DATA.getNameAsString()).get(0);
    String table = "gsi_cache";
    ImmutableBytesWritable first = new ImmutableBytesWritable(Bytes.toBytes("i1"));
    AtomicReference<Thread> remover = new AtomicReference<>();
    // The first time the cache hashes this key while adding it, the removal of first is started
    // and given up to 500 ms. The removal of the table's last index then overlaps the add; the
    // bounded wait keeps a removal that blocks on the add from deadlocking. getAndSet(null) makes
    // this happen once per round.
    ImmutableBytesWritable second = new ImmutableBytesWritable(Bytes.toBytes("i2")) {
      @Override
      public int hashCode() {
        Thread t = remover.getAndSet(null);
        if (t != null) { // the removal runs while the add is under way
          t.start();
          try {
            t.join(500);
          } catch (InterruptedException e) {
            throw new IllegalStateException(e);
          }
        }
        return super.hashCode();
      }
    };
    // The map is built while remover is still empty, so the hashing inside the ConcurrentHashMap
    // constructor starts no thread.
    Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> bulk =
        Collections.singletonMap(table, new ConcurrentHashMap<>(Collections.singletonMap(second, index)));
    // The first round adds second by itself, the second round through the bulk update; each starts
    // with first as the table's only index.
    for (boolean inBulk : new boolean[] { false, true }) {
      cache.updateIndexCache(TableName.valueOf(table), first, index);
      Thread t = new Thread(() -> cache.removeIndex(table, first));
      remover.set(t);
      if (inBulk) {
        cache.updateIndexCache(bulk);
      } else {
        cache.updateIndexCache(TableName.valueOf(table), second, index);
      }
      // Waits for the removal to finish before checking that the add of second was not lost along
      // with the table's emptied map.
      t.join();
      assertEquals(Collections.singleton(second), cache.getIndicesMapForTable(table).keySet());
      // Clears the table so the next round starts from first alone.
      cache.removeIndices(table);
    }
  }

  @Test
  public void dataRowKeyHoldingZeroOneComesBackWhole() throws IOException {
    HIndexSpecification spec = new HIndexSpecification("rk");
    spec.addIndexColumn(F, N, ValueType.INTEGER);
    spec.addIndexColumn(F, C, ValueType.STRING);
    IndexMaintainer index =
        new IndexMaintainer(spec, spec.getName(), TableName.valueOf("t_rk"), IndexState.ACTIVE);
    // a binary integer row key: 0, 0, 0, 1
    Put put = new Put(Bytes.toBytes(1)).addColumn(F, N, Bytes.toBytes(3)).addColumn(F, C, Bytes.toBytes("b"));
    byte[] key = index.buildGlobalRowKey(put, new ImmutableBytesPtr(put.getRow()));
    assertArrayEquals(put.getRow(), IndexUtil.getDataTableRowKey(key, spec));
  }

  @Test
  public void shadedFormKeepsCoveredFamiliesAndCoveredAll() throws IOException {
    HIndexSpecification spec = new HIndexSpecification("sh");
    spec.addIndexColumn(F, N, ValueType.SHORT);
    spec.addCoveredFamilies("g");
    spec.setCoveredAllColumns(true);
    // Serialises the spec to protobuf bytes and parses it back; the two asserts after equals check
    // the covered family and the covered-all flag directly.
    HIndexSpecification back = HIndexSpecification.fromShadedPB(HIndexProtos.HIndexSpecification
        .parseFrom(HIndexSpecification.toShadedPB(spec).toByteArray()));
    assertEquals(spec, back);
    assertEquals(Collections.singleton("g"), back.getCoveredFamilies());
    assertTrue(back.isCoveredAllColumns());
  }

  private static ResultScanner indexScanner(Scan scan) throws IOException {
    return indexScanner(scan, conn.getConfiguration());
  }

  /**
   * Builds the index-aware scanner for gsi_data with the given configuration and the common
   * fork-join pool as its executor, or returns null when no index fits. The one-argument form
   * passes the connection's own configuration.
   */
  private static ResultScanner indexScanner(Scan scan, Configuration conf) throws IOException {
    ClusterConnection cc = (ClusterConnection) conn;
    return ScanUtil.constructIndexClientScanner(scan, false, cc, DATA, conf,
        cc.getRpcRetryingCallerFactory(), cc.getRpcControllerFactory(), ForkJoinPool.commonPool());
  }

  /**
   * Formats each row as row:n:c:x; it reads n with Bytes.toInt, so it is used only on scans that
   * return n.
   */
  private static List<String> rows(ResultScanner scanner) {
    List<String> rows = new ArrayList<>();
    for (Result r : scanner) {
      rows.add(Bytes.toString(r.getRow()) + ":" + Bytes.toInt(r.getValue(F, N)) + ":"
          + Bytes.toString(r.getValue(F, C)) + ":" + Bytes.toString(r.getValue(F, X)));
    }
    return rows;
  }
}
