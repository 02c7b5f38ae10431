package org.apache.hadoop.hbase.master;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class HIndexMetaDataManager {
  private static final Logger LOG = LoggerFactory.getLogger(HIndexMetaDataManager.class);
  /**
   * Holds only constants and static factories, so it is never instantiated.
   */
  private HIndexMetaDataManager() {}

  /** HIndex meta table name, a system table under hbase namespace */
  public static final TableName INDEX_META_TABLE =
    TableName.valueOf(NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR + ":" + "hindex");

  /** global-index meta table family name */
  public  static final String GLOBAL_INDEX_META_FAMILY_STR = "gsi";
  public static final byte[] GLOBAL_INDEX_META_FAMILY =
    Bytes.toBytes(GLOBAL_INDEX_META_FAMILY_STR);

  /** local-index meta table family name */
  public  static final String LOCAL_INDEX_META_FAMILY_STR = "info";
  public static final byte[] LOCAL_INDEX_META_FAMILY =
    Bytes.toBytes(LOCAL_INDEX_META_FAMILY_STR);

  /**
   * Create a {@link TableDescriptor} for the index meta table.
   * @return A TableDescriptor instance.
   */
  public static TableDescriptor createHIndexMetaTableDescriptor() {
    // The table holds both the global-index and local-index families, so either kind of index meta
    // lives in the one table.
    return TableDescriptorBuilder.newBuilder(INDEX_META_TABLE)
      .setColumnFamily(getGlobalIndexFamilyDescForIndexMeta())
      .setColumnFamily(getLocalIndexFamilyDescForIndexMeta())
      .build();
  }

  /**
   * @return Gets the column descriptor for global-index meta table's index column family.
   */
  public static ColumnFamilyDescriptor getGlobalIndexFamilyDescForIndexMeta() {
    // One version, kept in memory, 8 KB blocks (8 * 1024 = 8192 bytes) and a row-plus-column bloom
    // filter suit small meta rows read by exact key; scope 0 keeps the family out of replication.
    return ColumnFamilyDescriptorBuilder.newBuilder(GLOBAL_INDEX_META_FAMILY)
      .setMaxVersions(1)
      .setInMemory(true)
      .setBlockCacheEnabled(true)
      .setBlocksize(8 * 1024)
      .setBloomFilterType(BloomType.ROWCOL)
      .setScope(0)
      .build();
  }

  /**
   * @return Gets the column descriptor for local-index meta table's index column family.
   */
  public static ColumnFamilyDescriptor getLocalIndexFamilyDescForIndexMeta() {
    // Same settings as the global-index family, under the local-index family name.
    return ColumnFamilyDescriptorBuilder.newBuilder(LOCAL_INDEX_META_FAMILY)
      .setMaxVersions(1)
      .setInMemory(true)
      .setBlockCacheEnabled(true)
      .setBlocksize(8 * 1024)
      .setBloomFilterType(BloomType.ROWCOL)
      .setScope(0)
      .build();
  }
}
