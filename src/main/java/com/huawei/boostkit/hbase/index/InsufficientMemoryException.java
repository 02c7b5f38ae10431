package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * there is not enough free space to provide the requested region of memory
 *
 */
@InterfaceAudience.Private
public class InsufficientMemoryException extends Exception {
    private static final long serialVersionUID = 1L;
    public final long memoryGap;

    /**
     * The number of bytes the request goes over the free space, always positive.
     */
    public InsufficientMemoryException(long memoryGap) {
        this.memoryGap = memoryGap;
    }
}
