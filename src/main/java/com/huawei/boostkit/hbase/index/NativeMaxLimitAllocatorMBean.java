/*
 * Exposes the allocator's limit and current usage as JMX attributes.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public interface NativeMaxLimitAllocatorMBean {

    long getMaxMemory();
    long getMemoryUsed();
}
