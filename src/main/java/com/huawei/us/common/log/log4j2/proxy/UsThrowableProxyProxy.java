/*
 * Wraps a log4j2 ThrowableProxy so that the text it exposes is filtered. getMessage,
 * getLocalizedMessage and toString pass the wrapped proxy's values through
 * UsLogUtils.filterLogMsg, and cause and suppressed proxies are wrapped again, so the filtering
 * reaches the whole exception tree. Stack frame data, the name and the throwable come straight
 * from the wrapped proxy. The stack-trace string methods run the superclass code with this object
 * as receiver, while the formatWrapper overloads forward to the wrapped proxy.
 */
package com.huawei.us.common.log.log4j2.proxy;

import com.huawei.us.common.log.UsLogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.core.impl.ExtendedStackTraceElement;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.core.pattern.TextRenderer;

/**
 * UsThrowableProxyProxy.
 */
@SuppressWarnings({"checkstyle:MethodName", "PMD"})
public class UsThrowableProxyProxy extends ThrowableProxy  {
    private static final long serialVersionUID = -2573134675073362032L;
    // The proxy whose data is reported; it is set once in the constructor and read by the
    // delegating overrides.
    private ThrowableProxy throwableProxy;

    /**
     * UsThrowableProxyProxy.
     *
     * @param throwableProxy throwable proxy
     */
    public UsThrowableProxyProxy(final ThrowableProxy throwableProxy) {
        // The superclass is built from the same throwable; its stack text formatting reads the
        // filtered overrides below.
        super(throwableProxy.getThrowable());
        // Reached only for a non-null argument: a null one fails with NullPointerException in the
        // super call above.
        this.throwableProxy = throwableProxy;
    }

    @Override
    public String getMessage() {
        // The messages and toString pass through the filter; the stack trace formatting methods
        // format with this proxy, so they print the filtered messages.
        return UsLogUtils.filterLogMsg(throwableProxy.getMessage(), true);
    }

    @Override
    public ThrowableProxy getCauseProxy() {
        // Each call wraps the cause anew instead of caching it. For a chain A caused by B caused
        // by C, calling this on the wrapper of A yields a wrapper of B, calling it on that yields
        // a wrapper of C, and the next call yields null.
        return throwableProxy.getCauseProxy() == null ? null :
                new UsThrowableProxyProxy(throwableProxy.getCauseProxy());
    }

    @Override
    public String toString() {
        return UsLogUtils.filterLogMsg(throwableProxy.toString(), true);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is the superclass's, applied to this object's own state, while hashCode below
        // comes from the wrapped proxy.
        return super.equals(obj);
    }

    // formatWrapper renders the cause it is given; the stack text methods below format with this
    // proxy, so they print the filtered messages of this class.
    @Override
    public void formatWrapper(final StringBuilder sb, final ThrowableProxy cause, final String suffix) {
        // Each overload forwards its arguments unchanged to the matching overload of the wrapped
        // proxy, which does the formatting.
        throwableProxy.formatWrapper(sb, cause, suffix);
    }

    @Override
    public void formatWrapper(final StringBuilder sb, final ThrowableProxy cause, final List<String> ignorePacks,
                              final String suffix) {
        throwableProxy.formatWrapper(sb, cause, ignorePacks, suffix);
    }

    @Override
    public void formatWrapper(final StringBuilder sb, final ThrowableProxy cause, final List<String> ignorePacks,
                              final TextRenderer textRenderer, final String suffix) {
        throwableProxy.formatWrapper(sb, cause, ignorePacks, textRenderer, suffix);
    }

    @Override
    public void formatWrapper(final StringBuilder sb, final ThrowableProxy cause, final List<String> ignorePackages,
                              final TextRenderer textRenderer, final String suffix, final String lineSeparator) {
        throwableProxy.formatWrapper(sb, cause, ignorePackages, textRenderer, suffix, lineSeparator);
    }

    @Override
    public String getCauseStackTraceAsString(final String suffix) {
        // Runs the superclass code on this object, so any overridden getter it calls resolves to
        // the version in this class.
        return super.getCauseStackTraceAsString(suffix);
    }

    @Override
    public String getCauseStackTraceAsString(final List<String> packages, final String suffix) {
        return super.getCauseStackTraceAsString(packages, suffix);
    }

    @Override
    public String getCauseStackTraceAsString(final List<String> ignorePackages, final TextRenderer textRenderer,
                                             final String suffix) {
        return super.getCauseStackTraceAsString(ignorePackages, textRenderer, suffix);
    }

    @Override
    public String getCauseStackTraceAsString(final List<String> ignorePackages, final TextRenderer textRenderer,
                                             final String suffix, final String lineSeparator) {
        return super.getCauseStackTraceAsString(ignorePackages, textRenderer, suffix, lineSeparator);
    }

    @Override
    public int getCommonElementCount() {
        return throwableProxy.getCommonElementCount();
    }

    @Override
    public ExtendedStackTraceElement[] getExtendedStackTrace() {
        // Frames are returned as the wrapped proxy holds them; only message text is filtered in
        // this class.
        return throwableProxy.getExtendedStackTrace();
    }

    @Override
    public String getExtendedStackTraceAsString() {
        // Like the cause stack overloads, every extended stack overload runs the superclass code
        // on this object rather than on the wrapped proxy.
        return super.getExtendedStackTraceAsString();
    }

    @Override
    public String getExtendedStackTraceAsString(final String suffix) {
        return super.getExtendedStackTraceAsString(suffix);
    }

    @Override
    public String getExtendedStackTraceAsString(final List<String> ignorePackages, final String suffix) {
        return super.getExtendedStackTraceAsString(ignorePackages, suffix);
    }

    @Override
    public String getExtendedStackTraceAsString(final List<String> ignorePackages, final TextRenderer textRenderer,
                                                final String suffix) {
        return super.getExtendedStackTraceAsString(ignorePackages, textRenderer, suffix);
    }

    @Override
    public String getExtendedStackTraceAsString(final List<String> ignorePackages, final TextRenderer textRenderer,
                                                final String suffix, final String lineSeparator) {
        return super.getExtendedStackTraceAsString(ignorePackages, textRenderer, suffix, lineSeparator);
    }

    @Override
    public String getLocalizedMessage() {
        return UsLogUtils.filterLogMsg(throwableProxy.getLocalizedMessage(), true);
    }

    @Override
    public String getName() {
        // The class name is passed through unfiltered.
        return throwableProxy.getName();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return throwableProxy.getStackTrace();
    }

    @Override
    public ThrowableProxy[] getSuppressedProxies() {
        // Null entries are dropped and each remaining proxy is wrapped. For example, suppressed
        // proxies [P1, null, P2] give a two-element array of wrappers of P1 and P2, and an empty
        // array gives an empty array.
        return Arrays.stream(throwableProxy.getSuppressedProxies()).filter(Objects::nonNull)
                .map(UsThrowableProxyProxy::new).toArray(ThrowableProxy[]::new);
    }

    @Override
    public String getSuppressedStackTrace(final String suffix) {
        // This also runs in the superclass with this object as receiver.
        return super.getSuppressedStackTrace(suffix);
    }

    @Override
    public Throwable getThrowable() {
        return throwableProxy.getThrowable();
    }

    @Override
    public int hashCode() {
        return throwableProxy.hashCode();
    }
}
