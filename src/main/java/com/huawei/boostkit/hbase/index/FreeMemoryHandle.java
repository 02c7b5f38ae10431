package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * a callback interface notified when allocated memory is freed
 */
@InterfaceAudience.Private
public interface FreeMemoryHandle {

    /**
     * called with the size of the freed memory
     */
    void onFreeMemory(int freedMemorySize);
}
