/*
 * Models an interval of encoded byte values whose two ends are each inclusive or exclusive, and
 * turns HBase value filters into such intervals. Ends are compared in unsigned byte order. The two
 * zero-length markers UNBOUND and EMPTY are told apart by identity, so an open end and the empty
 * range are never confused. The static intersect and merge reduce lists of ranges to the values
 * satisfying all, or any, of them: they sort with COMPARATOR and combine neighbours through the
 * private compare, merge and intersect instance methods, while createValueRange normalises every
 * result. Ranges cross process boundaries through the Writable methods.
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.hindex.global.filter.SingleColumnRangeFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * ColumnValueRange includes startRow and stopRow, each of which may be inclusive or exclusive
 */
@InterfaceAudience.Private
public class ColumnValueRange implements Writable {

  // eg: startRow is UNBOUND means below range is (-∞,XXX)
  public static final byte[] UNBOUND = new byte[0];
  /**
   * A second zero-length array, distinct by identity from UNBOUND. It is used as the ends of
   * EMPTY_RANGE and of an empty range read back by readFields. createValueRange turns any
   * zero-length argument into UNBOUND.
   */
  public static final byte[] EMPTY = new byte[0];

  /**
   * Both ends UNBOUND and exclusive, so every value matches; createValueRange returns this shared
   * instance for such input, and merge and intersect spot it with ==.
   */
  public static final ColumnValueRange WHOLE_RANGE =
      new ColumnValueRange(UNBOUND, false, UNBOUND, false);
  /**
   * Matches no value; createValueRange returns this instance whenever its bounds cross or meet at
   * an excluded point, so emptiness is tested by identity.
   */
  public static final ColumnValueRange EMPTY_RANGE =
      new ColumnValueRange(EMPTY, false, EMPTY, false);

  /**
   * Orders by start, then stop. Unbounded starts come first, then start bytes ascending, with an
   * inclusive start ahead of an exclusive one at the same bytes. Among equal starts, bounded stops
   * come before unbounded ones, then stop bytes ascending, with an inclusive stop first. E.g.
   * (-∞,2) sorts before [1,3), which sorts before (1,3).
   */
  public static final Comparator<ColumnValueRange> COMPARATOR =
      new Comparator<ColumnValueRange>() {
        @Override
        public int compare(ColumnValueRange o1, ColumnValueRange o2) {
          int result = Boolean.compare(o2.isStartRowUnbounded(), o1.isStartRowUnbounded());
          if (result != 0) {
            return result;
          }
          result = Bytes.BYTES_COMPARATOR.compare(o1.getStartRow(), o2.getStartRow());
          if (result != 0) {
            return result;
          }
          result = Boolean.compare(o2.isStartRowInclusive(), o1.isStartRowInclusive());
          if (result != 0) {
            return result;
          }
          result = Boolean.compare(o1.isStopRowUnbounded(), o2.isStopRowUnbounded());
          if (result != 0) {
            return result;
          }
          result = Bytes.BYTES_COMPARATOR.compare(o1.getStopRow(), o2.getStopRow());
          if (result != 0) {
            return result;
          }
          return Boolean.compare(o2.isStopRowInclusive(), o1.isStopRowInclusive());
        }
      };

  /**
   * The bounds are encoded like the index row key values of the given type, so that ranges compare
   * in index order (for example -5 below 5 for signed numbers).
   */
  public static ColumnValueRange createValueRange(SingleColumnValueFilter scvf, ValueType type) {
    CompareOperator compareOperator = scvf.getCompareOperator();
    byte[] value = encode(scvf.getComparator().getValue(), type);
    ColumnValueRange rangeBound = null;
    // GREATER and LESS give half-open ranges whose open side is exclusive, and EQUAL gives the
    // point [v,v]. Any other operator, such as NO_OP, leaves rangeBound null, so null is returned.
    switch (compareOperator) {
    case GREATER:
      rangeBound = ColumnValueRange.createValueRange(value, false, UNBOUND, false);
      break;
    case GREATER_OR_EQUAL:
      rangeBound = ColumnValueRange.createValueRange(value, true, UNBOUND, false);
      break;
    case EQUAL:
      rangeBound = ColumnValueRange.createValueRange(value);
      break;
    case LESS:
      rangeBound = ColumnValueRange.createValueRange(UNBOUND, false, value, false);
      break;
    case LESS_OR_EQUAL:
      rangeBound = ColumnValueRange.createValueRange(UNBOUND, false, value, true);
      break;
    // Not-equal cannot be expressed as one interval.
    case NOT_EQUAL:
      throw new UnsupportedOperationException("unsupported compareOperator type ["
          + compareOperator.name() + "] provided here");
    default:
      break;
    }
    return rangeBound;
  }

  /**
   * @param scrf SingleColumnRangeFilter
   * @return the matching ColumnValueRange
   */
  public static ColumnValueRange createValueRange(SingleColumnRangeFilter scrf, ValueType type) {
    CompareOperator lowerBoundOp = scrf.getLowerBoundOp();
    CompareOperator upperBoundOp = scrf.getUpperBoundOp();
    byte[] lowerBoundValue = scrf.getLowerBoundValue();
    // With no upper operator the filter is one-sided, so it is rebuilt as a
    // SingleColumnValueFilter with the lower operator and handled, encoding included, by the
    // method above.
    if (upperBoundOp == null) {
      return ColumnValueRange.createValueRange(new SingleColumnValueFilter(scrf.getFamily(), scrf.getQualifier(), lowerBoundOp, lowerBoundValue), type);
    }
    // Only GREATER_OR_EQUAL and LESS_OR_EQUAL make an end inclusive; any other operator leaves
    // that end exclusive.
    boolean lowerInclusive = false;
    boolean upperInclusive = false;
    if (lowerBoundOp == CompareOperator.GREATER_OR_EQUAL) {
      lowerInclusive = true;
    }
    if (upperBoundOp == CompareOperator.LESS_OR_EQUAL) {
      upperInclusive = true;
    }
    // A null bound value encodes to null and so becomes an unbounded end in createValueRange.
    return ColumnValueRange.createValueRange(encode(lowerBoundValue, type), lowerInclusive,
        encode(scrf.getUpperBoundValue(), type), upperInclusive);
  }

  /**
   * Passes null through so absent bounds stay absent; the encoder's checked IOException is
   * rethrown unchecked because the range factories declare none.
   */
  private static byte[] encode(byte[] value, ValueType type) {
    try {
      return value == null ? null : IndexMaintainer.changeValueAccToDataType(value, type);
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Builds the closed point [v,v], flagged as a single value; a null or empty v yields EMPTY_RANGE
   * instead, since both ends become UNBOUND and inclusive.
   */
  public static ColumnValueRange createValueRange(byte[] singleValue) {
    return createValueRange(singleValue, true, singleValue, true);
  }

  /**
   * Normalising factory used for every range built here. Null or zero-length bounds become
   * UNBOUND, so passing EMPTY also means unbounded.
   */
  public static ColumnValueRange createValueRange(byte[] startRow, boolean startRowInclusive,
      byte[] stopRow, boolean stopRowInclusive) {
    if (startRow == null || startRow.length == 0) {
      startRow = UNBOUND;
    }
    if (stopRow == null || stopRow.length == 0) {
      stopRow = UNBOUND;
    }
    // When both ends are open, inclusive flags on both select EMPTY_RANGE, as readFields mirrors;
    // any other flags give WHOLE_RANGE.
    if (stopRow == UNBOUND && startRow == UNBOUND) {
      return startRowInclusive && stopRowInclusive ? EMPTY_RANGE: WHOLE_RANGE;
    } else if (stopRow != UNBOUND && startRow != UNBOUND) {
      // Crossed bounds, or equal bounds with an excluded end, are empty: ("3",true,"1",true) and
      // ("5",true,"5",false) both yield EMPTY_RANGE, while ("5",true,"5",true) is a single-value
      // range.
      int result = Bytes.compareTo(startRow, stopRow);
      if (result > 0) { // invalid
        return EMPTY_RANGE;
      } else if (result == 0) {
        if (!startRowInclusive || !stopRowInclusive) {
          return EMPTY_RANGE;
        }
      }
      return new ColumnValueRange(startRow, startRowInclusive, stopRow, stopRowInclusive);
    } else {
      // With one side open, that side's inclusive flag is forced false. This keeps equals and
      // COMPARATOR independent of whatever flag was passed for an open end.
      return new ColumnValueRange(startRow, (startRow != UNBOUND && startRowInclusive), stopRow,
          (stopRow != UNBOUND && stopRowInclusive));
    }
  }

  /**
   * Intersects all ranges of a non-empty list; get(0) throws on an empty one. The list is sorted
   * in place, so the caller sees its order changed. Folding stops at the first EMPTY_RANGE, since
   * nothing can widen it again.
   */
  public static ColumnValueRange intersect(List<ColumnValueRange> valueRanges) {
    valueRanges.sort(COMPARATOR);
    ColumnValueRange range = valueRanges.get(0);
    if (valueRanges.size() == 1) {
      return range;
    }
    for (int i=1; i < valueRanges.size(); i++) {
      ColumnValueRange curRange = valueRanges.get(i);
      range = range.intersect(curRange);
      if (range == EMPTY_RANGE) {
        return range;// no need to continue loop
      }
    }
    return range;
  }

  /**
   * Unions a list into sorted, disjoint ranges: EMPTY_RANGE entries are dropped and a WHOLE_RANGE
   * absorbs everything. E.g. treating values as single bytes, [1,3), [2,5] and (6,7) give [1,5]
   * and (6,7): [1,3) and [2,5] share [2,3), while [1,5] and (6,7) neither meet nor touch.
   */
  public static List<ColumnValueRange> merge(List<ColumnValueRange> rangeList) {
    List<ColumnValueRange> nonEmpty = new ArrayList<>();
    for (ColumnValueRange range : rangeList) {
      if (EMPTY_RANGE == range) continue; // skip empty range
      if (WHOLE_RANGE == range) {
        nonEmpty.clear();
        nonEmpty.add(range); // only the whole range
        break;
      }
      nonEmpty.add(range);
    }

    // A single survivor is returned without sorting; with none left, the union is the empty range.
    if (nonEmpty.size() == 1) { // only one range
      return nonEmpty;
    } else if (nonEmpty.size() == 0) {
      // all are empty range
      return Collections.singletonList(EMPTY_RANGE);
    }

    // Sorting by start lets one pass suffice: each next range starts no earlier than the running
    // one, which only grows toward higher stops.
    nonEmpty.sort(COMPARATOR);
    List<ColumnValueRange> merged = new ArrayList<>();
    ColumnValueRange range = nonEmpty.get(0);
    for (int i=1; i < nonEmpty.size(); i++) {
      ColumnValueRange curRange = nonEmpty.get(i);
      ColumnValueRange intersection = range.intersect(curRange);
      // Both tests are needed because [1,2) and [2,3) share no value yet join into [1,3).
      if (EMPTY_RANGE == intersection && !range.isAdjacent(curRange)) {
        merged.add(range);
        range = curRange;
      } else {
        range = range.merge(curRange);
      }
    }
    merged.add(range);
    return merged;
  }

  /**
   * check whether two ranges are adjacent
   * [1,2), [2,3) are adjacent
   */
  private boolean isAdjacent(ColumnValueRange other) {
    // Only equal bytes can touch. The shared point is covered when either side includes it, while
    // (1,2) and (2,3) both exclude 2 and stay apart.
    if (!Arrays.equals(this.stopRow, other.getStartRow())) {
      return false;
    } else {
      return this.stopRowInclusive || other.startRowInclusive;
    }
  }


  /**
   * An open end holds the UNBOUND instance itself, which identity checks rely on.
   */
  private byte[] startRow;
  private boolean startRowInclusive;
  private byte[] stopRow;
  private boolean stopRowInclusive;
  /**
   * Cached at construction and in readFields: true only for a closed point range [v,v].
   */
  private boolean isSingleValue;

  public byte[] getStartRow() {
    return startRow;
  }

  public boolean isStartRowInclusive() {
    return startRowInclusive;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  public boolean isStopRowInclusive() {
    return stopRowInclusive;
  }

  public boolean isSingleValue() {
    return isSingleValue;
  }

  public byte[] getRow(boolean isStart) {
    return isStart ? getStartRow() : getStopRow();
  }

  /**
   * Needed by readFields, which fills the fields after construction.
   */
  public ColumnValueRange() {
  }

  /**
   * Stores bounds as given; only createValueRange and the constants call it, so all normalisation
   * happens there.
   */
  private ColumnValueRange(byte[] startRow, boolean startRowInclusive, byte[] stopRow,
      boolean stopRowInclusive) {
    this.startRow = startRow;
    this.startRowInclusive = startRowInclusive;
    this.stopRow = stopRow;
    this.stopRowInclusive = stopRowInclusive;
    // Identity checks exclude open ends before any byte comparison.
    boolean singleValue = this.startRow != UNBOUND && this.stopRow != UNBOUND;
    singleValue &= this.startRowInclusive && this.stopRowInclusive
        && Bytes.compareTo(this.startRow, this.stopRow) == 0;
    this.isSingleValue = singleValue;
  }

  /**
   * True only for the UNBOUND instance; the EMPTY ends of an empty range count as bounded.
   */
  public boolean isStartRowUnbounded() {
    return this.startRow == UNBOUND;
  }

  public boolean isStopRowUnbounded() {
    return this.stopRow == UNBOUND;
  }

  /**
   * compare start row
   * @return 0: (bytes,offset,length) equals the start row and both are inclusive
   *         <0: start row is smaller than (bytes,offset,length)
   *         >0: start row is larger than (bytes,offset,length)
   */
  public int compareStartRow(byte[] bytes, int offset, int length, boolean isInclusive) {
    // An open start lies below every value, and an UNBOUND argument, matched by identity, is an
    // open start that lies below this one.
    if (startRow == UNBOUND) {
      return -1;
    }
    if (bytes == UNBOUND) {
      return 1;
    }
    int result = Bytes.compareTo(startRow, 0, startRow.length, bytes, offset, length);
    if (result != 0) {
      return result;
    }
    // At equal bytes an excluded end decides. If this start excludes v and the argument includes
    // it, this start is later (1): start "5" exclusive against value "5" gives 1, so the row key
    // filter rejects it. The other cases give -1.
    if (!startRowInclusive || !isInclusive) {
      return isInclusive ? 1 : -1;
    }
    return 0; // startRow is inclusive, and the input startRow is inclusive
  }

  /**
   * compare stop row
   * @return 0: (bytes,offset,length) equals the stop row and both are inclusive
   *         <0: stop row is smaller than (bytes,offset,length)
   *         >0: stop row is larger than (bytes,offset,length)
   */
  public int compareStopRow(byte[] bytes, int offset, int length, boolean isInclusive) {
    // Mirror of compareStartRow: an open stop lies above everything. At equal bytes with an
    // excluded end, an inclusive argument makes this stop smaller (-1), so value "10" falls
    // outside a stop of "10" exclusive.
    if (stopRow == UNBOUND) {
      return 1;
    }
    if (bytes == UNBOUND) {
      return -1;
    }
    int result = Bytes.compareTo(stopRow, 0, stopRow.length, bytes, offset, length);
    if (result != 0) {
      return result;
    }
    if (!stopRowInclusive || !isInclusive) {
      return isInclusive ? -1 : 1;
    }
    return 0;
  }

  /**
   * Compares this start with the other range's start, carrying over that range's inclusive flag.
   */
  private int compareStartRow(ColumnValueRange range) {
    byte[] otherStartRow = range.getStartRow();
    return compareStartRow(otherStartRow, 0, otherStartRow.length, range.isStartRowInclusive());
  }

  private int compareStopRow(ColumnValueRange range) {
    byte[] otherStopRow = range.getStopRow();
    return compareStopRow(otherStopRow, 0, otherStopRow.length, range.isStopRowInclusive());
  }

  /**
   * Union of two ranges that overlap or touch, as merge(List) ensures; for disjoint ranges the
   * result would also cover the gap between them. If either range contains the other, the larger
   * is returned unchanged. Otherwise the earlier start and the later stop are kept, each with its
   * own inclusive flag.
   */
  private ColumnValueRange merge(ColumnValueRange valueRange) {
    if (valueRange == WHOLE_RANGE || this == WHOLE_RANGE) {
      return WHOLE_RANGE;
    }
    int compareStartRow = compareStartRow(valueRange);
    int compareStopRow = compareStopRow(valueRange);
    if (compareStartRow >= 0 && compareStopRow <= 0) {
      return valueRange;
    }
    if (compareStartRow <= 0 && compareStopRow >= 0) {
      return this;
    }
    byte[] newStartRow = compareStartRow <= 0 ? startRow : valueRange.startRow;
    byte[] newStopRow = compareStopRow >= 0 ? stopRow :valueRange.stopRow;
    boolean newStartRowInclusive =
        compareStartRow <= 0 ? startRowInclusive : valueRange.startRowInclusive;
    boolean newStopRowInclusive =
        compareStopRow >= 0 ? stopRowInclusive : valueRange.stopRowInclusive;
    return ColumnValueRange.createValueRange(newStartRow, newStartRowInclusive,
        newStopRow, newStopRowInclusive);
  }

  /**
   * If either range contains the other, the inner one is returned. Otherwise the later start and
   * the earlier stop are kept, and createValueRange turns a crossed result into EMPTY_RANGE. E.g.
   * [1,3) and (3,5] give 3 exclusive at both ends, hence EMPTY_RANGE, while [1,3) and [2,5] give
   * [2,3).
   */
  public ColumnValueRange intersect(ColumnValueRange valueRange) {
    if (this == EMPTY_RANGE || valueRange == EMPTY_RANGE) {
      return EMPTY_RANGE;
    }
    // WHOLE_RANGE leaves any range unchanged under intersection, so the other operand is returned
    // as is.
    if (this == WHOLE_RANGE || valueRange == WHOLE_RANGE) {
      return this == WHOLE_RANGE ? valueRange : this;
    }
    int compareStartRow = compareStartRow(valueRange);
    int compareStopRow = compareStopRow(valueRange);
    if (compareStartRow >= 0 && compareStopRow <= 0) {
      return this;
    }
    if (compareStartRow <= 0 && compareStopRow >= 0) {
      return valueRange;
    }

    byte[] newStartRow = compareStartRow >= 0 ? startRow : valueRange.startRow;
    byte[] newStopRow = compareStopRow <= 0 ? stopRow : valueRange.stopRow;
    boolean newStartRowInclusive =
        compareStartRow >= 0 ? startRowInclusive : valueRange.startRowInclusive;
    boolean newStopRowInclusive =
        compareStopRow <= 0 ? stopRowInclusive : valueRange.stopRowInclusive;
    return ColumnValueRange.createValueRange(newStartRow, newStartRowInclusive,
        newStopRow, newStopRowInclusive);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ColumnValueRange)) {
      return false;
    }
    ColumnValueRange other = (ColumnValueRange) obj;
    // EMPTY and UNBOUND hold the same (no) bytes, so the ends' kinds are compared as well.
    return this.isStartRowUnbounded() == other.isStartRowUnbounded() &&
        Arrays.equals(this.startRow, other.startRow) &&
        this.startRowInclusive == other.startRowInclusive &&
        Arrays.equals(this.stopRow, other.stopRow) &&
        this.stopRowInclusive == other.stopRowInclusive;
  }

  @Override
  public int hashCode() {
    // Hashes the bytes and flags that equals compares, so equal ranges hash alike.
    return Objects.hash(Bytes.hashCode(this.stopRow), Bytes.hashCode(this.startRow),
        this.startRowInclusive, this.stopRowInclusive);
  }

  /**
   * Each end is written as an int length and its bytes, with -1 marking a null end. UNBOUND and
   * EMPTY both go out as length 0, and the two inclusive flags follow.
   */
  @Override
  public void write(DataOutput dataOutput) throws IOException {
    if (this.startRow == null) {
      dataOutput.writeInt(-1);
    } else {
      dataOutput.writeInt(this.startRow.length);
      dataOutput.write(this.startRow);
    }
    if (this.stopRow == null) {
      dataOutput.writeInt(-1);
    } else {
      dataOutput.writeInt(this.stopRow.length);
      dataOutput.write(this.stopRow);
    }
    // An EMPTY end (EMPTY_RANGE's) is written as inclusive, which no unbounded end is, so that
    // readFields tells EMPTY_RANGE from WHOLE_RANGE.
    dataOutput.writeBoolean(this.startRowInclusive || this.startRow == EMPTY);
    dataOutput.writeBoolean(this.stopRowInclusive || this.stopRow == EMPTY);
  }

  @Override
  public void readFields(DataInput dataInput) throws IOException {
    // Length 0 restores the shared UNBOUND instance, so identity checks such as
    // isStartRowUnbounded hold again. A negative length leaves the end as it was, which is null on
    // a fresh instance.
    int startRowLength = dataInput.readInt();
    if (startRowLength == UNBOUND.length) { // 0
      this.startRow = UNBOUND;
    } else if (startRowLength > 0) {
      checkLength(dataInput, startRowLength);
      this.startRow = new byte[startRowLength];
      dataInput.readFully(this.startRow, 0, startRowLength);
    }
    int stopRowLength = dataInput.readInt();
    if (stopRowLength == UNBOUND.length) { // 0
      this.stopRow = UNBOUND;
    } else if (stopRowLength > 0) {
      checkLength(dataInput, stopRowLength);
      this.stopRow = new byte[stopRowLength];
      dataInput.readFully(this.stopRow, 0, stopRowLength);
    }
    this.startRowInclusive = dataInput.readBoolean();
    this.stopRowInclusive = dataInput.readBoolean();
    // Both ends unbounded and inclusive is EMPTY_RANGE, as in createValueRange.
    if (startRow == UNBOUND && stopRow == UNBOUND && startRowInclusive && stopRowInclusive) {
      this.startRow = EMPTY;
      this.stopRow = EMPTY;
      this.startRowInclusive = false;
      this.stopRowInclusive = false;
    }
    // Recomputed as in the constructor, since the fields were set directly.
    boolean singleValue = startRow != UNBOUND && stopRow != UNBOUND;
    singleValue &= startRowInclusive && stopRowInclusive
        && Bytes.compareTo(startRow, stopRow) == 0;
    this.isSingleValue = singleValue;
  }

  /**
   * Rejects a length beyond what an InputStream reports available, before the array is allocated;
   * only positive lengths are passed here.
   */
  private static void checkLength(DataInput dataInput, int length) throws IOException {
    if (dataInput instanceof InputStream && length > ((InputStream) dataInput).available()) {
      throw new IOException("Invalid length " + length);
    }
  }
}
