/*
 * Wraps one direct ByteBuffer of a fixed size with an atomic reference count that starts at 1 for
 * its creator. Readers call retain and release in pairs. When the count drops to exactly 0,
 * release unmaps the buffer if the platform supports it, then reports the size to the
 * FreeMemoryHandle so the owner can take those bytes back.
 */
package com.huawei.boostkit.hbase.index;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.util.CleanerUtil;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class AllocatedMemory {

    private final AtomicInteger refCnt;
    private final ByteBuffer buf;
    private final int size;
    private final FreeMemoryHandle handle;

    AllocatedMemory(int size, FreeMemoryHandle handle) {
        this.size = size;
        this.handle = handle;
        this.buf = ByteBuffer.allocateDirect(size);
        this.refCnt = new AtomicInteger(1);
    }

    public ByteBuffer getBuf() {
        return buf;
    }

    // add the reference count of reading thread.
    public void retain() {
        int val = refCnt.incrementAndGet();
        // A result below 2 means the count was already 0 or less, so the memory had been freed
        // before this retain.
        if (val < 2) {
            throw new IllegalStateException("cannot retain refcnt to " + val);
        }
    }

    public void release() {
        int val = refCnt.decrementAndGet();
        if (val > 0) {
            return;
        }
        // Below zero means release ran more often than retain calls plus the creator's reference.
        if (val < 0) {
            throw new IllegalStateException("cannot release refcnt to " + val);
        }

        if (CleanerUtil.UNMAP_SUPPORTED) {
            try {
                CleanerUtil.getCleaner().freeBuffer(buf);
            } catch (IOException e) {
                throw new IllegalStateException("cannot free direct buffer", e);
            }
        }

        if (handle != null) {
            this.handle.onFreeMemory(size);
        }
    }

    public int refCnt() {
        return refCnt.get();
    }

    public int size() {
        return size;
    }
}
