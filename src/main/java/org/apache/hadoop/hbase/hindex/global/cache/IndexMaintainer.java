package org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.hindex.global.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.global.common.Constants;
import org.apache.hadoop.hbase.hindex.global.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.global.common.ImmutableBytesPtr;
import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hadoop.hbase.hindex.global.common.ValueType;
import org.apache.hadoop.hbase.hindex.global.util.ByteArrayBuilder;
import org.apache.hadoop.hbase.hindex.global.util.SimpleValueGetter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Holds the meta data of a single global index and builds the index table mutations
 * for data table mutations.
 */
@InterfaceAudience.Private
public class IndexMaintainer {
	/**
	 * Family and qualifier of the marker cell that every index row carries, so a row exists even
	 * when no covered column is written.
	 */
	private static final String EMPTY_COLUMN_NAME="0";
	public static final byte[] EMPTY_COLUMN_BYTES=Bytes.toBytes(EMPTY_COLUMN_NAME);
	private static final String EMPTY_COLUMN_QUALIFIER="x";
	public static final byte[] EMPTY_COLUMN_QUALIFIER_BYTES =Bytes.toBytes(EMPTY_COLUMN_QUALIFIER);
	
	
	private ImmutableBytesWritable indexName;
	private HIndexSpecification spec;
	private TableName indexTableName;
	private IndexState state;
	
	public IndexMaintainer() {
	}
	
	public IndexMaintainer(HIndexSpecification idxSpec, ImmutableBytesWritable indexName,
	    TableName indexTableName, IndexState state) {
		this.indexName = indexName;
		this.indexTableName = indexTableName;
		this.spec = idxSpec;
		this.state = state;
	}
	
	/**
	 * @return Index Name
	 */
	public ImmutableBytesWritable getIndexName() {
		return indexName;
	}
	
	/**
	 * @return Index table name 
	 */
	public byte[] getIndexTableNameInBytes(){
		return this.indexTableName.getName();
	}
	
	/**
	 * @return Index table name in string format
	 */
	public String getIndexTableNameInString(){
		return this.indexTableName.getNameAsString();
	}
	
	/**
	 * @return Index table name
	 */
	public TableName getIndexTableName(){
		return this.indexTableName;
	}
	
	/**
	 * @return Empty constant column family name in bytes
	 */
	public byte[] getEmptyKeyValueFamily() {
		return EMPTY_COLUMN_BYTES;
	}
	
	/**
	 * @return Empty constant column qualifier in bytes
	 */
	public byte[] getEmptyKeyValueQualifier() {
		return EMPTY_COLUMN_QUALIFIER_BYTES;
	}
	
	/**
	 * @return Indexed columns detail provided by user
	 */
	public HIndexSpecification getSpec() {
		return spec;
	}
	
	/**
	 * @return Covered column details
	 */
	public Set<ColumnQualifier> getCoveredColumns() {
		return spec.getCoveredColumns();
	}
	
	/**
	 * @return Covered column families
	 */
	public Set<String> getCoveredFamilies() {
		return spec.getCoveredFamilies();
	}
	
	/**
	 * @return true if all columns are covered
	 */
	public boolean isCoveredAllColumns() {
		return spec.isCoveredAllColumns();
	}
	
	/**
	 * @return Indexed column details
	 */
	public Set<ColumnQualifier> getIndexedColumns() {
		return spec.getIndexColumns();
	}
	
	public IndexState getState() {
	  return state;
	}
	
	/**
	 * Build index table row key based on the Put request type
	 * 
	 * @param userPut
	 *          user table Put request
	 * @param rowKeyPtr
	 *          DataTable row key value
	 * @return index table row key for the index value details
	 * @throws IOException 
	 */
	public byte[] buildGlobalRowKey(Put userPut, ImmutableBytesWritable rowKeyPtr) throws IOException {
    Function<ColumnQualifier, byte[]> func = (col) -> {
      return SimpleValueGetter.getLatestValue(userPut, col.getColumnFamily(), col.getQualifier());
    };
    return buildGlobalRowKey(func, rowKeyPtr);
  }
	
	/**
	 * Build index table row key based on the latest values returned by the lookup function
	 * 
	 * @param func
	 *          user put columns latest value lookup function
   * @param rowKeyPtr
   *          DataTable row key value
	 * @return index table row key for the index value details
	 * @throws IOException 
	 */
	public byte[] buildGlobalRowKey(Function<ColumnQualifier, byte[]> func, ImmutableBytesWritable rowKeyPtr) throws IOException {
    int totalLength = 0;
    Map<ColumnQualifier, byte[]> colValueForIndexRow = new HashMap<ColumnQualifier, byte[]>(
        spec.getIndexColumns().size());
    for (ColumnQualifier col : spec.getIndexColumns()) {
      // Two delimiter bytes are reserved per indexed column even when its value is null or empty,
      // so each column keeps a fixed slot in the key.
      totalLength += 2;// start and end delimiter of the column value
      byte[] latestValue = func.apply(col);
      // A null or empty value is stored as is and skips type conversion; the null case later
      // leaves its delimiter slot as unwritten bytes.
      if (latestValue == null || latestValue.length == 0) {
        colValueForIndexRow.put(col, latestValue);
      } else {
        // The raw length is used because type conversion keeps the length, XOR-ing bytes in place
        // of a copy.
        totalLength += latestValue.length;
        byte[] valueAccToDataType = changeValueAccToDataType(latestValue, col.getValueType());
        colValueForIndexRow.put(col, valueAccToDataType);
      }
    }
    totalLength += rowKeyPtr.getLength();
    // Start and end delimiter around the data row key, e.g. two indexed columns "ab" and "c" with
    // row key "r1" need 2+2+2+1+2+2 = 11 bytes.
    totalLength += 2;
    ByteArrayBuilder indexRowKey = ByteArrayBuilder.allocate(totalLength, true);
    addColValueForRowKey(indexRowKey, colValueForIndexRow, spec);
    indexRowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
    // The data row key goes last, so index rows with equal column values stay distinct and the
    // data row can be recovered from the tail.
    indexRowKey.put(rowKeyPtr.copyBytes());
    indexRowKey.put(Constants.END_DELIMITER_BYTES);
    return indexRowKey.array();
  } 
	
	/**
	 * Columns are written in the iteration order of the index column set, which must match the
	 * order used when the key was sized.
	 */
	private void addColValueForRowKey(ByteArrayBuilder rowKey,
	      Map<ColumnQualifier, byte[]> colValueMap, HIndexSpecification spec) {
    for (ColumnQualifier col : spec.getIndexColumns()) {
      byte[] colValue = colValueMap.get(col);
      if (colValue == null) {
        // Skipping the position, not writing, leaves both delimiter bytes as whatever the builder
        // allocated, so a missing value sorts differently from an empty one.
        rowKey.position(rowKey.position()+2);// 1b for start delimiter and 1b for end delimiter
        continue;
      }
      rowKey.put(Constants.VALUE_START_DELIMITER_BYTES);
      rowKey.put(colValue);
      rowKey.put(Constants.END_DELIMITER_BYTES);
    }
  }

	/**
	 * Create a Put operation on the index table.
	 * @param dataPut add/update put of the datatable
	 * @param rowKeyPtr rowkey of the datatable
	 * @param ts timestamp used for the index table puts
	 * @param isVerified if false then the index is unverified
	 * @return the Put that update index table.
	 * @throws IOException
	 */
	public Put buildUpdateMutation(Put dataPut, ImmutableBytesWritable rowKeyPtr, long ts, boolean isVerified)
	    throws IOException {
	  byte[] indexRowKey = buildGlobalRowKey(dataPut, rowKeyPtr);
		ImmutableBytesPtr rowKey = new ImmutableBytesPtr(indexRowKey);
		Put put = new Put(indexRowKey);
		put.setDurability(dataPut.getDurability());
		if (isCoveredAllColumns()) {
			// Add all user columns to this row
			final List<Cell> cellList = dataPut.getFamilyCellMap().values().stream().flatMap(List::stream).collect(Collectors.toList());
			for (Cell cell : cellList) {
        put.add(buildPut(rowKey, new ImmutableBytesWritable(CellUtil.cloneFamily(cell)),
            new ImmutableBytesWritable(CellUtil.cloneQualifier(cell)), cell.getTimestamp(),
            new ImmutableBytesWritable(CellUtil.cloneValue(cell))));
      }
		} else {
			for (String coveredFamily : getCoveredFamilies()) {
				NavigableMap<byte[], List<Cell>> familyCellMap = dataPut.getFamilyCellMap();
				// Family names are converted from String with Bytes.toBytes, so a covered family
				// must match the Put family bytes exactly.
				if (familyCellMap.get(Bytes.toBytes(coveredFamily)) != null) {
					for (Cell cell : familyCellMap.get(Bytes.toBytes(coveredFamily))) {
			        	put.add(buildPut(rowKey, new ImmutableBytesWritable(CellUtil.cloneFamily(cell)),
			            new ImmutableBytesWritable(CellUtil.cloneQualifier(cell)), cell.getTimestamp(),
			            new ImmutableBytesWritable(CellUtil.cloneValue(cell))));
			        }
				}
			}
			for (ColumnQualifier coveredCQ : getCoveredColumns()) {
				byte[] cf = coveredCQ.getColumnFamily();
				byte[] cq = coveredCQ.getQualifier();
				// Only the latest version of each covered column is copied, at that cell's
				// timestamp.
				final SimpleValueGetter dataPutValues = new SimpleValueGetter(dataPut);
				Optional<Pair<ImmutableBytesWritable, Cell>> latestValue = dataPutValues
						.getLatestValue(coveredCQ);
				if (latestValue.isPresent()) { 
					put.add(
							buildPut(rowKey, new ImmutableBytesWritable(cf), new ImmutableBytesWritable(cq),
									latestValue.get().getSecond().getTimestamp(), latestValue.get().getFirst()));
				}
			}
		}
		// Add the empty column
		put.addColumn(getEmptyKeyValueFamily(), getEmptyKeyValueQualifier(), getMaxTsOfIndexColumns(dataPut, ts),isVerified ? Constants.VERIFIED_BYTES: Constants.UNVERIFIED_BYTES);
		return put;
	}

  /**
   * Delete cells are ignored; e.g. indexed cells at 5 and 9 give 9.
   */
  private long getMaxTsOfIndexColumns(Put dataPut, long ts) {
    List<Cell> cellList = dataPut.getFamilyCellMap().values().stream().flatMap(List::stream)
        .filter(c -> (!CellUtil.isDelete(c)) && this.getIndexedColumns().contains(
            new ColumnQualifier(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c))))
        .collect(Collectors.toList());
    return cellList.isEmpty() ?
        ts :
        cellList.stream().max(Comparator.<org.apache.hadoop.hbase.Cell> comparingLong(Cell::getTimestamp)).get().getTimestamp();
  }

	/**
	 * Unlike the Put variant, all raw cells of the Result are considered, delete markers included.
	 */
	public static long getMaxTsFromIndexColumns(Result result,IndexMaintainer indexMaintainer,long ts) {
		List<Cell> cellList = Arrays.stream(result.rawCells())
				.filter(c -> indexMaintainer.getIndexedColumns()
						.contains(new ColumnQualifier(CellUtil.cloneFamily(c), CellUtil.cloneQualifier(c))))
				.collect(Collectors.toList());
		return cellList.isEmpty() ? ts
				: cellList.stream().max(Comparator.<org.apache.hadoop.hbase.Cell>comparingLong(Cell::getTimestamp)).get()
						.getTimestamp();
	}
	/**
	 * Create a Delete operation on the index table for covered columns that are absent in the
	 * data table Put.
	 * @param dataPut
	 *          <code>Put</code> operation of the data table
	 * @param rowKeyPtr
	 *          data table row key
	 * @param tableColumnList
	 *          family and qualifier pairs of the data table columns
	 * @return <code>Delete</code> for index data, or null if there is nothing to delete.
	 * @throws IOException 
	 */
	public Delete buildDeleteMutation(Put dataPut, ImmutableBytesPtr rowKeyPtr, List<Pair<byte[], byte[]>> tableColumnList) throws IOException {
    byte[] indexRowKey = buildGlobalRowKey(dataPut, rowKeyPtr);
    final SimpleValueGetter dataPutValues = new SimpleValueGetter(dataPut);
    Delete delete = new Delete(indexRowKey);
		for (Pair<byte[], byte[]> tableColumn : tableColumnList) {
			ColumnQualifier columnQualifier = new ColumnQualifier(tableColumn.getFirst(), tableColumn.getSecond());
			// A column is deleted from the index row only if it is covered and the Put carries no
			// value for it, so stale covered values do not survive an update.
			if ((isCoveredAllColumns() || getCoveredFamilies().contains(Bytes.toString(tableColumn.getFirst()))
					|| getCoveredColumns().contains(columnQualifier))
					&& !dataPutValues.getLatestValue(columnQualifier).isPresent()) {
				delete.addColumns(tableColumn.getFirst(), tableColumn.getSecond());
			}
		}
		// Returns null instead of an empty Delete so callers can skip sending it.
		if (delete.numFamilies() == 0) return null;
		return delete;
	}
	
	private KeyValue buildPut(ImmutableBytesWritable row, ImmutableBytesWritable family,
	    ImmutableBytesWritable qualifier, long ts, ImmutableBytesWritable value) {
		return new KeyValue(copyBytesIfNecessary(row), copyBytesIfNecessary(family), copyBytesIfNecessary(qualifier), ts,
				KeyValue.Type.Put, value == null ? null : copyBytesIfNecessary(value));
	}
	
	/**
	 * Returns the backing array itself when the pointer spans all of it, so callers must not
	 * change the result; otherwise it copies.
	 */
	public static byte[] copyBytesIfNecessary(ImmutableBytesWritable ptr) {
		if (ptr.getOffset() == 0 && ptr.getLength() == ptr.get().length) {
			return ptr.get();
		}
		return ptr.copyBytes();
	}
	
	public static byte[] changeValueAccToDataType(byte[] value, ValueType valueType)
	        throws IOException {
		// The input is copied first so the caller's array is never changed by the XORs below.
		byte[] valueArr = new byte[value.length];
		System.arraycopy(value, 0, valueArr, 0, value.length);

		if (valueArr.length == 0) {
			// return empty byte array directly
			return valueArr;
		}
		String msg = "Illegal argument: Provided row value does not match with the index value type ";
		switch (valueType) {
			case FLOAT:
				changeFloatType(valueArr, valueType, msg);
				break;

			case DOUBLE:
				changeDoubleType(valueArr, valueType, msg);
				break;
			case INTEGER:
			case LONG:
			case SHORT:
			case BYTE:
				// Flipping the sign bit makes big-endian two's-complement integers sort as
				// unsigned bytes, e.g. -1 (0xFF..) becomes 0x7F.. and sorts below 0 (0x80..).
				valueArr[0] ^= (byte) 0x80;
				break;
			// Other value types keep their raw bytes and sort by them.
			default:

		}
		return valueArr;
	}


	/**
	 * Reverses changeValueAccToDataType for a value read back from an index row key.
	 */
	public static byte[] restoreValueAccToDataType(byte[] value, ValueType valueType)
	        throws IOException {
		if (value.length == 0 || (valueType != ValueType.FLOAT && valueType != ValueType.DOUBLE)) {
			return changeValueAccToDataType(value, valueType);
		}
		byte[] valueArr = value.clone();
		// Non-negative values were stored with the sign bit set, negative ones with all bits inverted.
		if (valueArr[0] < 0) {
			valueArr[0] ^= (byte) 0x80;
		} else {
			for (int i = 0; i < valueArr.length; i++) {
				valueArr[i] ^= (byte) 0xFF;
			}
		}
		return valueArr;
	}

	private static void changeFloatType(byte[] valueArr, ValueType valueType, String msg)
	        throws DoNotRetryIOException {
		try {
			// Throws IllegalArgumentException for a value that is not four bytes, which turns into
			// a non-retryable error.
			float floatValue = Bytes.toFloat(valueArr);
			if (floatValue >= 0.0f) {
				valueArr[0] ^= (byte) 0x80;
			} else {
				// Negative floats have all bits inverted so that larger magnitudes sort lower;
				// non-negative ones only get the sign bit set.
				valueArr[0] ^= (byte) 0xFF;
				valueArr[1] ^= (byte) 0xFF;
				valueArr[2] ^= (byte) 0xFF;
				valueArr[3] ^= (byte) 0xFF;
			}
		} catch (IllegalArgumentException e) {
			throw new DoNotRetryIOException(msg + valueType, e);
		}
	}

	private static void changeDoubleType(byte[] valueArr, ValueType valueType, String msg)
	        throws DoNotRetryIOException {
		try {
			double doubleValue = Bytes.toDouble(valueArr);
			if (doubleValue >= 0.0) {
				valueArr[0] ^= (byte) 0x80;
			} else {
				// Same ordering rule as for floats, over the eight bytes of a double.
				int i = 0;
				while (i < 8) {
					valueArr[i] ^= (byte) 0xFF;
					i++;
				}
			}
		} catch (IllegalArgumentException e) {
			throw new DoNotRetryIOException(msg + valueType, e);
		}
	}

	public static byte[] getEmptyColumnBytes() {
	  return EMPTY_COLUMN_BYTES;
	}
	
}
