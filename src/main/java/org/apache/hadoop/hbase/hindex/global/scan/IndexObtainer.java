/*
 * Wraps a scanner over an index table and turns its rows into data-table terms. getDataTableRowKey
 * decodes only data row keys, while transformIndexResultToDataResult rebuilds a data-shaped Result
 * from one index row. Both paths advance the same resultScanner, so a row consumed by one is not
 * seen by the other. The scan-taking constructor splits the requested columns into those readable
 * from covered cells (coveredMap) and those decoded from the index row key (selectedIndexColumns).
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class IndexObtainer {

  private static final Logger LOG = LoggerFactory.getLogger(ClientScanner.class);

  private final ResultScanner resultScanner;

  private final IndexMaintainer indexMaintainer;

  private final IndexParseResult indexParseResult;

  // columns in the user's scan which are not covered by the index
  // the index result will not contain these columns
  // we need to obtain them from the IndexKey in the index table
  private Set<ColumnQualifier> selectedIndexColumns = new HashSet<>();

  // columns of the user's scan which can be read from the covered columns of the index table
  private Map<byte[], NavigableSet<byte[]>> coveredMap;

  public IndexObtainer(ResultScanner resultScanner, IndexMaintainer indexMaintainer,
      IndexParseResult indexParseResult) {
    this.resultScanner = resultScanner;
    this.indexMaintainer = indexMaintainer;
    this.indexParseResult = indexParseResult;
  }

  /**
   * Only this constructor fills coveredMap and selectedIndexColumns; getDataTableRowKey reads
   * neither, so the three-argument form is enough for the row-key path.
   */
  public IndexObtainer(ResultScanner resultScanner, IndexMaintainer indexMaintainer,
      IndexParseResult indexParseResult, Scan scan) {
    this(resultScanner, indexMaintainer, indexParseResult);
    storeScannedColumns(scan, indexMaintainer);
  }

  /**
   * transformIndexResultToDataResult tells apart three states of coveredMap. It is empty when the
   * index covers all columns and the scan names no family, and null when coverage is partial and
   * the scan names no family. Otherwise it holds one entry per requested family, and a family
   * mapped to null stands for the whole family.
   */
  private void storeScannedColumns(Scan scan, IndexMaintainer indexMaintainer) {
    coveredMap = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    HIndexSpecification spec = indexMaintainer.getSpec();
    Map<byte[], NavigableSet<byte[]>> familyMap = scan.getFamilyMap();
    if (spec.isCoveredAllColumns()) {
      coveredMap.putAll(familyMap);
      return;
    }

    Set<String> coveredFamilies = spec.getCoveredFamilies();
    Set<ColumnQualifier> coveredColumns = spec.getCoveredColumns();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMap.entrySet()) {
      byte[] family = entry.getKey();
      NavigableSet<byte[]> value = entry.getValue();
      // A family requested without qualifiers is kept as a null entry whether or not the index
      // covers it.
      if (CollectionUtils.isEmpty(value)) {
        coveredMap.put(family, null);
        continue;
      }

      if (coveredFamilies.contains(Bytes.toString(family))) {
        // A covered family makes every requested qualifier readable from the index; the copy keeps
        // the source set's ordering.
        NavigableSet<byte[]> newValue = new TreeSet<>(value);
        coveredMap.put(family, newValue);
        continue;
      }

      // Each qualifier is routed on its own. Example: family f with qualifiers a and b, where only
      // f:a is covered, gives coveredMap f to {a} and adds f:b to selectedIndexColumns. If none is
      // covered, f maps to an empty set and contributes no covered cells.
      NavigableSet<byte[]> newValue = new TreeSet<>(Bytes.BYTES_COMPARATOR);
      coveredMap.put(family, newValue);
      for (byte[] qf : value) {
        ColumnQualifier columnQualifier = new ColumnQualifier(family, qf);
        if (coveredColumns.contains(columnQualifier)) {
          newValue.add(qf);
        } else {
          selectedIndexColumns.add(columnQualifier);
        }
      }
    }

    if (coveredMap.isEmpty()) {
      coveredMap = null;
    }
  }

  public IndexMaintainer getIndexMaintainer() {
    return indexMaintainer;
  }

  public IndexParseResult getIndexParseResult() {
    return indexParseResult;
  }

  /**
   * Returns null when the scanner is exhausted or yields an empty row; each kept cell is rebuilt
   * on the data row key.
   */
  public Result transformIndexResultToDataResult() throws IOException {
    Result indexResult = getIndexResult();
    if (indexResult == null || indexResult.isEmpty()) {
      return null;
    }

    List<Cell> cellList = new ArrayList<>();
    byte[] row = indexResult.getRow();
    HIndexSpecification spec = indexMaintainer.getSpec();
    byte[] rawRowKey = IndexUtil.getDataTableRowKey(row, spec);
    List<Cell> indexCellList = indexResult.listCells();

    //1. if cover all columns, return all columns directly
    if (coveredMap != null && coveredMap.isEmpty()) {
      for (Cell cell : indexCellList) {
        byte[] family = CellUtil.cloneFamily(cell);
        byte[] qualifier = CellUtil.cloneQualifier(cell);

        // Only the empty-column cell is left out; every other index cell becomes a data cell,
        // whatever the scan asked for.
        if (Bytes.compareTo(family, IndexMaintainer.EMPTY_COLUMN_BYTES) == 0 &&
            Bytes.compareTo(qualifier, IndexMaintainer.EMPTY_COLUMN_QUALIFIER_BYTES) == 0) {
          continue;
        }

        cellList.add(new KeyValue(rawRowKey, family, qualifier, cell.getTimestamp(),
            CellUtil.cloneValue(cell)));
      }

      return Result.create(cellList);
    }

    //2. return the columns in the coveredMap
    if (coveredMap != null) {
      for (Cell cell : indexCellList) {
        byte[] family = CellUtil.cloneFamily(cell);
        byte[] qualifier = CellUtil.cloneQualifier(cell);

        // A cell is kept when its family was requested and either the whole family (null set) or
        // this qualifier was. containsKey is needed because get also returns null for an absent
        // family.
        NavigableSet<byte[]> cqList = coveredMap.get(family);
        if (coveredMap.containsKey(family) && (cqList == null || cqList.contains(qualifier))) {
          cellList.add(new KeyValue(rawRowKey, family, qualifier, cell.getTimestamp(),
              CellUtil.cloneValue(cell)));
        }
      }
    }

    //3. add the requested columns which are not covered, taking their values
    //from the index row key
    if (selectedIndexColumns.isEmpty()) {
      // With nothing to decode, the cells keep the index result's column order because only the
      // row key was replaced, so no sort is needed.
      return Result.create(cellList);
    }

    // Decoded values have no cell of their own, so they take the timestamp of the row's
    // empty-column cell.
    Cell emptyCell = indexResult.getColumnLatestCell(IndexMaintainer.EMPTY_COLUMN_BYTES,
        IndexMaintainer.EMPTY_COLUMN_QUALIFIER_BYTES);
    long timestamp = emptyCell.getTimestamp();
    Map<ColumnQualifier, byte[]> columnsValueMap = IndexUtil.getColumnsFromIndexRowKey(row, spec);
    for (ColumnQualifier cq : selectedIndexColumns) {
      byte[] columnValue = columnsValueMap.get(cq);
      if (columnValue == null) {
        continue;
      }
      cellList.add(
          new KeyValue(rawRowKey, cq.getColumnFamily(), cq.getQualifier(), timestamp,
              columnValue));
    }
    // Result looks cells up by binary search, so the covered and the decoded cells are sorted.
    cellList.sort(CellComparator.getInstance());
    return Result.create(cellList);
  }

  /**
   * Pulls up to rows index results and decodes one data row key from each, stopping early when
   * next returns null. Example: rows 100 with 40 index rows left returns 40 keys, and the next
   * call returns an empty list, which GlobalIndexClientScanner treats as the end. A rows value of
   * zero or less also returns an empty list.
   */
  public List<byte[]> getDataTableRowKey(int rows) throws IOException {
    List<byte[]> dataTableRowKeyList = new ArrayList<>();

    LOG.debug("obtain all the caching scan result, start time : {}", System.currentTimeMillis());
    Result result;
    for (int i = 0; i < rows; i++) {
      result = getIndexResult();
      if (result == null) {
        break;
      }
      byte[] dataTableRowKey = IndexUtil.getDataTableRowKey(result.getRow(),
          indexMaintainer.getSpec());
      dataTableRowKeyList.add(dataTableRowKey);
    }

    return dataTableRowKeyList;
  }

  public List<byte[]> getDataTableRowKey() throws IOException {
    return getDataTableRowKey(1);
  }

  /**
   * Logs and rethrows the same exception, so callers still see the scanner failure.
   */
  private Result getIndexResult() throws IOException {
    try {
      return resultScanner.next();
    } catch (IOException e) {
      LOG.error("failed to obtain the index table result.");
      throw e;
    }
  }

  public void close() {
    resultScanner.close();
  }
}
