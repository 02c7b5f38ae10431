/*
 * Holds the definition of one secondary index as a mutable value object: a name, an ordered set of
 * indexed columns, covered columns and covered families, a covered-all flag, a TTL, max versions
 * and optional split keys for the index table. Callers build a spec through the add and set
 * methods or through fromPB/fromShadedPB. toPB/toShadedPB turn it back into either protobuf form,
 * writing the same fields in the same order. Every indexed column passes through internalAdd,
 * which keeps lastColumn and the running totalValueLength in step with indexColumns. Insertion
 * order of index columns is what getColumnInIndexByPosition, isIndexColumnSubsetOf and equals
 * compare, while hashCode and compareTo look only at the name.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.hindex.global.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.hbase.thirdparty.com.google.protobuf.UnsafeByteOperations;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The getters for index columns, covered columns, covered families and split keys return the
 * fields themselves, so changes made through them alter this spec directly.
 */
@InterfaceAudience.Private
public class HIndexSpecification implements Comparable<HIndexSpecification> {

  private static final Logger LOG = LoggerFactory.getLogger(HIndexSpecification.class);

  // Name of the index.
  private byte[] name;
  /**
   * Insertion order is the column order of the index, and positions used by
   * getColumnInIndexByPosition count from the first column added.
   */
  private Set<ColumnQualifier> indexColumns = new LinkedHashSet<>();
  private Set<ColumnQualifier> coveredColumns = new LinkedHashSet<>();
  /**
   * Null until setSplitKeys or a protobuf message with split keys sets it; when set through
   * setSplitKeys it is sorted and holds no empty or duplicate key.
   */
  private byte[][] splitKeys;
  private Set<String> coveredFamilies = new LinkedHashSet<>();
  /**
   * Stored and serialized as given; nothing in this class derives it from the covered columns or
   * families.
   */
  private boolean coveredAllColumns = false;
  /**
   * Most recent column passed to internalAdd, and null until the first index column is added.
   */
  private ColumnQualifier lastColumn = null;
  /**
   * Running sum of getMaxValueLength over every column passed to internalAdd; no method here
   * lowers it.
   */
  private int totalValueLength = 0;
  // TTL in seconds
  private int ttl = Integer.MAX_VALUE;
  /**
   * Stays -1 unless fromPB or fromShadedPB sets it from a message; there is no setter.
   */
  private int maxVersions = -1;
  /**
   * Built once in the constructor from the name array, so getName returns the same instance each
   * time; null when the name is null.
   */
  private ImmutableBytesWritable nameAsImmutableByteArray;

  public HIndexSpecification(String name) {
    // A null String name becomes a null byte name, which leaves getName returning null.
    this(name != null ? Bytes.toBytes(name) : null);
  }

  /**
   * The array is stored as given, not copied, so later changes to it show in getNameAsStr,
   * hashCode and compareTo.
   */
  public HIndexSpecification(byte[] name) {
    this.name = name;
    nameAsImmutableByteArray = this.name == null ? null : new ImmutableBytesWritable(this.name);
  }

  /**
   * Get the maximum number of versions to be stored in a index table.
   * 
   * @return The max versions.
   */
  public int getMaxVersions() {
    return maxVersions;
  }

  /**
   * Get the ttl of a cell in Index table in seconds.
   * 
   * @return ttl in seconds.
   */
  public int getTTL() {
    return this.ttl;
  }

  /**
   * Set the ttl to the specified value in seconds. The cells in index table will automatically
   * deleted after the specified time period.
   * 
   * @param ttl
   *          in seconds.
   */
  public void setTTL(int ttl) {
    this.ttl = ttl;
  }

  public ColumnQualifier getLastColumn() {
    return this.lastColumn;
  }

  public Set<ColumnQualifier> getIndexColumns() {
    return this.indexColumns;
  }

  /**
   * Get all the column families of this IndexSpecification. This will include families from all
   * covered and indexed columns.
   * 
   * @return a set polled from indexcolumn cf, coveredcolumn cf and coveredfamily
   */
  public Set<byte[]> getFamilies() {
    // Collects families from indexed columns, then covered columns, then covered family names
    // encoded as UTF-8 by Bytes.toBytes.
    Set<byte[]> familySet = new HashSet<>();
    ColumnQualifier cq;
    for (Iterator<ColumnQualifier> iterator = indexColumns.iterator(); iterator.hasNext();) {
      cq = iterator.next();
      familySet.add(cq.getColumnFamily());
    }

    for (Iterator<ColumnQualifier> iterator = coveredColumns.iterator(); iterator.hasNext();) {
      cq = iterator.next();
      familySet.add(cq.getColumnFamily());
    }

    for (Iterator<String> iterator = coveredFamilies.iterator(); iterator.hasNext();) {
      String coveredFamily = iterator.next();
      familySet.add(Bytes.toBytes(coveredFamily));
    }

    return familySet;
  }

  /**
   * Get all the column families name of this IndexSpecification. This will include CF from all
   * covered and indexed columns.
   * 
   * @return a set polled from indexcolumn cf, coveredcolumn cf and coveredfamily
   */
  public Set<String> getFamilyNamesAsStrSet() {
    // String form of getFamilies; because the set holds Strings, a family used by both an indexed
    // and a covered column appears once.
    Set<String> familyNameSet = new HashSet<>();
    ColumnQualifier cq;
    for (Iterator<ColumnQualifier> iterator = indexColumns.iterator(); iterator.hasNext();) {
      cq = iterator.next();
      familyNameSet.add(cq.getColumnFamilyString());
    }
    for (Iterator<ColumnQualifier> iterator = coveredColumns.iterator(); iterator.hasNext();) {
      cq = iterator.next();
      familyNameSet.add(cq.getColumnFamilyString());
    }
    familyNameSet.addAll(coveredFamilies);
    return familyNameSet;
  }

  /**
   * @return Get the name of the index
   */
  public ImmutableBytesWritable getName() {
    return this.nameAsImmutableByteArray;
  }

  public Optional<String> getNameAsString() {
    return Optional.ofNullable(Bytes.toString(name));
  }

  public String getNameAsStr() {
    return Bytes.toString(name);
  }

  public Set<ColumnQualifier> getCoveredColumns() {
    return this.coveredColumns;
  }

  public Set<String> getCoveredFamilyName() {
    // Reads covered columns only; unlike getFamilyNamesAsStrSet it leaves out indexed columns and
    // covered family names.
    Set<String> familyName = new HashSet<>();
    for (ColumnQualifier c : this.coveredColumns) {
      familyName.add(c.getColumnFamilyString());
    }
    return familyName;
  }

  public void addCoveredColumn(byte[] cf, byte[] qualifier) {
    ColumnQualifier cq = new ColumnQualifier(cf, qualifier);
    addCoveredColumn(cq);
  }

  public void addCoveredColumn(ColumnQualifier cq) {
    // Covered columns leave lastColumn and totalValueLength untouched, since those track indexed
    // columns only.
    coveredColumns.add(cq);
  }

  public Set<String> getCoveredFamilies() {
    return this.coveredFamilies;
  }

  public void addCoveredFamilies(String coveredFamily) {
    coveredFamilies.add(coveredFamily);
  }

  public boolean isCoveredAllColumns() {
    return coveredAllColumns;
  }

  public void setCoveredAllColumns(boolean coveredAllColumns) {
    this.coveredAllColumns = coveredAllColumns;
  }

  /**
   * Goes through internalAdd, so the new column becomes lastColumn and its max value length is
   * added to totalValueLength.
   */
  public void addIndexColumn(byte[] cf, byte[] qualifier, ValueType type)
      throws IllegalArgumentException {
    ColumnQualifier cq = new ColumnQualifier(cf, qualifier, type);
    internalAdd(cq);
  }

  public byte[][] getSplitKeys() {
    return this.splitKeys;
  }

  /**
   * Set the split keys for the corresponding index table created. The split keys are sorted here.
   * The array should not include empty or duplicate keys.
   * 
   * @param splitKeys the split keys of the index table
   * @throws IllegalArgumentException
   *           In case of empty split key passed or duplicate split keys passed.
   */
  public void setSplitKeys(byte[][] splitKeys) {
    // A null or zero-length array skips the checks and is stored as given, so passing null clears
    // earlier split keys.
    if (splitKeys != null && splitKeys.length > 0) {
      // The split keys need not be provided in sorted order. Sort them before going ahead.
      Arrays.sort(splitKeys, Bytes.BYTES_COMPARATOR);
      // Sorting puts equal keys next to each other, so comparing each key with the one before it
      // finds every duplicate; for input b, a, b the sorted order is a, b, b and the check throws
      // on the second b. Arrays.sort reorders the caller's array in place.
      byte[] lastKey = null;
      for (byte[] splitKey : splitKeys) {
        // Only a zero-length key compares equal to the empty array, and sorting places such a key
        // first.
        if (Bytes.compareTo(splitKey, HConstants.EMPTY_BYTE_ARRAY) == 0) {
          throw new IllegalArgumentException(
              "Empty split key must not be passed in the split keys.");
        }
        if (lastKey != null) {
          if (Bytes.equals(splitKey, lastKey)) {
            throw new IllegalArgumentException("All split keys must be unique, "
                + "found duplicate: " + Bytes.toStringBinary(splitKey) + ", "
                + Bytes.toStringBinary(lastKey));
          }
        }
        lastKey = splitKey;
      }
    }
    // The array reference itself is kept, so the caller's now-sorted array and this spec share
    // storage.
    this.splitKeys = splitKeys;
  }

  /**
   * @return ColumnQualifier object at the specific position, in the order the index columns were
   *         added.
   */
  public ColumnQualifier getColumnInIndexByPosition(int position) {
    // With no index columns every non-negative position throws; the check only bounds the upper
    // end.
    if (position >= indexColumns.size()) {
      throw new IllegalArgumentException(
          "the position is out of the size of the indexed columns, hardly happens");
    }
    // Counts i down once per element and returns the element at which it first goes below zero;
    // for position 1, i becomes 0 at the first column and -1 at the second, which is returned.
    Iterator<ColumnQualifier> iterator = indexColumns.iterator();
    int i = position;
    ColumnQualifier columnQualifier = null;
    while (iterator.hasNext()){
      i--;
      ColumnQualifier next = iterator.next();
      if (i < 0){
        columnQualifier = next;
        break;
      }

    }
    return columnQualifier;
  }

  /**
   * Each listed constant maps to the protobuf constant of the same name; null and any constant not
   * listed fall back to STRING.
   */
  public static HIndexProtos.ColumnQualifier.ValueType toValueTypePB(ValueType type) {
    if (type == null) {
      return HIndexProtos.ColumnQualifier.ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return HIndexProtos.ColumnQualifier.ValueType.STRING;
      case INTEGER:
        return HIndexProtos.ColumnQualifier.ValueType.INTEGER;
      case FLOAT:
        return HIndexProtos.ColumnQualifier.ValueType.FLOAT;
      case LONG:
        return HIndexProtos.ColumnQualifier.ValueType.LONG;
      case DOUBLE:
        return HIndexProtos.ColumnQualifier.ValueType.DOUBLE;
      case SHORT:
        return HIndexProtos.ColumnQualifier.ValueType.SHORT;
      case BYTE:
        return HIndexProtos.ColumnQualifier.ValueType.BYTE;
      case CHAR:
        return HIndexProtos.ColumnQualifier.ValueType.CHAR;
    }
    return HIndexProtos.ColumnQualifier.ValueType.STRING;
  }

  /**
   * Same mapping and STRING fallback as toValueTypePB, producing the shaded protobuf constant.
   */
  public static org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType toShadedValueTypePB(ValueType type) {
    if (type == null) {
      return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.STRING;
      case INTEGER:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.INTEGER;
      case FLOAT:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.FLOAT;
      case LONG:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.LONG;
      case DOUBLE:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.DOUBLE;
      case SHORT:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.SHORT;
      case BYTE:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.BYTE;
      case CHAR:
        return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.CHAR;
    }
    return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType.STRING;
  }

  /**
   * Reverse of toValueTypePB; null and any protobuf constant not listed become STRING.
   */
  public static ValueType fromValueTypePB(HIndexProtos.ColumnQualifier.ValueType type) {
    if (type == null) {
      return ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return ValueType.STRING;
      case INTEGER:
        return ValueType.INTEGER;
      case FLOAT:
        return ValueType.FLOAT;
      case LONG:
        return ValueType.LONG;
      case DOUBLE:
        return ValueType.DOUBLE;
      case SHORT:
        return ValueType.SHORT;
      case BYTE:
        return ValueType.BYTE;
      case CHAR:
        return ValueType.CHAR;
    }
    return ValueType.STRING;
  }

  /**
   * Shaded counterpart of fromValueTypePB with the same STRING fallback.
   */
  public static ValueType fromShadedValueTypePB(org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType type) {
    if (type == null) {
      return ValueType.STRING;
    }
    switch (type) {
      case STRING:
        return ValueType.STRING;
      case INTEGER:
        return ValueType.INTEGER;
      case FLOAT:
        return ValueType.FLOAT;
      case LONG:
        return ValueType.LONG;
      case DOUBLE:
        return ValueType.DOUBLE;
      case SHORT:
        return ValueType.SHORT;
      case BYTE:
        return ValueType.BYTE;
      case CHAR:
        return ValueType.CHAR;
    }
    return ValueType.STRING;
  }

  /**
   * Every indexed column this class adds, from addIndexColumn, fromPB, fromShadedPB or testData,
   * comes through here, which keeps lastColumn and totalValueLength matched to the order of
   * indexColumns.
   */
  private void internalAdd(ColumnQualifier cq) {
    this.indexColumns.add(cq);
    this.lastColumn = cq;
    this.totalValueLength += cq.getMaxValueLength();
  }

  public static HIndexSpecification fromPB(HIndexProtos.HIndexSpecification indexSpecsPB)
      throws IOException {
    // toByteArray gives the spec its own copy of the name bytes, separate from the message.
    byte[] nameFromPB = indexSpecsPB.getName().toByteArray();
    HIndexSpecification spec = new HIndexSpecification(nameFromPB);
    List<HIndexProtos.ColumnQualifier> indexedColList = indexSpecsPB.getIndexedColumnsList();
    // Columns are added in message order, which restores their index positions and rebuilds
    // lastColumn and totalValueLength as they were in the serialized spec.
    for (HIndexProtos.ColumnQualifier idxCol : indexedColList) {
      ColumnQualifier cq = ColumnQualifier.fromPB(idxCol);
      spec.internalAdd(cq);
    }
    List<HIndexProtos.ColumnQualifier> coveredColList = indexSpecsPB.getCoveredColumnsList();
    for (HIndexProtos.ColumnQualifier idxCol : coveredColList) {
      ColumnQualifier cq = ColumnQualifier.fromPB(idxCol);
      spec.addCoveredColumn(cq);
    }
    // Writes into the live set returned by the getter, as there is no bulk setter for covered
    // families.
    spec.getCoveredFamilies().addAll(indexSpecsPB.getCoveredFamiliesList());
    spec.setCoveredAllColumns(indexSpecsPB.getCoveredAllColumns());
    // ttl and maxVersions are assigned to the fields directly; maxVersions has no setter.
    spec.ttl = indexSpecsPB.getTTL();
    spec.maxVersions = indexSpecsPB.getMaxVersion();
    int splitKeysCount = indexSpecsPB.getSplitKeysCount();
    // Split keys go through setSplitKeys, so they are sorted again, and a message carrying an
    // empty or duplicate key makes this throw IllegalArgumentException; with no keys, splitKeys
    // stays null.
    if (splitKeysCount > 0) {
      byte[][] splitKeys = new byte[splitKeysCount][];
      for (int i = 0; i < splitKeysCount; i++) {
        splitKeys[i] = indexSpecsPB.getSplitKeys(i).toByteArray();
      }
      spec.setSplitKeys(splitKeys);
    }
    return spec;
  }

  /**
   * Mirrors fromPB.
   */
  public static HIndexSpecification fromShadedPB(org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.HIndexSpecification indexSpecsPB)
          throws IOException {
    // Same steps and order as fromPB, reading from the shaded message classes.
    HIndexSpecification spec = new HIndexSpecification(indexSpecsPB.getName().toByteArray());
    List<org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> indexedColList = indexSpecsPB.getIndexedColumnsList();
    for (org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier idxCol : indexedColList) {
      ColumnQualifier cq = ColumnQualifier.fromShadedPB(idxCol);
      spec.internalAdd(cq);
    }
    List<org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier> coveredColList = indexSpecsPB.getCoveredColumnsList();
    for (org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier idxCol : coveredColList) {
      ColumnQualifier cq = ColumnQualifier.fromShadedPB(idxCol);
      spec.addCoveredColumn(cq);
    }
    spec.getCoveredFamilies().addAll(indexSpecsPB.getCoveredFamiliesList());
    spec.setCoveredAllColumns(indexSpecsPB.getCoveredAllColumns());
    spec.ttl = indexSpecsPB.getTTL();
    spec.maxVersions = indexSpecsPB.getMaxVersion();
    int splitKeysCount = indexSpecsPB.getSplitKeysCount();
    if (splitKeysCount > 0) {
      byte[][] splitKeys = new byte[splitKeysCount][];
      for (int i = 0; i < splitKeysCount; i++) {
        splitKeys[i] = indexSpecsPB.getSplitKeys(i).toByteArray();
      }
      spec.setSplitKeys(splitKeys);
    }
    return spec;
  }

  /**
   * Builds a spec named after tableName with colCount index columns in family cf, all of
   * valueType; colCount 2 gives cf:cq0 then cf:cq1, and a colCount of 0 or less adds none.
   */
  public static HIndexSpecification testData(String tableName, int colCount,
                                             ValueType valueType) throws IOException {
    byte[] testName = tableName.getBytes(StandardCharsets.UTF_8);
    HIndexSpecification spec = new HIndexSpecification(testName);
    for (int i = 0; i < colCount; i++) {
      ColumnQualifier cq =
              new ColumnQualifier("cf".getBytes(StandardCharsets.UTF_8), ("cq" + i).getBytes(StandardCharsets.UTF_8), valueType);
      spec.internalAdd(cq);
    }
    return spec;
  }

  public static HIndexProtos.HIndexSpecification toPB(HIndexSpecification indexSpec) {
    HIndexProtos.HIndexSpecification.Builder specBuilder = HIndexProtos.HIndexSpecification.newBuilder();
    // ByteString.copyFrom copies the bytes, so later changes to the spec's name or split key
    // arrays do not alter the built message.
    specBuilder.setName(ByteString.copyFrom(indexSpec.getName().get()));
    // Columns are written in set iteration order, which fromPB replays to rebuild the same column
    // positions.
    for (ColumnQualifier indexedCol : indexSpec.getIndexColumns()) {
      specBuilder.addIndexedColumns(ColumnQualifier.toPB(indexedCol));
    }
    for (ColumnQualifier coveredCol : indexSpec.getCoveredColumns()) {
      specBuilder.addCoveredColumns(ColumnQualifier.toPB(coveredCol));
    }
    for (String coveredFamily : indexSpec.getCoveredFamilies()) {
      specBuilder.addCoveredFamilies(coveredFamily);
    }
    specBuilder.setCoveredAllColumns(indexSpec.coveredAllColumns);
    specBuilder.setTTL(indexSpec.getTTL());
    specBuilder.setMaxVersion(indexSpec.getMaxVersions());
    byte[][] splitKeys = indexSpec.getSplitKeys();
    // Null split keys add nothing, so fromPB reads a count of 0 and leaves splitKeys null.
    if (splitKeys != null) {
      for (int i = 0; i < splitKeys.length; i++) {
        specBuilder.addSplitKeys(ByteString.copyFrom(splitKeys[i]));
      }
    }
    return specBuilder.build();
  }

  public static org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.HIndexSpecification toShadedPB(HIndexSpecification indexSpec) {
    org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.HIndexSpecification.Builder specBuilder = org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.HIndexSpecification.newBuilder();
    // unsafeWrap does not copy, so the message shares the name and split key arrays with this
    // spec. toPB copies them instead.
    specBuilder.setName(UnsafeByteOperations.unsafeWrap(indexSpec.getName().get()));
    // Fields are written in the same order as toPB; only the byte wrapping differs.
    for (ColumnQualifier indexedCol : indexSpec.getIndexColumns()) {
      specBuilder.addIndexedColumns(ColumnQualifier.toShadedPB(indexedCol));
    }
    for (ColumnQualifier coveredCol : indexSpec.getCoveredColumns()) {
      specBuilder.addCoveredColumns(ColumnQualifier.toShadedPB(coveredCol));
    }
    for (String coveredFamily : indexSpec.getCoveredFamilies()) {
      specBuilder.addCoveredFamilies(coveredFamily);
    }
    specBuilder.setCoveredAllColumns(indexSpec.coveredAllColumns);
    specBuilder.setTTL(indexSpec.getTTL());
    specBuilder.setMaxVersion(indexSpec.getMaxVersions());
    byte[][] splitKeys = indexSpec.getSplitKeys();
    if (splitKeys != null) {
      for (int i = 0; i < splitKeys.length; i++) {
        specBuilder.addSplitKeys(UnsafeByteOperations.unsafeWrap(splitKeys[i]));
      }
    }
    return specBuilder.build();
  }

  @Deprecated
  public int getTotalValueLength() {
    // Sum of getMaxValueLength over every indexed column added through internalAdd; equals still
    // compares it.
    return this.totalValueLength;
  }

  /**
   * Checks indexed columns only, so a family that appears only among covered columns or covered
   * families gives false.
   */
  public boolean contains(byte[] family) {
    for (ColumnQualifier qual : this.indexColumns) {
      if (Bytes.equals(family, qual.getColumnFamily())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares in lockstep, requiring the same columns at the same positions; the size check before
   * the loop keeps iterator.next from running past the other set's end.
   */
  private boolean sameOrderIndexColumns(Set<ColumnQualifier> thisIndexColumns,
                                        Set<ColumnQualifier> otherIndexColumns) {
    if (thisIndexColumns == otherIndexColumns)
      return true;
    if (otherIndexColumns == null)
      return false;

    if (thisIndexColumns.isEmpty() && !otherIndexColumns.isEmpty()) {
      return false;
    }
    if (thisIndexColumns.size() != otherIndexColumns.size()) {
      return false;
    }
    if (otherIndexColumns.isEmpty()) {
      return false;
    }

    Iterator<ColumnQualifier> iterator = otherIndexColumns.iterator();
    for (ColumnQualifier columnQualifier : thisIndexColumns) {
      if (!columnQualifier.equals(iterator.next())) {
        return false;
      }
    }

    return true;
  }

  // Compares the index columns regardless of the order in which they were added.
  private boolean sameIndexColumns(Set<ColumnQualifier> thisIndexColumns,
                                   Set<ColumnQualifier> otherIndexColumns) {
    // Equal sizes plus containment means both sets hold the same columns, since a set holds no
    // duplicates; a, b and b, a match here but not in sameOrderIndexColumns.
    if (thisIndexColumns == otherIndexColumns)
      return true;
    if (otherIndexColumns == null)
      return false;

    if (thisIndexColumns.isEmpty() && !otherIndexColumns.isEmpty()) {
      return false;
    }
    if (thisIndexColumns.size() != otherIndexColumns.size()) {
      return false;
    }

    for (ColumnQualifier columnQualifier : otherIndexColumns) {
      if (!thisIndexColumns.contains(columnQualifier)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if this IndexSpecification's index columns are a prefix of the index columns of
   *         the other spec. For example, if this spec has indexed columns like colA and colB, the
   *         other contains colA, colB and colC, this method will return true. This is quite
   *         useful in checking an index is suitable of answering a query or not.
   */
  public boolean isIndexColumnSubsetOf(HIndexSpecification other) {
    // Order matters: a spec indexing only colB is not a subset of one indexing colA then colB,
    // because colB is compared with colA first.
    if (other == null) {
      return false;
    }
    Set<ColumnQualifier> otherIndexColumns = other.getIndexColumns();
    // This size check keeps the lockstep loop from calling next past the other set's end; a spec
    // with no index columns counts as a prefix of any non-null spec.
    if (this.indexColumns.size() > otherIndexColumns.size()) {
      return false;
    }
    Iterator<ColumnQualifier> iterator = otherIndexColumns.iterator();
    for (ColumnQualifier columnQualifier : indexColumns) {
      if (!columnQualifier.equals(iterator.next())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing classes means an instance of a subclass never equals a plain HIndexSpecification.
    if (getClass() != obj.getClass())
      return false;
    if (obj instanceof HIndexSpecification) {
      HIndexSpecification other = (HIndexSpecification) obj;
      // Arrays.equals treats two null names as equal.
      if (!Arrays.equals(name, other.name)) {
        return false;
      }
      if (this.indexColumns.isEmpty() && !other.indexColumns.isEmpty()) {
        return false;
      }
      // Covered columns, covered families, coveredAllColumns and split keys are not compared, so
      // specs that differ only in those are equal.
      if (!sameOrderEquals(this.indexColumns, other.indexColumns)) {
        return false;
      }

      if (this.maxVersions != other.maxVersions) {
        return false;
      }
      if (this.totalValueLength != other.totalValueLength) {
        return false;
      }
      if (this.ttl != other.ttl) {
        return false;
      }
    }
    return true;
  }

  private boolean sameOrderEquals(Set<ColumnQualifier> thisIndexColumns,
                                  Set<ColumnQualifier> otherIndexColumns) {
    // An empty other set matches only an empty this set; otherwise sizes must match before the
    // columns are compared position by position.
    if (otherIndexColumns.isEmpty()) {
      return thisIndexColumns.isEmpty();
    }
    if (thisIndexColumns.size() != otherIndexColumns.size()) {
      return false;
    }

    Iterator<ColumnQualifier> iterator = otherIndexColumns.iterator();
    for (ColumnQualifier columnQualifier : thisIndexColumns) {
      if (!columnQualifier.equals(iterator.next())) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses only the name, which equals also requires to match, so equal specs share a hash code.
    return Bytes.hashCode(this.name);
  }

  /**
   * Compares the Index based on name
   */
  @Override
  public int compareTo(HIndexSpecification iSpec) {
    // Bytes.compareTo orders names lexicographically by unsigned byte, so two specs with the same
    // name compare as 0 even when equals returns false for them.
    return Bytes.compareTo(this.name, iSpec.getName().get());
  }

  @Override
  public String toString() {
    // maxVersions is not part of this text.
    return "IndexName : " + Bytes.toString(name) + ", IndexColumns : "
        + this.indexColumns + ", CoveredColumns : " + this.coveredColumns.toString()
        + ", CoveredFamilies : " + this.coveredFamilies.toString() + ", CoveredAllColumns : "
        + this.isCoveredAllColumns() + ", TTL : "+ this.ttl + ", SplitKeys : " + getSplitKeysStr();
  }

  /**
   * Renders split keys with Bytes.toStringBinary, which escapes non-printable bytes, joined by
   * commas inside brackets; null split keys give an empty pair of brackets.
   */
  private String getSplitKeysStr() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    if (this.splitKeys != null) {
      for (int i = 0; i < this.splitKeys.length; ++i) {
        sb.append(Bytes.toStringBinary(this.splitKeys[i]));
        // Skipping the comma after the final key keeps the list free of a trailing separator.
        if (i < this.splitKeys.length - 1) {
          sb.append(",");
        }
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
