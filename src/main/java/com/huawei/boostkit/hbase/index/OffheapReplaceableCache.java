/*
 * Contract the cache relies on: a reference-counted entry whose dataSize sizes the allocation and
 * whose replace yields the entry actually stored.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hadoop.hbase.io.hfile.HFileBlock;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public interface OffheapReplaceableCache {

    HFileBlock retain();

    boolean release();

    int dataSize();

    OffheapReplaceableCache replace(AllocatedMemory memory);
}
