package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Value type of an index column; numeric types are order-encoded in the index row key.
 */
@InterfaceAudience.Private
public enum ValueType {
  /**
   * Only INTEGER through BYTE have a fixed width in ColumnQualifier.getMaxValueLength.
   */
  STRING, INTEGER, FLOAT, LONG, DOUBLE, SHORT, BYTE, CHAR
}
