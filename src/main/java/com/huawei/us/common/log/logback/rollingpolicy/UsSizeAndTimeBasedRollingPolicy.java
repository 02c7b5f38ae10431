package com.huawei.us.common.log.logback.rollingpolicy;

import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

import com.huawei.us.common.log.logback.UsLogbackUtils;

/**
 * 拓展SizeAndTimeBasedRollingPolicy类，重写start()方法，实现将生成的UsCompressor对象替换原始的Compressor对象
 */
public class UsSizeAndTimeBasedRollingPolicy<E> extends SizeAndTimeBasedRollingPolicy<E> {
    public UsSizeAndTimeBasedRollingPolicy() {
    }

    @Override
    public void start() {
        super.start();
        // This runs after super.start(), which creates the compressor. Two steps up from this
        // class is TimeBasedRollingPolicy, which declares the compressor field.
        UsLogbackUtils.decorateUsCompressor(getClass().getSuperclass().getSuperclass(), this);
    }
}
