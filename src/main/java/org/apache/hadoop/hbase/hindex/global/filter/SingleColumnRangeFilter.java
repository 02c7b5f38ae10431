/*
 * Filters rows on one column by a lower bound and, when an upper operator is set, an upper bound.
 * It does this by delegating every call to a lazily built list of SingleColumnValueFilters that
 * must all pass. The filter serializes itself through the Writable methods, and toByteArray and
 * parseFrom both go through those, so readFields must read the fields in the order write emits
 * them.
 */
package org.apache.hadoop.hbase.hindex.global.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.io.Writable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Keeps rows whose column value lies between a lower bound and an optional upper bound (a null
 * upper operator means none). Rows without the column are dropped.
 */
@InterfaceAudience.Private
public class SingleColumnRangeFilter extends FilterBase implements Writable {
  private byte[] family;
  private byte[] qualifier;
  private CompareOperator lowerBoundOp;
  private byte[] lowerBoundValue;
  private CompareOperator upperBoundOp;
  private byte[] upperBoundValue;
  /**
   * Built on first use by bounds() and dropped by readFields, so it matches the fields currently
   * held.
   */
  private Filter bounds;

  public SingleColumnRangeFilter() {
  }

  public SingleColumnRangeFilter(byte[] family, byte[] qualifier, CompareOperator lowerBoundOp,
      byte[] lowerBoundValue, CompareOperator upperBoundOp, byte[] upperBoundValue) {
    this.family = family;
    this.qualifier = qualifier;
    this.lowerBoundOp = lowerBoundOp;
    this.lowerBoundValue = lowerBoundValue;
    this.upperBoundOp = upperBoundOp;
    this.upperBoundValue = upperBoundValue;
  }

  public byte[] getFamily() {
    return family;
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public CompareOperator getLowerBoundOp() {
    return lowerBoundOp;
  }

  public byte[] getLowerBoundValue() {
    return lowerBoundValue;
  }

  public CompareOperator getUpperBoundOp() {
    return upperBoundOp;
  }

  public byte[] getUpperBoundValue() {
    return upperBoundValue;
  }

  private Filter bounds() {
    if (bounds == null) {
      // MUST_PASS_ALL joins the bounds with AND: with GREATER_OR_EQUAL "b" and LESS "d", a row
      // whose value is "c" passes and one whose value is "d" is dropped.
      FilterList list = new FilterList(FilterList.Operator.MUST_PASS_ALL);
      list.addFilter(bound(lowerBoundOp, lowerBoundValue));
      // Without an upper operator only the lower bound applies, and upperBoundValue is ignored.
      if (upperBoundOp != null) {
        list.addFilter(bound(upperBoundOp, upperBoundValue));
      }
      bounds = list;
    }
    return bounds;
  }

  private SingleColumnValueFilter bound(CompareOperator op, byte[] value) {
    SingleColumnValueFilter scvf = new SingleColumnValueFilter(family, qualifier, op, value);
    // Makes a row that lacks the column fail this bound, which is why such rows are dropped.
    scvf.setFilterIfMissing(true);
    return scvf;
  }

  @Override
  public void reset() throws IOException {
    bounds().reset();
  }

  @Override
  public ReturnCode filterCell(Cell c) throws IOException {
    return bounds().filterCell(c);
  }

  @Override
  public boolean filterRow() throws IOException {
    return bounds().filterRow();
  }

  @Override
  public boolean hasFilterRow() {
    // Returning true makes the scanner call filterRow, where the column value filters decide the
    // row after its cells are seen.
    return true;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Bytes.writeByteArray(out, family);
    Bytes.writeByteArray(out, qualifier);
    out.writeUTF(lowerBoundOp.name());
    Bytes.writeByteArray(out, lowerBoundValue);
    // An absent upper operator is written as an empty name with an empty value, and readFields
    // turns that back into null.
    out.writeUTF(upperBoundOp == null ? "" : upperBoundOp.name());
    Bytes.writeByteArray(out, upperBoundOp == null ? new byte[0] : upperBoundValue);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    family = Bytes.readByteArray(in);
    qualifier = Bytes.readByteArray(in);
    lowerBoundOp = CompareOperator.valueOf(in.readUTF());
    lowerBoundValue = Bytes.readByteArray(in);
    String upper = in.readUTF();
    upperBoundOp = upper.isEmpty() ? null : CompareOperator.valueOf(upper);
    upperBoundValue = Bytes.readByteArray(in);
    // Forces bounds() to rebuild the list from the fields just read.
    bounds = null;
  }

  @Override
  public byte[] toByteArray() throws IOException {
    return Writables.getBytes(this);
  }

  public static SingleColumnRangeFilter parseFrom(byte[] bytes) throws DeserializationException {
    try {
      // Reads the bytes into a fresh instance through readFields; a read failure becomes a
      // DeserializationException.
      return (SingleColumnRangeFilter) Writables.getWritable(bytes, new SingleColumnRangeFilter());
    } catch (IOException e) {
      throw new DeserializationException(e);
    }
  }
}
