/*
 * Wraps a Throwable for log4j 1.x rendering. The message, stack trace and suppressed exceptions,
 * each wrapped again, are copied at construction. toString filters the wrapped throwable's text,
 * and getCause wraps the cause when it is asked for.
 */
package com.huawei.us.common.log.log4j.proxy;

import com.huawei.us.common.log.UsLogUtils;

/**
 * UsThrowableProxy.
 */
@Deprecated
public class UsThrowableProxy extends Throwable {
    private static final long serialVersionUID = 4235241186742853922L;

    private final Throwable throwable;

    /**
     * UsThrowableProxy.
     *
     * @param throwable throwable
     */
    public UsThrowableProxy(Throwable throwable) {
        super(throwable.getMessage(), throwable.getCause());
        for (Throwable suppressed : throwable.getSuppressed()) {
            this.addSuppressed(new UsThrowableProxy(suppressed));
        }
        this.setStackTrace(throwable.getStackTrace());
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return UsLogUtils.filterLogMsg(throwable.toString(), true);
    }

    @Override
    public Throwable getCause() {
        // A new wrapper is built on every call, so each level of a cause chain is filtered when it
        // is reached, and null ends the chain.
        return throwable.getCause() == null ? null : new UsThrowableProxy(throwable.getCause());
    }
}
