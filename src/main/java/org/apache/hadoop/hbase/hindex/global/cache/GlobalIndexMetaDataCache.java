package org.apache.hadoop.hbase.hindex.global.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.hindex.global.common.IndexState;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Cache which contains all index informations for individual user table.
 */
@InterfaceAudience.Private
public final class GlobalIndexMetaDataCache extends IndexMetaCache<IndexMaintainer> {


  private GlobalIndexMetaDataCache() {
    super();
  }

  /**
   * Factory method
   * @return new instance of class
   */
  static GlobalIndexMetaDataCache newInstance() {
    return new GlobalIndexMetaDataCache();
  }

  /**
   * @param tableNameStr the name of the table in string format
   * @param indexStates the valid state of the index
   * @return list of index MetaData of the specified table in one of the given states
   */
  @Override
  List<IndexMaintainer> getIndexMetaDataInStates(String tableNameStr,
      IndexState... indexStates) {
    // A call with no states matches nothing and returns an empty list, not every index of the
    // table.
    if ((indexStates == null || indexStates.length == 0)) {
      return Collections.emptyList();
    }

    Collection<IndexMaintainer> indicesWithMeta =
        getIndicesForTable(tableNameStr);

    // A table with no cached indexes gives an empty list rather than null.
    if(indicesWithMeta == null) {
      return Collections.emptyList();
    }
    List<IndexState> stateList = Arrays.asList(indexStates);
    List<IndexMaintainer> indicesToReturn = new ArrayList<>();
    // The result keeps the iteration order of the cached collection and is a new list, so callers
    // may change it.
    for (IndexMaintainer indexMetaData : indicesWithMeta) {
      if (stateList.contains(indexMetaData.getState())) {
        indicesToReturn.add(indexMetaData);
      }
    }
    return indicesToReturn;
  }
}
