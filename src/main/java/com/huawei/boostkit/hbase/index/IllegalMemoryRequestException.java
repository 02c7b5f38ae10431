/*
 * Checked exception carrying the rejected request size. NativeMaxLimitAllocator throws it for a
 * negative size or one above its total limit.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * a request amount of memory is invalid.
 *
 */
@InterfaceAudience.Private
public class IllegalMemoryRequestException extends Exception {
    private static final long serialVersionUID = 1L;
    public final long requestMemorySize;

    public IllegalMemoryRequestException(long requestMemorySize) {
        this.requestMemorySize = requestMemorySize;
    }
}
