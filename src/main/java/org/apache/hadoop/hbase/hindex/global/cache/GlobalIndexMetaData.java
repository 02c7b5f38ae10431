package org.apache.hadoop.hbase.hindex.global.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Index MetaData holder
 */
@InterfaceAudience.Private
public class GlobalIndexMetaData {

  /**
   * The table name and the index list are held by reference, so changes made by a caller to either
   * are seen here.
   */
  private byte[] tableName;
  private List<IndexMaintainer> indexList = new ArrayList<>();

  public GlobalIndexMetaData() {
  }

  /**
   * @param tableName the user table to which these indexes belong
   * @param indexList the indexes on the table
   */
  public GlobalIndexMetaData(byte[] tableName,
      List<IndexMaintainer> indexList) {
    this.tableName = tableName;
    this.indexList = indexList;
  }

  public byte[] getTableName() {
    return tableName;
  }

  public List<IndexMaintainer> getIndexMaintainers() {
    return indexList;
  }

  public void setIndexList(List<IndexMaintainer> list) {
    this.indexList = list;
  }
}
