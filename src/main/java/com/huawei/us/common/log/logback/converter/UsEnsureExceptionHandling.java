package com.huawei.us.common.log.logback.converter;

import ch.qos.logback.classic.pattern.EnsureExceptionHandling;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.pattern.Converter;
import ch.qos.logback.core.pattern.ConverterUtil;

/**
 * Post-compile processor that, where the pattern has no throwable conversion, appends the masking
 * UsExtendedThrowableProxyConverter instead of logback's plain one.
 */
public class UsEnsureExceptionHandling extends EnsureExceptionHandling {
    @Override
    public void process(Context context, Converter<ILoggingEvent> head) {
        // A pattern that already prints throwables gets nothing appended, or the stack trace would
        // print twice.
        if (chainHandlesThrowable(head)) {
            return;
        }
        UsExtendedThrowableProxyConverter converter = new UsExtendedThrowableProxyConverter();
        // The converter gets the context and is started before it joins the chain.
        converter.setContext(context);
        converter.start();
        ConverterUtil.findTail(head).setNext(converter);
    }
}
