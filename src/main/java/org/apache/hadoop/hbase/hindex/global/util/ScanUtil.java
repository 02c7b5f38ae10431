package org.apache.hadoop.hbase.hindex.global.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.GlobalIndexMetaCache;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.hindex.global.cache.IndexBuildManager;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.hadoop.hbase.hindex.global.scan.CoveredIndexClientScanner;
import org.apache.hadoop.hbase.hindex.global.scan.GlobalIndexClientScanner;
import org.apache.hadoop.hbase.hindex.global.scan.IndexObtainer;
import org.apache.hadoop.hbase.hindex.global.scan.IndexParseResult;
import org.apache.hadoop.hbase.io.TimeRange;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ScanUtil {
  private static final Logger LOG = LoggerFactory.getLogger(ScanUtil.class);

  // One-byte row used as both the start and the stop row of the index scan
  // when a query range is empty.
  private static final byte[] EMPTY_RESULT_BYTE_ARRAY = new byte[] {0};

  private ScanUtil() {
  }

  public static int setKey(HIndexSpecification indexSpecification,
      List<List<ColumnValueRange>> rangeBoundLists, int[] position, boolean lower, byte[] key)
      throws IOException {
    if (lower) {
      return setStartKey(indexSpecification, rangeBoundLists, position, key);
    } else {
      return setEndKey(indexSpecification, rangeBoundLists, position, key);
    }
  }

  private static int setStartKey(HIndexSpecification indexSpecification,
      List<List<ColumnValueRange>> rangeBoundLists, int[] position, byte[] key) throws IOException {
    int offset = 0;
    boolean lastUnbound = false;
    boolean lastInclusive = false;
    for (int i = 0; i < rangeBoundLists.size(); i++) {
      ColumnValueRange columnValueRange = rangeBoundLists.get(i).get(position[i]);

      // Should always add the delimiter(0x01) in the front of every part of the index row key.
      key[offset++] = 0x01;

      if (columnValueRange.isStartRowUnbounded()) {
        // An unbounded start row ends the key here.
        lastUnbound = true;
        // The remaining parts are left out, so the key is a prefix. The following bump step is
        // skipped for a start key, so the prefix with its 0x01 stays inclusive.
        break;
      }

      // The range bounds are already encoded like the index row key (see ColumnValueRange).
      byte[] bytes = columnValueRange.getStartRow();
      System.arraycopy(bytes, 0, key, offset, bytes.length);
      offset += bytes.length;

      // Add a ZERO byte to certify the separate between two type column.
      key[offset++] = 0x00;
      lastInclusive = columnValueRange.isStartRowInclusive();
    }

    // For a bounded start row, need to confirm the key is the start boundary(GT or GE).
    // Should not increase when the start row included.
    if (!lastUnbound && !lastInclusive) {
      // Bumping the trailing 0x00 separator to 0x01 skips every row whose last part equals the
      // bound, which turns GE into GT. Example: part value 0x05 gives 01 05 00, which becomes 01
      // 05 01.
      key[offset - 1]++;
    }

    return offset;
  }

  private static int setEndKey(HIndexSpecification indexSpecification,
      List<List<ColumnValueRange>> rangeBoundLists, int[] position, byte[] key) throws IOException {
    int offset = 0;
    boolean lastUnbound = false;
    boolean lastInclusive = false;
    for (int i = 0; i < rangeBoundLists.size(); i++) {
      ColumnValueRange columnValueRange = rangeBoundLists.get(i).get(position[i]);

      // Should always add the delimiter(0x01) in the front of every part of the index row key.
      key[offset++] = 0x01;

      if (columnValueRange.isStopRowUnbounded()) {
        // An unbounded end row ends the key here.
        lastUnbound = true;
        break;
      }

      byte[] bytes = columnValueRange.getStopRow();
      System.arraycopy(bytes, 0, key, offset, bytes.length);
      offset += bytes.length;

      // Add a ZERO byte to certify the separate between two type column.
      key[offset++] = 0x00;
      lastInclusive = columnValueRange.isStopRowInclusive();
    }

    // If the end row is unbounded or inclusive, need to increase the last byte by 1.
    // Meaning the key is the end boundary(LT or LE).
    if (lastUnbound || lastInclusive) {
      // Bumping the trailing byte lets rows whose last part equals the bound, or any row under an
      // unbounded part (01 becomes 02), fall below the exclusive stop row. This turns LT into LE.
      key[offset - 1]++;
    }

    return offset;
  }

  public static int getMaxRowKeyLength(List<List<ColumnValueRange>> rangeBoundLists) {
    // Should sum the max length of each part.
    int totalLength = 0;
    for (List<ColumnValueRange> rangeBoundList : rangeBoundLists) {
      int maxPartLength = 0;
      for (ColumnValueRange rangeBound : rangeBoundList) {
        // Sizes the buffer from the raw start and stop rows, one length per part per range, before
        // any type conversion.
        int maxRangeBoundLength =
          Math.max(rangeBound.getStartRow().length, rangeBound.getStopRow().length);
        maxPartLength = Math.max(maxPartLength, maxRangeBoundLength);
      }
      totalLength += maxPartLength;
    }

    // Plus the delimiter of each part. The delimiters are (0x01 and 0x00).
    return totalLength + rangeBoundLists.size() * 2;
  }

  public static Scan createScan(Scan userScan, IndexParseResult indexParseResult,
      boolean isCovered, byte[] tableName) throws IOException {
    HIndexSpecification spec = indexParseResult.getIndexMaintainer().getSpec();
    List<List<ColumnValueRange>> usedColumnRangeInIndexRowKey =
        new ArrayList<>(indexParseResult.getUsedColumnInIndexColumns().values());
    Scan indexScan = new Scan();

    if (isCovered) {
      // The limit is copied only for covered scans, where index rows answer the query directly.
      // Otherwise index rows map to data rows and the limit is left to the client scanner.
      indexScan.setLimit(userScan.getLimit());
    }

    TimeRange timeRange = userScan.getTimeRange();
    // Set the time range to the scan
    indexScan.setTimeRange(timeRange.getMin(), timeRange.getMax());

    // Set the cache size
    indexScan.setCaching(userScan.getCaching());

    indexScan.setAttribute("index_meta_data", HIndexSpecification.toPB(spec).toByteArray());
    indexScan.setAttribute("index_verify", Bytes.toBytes(true));

    // There is an empty query range and just return it now.
    for (List<ColumnValueRange> rangeList : usedColumnRangeInIndexRowKey) {
      // An empty first range for any part means no row can match. Equal exclusive start and stop
      // rows give a scan that returns nothing.
      if (rangeList.get(0) == ColumnValueRange.EMPTY_RANGE) {
        // Both start row and end row are non-inclusive.
        indexScan.withStartRow(EMPTY_RESULT_BYTE_ARRAY, false);
        indexScan.withStopRow(EMPTY_RESULT_BYTE_ARRAY, false);
        return indexScan;
      }
    }

    int maxRowKeyLength = getMaxRowKeyLength(usedColumnRangeInIndexRowKey);
    // The start key takes the first range of every part and the stop key takes the last, so ranges
    // in each list must be ordered ascending.
    byte[] startRow = getKey(usedColumnRangeInIndexRowKey, spec, maxRowKeyLength, true);
    byte[] stopRow = getKey(usedColumnRangeInIndexRowKey, spec, maxRowKeyLength, false);

    // The outer scan bounds span every range. The MultiRowRangeFilter then limits the scan to the
    // exact combined ranges.
    indexScan.withStartRow(startRow, true);
    indexScan.withStopRow(stopRow, false);

    Filter filter =
        computeTheRowRangeFilter(spec, usedColumnRangeInIndexRowKey, maxRowKeyLength);

    // Combine with the covered column filter if there is one.
    Filter coveredColumnFilter = indexParseResult.getCoveredColumnFilter();
    if (null != coveredColumnFilter) {
      filter = new FilterList(FilterList.Operator.MUST_PASS_ALL, filter, coveredColumnFilter);
    }
    indexScan.setFilter(filter);
    return indexScan;
  }

  /**
   * Compute the row key ranges of the scan.
   * The matrix structure about the rowKey range of the index columns like below:
   *   c1:1, c1:2
   *   c2:1, c2:2, c2:3
   *   c3:1, c3:2, c3:3, c3:4
   * Then created rowkey range: c1:1 + c2:1 + c3:1, ...,  c1:2 + c2:3 + c3:4
   */
  private static Filter computeTheRowRangeFilter(HIndexSpecification spec,
      List<List<ColumnValueRange>> usedColumnRangeInIndexRowKey, int maxRowKeyLength)
      throws IOException {
    List<int[]> combinedRangePosList = new ArrayList<>();
    int[] combinedRangePosTmp;
    int size = usedColumnRangeInIndexRowKey.size();
    combinedRangePosTmp = new int[size];
    combineColumnPos(usedColumnRangeInIndexRowKey, 0, combinedRangePosList, combinedRangePosTmp,
      size);
    List<MultiRowRangeFilter.RowRange> rowRangeList = new ArrayList<>();
    for (int[] combinedRangePos : combinedRangePosList) {
      byte[] rangeStartRow = new byte[maxRowKeyLength];
      int startRowLength = ScanUtil.setStartKey(spec, usedColumnRangeInIndexRowKey,
        combinedRangePos, rangeStartRow);
      // Trims the buffer to the written length so that trailing zero padding does not change the
      // key's sort position.
      if (maxRowKeyLength != startRowLength) {
        rangeStartRow = Bytes.copy(rangeStartRow, 0, startRowLength);
      }
      byte[] rangeStopRow = new byte[maxRowKeyLength];
      int stopRowLength = ScanUtil.setEndKey(spec, usedColumnRangeInIndexRowKey, combinedRangePos,
        rangeStopRow);
      if (maxRowKeyLength != stopRowLength) {
        rangeStopRow = Bytes.copy(rangeStopRow, 0, stopRowLength);
      }
      MultiRowRangeFilter.RowRange rowRange =
          new MultiRowRangeFilter.RowRange(rangeStartRow, true, rangeStopRow, false);
      rowRangeList.add(rowRange);
    }
    return new MultiRowRangeFilter(rowRangeList);
  }

  private static void combineColumnPos(List<List<ColumnValueRange>> usedColumnRangeInIndexRowKey,
      int index, List<int[]> combinedRangeList, int[] combinedRange, int size) {
    // The shared array is copied at each leaf because later iterations keep overwriting it.
    if (index == size) {
      int[] finalCombinedRange = new int[combinedRange.length];
      System.arraycopy(combinedRange, 0, finalCombinedRange, 0, combinedRange.length);
      combinedRangeList.add(finalCombinedRange);
      return;
    }
    List<ColumnValueRange> rangeList = usedColumnRangeInIndexRowKey.get(index);
    int rangeListSize = rangeList.size();
    for (int i = 0; i < rangeListSize; i++) {
      combinedRange[index] = i;
      combineColumnPos(usedColumnRangeInIndexRowKey, index + 1, combinedRangeList, combinedRange,
        size);
    }
  }

  public static byte[] getKey(List<List<ColumnValueRange>> rangeBoundLists,
      HIndexSpecification hIndexSpecification, int maxRowKeyLength, boolean isStartKey)
      throws IOException {
    byte[] rowKey = new byte[maxRowKeyLength];
    int[] pos = new int[rangeBoundLists.size()];
    // For the stop key each part points at its last range, and for the start key every position
    // stays 0.
    if (!isStartKey) {
      for (int i = 0; i < rangeBoundLists.size(); i++) {
        List<ColumnValueRange> valueRanges = rangeBoundLists.get(i);
        pos[i] = valueRanges.size() - 1;
      }
    }
    // Results are trimmed when shorter than the maximum length, because trailing zeros would sort
    // differently.
    int rowLength = setKey(hIndexSpecification, rangeBoundLists, pos, isStartKey, rowKey);
    if (rowLength != rowKey.length) {
      rowKey = Bytes.copy(rowKey, 0, rowLength);
    }
    return rowKey;
  }

  public static ResultScanner constructIndexClientScanner(Scan scan, boolean async,
      ClusterConnection connection, TableName tableName, Configuration conf,
      RpcRetryingCallerFactory rpcFactory, RpcControllerFactory rpcControllerFactory,
      ExecutorService pool) throws IOException {
    // When the scan query has set start or stop row OR there is no query condition, no need to use
    // the index.
    if (hasStartRowOrStopRow(scan)) {
      return null;
    }

    if (scan.getFilter() == null) {
      return null;
    }

    List<IndexMaintainer> indexMaintainers = getIndexMaintainers(connection, tableName);

    if (null == indexMaintainers || indexMaintainers.isEmpty()) {
      return null;
    }

    // Find the best index.
    Pair<Boolean, IndexParseResult> bestIndex =
        IndexUtil.findBestIndex(scan, indexMaintainers);
    if (bestIndex == null) {
      return null;
    }
    LOG.debug("Best index: {}, Covered column(No need query back): {}.",
        Bytes.toString(bestIndex.getSecond().getIndexMaintainer().getSpec().getName().get()),
        bestIndex.getFirst());

    Scan indexScan = ScanUtil.createScan(scan, bestIndex.getSecond(), bestIndex.getFirst(),
        tableName.getName());
    ResultScanner indexClientScanner = ScanUtil.createScannerOfIndexTable(
        bestIndex.getSecond().getIndexMaintainer().getIndexTableName(), indexScan, connection);
    if (bestIndex.getFirst()) {
      IndexObtainer indexObtainer = new IndexObtainer(indexClientScanner,
          bestIndex.getSecond().getIndexMaintainer(), bestIndex.getSecond(), scan);
      return new CoveredIndexClientScanner(indexObtainer, conf, scan, tableName, connection,
          rpcFactory, rpcControllerFactory, pool,
          connection.getConnectionConfiguration().getReplicaCallTimeoutMicroSecondScan());
    } else {
      IndexObtainer indexObtainer = new IndexObtainer(indexClientScanner,
          bestIndex.getSecond().getIndexMaintainer(), bestIndex.getSecond());
      return new GlobalIndexClientScanner(indexObtainer, async, conf, scan, tableName, connection,
          rpcFactory, rpcControllerFactory, pool,
          connection.getConnectionConfiguration().getReplicaCallTimeoutMicroSecondScan());
    }
  }

  private static boolean hasStartRowOrStopRow(Scan scan) {
    byte[] startRow = scan.getStartRow();
    byte[] stopRow = scan.getStopRow();
    // The empty array means an unset row, so any non-empty bound counts.
    if (startRow.length != 0 || stopRow.length != 0) {
      return true;
    }

    return false;
  }

  private static List<IndexMaintainer> getIndexMaintainers(ClusterConnection connection,
      TableName tableName) throws IOException {
    Optional<GlobalIndexMetaCache> globalIndexMetaCache = GlobalIndexMetaCache.of(connection);
    List<IndexMaintainer> cacheIndexMaintainers = null;
    if (globalIndexMetaCache.isPresent()) {
      if (globalIndexMetaCache.get().isCacheInitialized()) {
        cacheIndexMaintainers =
            globalIndexMetaCache.get().getIndexMetaData(tableName.getNameAsString());
      } else {
        // While the cache is not initialized, index metadata is loaded directly from the table,
        // unless global index is disabled.
        if (globalIndexMetaCache.get().isGlobalIndexEnabled() == false) {
          return null;
        }
        cacheIndexMaintainers =
            new ArrayList<>(IndexBuildManager.getIndexMaintainer(connection, tableName).values());
      }
      return cacheIndexMaintainers;
    }

    return null;
  }

  private static ResultScanner createScannerOfIndexTable(TableName tableName, Scan indexScan,
      Connection connection) throws IOException {
    Table table = connection.getTable(tableName);
    if (!(table instanceof HTable)) {
      throw new UnsupportedOperationException(
          "should use the HTable when obtain the index result scanner..");
    }
    // A plain HTable scanner: it never routes the index scan through an index again.
    return table.getScanner(indexScan);
  }
}
