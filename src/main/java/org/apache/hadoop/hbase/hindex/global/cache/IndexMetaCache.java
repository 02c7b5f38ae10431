package org.apache.hadoop.hbase.hindex.global.cache;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * In-memory cache to store all the index instances. Within the cache, index data are
 * categorized at table level.
 * 
 * To create such a cache application create the child instances with its index type.
 * T: Index Type
 */
@InterfaceAudience.Private
public abstract class IndexMetaCache<T> {
  
  // Map<Table name, Map<Index name, index instance>>
  private final ConcurrentMap<String, ConcurrentMap<ImmutableBytesWritable, T>> tblIndexMap;
  
  /**
   * Set only by a full replace; partial updates and removals leave it unchanged.
   */
  private boolean initialized;
  
  /**
   * Package-private so only subclasses in this package create caches.
   */
  IndexMetaCache() {
    this.tblIndexMap = new ConcurrentHashMap<String, ConcurrentMap<ImmutableBytesWritable, T>>();
    this.initialized = false;
  }
  
  /**
   * Used to remove individual index details
   * 
   * @param tableNameStr
   *          user table name
   * @param indexName
   *          index table name
   */
  public void removeIndex(String tableNameStr, ImmutableBytesWritable indexName) {
    tblIndexMap.computeIfPresent(tableNameStr, (name, indicesMetaDataMap) -> {
      indicesMetaDataMap.remove(indexName);
      // An empty inner map is dropped so table listings never show tables without indices. The
      // removal runs under the table's entry lock, as adds do, so a concurrent add is kept.
      // If the last leaf node is also removed, remove base node from the map
      return indicesMetaDataMap.isEmpty() ? null : indicesMetaDataMap;
    });
  }
  
  /**
   * remove all given table indices
   * 
   * @param tableNameStr
   */
  public void removeIndices(String tableNameStr) {
    tblIndexMap.remove(tableNameStr);
  }
  
  /**
   * Get individual index instance of the table
   * 
   * @param tableNameStr
   *          user table name
   * @param indexName
   *          index name
   * @return Index instance
   */
  public T getIndex(String tableNameStr, ImmutableBytesWritable indexName) {
    Map<ImmutableBytesWritable, T> indices = tblIndexMap.get(tableNameStr);
    if (indices != null) {
      return indices.get(indexName);
    }
    return null;
  }
  
  /**
   * @param tableNameStr
   *          user table name
   * @return indices present with the given table
   */
  public ConcurrentMap<ImmutableBytesWritable, T> getIndicesMapForTable(String tableNameStr) {
    ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap = tblIndexMap.get(tableNameStr);
    
    // A fresh map is returned for unknown tables; writes to it do not reach the cache.
    ConcurrentMap<ImmutableBytesWritable, T> emptyMap = new ConcurrentHashMap<>();
    
    return indicesMetaDataMap == null ? emptyMap : indicesMetaDataMap;
  }
  
  /**
   * @param tableNameStr
   *          user table name
   * @return indices present with the given table
   */
  public Collection<T> getIndicesForTable(String tableNameStr) {
    ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap = tblIndexMap.get(tableNameStr);
    // The live view reflects later changes to that table's indices but cannot be changed through
    // it.
    return indicesMetaDataMap == null ? Collections.emptyList() :
        Collections.unmodifiableCollection(indicesMetaDataMap.values());
  }
  
  /**
   * @return All indices
   */
  public Collection<T> getIndicesAll() {
    // Collected into a set, so index instances that are equal across tables appear once.
    Collection<T> allIndices = new HashSet<T>();
    for (String tableNameStr : tblIndexMap.keySet()) {
      // The table may have been removed since the key was read, hence the null check.
      ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap = tblIndexMap.get(tableNameStr);
      allIndices.addAll(indicesMetaDataMap == null ? Collections.emptyList()
          : Collections.unmodifiableCollection(indicesMetaDataMap.values()));
    }
    return allIndices;
  }
  
  /**
   * @return All table and its indices
   */
  public Map<String, Collection<T>> getTableIndices() {
    Map<String, Collection<T>> allIndexForTableMap = new HashMap<String, Collection<T>>();
    tblIndexMap.entrySet().stream().forEach(tableIndices -> {
      ConcurrentMap<ImmutableBytesWritable, T> indicesMetaDataMap = tblIndexMap
          .get(tableIndices.getKey());
      // Each table's indices are copied, so the result is a snapshot unaffected by later cache
      // changes.
      Collection<T> allIndicesForTable = new HashSet<T>(
          indicesMetaDataMap == null ? Collections.emptyList()
              : Collections.unmodifiableCollection(indicesMetaDataMap.values()));
      allIndexForTableMap.put(tableIndices.getKey(), allIndicesForTable);
    });
    return allIndexForTableMap;
  }
  
  /**
   * Provide all indices of the table which are in active state
   * 
   * @param tableNameStr
   *          table name
   * @return list of index meta cache
   */
  public List<T> getActiveIndices(String tableNameStr) {
    return getIndexMetaDataInStates(tableNameStr, IndexState.ACTIVE);
  }
  
  /**
   * @param tableName
   *          table name
   * @return Get index in writable states
   */
  public List<T> getIndexMetaDataInWritableStates(String tableName) {
    return getIndexMetaDataInStates(tableName, IndexState.ACTIVE, IndexState.UNUSABLE);
  }
  
  /**
   * Get indices corresponding to a given table and index state
   * 
   * @param tableNameStr table name
   * @param states index states to match
   * @return List of index meta cache instance
   */
  abstract List<T> getIndexMetaDataInStates(String tableNameStr, IndexState... states);
  
  /**
   * Replaces all index data in the cache and marks the cache as initialized.
   * 
   * @param allTableIndexMap
   *          index meta data of all tables
   * @throws IOException
   */
  public void updateIndexStatesAll(Map<String, ConcurrentMap<ImmutableBytesWritable, T>> allTableIndexMap)
      throws IOException {
    // Each table's entry is replaced in place and then tables left out are removed, so readers
    // see a table's old or new indices, never none.
    tblIndexMap.putAll(allTableIndexMap);
    tblIndexMap.keySet().retainAll(allTableIndexMap.keySet());
    initialized = true;
  }
  
  /**
   * Update the index information of few tables in the cache. Here it's simple put operation, no
   * remove/add.
   * 
   * @param fewTableIndexMap
   *          Index meta data of each table
   * @throws IOException
   */
  public void updateIndexCache(Map<String, ConcurrentMap<ImmutableBytesWritable, T>>	fewTableIndexMap)
      throws IOException {
    for (Map.Entry<String, ConcurrentMap<ImmutableBytesWritable, T>> e : fewTableIndexMap
        .entrySet()) {
      String tableNameStr = e.getKey();
      ConcurrentMap<ImmutableBytesWritable, T> tableIndexMapOfATable = e
          .getValue();
      // The table's map is created and filled under the table's entry lock, so a concurrent add
      // or removal for the same table loses no entry.
      tblIndexMap.compute(tableNameStr, (name, existingIndicsMapOfTable) -> {
        if (existingIndicsMapOfTable == null) {
          existingIndicsMapOfTable = new ConcurrentHashMap<ImmutableBytesWritable, T>();
        }
        // Entries merge into the existing map; indices absent from the input are kept, not removed.
        existingIndicsMapOfTable.putAll(tableIndexMapOfATable);
        return existingIndicsMapOfTable;
      });
    }
  }
  
  /**
   * Update table indices info per table
   * 
   * @param tableName table name
   *          
   * @param tableIndexDataMap per table level index instances
   */
  public void updateIndexCache(TableName tableName,
      ConcurrentMap<ImmutableBytesWritable, T> tableIndexDataMap) {
    // Replaces the whole table map, dropping indices not in the given map, and keeps the caller's
    // map as the live cache entry.
    tblIndexMap.put(tableName.getNameAsString(), tableIndexDataMap);
  }
  
  /**
   * Update individual index meta data of the table
   * 
   * @param tableName table name
   *          
   * @param indexName
   *          index name
   * @param idxMetaData
   *          Index meta data
   */
  public void updateIndexCache(TableName tableName, ImmutableBytesWritable indexName,
      T idxMetaData) {
    String tableNameStr = tableName.getNameAsString();
    // Created and filled under the table's entry lock, like updateIndexCache of several tables.
    tblIndexMap.compute(tableNameStr, (name, currTableIndexMap) -> {
      if (currTableIndexMap == null) {
        currTableIndexMap = new ConcurrentHashMap<ImmutableBytesWritable, T>();
      }
      currTableIndexMap.put(indexName, idxMetaData);
      return currTableIndexMap;
    });
  }
  
  /**
   * Check if the cache is initialized, which happens on the first full update.
   * 
   * @return true if initialized
   */
  public boolean isCacheInitialized() {
    return this.initialized;
  }
  
}
