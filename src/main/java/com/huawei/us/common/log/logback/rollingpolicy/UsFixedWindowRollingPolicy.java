/*
 * Once super.start() has run, passes this policy and its runtime superclass to
 * UsLogbackUtils.decorateUsCompressor; a further subclass would pass a different class.
 */
package com.huawei.us.common.log.logback.rollingpolicy;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;

import com.huawei.us.common.log.logback.UsLogbackUtils;

/**
 * 拓展FixedWindowRollingPolicy类，重写start()方法，实现将生成的UsCompressor对象替换原始的Compressor对象
 */
public class UsFixedWindowRollingPolicy extends FixedWindowRollingPolicy {
    public UsFixedWindowRollingPolicy() {
    }

    @Override
    public void start() {
        super.start();
        UsLogbackUtils.decorateUsCompressor(getClass().getSuperclass(), this);
    }
}
