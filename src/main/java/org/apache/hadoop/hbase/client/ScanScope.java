package org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public enum ScanScope {

  DEFAULT_SCAN(0,"DEFAULT"),
  HOT_ONLY_SCAN(1,"HOT_ONLY"),
  COLD_ONLY_SCAN(2,"COLD_ONLY");
  private final int id;
  private final String propertyKey;

  ScanScope(int id, String propertyKey) {
    this.id = id;
    this.propertyKey = propertyKey;
  }

  /** Serialize as a single-byte array holding the ordinal */
  public byte[] toBytes() {
    return new byte[] {this.toByte()};
  }

  /** Serialize as the ordinal */
  public byte toByte() {
    // The byte is the ordinal, not id, so reordering or inserting constants changes the serialized
    // value; toByte and fromByte must stay in step.
    return (byte) this.ordinal();
  }

  /** De-serialize from the first byte of the array */
  public static ScanScope fromBytes(byte[] in) {
    // An empty array throws; extra bytes are ignored.
    return fromByte(in[0]);
  }

  /** De-serialize from an ordinal */
  public static ScanScope fromByte(byte in) {
    // A negative byte or one of three or more throws ArrayIndexOutOfBoundsException.
    return ScanScope.values()[in];
  }

}
