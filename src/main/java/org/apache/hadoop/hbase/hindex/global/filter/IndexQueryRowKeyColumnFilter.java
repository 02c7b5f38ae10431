/*
 * Drops every row unless one value taken from its row key falls inside at least one of a list of
 * ColumnValueRanges. The value is either a column cut out of an index row key by position, using
 * the index specification, or the data table row key recovered from that key when the index is the
 * -1 sentinel. The filter serializes itself in Writable form: an int index, a length-prefixed
 * protobuf specification, then a counted list of ranges. toByteArray and parseFrom wrap that form
 * for HBase's filter transport.
 */
package org.apache.hadoop.hbase.hindex.global.filter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.global.scan.ColumnValueRange;
import org.apache.hadoop.hbase.hindex.global.util.IndexUtil;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.io.Writable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Filters rows whose index column (or data table row key) value lies outside all given ranges.
 */
@InterfaceAudience.Private
public class IndexQueryRowKeyColumnFilter extends FilterBase implements Writable {

  /**
   * Index value that makes filterRowKey compare the data table row key instead of an index column.
   */
  private static final int DATA_TABLE_ROW_KEY_INDEX = -1;

  private int index; // column index

  private HIndexSpecification spec;

  /**
   * The ranges are ORed: a value inside any one of them keeps the row.
   */
  private List<ColumnValueRange> rangeList;

  public IndexQueryRowKeyColumnFilter() {
  }

  /**
   * Filters on the data table row key; spec is left null.
   */
  public IndexQueryRowKeyColumnFilter(List<ColumnValueRange> rangeList) {
    this(DATA_TABLE_ROW_KEY_INDEX, null, rangeList);
  }

  public IndexQueryRowKeyColumnFilter(int index, HIndexSpecification spec,
      List<ColumnValueRange> rangeList) {
    this.index = index;
    this.spec = spec;
    this.rangeList = rangeList;
  }

  @Override
  public boolean filterRowKey(Cell cell) throws IOException {
    byte[] row = CellUtil.cloneRow(cell);
    byte[] value = null;
    // Any non-negative index picks a column out of the index row key using spec; the data table
    // row key is found after the index columns of spec too, so spec must always be set.
    if (index >= 0) {
      value = IndexUtil.getColumnFromIndexRowKey(row, index, spec);
    } else {
      value = IndexUtil.getDataTableRowKey(row, spec);
    }
    // A row whose value cannot be extracted is filtered out.
    if (value == null) {
      return true;
    }
    // A range keeps the row when its start is at or below the value and its stop is at or above
    // it, honouring exclusive ends: with [5,10) the value 10 gets -1 from compareStopRow and falls
    // outside. An empty list filters out every row.
    for (ColumnValueRange columnValueRange : rangeList) {
      if (columnValueRange.compareStartRow(value, 0, value.length, true) <= 0
          && columnValueRange.compareStopRow(value, 0, value.length, true) >= 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void write(DataOutput dataOutput) throws IOException {
    // Layout: the index, the spec length (0 for none) and its protobuf bytes, then the range count
    // (-1 for no list) and each range's own Writable form. readFields reads the fields back in
    // this same order.
    dataOutput.writeInt(this.index);

    if (this.spec == null) {
      dataOutput.writeInt(0);
    } else {
      byte[] specByte = HIndexSpecification.toPB(this.spec).toByteArray();
      dataOutput.writeInt(specByte.length);
      dataOutput.write(specByte);
    }
    if (this.rangeList == null) {
      dataOutput.writeInt(-1);
    } else {
      int size = this.rangeList.size();
      dataOutput.writeInt(size);
      for (ColumnValueRange valueRange : this.rangeList) {
        valueRange.write(dataOutput);
      }
    }
  }

  @Override
  public void readFields(DataInput dataInput) throws IOException {
    this.index = dataInput.readInt();

    // A zero length leaves spec untouched, which is null on a fresh instance.
    int specLength = dataInput.readInt();
    if (specLength != 0) {
      // Rejects negative lengths and, for stream inputs, lengths beyond the available bytes,
      // before the buffer is allocated.
      checkLength(dataInput, specLength);
      byte[] specByte = new byte[specLength];
      dataInput.readFully(specByte, 0, specLength);
      this.spec =
          HIndexSpecification
              .fromPB(HIndexProtos.HIndexSpecification.parseFrom(specByte));
    }
    int rangeSize = dataInput.readInt();
    // -1 means the writer had no list, so rangeList keeps its current value.
    if (rangeSize == -1) {
      return;
    }
    this.rangeList = new ArrayList<>();
    for (int i = 0; i < rangeSize; i++) {
      ColumnValueRange valueRange = new ColumnValueRange();
      valueRange.readFields(dataInput);
      this.rangeList.add(valueRange);
    }
  }

  private static void checkLength(DataInput dataInput, int length) throws IOException {
    if (length < 0 || (dataInput instanceof InputStream
        && length > ((InputStream) dataInput).available())) {
      throw new IOException("Invalid length " + length);
    }
  }

  /**
   * Filters travel as bytes; this reuses the Writable form, and parseFrom is the static
   * counterpart that HBase calls to rebuild the filter.
   */
  @Override
  public byte[] toByteArray() throws IOException {
    return Writables.getBytes(this);
  }

  public static IndexQueryRowKeyColumnFilter parseFrom(byte[] pbBytes)
      throws DeserializationException {
    try {
      return (IndexQueryRowKeyColumnFilter) Writables.getWritable(pbBytes,
          new IndexQueryRowKeyColumnFilter());
    } catch (IOException e) {
      throw new DeserializationException(e);
    }
  }
}
