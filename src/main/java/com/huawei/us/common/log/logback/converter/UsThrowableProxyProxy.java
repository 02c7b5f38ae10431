/*
 * Decorates a logback throwable proxy so that each message it reports passes through
 * UsLogUtils.filterLogMsg, while class names and stack frames come unchanged from the wrapped
 * proxy. Cause and suppressed proxies are wrapped again on each call, so a converter that walks
 * the whole chain sees filtered messages at every level.
 */
package com.huawei.us.common.log.logback.converter;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import com.huawei.us.common.log.UsLogUtils;

import java.util.Arrays;
import java.util.Objects;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.ArrayUtils;

public class UsThrowableProxyProxy implements IThrowableProxy {
    private final IThrowableProxy iThrowableProxy;

    public UsThrowableProxyProxy (IThrowableProxy iThrowableProxy) {
        this.iThrowableProxy = iThrowableProxy;
    }

    @Override
    public String getMessage() {
        return UsLogUtils.filterLogMsg(iThrowableProxy.getMessage(), true);
    }

    @Override
    public String getClassName() {
        return iThrowableProxy.getClassName();
    }

    @Override
    public StackTraceElementProxy[] getStackTraceElementProxyArray() {
        return iThrowableProxy.getStackTraceElementProxyArray();
    }

    @Override
    public int getCommonFrames() {
        return iThrowableProxy.getCommonFrames();
    }

    @Override
    public IThrowableProxy getCause() {
        // Returns null at the end of the chain instead of wrapping null.
        return Objects.isNull(iThrowableProxy.getCause()) ? null : new UsThrowableProxyProxy(iThrowableProxy.getCause());
    }

    @Override
    public IThrowableProxy[] getSuppressed() {
        // A null or empty suppressed array yields a new empty array; null entries are dropped, so
        // the result can be shorter than the original.
        if (ArrayUtils.isNotEmpty(iThrowableProxy.getSuppressed())) {
            return Arrays.stream(iThrowableProxy.getSuppressed())
                    .filter(Objects::nonNull)
                    .map(UsThrowableProxyProxy::new)
                    .toArray(IThrowableProxy[]::new);
        }

        return new IThrowableProxy[0];
    }
}
