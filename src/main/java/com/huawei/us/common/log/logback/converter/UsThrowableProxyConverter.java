/*
 * Wraps a non-null throwable proxy in UsThrowableProxyProxy before the standard logback converter
 * prints it; a null proxy passes through unchanged for the superclass to handle.
 */
package com.huawei.us.common.log.logback.converter;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

import java.util.Objects;

public class UsThrowableProxyConverter extends ThrowableProxyConverter {
    @Override
    protected String throwableProxyToString(IThrowableProxy tp) {
        IThrowableProxy usThrowableProxy = Objects.isNull(tp) ? null : new UsThrowableProxyProxy(tp);
        return super.throwableProxyToString(usThrowableProxy);
    }
}
