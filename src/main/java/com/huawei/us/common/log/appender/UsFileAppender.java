/*
 * Replaces each event with UsLogUtils.buildUsLoggingEvent(event, true) in append and again in
 * subAppend before FileAppender writes it. WriterAppender.append calls subAppend, so appended
 * events are rebuilt twice.
 */
package com.huawei.us.common.log.appender;

import com.huawei.us.common.log.UsLogUtils;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class UsFileAppender extends FileAppender {

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(UsLogUtils.buildUsLoggingEvent(event, true));
    }

    @Override
    public void append(LoggingEvent event) {
        super.append(UsLogUtils.buildUsLoggingEvent(event, true));
    }

}
