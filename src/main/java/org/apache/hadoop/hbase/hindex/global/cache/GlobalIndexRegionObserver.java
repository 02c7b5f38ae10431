package org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.hindex.global.common.ImmutableBytesPtr;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps global indexes up to date; loaded through hbase.coprocessor.region.classes. On the region
 * of the index meta table it loads the index metadata into {@link IndexBuildManager}'s cache when
 * the region opens and after each write to it. On a table with indexes in a writable state it
 * hands each written row to every index's {@link IndexMaintainer} and writes the index rows. Other
 * tables cost one cache lookup per batch.
 */
@InterfaceAudience.Private
public class GlobalIndexRegionObserver implements RegionCoprocessor, RegionObserver {
  private static final Logger LOG = LoggerFactory.getLogger(GlobalIndexRegionObserver.class);

  /** Rows of the running batch with their content before it, handed from pre to post hook. */
  private static final ThreadLocal<Map<byte[], Result>> ROWS_BEFORE = new ThreadLocal<>();

  @Override
  public Optional<RegionObserver> getRegionObserver() {
    return Optional.of(this);
  }

  @Override
  public void postOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
    Region region = c.getEnvironment().getRegion();
    if (isIndexMetaRegion(region)) {
      loadIndexMetaData(region);
    }
  }

  @Override
  public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
      MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
    // Clears whatever an earlier batch left on this thread. A batch that returns early below then
    // reaches the post hook with no map, not with stale rows.
    ROWS_BEFORE.remove();
    Region region = c.getEnvironment().getRegion();
    if (indices(region).isEmpty()) {
      return;
    }
    // Keys are compared by content. With a HashMap, byte[] keys would compare by identity, so two
    // mutations on one row would read it twice and index it twice.
    Map<byte[], Result> before = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    for (int i = 0; i < miniBatchOp.size(); i++) {
      byte[] row = miniBatchOp.getOperation(i).getRow();
      // The row is read once, before the batch applies, however many mutations touch it.
      if (!before.containsKey(row)) {
        // A row that does not exist gives an empty Result, which addIndexMutations takes as "no
        // old index row".
        before.put(row, region.get(new Get(row)));
      }
    }
    ROWS_BEFORE.set(before);
  }

  @Override
  public void postBatchMutateIndispensably(ObserverContext<RegionCoprocessorEnvironment> c,
      MiniBatchOperationInProgress<Mutation> miniBatchOp, boolean success) throws IOException {
    Region region = c.getEnvironment().getRegion();
    // Writes to the meta region only refresh the cache, even when the batch failed; they never
    // produce index rows here.
    if (isIndexMetaRegion(region)) {
      loadIndexMetaData(region);
      return;
    }
    // Read and cleared before any return, so the map never outlives this batch on a reused handler
    // thread.
    Map<byte[], Result> before = ROWS_BEFORE.get();
    ROWS_BEFORE.remove();
    // A null map means the table had no writable index when the pre hook ran. After a failed batch
    // nothing was written, so no index row changes.
    if (before == null || !success) {
      return;
    }
    for (IndexMaintainer index : indices(region)) {
      List<Mutation> mutations = new ArrayList<>();
      for (Map.Entry<byte[], Result> row : before.entrySet()) {
        // The row is read again after the batch and compared with its content before.
        addIndexMutations(index, row.getKey(), row.getValue(),
            region.get(new Get(row.getKey())), mutations);
      }
      try (Table table = c.getEnvironment().getConnection().getTable(index.getIndexTableName())) {
        // The results array must have one slot per mutation.
        table.batch(mutations, new Object[mutations.size()]);
      } catch (InterruptedException e) {
        // Keeps the hook's IOException contract and keeps the interrupt as the cause.
        throw (IOException) new InterruptedIOException(e.getMessage()).initCause(e);
      }
    }
  }

  /**
   * Adds the index row of the row as it is now, the removal of its old index row when the indexed
   * values changed, and the removal of covered cells it no longer has.
   */
  static void addIndexMutations(IndexMaintainer index, byte[] row, Result before, Result after,
      List<Mutation> mutations) throws IOException {
    ImmutableBytesPtr rowPtr = new ImmutableBytesPtr(row);
    // Null when the row did not exist before the batch.
    byte[] oldKey = before.isEmpty() ? null : index.buildGlobalRowKey(toPut(row, before), rowPtr);
    byte[] newKey = null;
    if (!after.isEmpty()) {
      Put put = toPut(row, after);
      Put indexPut =
          index.buildUpdateMutation(put, rowPtr, EnvironmentEdgeManager.currentTime(), true);
      newKey = indexPut.getRow();
      // Same key: the index row is rewritten in place. Columns the row had before go to
      // buildDeleteMutation so that covered cells it lost are dropped. A new row (oldKey null)
      // never takes this path.
      if (Bytes.equals(oldKey, newKey)) {
        List<Pair<byte[], byte[]>> oldColumns = new ArrayList<>();
        for (Cell cell : before.rawCells()) {
          oldColumns.add(new Pair<>(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell)));
        }
        Delete staleCells = index.buildDeleteMutation(put, rowPtr, oldColumns);
        if (staleCells != null) {
          mutations.add(staleCells);
        }
      }
      mutations.add(indexPut);
    }
    // The old index row goes when the row was deleted (newKey null) or its indexed values moved
    // it. Example: old key K1, new key K2 gives a put to K2 and a delete of K1.
    if (oldKey != null && !Bytes.equals(oldKey, newKey)) {
      mutations.add(new Delete(oldKey));
    }
  }

  /**
   * Copies every raw cell, so the index key is built from exactly the cells stored for the row.
   */
  private static Put toPut(byte[] row, Result result) throws IOException {
    Put put = new Put(row);
    for (Cell cell : result.rawCells()) {
      put.add(cell);
    }
    return put;
  }

  private static List<IndexMaintainer> indices(Region region) {
    TableName table = region.getTableDescriptor().getTableName();
    // System tables get no index maintenance and skip the cache lookup.
    return table.isSystemTable() ? Collections.emptyList()
        : IndexBuildManager.getInstance().getIndexCache()
            .getIndexMetaDataInWritableStates(table.getNameAsString());
  }

  private static boolean isIndexMetaRegion(Region region) {
    return IndexBuildManager.INDEX_META_TABLE.equals(region.getTableDescriptor().getTableName());
  }

  /**
   * Replaces the cached metadata with the rows of the index meta region. A row that can't be read
   * is logged and leaves the cache as it was.
   */
  private static void loadIndexMetaData(Region region) {
    // A complete new map is built and swapped in once, so readers never see a half-loaded cache.
    Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> all = new HashMap<>();
    try (RegionScanner scanner =
        region.getScanner(new Scan().addFamily(IndexBuildManager.INDEX_META_FAMILY))) {
      boolean more;
      do {
        List<Cell> cells = new ArrayList<>();
        // The last call returns false but can still return cells, so they are handled before the
        // loop test.
        more = scanner.next(cells);
        if (!cells.isEmpty()) {
          Result result = Result.create(cells);
          Pair<String, byte[]> key = IndexBuildManager.parseIndexRowKey(result.getRow());
          all.computeIfAbsent(key.getFirst(), t -> new ConcurrentHashMap<>()).put(
              new ImmutableBytesWritable(key.getSecond()),
              IndexBuildManager.parseResultAndGetIndexMetaData(result));
        }
      } while (more);
      // An empty meta region still gets here with an empty map, which replaces all cached
      // metadata.
      IndexBuildManager.getInstance().getIndexCache().updateIndexStatesAll(all);
    } catch (IOException | RuntimeException e) {
      LOG.error("Could not load the global index metadata", e);
    }
  }
}
