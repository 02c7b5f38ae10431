/*
 * Wraps the throwable proxy in UsThrowableProxyProxy before the extended logback converter renders
 * it, so every message in the cause chain is filtered.
 */
package com.huawei.us.common.log.logback.converter;

import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

public class UsExtendedThrowableProxyConverter extends ExtendedThrowableProxyConverter {
    @Override
    protected String throwableProxyToString(IThrowableProxy tp) {
        IThrowableProxy usThrowableProxy = new UsThrowableProxyProxy(tp);
        return super.throwableProxyToString(usThrowableProxy);
    }
}
