/*
 * Exercises OffheapLruCache with a Block that copies its bytes into the memory the cache hands to
 * replace, and checks the bytes in use through the allocator's MBean. The cases cover refused
 * puts, freeing the old copy on a second put, least-recently-used eviction by the thread init
 * starts, and a put made during eviction.
 */
package com.huawei.boostkit.hbase.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;

import javax.management.ObjectName;

import org.apache.hadoop.hbase.io.hfile.HFileBlock;
import org.junit.Test;

public class OffheapLruCacheTest {
    /** A block that is copied into the cache's memory on put. */
    private static class Block implements OffheapReplaceableCache {
        final byte[] data;
        /**
         * Set only on the copies replace returns; their retain and release count references on it.
         */
        AllocatedMemory memory;
        /**
         * Carried over into the copy, so a test can act at the moment the cached copy is released.
         */
        Runnable onRelease = () -> { };

        Block(int size) {
            this.data = new byte[size];
        }

        @Override
        public HFileBlock retain() {
            memory.retain();
            return null;
        }

        @Override
        public boolean release() {
            memory.release();
            onRelease.run();
            return memory.refCnt() == 0;
        }

        @Override
        public int dataSize() {
            return data.length;
        }

        @Override
        public OffheapReplaceableCache replace(AllocatedMemory memory) {
            Block copy = new Block(0);
            copy.onRelease = onRelease;
            memory.getBuf().put(ByteBuffer.wrap(data));
            copy.memory = memory;
            return copy;
        }
    }

    private static long memoryUsed() throws Exception {
        return (Long) ManagementFactory.getPlatformMBeanServer()
            .getAttribute(new ObjectName("Hadoop:service=HBase,name=NativeMaxLimitAllocator"), "MemoryUsed");
    }

    /**
     * Polls every 10 ms, at most 500 times, for the eviction thread to drop the key.
     */
    private static void waitForEviction(OffheapLruCache<String> cache, String evicted) throws InterruptedException {
        for (int i = 0; i < 500 && cache.containsKey(evicted); i++) {
            Thread.sleep(10);
        }
        assertFalse(cache.containsKey(evicted));
    }

    @Test
    public void allocatorFiguresShowThroughPlatformMBeanServer() throws Exception {
        // A budget of 2 GB or more with no block size must not size the map from the byte count.
        OffheapLruCache<String> cache = new OffheapLruCache<>(3L << 30, 0.2f, 0);
        try {
            cache.putCache("a", new Block(13));
            cache.putCache("b", new Block(100));
            assertEquals(3L << 30, ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("Hadoop:service=HBase,name=NativeMaxLimitAllocator"), "MaxMemory"));
            // The expected use is each size rounded up to a multiple of 8: 13 takes 16 and 100
            // takes 104.
            assertEquals(16 + 104, memoryUsed());
        } finally {
            cache.shutdown();
        }
    }

    @Test
    public void requestsPastTheLimitAreRefused() throws Exception {
        OffheapLruCache<String> cache = new OffheapLruCache<>(1000, 0.2f, 100);
        try {
            // 1001 bytes exceed the whole 1000-byte budget, which is refused as an illegal request
            // rather than as a shortage.
            assertThrows(IllegalMemoryRequestException.class, () -> cache.putCache("big", new Block(1001)));
            cache.putCache("a", new Block(600));
            InsufficientMemoryException e =
                assertThrows(InsufficientMemoryException.class, () -> cache.putCache("b", new Block(500)));
            // 500 rounds up to 504, and 1000 - 600 leaves 400 free, so the gap is 104.
            assertEquals(104, e.memoryGap);
            // Replacing an entry frees the old copy.
            cache.putCache("a", new Block(300));
            assertEquals(304, memoryUsed());
        } finally {
            cache.shutdown();
        }
    }

    @Test
    public void evictsLeastRecentlyUsedAndFreesItsMemory() throws Exception {
        OffheapLruCache<String> cache = new OffheapLruCache<>(1000, 0.25f, 100);
        try {
            for (int i = 0; i < 8; i++) {
                cache.putCache("k" + i, new Block(96));
            }
            // Getting and returning k0 makes it the most recently used, so eviction passes it over
            // and takes k1.
            cache.returnCache(cache.getCache("k0"));
            // Free space 232 is under 250: the eviction thread frees the oldest until 250 are free.
            cache.init();
            waitForEviction(cache, "k1");
            assertTrue(cache.containsKey("k0") && cache.containsKey("k2"));
            // Freeing k1 alone lifts free space from 232 to 328, past 250, so the other seven
            // stay.
            assertEquals(7 * 96, memoryUsed());
        } finally {
            cache.shutdown();
        }
    }

    @Test
    public void evictionKeepsAnEntryReplacedWhileItRuns() throws Exception {
        // A ratio of 0.9 asks for 900 free bytes, so with 400 in use the eviction thread goes
        // after both entries.
        OffheapLruCache<String> cache = new OffheapLruCache<>(1000, 0.9f, 100);
        try {
            Block a = new Block(200);
            // Evicting "a" triggers a concurrent put that replaces "b" before the eviction reaches it.
            a.onRelease = () -> {
                try {
                    cache.putCache("b", new Block(200));
                } catch (InsufficientMemoryException | IllegalMemoryRequestException e) {
                    throw new IllegalStateException(e);
                }
            };
            cache.putCache("a", a);
            cache.putCache("b", new Block(200));
            cache.init();
            waitForEviction(cache, "a");
            // Gives the eviction thread time to reach "b", so a removal of the new entry would
            // show.
            Thread.sleep(100);
            assertTrue(cache.containsKey("b"));
            // Only the replacement for "b" is still allocated; "a" and the first "b" were both
            // freed.
            assertEquals(200, memoryUsed());
        } finally {
            cache.shutdown();
        }
    }
}
