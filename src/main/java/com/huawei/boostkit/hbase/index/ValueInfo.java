package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Location of an hbase block: its offset in the file and its length.
 */
@InterfaceAudience.Private
public class ValueInfo {
    /**
     * Offset in the file is held as a long, while the length of one block is held as an int.
     */
    public final long blockOffset;
    public final int blockLength;

    public ValueInfo(long blockOffset, int blockLength) {
        this.blockOffset = blockOffset;
        this.blockLength = blockLength;
    }
}
