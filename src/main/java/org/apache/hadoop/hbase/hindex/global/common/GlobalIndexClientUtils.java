package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public final class GlobalIndexClientUtils {

  private GlobalIndexClientUtils() {
  }

  /**
   * The index table lives in the namespace of its data table and is named
   * "&lt;table&gt;_&lt;index&gt;".
   */
  public static TableName getIndexTableName(byte[] userTableName, byte[] indexName) {
    TableName userTable = TableName.valueOf(userTableName);
    // Example: table ns:orders with index idx gives ns:orders_idx.
    return TableName.valueOf(userTable.getNamespaceAsString(),
        userTable.getQualifierAsString() + "_" + Bytes.toString(indexName));
  }
}
