/*
 * Serves a client scan through a global index: an IndexObtainer turns index-table rows into
 * data-table row keys, and each batch of keys becomes one multi-get on the data table. loadCache
 * repeats loadBatch until a row is cached or the scan is closed. Each Get carries the parsed
 * second-query filter and the scan's columns, and the scan's limit is counted down as rows are
 * cached.
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScannerCallable;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class GlobalIndexClientScanner extends IndexClientScanner {
  private static final Logger LOG =
      LoggerFactory.getLogger(GlobalIndexClientScanner.class);

  public GlobalIndexClientScanner(IndexObtainer indexObtainer, boolean async,
      Configuration conf, Scan scan, TableName tableName, ClusterConnection connection,
      RpcRetryingCallerFactory rpcFactory, RpcControllerFactory controllerFactory,
      ExecutorService pool, int primaryOperationTimeout) throws IOException {
    super(indexObtainer, conf, scan, tableName, connection, rpcFactory, controllerFactory, pool,
        primaryOperationTimeout);
  }

  @Override
  protected boolean setNewStartKey() {
    // Rows are fetched by Get, not by region scanners, so this region-scanner hook throws if
    // reached.
    throw new UnsupportedOperationException(
        "GlobalIndexClientScanner do not support and need to setNewStartKey!");
  }

  @Override
  protected ScannerCallable createScannerCallable() {
    throw new UnsupportedOperationException(
        "GlobalIndexClientScanner do not support and need to createScannerCallable!");
  }

  /**
   * A batch whose rows all come back empty adds nothing, and an empty cache would end the scan, so
   * batches are read until a row is cached or the index is exhausted.
   */
  @Override
  protected void loadCache() throws IOException {
    // loadBatch sets closed when the index yields no keys or the limit reaches zero, which ends
    // this loop even while the cache is still empty.
    while (!closed && cache.isEmpty()) {
      loadBatch();
    }
  }

  private void loadBatch() throws IOException {

    // At most caching keys are requested; an empty list means the index scanner is exhausted.
    List<byte[]> dataTableRowKeys = indexObtainer.getDataTableRowKey(this.caching);
    if (dataTableRowKeys.size() == 0) {
      closed = true;
      return;
    }

    List<Get> getList = new ArrayList<>();
    for (byte[] bytes : dataTableRowKeys) {
      Get get = new Get(bytes);
      addScannedAttr(get);
      getList.add(get);
    }

    Result[] results;
    try (Table table = getConnection().getTable(tableName)) {
      LOG.debug("send get list request to query the user table. start time : {} ",
          System.currentTimeMillis());
      results = table.get(getList);
    }
    int newLimit = this.scan.getLimit();
    for (Result result : results) {
      //when the result is Empty, discard it, do not store into cache
      if (result.isEmpty()) {
        continue;
      }

      // A positive limit counts down once per cached row, and zero stops the batch; a negative
      // limit matches neither branch, so every non-empty row is cached. Example: with limit 2 and
      // four non-empty results, two are cached (2 to 1 to 0), the third hits the break, and the
      // scan is closed.
      if (newLimit > 0) {
        newLimit--;
      } else if (newLimit == 0) {
        break;
      }

      cache.add(result);
      lastResult = result;
    }

    // Writing the remainder back lets the next batch keep counting from where this one stopped.
    this.scan.setLimit(newLimit);
    if (newLimit == 0) {
      closed = true;
    }
  }

  @Override
  public void close() {
    super.close();
  }

  /**
   * Copies the scan's families and qualifiers into the Get's family map so the Get reads the same
   * columns. It also applies the second-query filter, if one was parsed; a row that filter
   * excludes comes back as an empty Result, which loadBatch skips.
   */
  private void addScannedAttr(Get get) {
    //set secondQueryFilter
    Filter secondQueryFilter = indexObtainer.getIndexParseResult().getSecondQueryFilter();
    if (secondQueryFilter != null) {
      get.setFilter(secondQueryFilter);
    }

    //set the columns information
    Map<byte[], NavigableSet<byte[]>> scanFamilyMap = scan.getFamilyMap();
    Map<byte[], NavigableSet<byte[]>> getFamilyMap = get.getFamilyMap();
    getFamilyMap.putAll(scanFamilyMap);
  }
}
