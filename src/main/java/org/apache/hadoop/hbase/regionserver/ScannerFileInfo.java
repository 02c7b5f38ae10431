/*
 * Carries scan settings for merging hot and cold store files: a mutable merge flag plus a map from
 * column family name to the cold store files to scan.
 */
package org.apache.hadoop.hbase.regionserver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * 
 * @Title: ScannerFileInfo.java
 * @Description: 扫描文件信息，用于扫描冷文件和热文件合并
 */
@InterfaceAudience.Private
public class ScannerFileInfo {

    boolean hotColdMerge;

    // 每个cf的冷文件集合
    Map<String, Collection<HStoreFile>> coldStoreFilesToScan = new HashMap<String, Collection<HStoreFile>>();

    public ScannerFileInfo(boolean hotColdMerge) {
        this.hotColdMerge = hotColdMerge;
    }

    public boolean isHotColdMerge() {
        return hotColdMerge;
    }

    public void setHotColdMerge(boolean hotColdMerge) {
        this.hotColdMerge = hotColdMerge;
    }

    /**
     * Yields null for a family that was never put, since the HashMap lookup result is returned
     * directly.
     */
    public Collection<HStoreFile> getColdStoreFilesToScan(String cf) {
        return coldStoreFilesToScan.get(cf);
    }

    /**
     * A second put for the same family replaces the earlier collection.
     */
    public void putColdStoreFilesToScan(String cf, Collection<HStoreFile> coldStoreFilesToScan) {
        this.coldStoreFilesToScan.put(cf, coldStoreFilesToScan);
    }

}
