/*
 * Hands out AllocatedMemory blocks while keeping the sum of live block sizes at or below a fixed
 * limit. allocate checks and reserves the size under a lock that is static, so every instance
 * shares it. Each block's free callback subtracts its size again without that lock, which works
 * because memoryUsed is atomic. init starts a daemon thread that logs max, used and free space
 * every five minutes.
 */
package com.huawei.boostkit.hbase.index;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class NativeMaxLimitAllocator implements NativeMaxLimitAllocatorMBean {

    private static final Logger LOG = LoggerFactory.getLogger(NativeMaxLimitAllocator.class);

    private static final String[] UNITS = { "", "K", "M", "G", "T", "P", "E" };

    private static final Object LOCK = new Object();

    private static final long UNIT_FACTOR = 1024;

    private final long maxMemorySize;

    private final AtomicLong memoryUsed = new AtomicLong();

    public NativeMaxLimitAllocator(long maxMemorySize) {
        this.maxMemorySize = maxMemorySize;
    }

    public NativeMaxLimitAllocator init () {
        new StatThread().start();
        return this;
    }

    private String humanReadableInt (long val) {
        long currVal = val;
        int unitIdx = 0;
        // Divides by 1024, truncating, while the value is at least 1024 and a larger unit exists;
        // e.g. 1536 becomes "1 KB".
        for (; (unitIdx < UNITS.length - 1) && (currVal >= UNIT_FACTOR); currVal /= UNIT_FACTOR, unitIdx++);
        return currVal + " " + UNITS[unitIdx] + "B";
    }

    public AllocatedMemory allocate(int size) throws InsufficientMemoryException, IllegalMemoryRequestException {
        if ((size > maxMemorySize) || (size < 0)) {
            throw new IllegalMemoryRequestException(size);
        }
        // The check and the add must share one lock, or two threads could both pass the check and
        // together exceed the limit.
        synchronized (LOCK) {
            long currMemory = memoryUsed.get();
            if (size > (maxMemorySize - currMemory)) {
                // memoryGap is the number of missing bytes: with max 100, used 90 and size 25, it
                // is 25 - 100 + 90 = 15.
                throw new InsufficientMemoryException(size - maxMemorySize + currMemory);
            }
            memoryUsed.addAndGet(size);
        }
        // The callback runs when the block's last reference is released and returns its bytes to
        // the budget.
        return new AllocatedMemory(size, freeSize -> memoryUsed.addAndGet(-freeSize));
    }

    @Override
    public long getMaxMemory() {
        return maxMemorySize;
    }

    @Override
    public long getMemoryUsed() {
        return memoryUsed.get();
    }

    private class StatThread extends Thread {
        private StatThread() {
            super.setName("GCThread");
            setDaemon(true);
        }

        @Override
        @SuppressWarnings({ "InfiniteLoopStatement" })
        public void run() {
            for (;;) {
                long used = getMemoryUsed();
                LOG.info("offheap cache max memory:{}, used:{}, free:{}", humanReadableInt(getMaxMemory()),
                    humanReadableInt(used), humanReadableInt(getMaxMemory() - used));
                try {
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    LOG.warn("insufficient offheap cache space, curr size:{}, max size:{}",
                        humanReadableInt(getMemoryUsed()), humanReadableInt(getMaxMemory()));
                }
            }
        }
    }
}
