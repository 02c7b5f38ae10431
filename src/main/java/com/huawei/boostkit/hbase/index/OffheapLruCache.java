/*
 * Caches off-heap blocks by key and evicts the least recently used entries to keep a share of its
 * allocator's limit free. putCache allocates a padded block, stores the replacement that the entry
 * builds on it, and releases any entry it displaces. getCache retains an entry before returning
 * it, and the caller hands it back through returnCache. A background thread checks every ten
 * seconds, or at once when activateEvictThread interrupts it, whether free space is below
 * reserveRatio of the maximum, and if so drops the oldest entries. init must be called to start
 * that thread; shutdown stops it and unregisters the allocator's JMX bean.
 */
package com.huawei.boostkit.hbase.index;

import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.apache.hadoop.metrics2.util.MBeans;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class OffheapLruCache<T> {

    private static final Logger LOG = LoggerFactory.getLogger(OffheapLruCache.class);

    /**
     * Static counter shared by all cache instances that stamps each put and get; a larger value
     * means more recent use.
     */
    private static final AtomicLong TIME = new AtomicLong();

    private final NativeMaxLimitAllocator allocator;

    private final ObjectName allocatorBean;

    /**
     * Fraction of max memory that eviction tries to keep free; e.g. 0.1 with a 1 GB max starts
     * eviction once free space drops under about 102 MB.
     */
    private final float reserveRatio;

    private final ConcurrentHashMap<T, LruCacheable> map;

    private EvictionThread evictionThread;

    /**
     * Volatile so that the eviction loop sees shutdown's write.
     */
    private volatile boolean isEvictionThreadRun = true;

    /**
     * Serializes restarts of the eviction thread.
     */
    private Object lock = new Object();

    public OffheapLruCache(long maxMemorySize, float reserveRatio, long evaluatedBlockSize) {
        this.allocator = new NativeMaxLimitAllocator(maxMemorySize).init();
        this.allocatorBean = MBeans.register("HBase", "NativeMaxLimitAllocator", allocator);
        if (evaluatedBlockSize != 0L) {
            // The initial capacity is the expected number of blocks. When the block size is 0, the
            // map starts at the default capacity and grows.
            this.map = new ConcurrentHashMap<>((int) (maxMemorySize / evaluatedBlockSize), 0.75f, 16);
        } else {
            this.map = new ConcurrentHashMap<>();
        }
        this.reserveRatio = reserveRatio;
        this.evictionThread = new EvictionThread();
    }

    public OffheapLruCache init () {
        this.evictionThread.start();
        return this;
    }

    /**
     * Interrupting wakes the sleeping thread so it checks free space at once instead of waiting up
     * to ten seconds.
     */
    public void activateEvictThread() {
        if (evictionThread.isAlive()) {
            evictionThread.interrupt();
        } else {
            LOG.warn("evict thread dead unexpectly, check log file for details.");
            synchronized (lock) {
                // double check so only one new thread gets started.
                if (!evictionThread.isAlive()) {
                    this.evictionThread = new EvictionThread();
                    evictionThread.start();
                }
            }
        }
    }

    public void putCache(T cacheKey, OffheapReplaceableCache cacheable)
            throws InsufficientMemoryException, IllegalMemoryRequestException {
        int len = cacheable.dataSize();
        // Rounds len up to a multiple of 8, e.g. 13 + 3 = 16. A len of 0 gets no padding.
        int padding = 7 - ((len - 1) & 7);

        // addExact throws ArithmeticException if padding overflows int; e.g. len Integer.MAX_VALUE
        // gets padding 1. Allocation errors also propagate before the map is touched.
        AllocatedMemory memory = allocator.allocate(Math.addExact(len, padding));
        OffheapReplaceableCache newCache = cacheable.replace(memory);
        // The map takes over newCache's initial reference. A displaced entry loses the map's
        // reference here, and its memory is freed once readers still holding it release too.
        LruCacheable oldVal = map.put(cacheKey, new LruCacheable(cacheKey, newCache, TIME.getAndIncrement()));
        if (oldVal != null) {
            oldVal.cacheable.release();
        }
    }

    public OffheapReplaceableCache getCache(T cacheKey) {
        // Retaining inside computeIfPresent makes it one atomic step with the lookup, so an entry
        // cannot be removed and freed between being found and being retained.
        LruCacheable ret = map.computeIfPresent(cacheKey, (k, v) -> {
            v.cacheable.retain();
            return v;
        });
        if (ret == null) {
            return null;
        }
        // Updated after the retain, so an entry just read sorts toward the young end of the next
        // eviction pass.
        ret.lastUsed = TIME.getAndIncrement();
        return ret.cacheable;
    }

    public boolean containsKey(T cacheKey) {
        return map.containsKey(cacheKey);
    }

    /**
     * Drops the reference taken by getCache; each non-null getCache result needs one such call.
     */
    public void returnCache(OffheapReplaceableCache value) {
        value.release();
    }

    public long getMaxMemory() {
        return allocator.getMaxMemory();
    }

    public void shutdown() {
        // The flag is cleared before the interrupt, so the loop's condition fails once the
        // cut-short sleep returns.
        isEvictionThreadRun = false;
        evictionThread.interrupt();
        MBeans.unregister(allocatorBean);
    }

    /**
     * Map value that keeps its own key, for removal during eviction, and the last-use stamp, for
     * ordering.
     */
    private final class LruCacheable {
        final OffheapReplaceableCache cacheable;

        final T key;

        long lastUsed;

        LruCacheable(T key, OffheapReplaceableCache cacheable, long lastUsed) {
            this.cacheable = cacheable;
            this.lastUsed = lastUsed;
            this.key = key;
        }

    }

    private class EvictionThread extends Thread {

        public EvictionThread() {
            super.setName("EvictionThread");
            setDaemon(true);
        }

        @Override
        @SuppressWarnings({ "InfiniteLoopStatement" })
        public void run() {
            while (isEvictionThreadRun) {
                long currFreeSpace = allocator.getMaxMemory() - allocator.getMemoryUsed();
                // With max 1000 and ratio 0.2, eviction runs once free space is under 200, i.e.
                // usage above 800.
                if (currFreeSpace < (allocator.getMaxMemory() * reserveRatio)) {
                    doEvict();
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    LOG.warn("insufficient memory, currMemory:{}", allocator.getMemoryUsed());
                }
            }
        }

        private void doEvict() {
            LOG.debug("memory used:{}", allocator.getMemoryUsed());
            // Ordered oldest first. Entries with the same lastUsed count as equal in the TreeSet,
            // so only one of them is kept per pass.
            TreeSet<LruCacheable> cachesToEvict = new TreeSet<>(Comparator.comparingLong(cache -> cache.lastUsed));
            for (LruCacheable cache : map.values()) {
                cachesToEvict.add(cache);
            }
            for (LruCacheable cache : cachesToEvict) {
                // Release only when this thread removed this very entry, so that a concurrent put's
                // release is not repeated and its new entry stays.
                if (map.remove(cache.key, cache)) {
                    cache.cacheable.release();
                }
                // Rechecked after each entry so a pass stops as soon as the reserve is restored.
                // An evicted entry's memory only returns once its readers have released it, so one
                // pass may not be enough.
                long currFreeSpace = allocator.getMaxMemory() - allocator.getMemoryUsed();
                if (currFreeSpace >= (allocator.getMaxMemory() * reserveRatio)) {
                    break;
                }
            }
        }
    }
}
