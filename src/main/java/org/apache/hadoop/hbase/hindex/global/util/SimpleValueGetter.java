package org.apache.hadoop.hbase.hindex.global.util;

import java.util.List;
import java.util.Optional;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A simple way to obtain the cell values held by a Put.
 */
@InterfaceAudience.Private
public class SimpleValueGetter {
  /**
   * The returned Pair wraps this shared instance, so each call to getLatestValue overwrites the
   * value from the previous call on the same getter.
   */
  final ImmutableBytesWritable valuePtr = new ImmutableBytesWritable();

  final Put put;

  public SimpleValueGetter(final Put put) {
    this.put = put;
  }

  /**
   * Get the value and return the corresponding cell.
   * Return empty if the Put does not contain this family and qualifier.
   */
  public Optional<Pair<ImmutableBytesWritable, Cell>> getLatestValue(
      ColumnQualifier columnQualifier) {
    List<Cell> cellList = put.get(columnQualifier.getColumnFamily(), columnQualifier.getQualifier());
    if (cellList == null || cellList.isEmpty()) {
      // Can not find the value in this put.
      return Optional.empty();
    }

    Cell latestCell = cellList.get(0);
    for (Cell cell : cellList) {
      // With ">=" a later cell wins a timestamp tie, so among equal timestamps the last one in the
      // list is picked.
      if (cell.getTimestamp() >= latestCell.getTimestamp()) {
        latestCell = cell;
      }
    }

    valuePtr.set(latestCell.getValueArray(), latestCell.getValueOffset(),
      latestCell.getValueLength());
    return Optional.of(new Pair<>(valuePtr, latestCell));
  }

  public static byte[] getLatestValue(Put put, byte[] family, byte[] qualifier) {
    List<Cell> cellList = put.get(family, qualifier);
    if (cellList == null || cellList.isEmpty()) {
      // Can not find the value in this put.
      return null;
    }

    Cell latestCell = cellList.get(0);
    for (Cell cell : cellList) {
      if (cell.getTimestamp() >= latestCell.getTimestamp()) {
        latestCell = cell;
      }
    }

    // Returns a copy of the value, unlike the instance method, which points into the cell's
    // backing array.
    return CellUtil.cloneValue(latestCell);
  }


  /**
   * Returns the first cell in list order with a timestamp strictly below ts, not necessarily the
   * newest such cell.
   */
  public Optional<Cell> getLatestCell(byte[] cf, byte[] cq, long ts) {
      List<Cell> cellList = put.get(cf, cq);
      if (cellList == null || cellList.isEmpty()) {
          // Can not find the value in this put.
          return Optional.empty();
      }

      for (Cell cell : cellList) {
          if (cell.getTimestamp() < ts) {
              return Optional.of(cell);
          }
      }

      return Optional.empty();
  }

  /**
   * Matches the timestamp exactly and returns the first such cell in list order.
   */
  public Optional<Cell> getTimeCell(byte[] cf, byte[] cq, long ts) {
      List<Cell> cellList = put.get(cf, cq);
      if (cellList == null || cellList.isEmpty()) {
          // Can not find the value in this put.
          return Optional.empty();
      }

      for (Cell cell : cellList) {
          if (cell.getTimestamp() == ts) {
              return Optional.of(cell);
          }
      }

      return Optional.empty();
  }

  public byte[] getRowKey() {
    return put.getRow();
  }
}
