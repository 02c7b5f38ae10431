/*
 * Once super.start() has run, passes this policy and its runtime superclass
 * (TimeBasedRollingPolicy for a direct instance) to UsLogbackUtils.decorateUsCompressor to install
 * a UsCompressor.
 */
package com.huawei.us.common.log.logback.rollingpolicy;

import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.huawei.us.common.log.logback.UsLogbackUtils;

/**
 * 拓展TimeBasedRollingPolicy类，重写start()方法，实现将生成的UsCompressor对象替换原始的Compressor对象
 */
public class UsTimeBasedRollingPolicy<E> extends TimeBasedRollingPolicy<E> {
    public UsTimeBasedRollingPolicy() {
    }

    @Override
    public void start() {
        super.start();
        UsLogbackUtils.decorateUsCompressor(getClass().getSuperclass(), this);
    }
}
