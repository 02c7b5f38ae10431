package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Bytes of the index row key format and of the index row marker cell.
 */
@InterfaceAudience.Private
public final class Constants {
  /** Written before each value of the index row key; a null value starts with END instead. */
  public static final byte[] VALUE_START_DELIMITER_BYTES = new byte[] { 1 };
  /**
   * 0 sorts below 1, so a null value's key sorts before every non-null value in the same position.
   */
  public static final byte[] END_DELIMITER_BYTES = new byte[] { 0 };
  /** Values of the marker cell of an index row. */
  public static final byte[] VERIFIED_BYTES = new byte[] { 1 };
  public static final byte[] UNVERIFIED_BYTES = new byte[] { 2 };
  public static final byte[] EMPTY_VALUE = new byte[0];

  private Constants() {
  }
}
