/*
 * Describes one indexed column as family, qualifier and value type, and converts it to and from
 * both the plain and the relocated protobuf messages, which carry the same three fields. Equality
 * and hashing use family and qualifier only, so two columns that differ just in value type count
 * as one key in maps and sets.
 */
package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hadoop.hbase.hindex.global.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.com.google.protobuf.ByteString;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A column of an index: family, qualifier and value type. Two columns are equal when family and
 * qualifier are, whatever their value types.
 */
@InterfaceAudience.Private
public class ColumnQualifier {
  private final byte[] columnFamily;
  private final byte[] qualifier;
  private final ValueType valueType;

  /**
   * Defaults the value type to STRING, which getMaxValueLength treats as variable width.
   */
  public ColumnQualifier(byte[] columnFamily, byte[] qualifier) {
    this(columnFamily, qualifier, ValueType.STRING);
  }

  public ColumnQualifier(byte[] columnFamily, byte[] qualifier, ValueType valueType) {
    // The arrays are kept as given, not copied, and the getters hand out those same arrays;
    // changing one afterwards changes equals and hashCode.
    this.columnFamily = columnFamily;
    this.qualifier = qualifier;
    // A null type is stored as STRING, so getValueType and the switch in getMaxValueLength never
    // see null.
    this.valueType = valueType == null ? ValueType.STRING : valueType;
  }

  public byte[] getColumnFamily() {
    return columnFamily;
  }

  public String getColumnFamilyString() {
    return Bytes.toString(columnFamily);
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public ValueType getValueType() {
    return valueType;
  }

  /**
   * @return the byte length of every value of a fixed-width type, else 0
   */
  public int getMaxValueLength() {
    // Widths follow the Bytes sizes: INTEGER and FLOAT take 4 bytes, LONG and DOUBLE 8, SHORT 2
    // and BYTE 1; STRING and CHAR fall to default and give 0.
    switch (valueType) {
      case INTEGER:
      case FLOAT:
        return Bytes.SIZEOF_INT;
      case LONG:
      case DOUBLE:
        return Bytes.SIZEOF_LONG;
      case SHORT:
        return Bytes.SIZEOF_SHORT;
      case BYTE:
        return Bytes.SIZEOF_BYTE;
      default:
        return 0;
    }
  }

  public boolean isFixedWidth() {
    // True exactly for the types with a nonzero width above.
    return getMaxValueLength() > 0;
  }

  public static HIndexProtos.ColumnQualifier toPB(ColumnQualifier cq) {
    // ByteString.copyFrom copies the arrays, so the message does not change when they do.
    return HIndexProtos.ColumnQualifier.newBuilder()
        .setFamily(ByteString.copyFrom(cq.columnFamily))
        .setQualifier(ByteString.copyFrom(cq.qualifier))
        .setValueType(HIndexSpecification.toValueTypePB(cq.valueType)).build();
  }

  public static ColumnQualifier fromPB(HIndexProtos.ColumnQualifier pb) {
    return new ColumnQualifier(pb.getFamily().toByteArray(), pb.getQualifier().toByteArray(),
        HIndexSpecification.fromValueTypePB(pb.getValueType()));
  }

  public static org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier toShadedPB(
      ColumnQualifier cq) {
    return org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier
        .newBuilder().setFamily(ByteString.copyFrom(cq.columnFamily))
        .setQualifier(ByteString.copyFrom(cq.qualifier))
        .setValueType(HIndexSpecification.toShadedValueTypePB(cq.valueType)).build();
  }

  public static ColumnQualifier fromShadedPB(
      org.apache.hadoop.hbase.hindex.global.shaded.protobuf.generated.HIndexProtos.ColumnQualifier pb) {
    return new ColumnQualifier(pb.getFamily().toByteArray(), pb.getQualifier().toByteArray(),
        HIndexSpecification.fromShadedValueTypePB(pb.getValueType()));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ColumnQualifier)) {
      return false;
    }
    ColumnQualifier other = (ColumnQualifier) obj;
    // The value type is not compared, which matches hashCode, since it hashes family and qualifier
    // only.
    return Bytes.equals(columnFamily, other.columnFamily) && Bytes.equals(qualifier, other.qualifier);
  }

  @Override
  public int hashCode() {
    return 31 * Bytes.hashCode(columnFamily) + Bytes.hashCode(qualifier);
  }

  @Override
  public String toString() {
    return Bytes.toString(columnFamily) + ":" + Bytes.toString(qualifier) + "(" + valueType + ")";
  }
}
