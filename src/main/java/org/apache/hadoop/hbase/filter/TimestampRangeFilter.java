package org.apache.hadoop.hbase.filter;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Filter {@link FilterBase} subclass that filters out {@link Cell}'s based on its timestamp.
 * You can filter either by considering each cell on its own or by considering
 * the versions of each cell together.
 */
@InterfaceAudience.Public
public class TimestampRangeFilter extends FilterBase {

  /**
   * The type byte is the serialized form read by createByTypeByte, so existing values must not be
   * renumbered; isNegative inverts the range test.
   */
  public enum FilterType {
    IN_RANGE ((byte) 0, false),
    OUT_OF_RANGE ((byte) 1, true),
    VERSIONS_IN_RANGE ((byte) 2, false),
    VERSIONS_OUT_OF_RANGE ((byte) 3, true);

    final byte typeByte;
    final boolean isNegative;

    FilterType(byte typeByte, boolean isNegative) {
      this.typeByte = typeByte;
      this.isNegative = isNegative;
    }

    static FilterType createByTypeByte(byte typeByte) {
      switch (typeByte) {
        case 0:
          return IN_RANGE;
        case 1:
          return OUT_OF_RANGE;
        case 2:
          return VERSIONS_IN_RANGE;
        case 3:
          return VERSIONS_OUT_OF_RANGE;
        default:
          throw new IllegalArgumentException();
      }
    }
  }

  private final Long minTs;
  private final Long maxTs;
  private final TimestampRangeFilter.FilterType type;

  /**
   * Creates a filter on the {@link Cell} timestamp range from minTs to maxTs, both inclusive.
   * A null bound leaves that side of the range open.
   * @param minTs timestamp lower limit
   * @param maxTs timestamp upper limit
   * @param type filter type
   */
  public TimestampRangeFilter(Long minTs, Long maxTs, TimestampRangeFilter.FilterType type) {
    this.minTs = minTs;
    this.maxTs = maxTs;
    this.type = type;
  }

  @Override
  public byte[] toByteArray() {
    // Fixed size of 19 bytes: one null marker per bound, two longs and the type byte; a null bound
    // leaves its 8 bytes as trailing zeros.
    ByteBuffer byteBuffer = ByteBuffer.allocate(Byte.BYTES * 3 + Long.BYTES * 2);
    if (minTs != null) {
      // Marker 0 means a long value follows and 1 means the bound is null; parseFrom reads the
      // fields back in this same order.
      byteBuffer.put((byte) 0);
      byteBuffer.putLong(minTs);
    } else {
      byteBuffer.put((byte) 1);
    }
    if (maxTs != null) {
      byteBuffer.put((byte) 0);
      byteBuffer.putLong(maxTs);
    } else {
      byteBuffer.put((byte) 1);
    }
    byteBuffer.put(type.typeByte);
    return byteBuffer.array();
  }
  public static Filter parseFrom(byte [] pbBytes) {
    ByteBuffer byteBuffer = ByteBuffer.wrap(pbBytes);
    byte isNull = byteBuffer.get();
    Long minTs = null;
    if (isNull == 0) {
      minTs = byteBuffer.getLong();
    }
    isNull = byteBuffer.get();
    Long maxTs = null;
    if (isNull == 0) {
      maxTs = byteBuffer.getLong();
    }
    byte typeByte = byteBuffer.get();
    // An unknown type byte throws IllegalArgumentException from createByTypeByte.
    return new TimestampRangeFilter(minTs, maxTs, TimestampRangeFilter.FilterType.createByTypeByte(typeByte));
  }

  @Override
  public boolean hasFilterRow() {
    return true;
  }

  @Override
  public void filterRowCells(List<Cell> cells) {
    switch (type) {
      case IN_RANGE:
      case OUT_OF_RANGE:
        cells.removeIf(this::isTimestampNotInRangeByType);
        break;
      case VERSIONS_IN_RANGE:
      case VERSIONS_OUT_OF_RANGE:
        // Cells are grouped by row, family and qualifier bytes concatenated; empty parts are
        // skipped, so different splits of the same bytes share one key.
        Set<ByteBuffer> forRemove = new HashSet<>();
        for (Cell cell : cells) {
          ByteBuffer mapKeyByteBuffer = ByteBuffer.wrap(
            unionArrays(CellUtil.cloneRow(cell),
              unionArrays(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell))));
          if (isTimestampNotInRangeByType(cell)) {
            forRemove.add(mapKeyByteBuffer);
          }
        }
        Iterator<Cell> it = cells.iterator();
        while (it.hasNext()) {
          Cell cell = it.next();
          ByteBuffer mapKeyByteBuffer = ByteBuffer.wrap(
            unionArrays(CellUtil.cloneRow(cell),
              unionArrays(CellUtil.cloneFamily(cell), CellUtil.cloneQualifier(cell))));
          // Keeps only the columns where every version passes the range test; a column with at
          // least one failing version is removed entirely.
          if (isTimestampNotInRangeByType(cell) || forRemove.contains(mapKeyByteBuffer)) {
            it.remove();
          }
        }
        break;
      default:
        throw new IllegalStateException();
    }
  }

  private boolean isTimestampNotInRangeByType(Cell cell) {
    if (type.isNegative) {
      return isTimestampSuitable(cell);
    }
    return !isTimestampSuitable(cell);
  }

  /**
   * Both bounds are inclusive; with both bounds null, unboxing maxTs throws NullPointerException.
   */
  private boolean isTimestampSuitable(Cell cell) {
    if (minTs == null) {
      return cell.getTimestamp() <= maxTs;
    } else if (maxTs == null) {
      return cell.getTimestamp() >= minTs;
    } else {
      return cell.getTimestamp() >= minTs && cell.getTimestamp() <= maxTs;
    }
  }

  private static byte[] unionArrays(byte[] arr1, byte[] arr2) {
    // Returns one input unchanged rather than a copy when the other is null or empty.
    if (arr1==null || arr1.length==0)
      return arr2;
    if (arr2==null || arr2.length==0)
      return arr1;
    return Bytes.add(arr1, arr2);
  }

}
