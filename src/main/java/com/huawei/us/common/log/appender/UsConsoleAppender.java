/*
 * Replaces each event with the one UsLogUtils.buildUsLoggingEvent(event, true) builds, in both
 * append and subAppend. WriterAppender.append calls subAppend, so an appended event goes through
 * the builder twice.
 */
package com.huawei.us.common.log.appender;

import com.huawei.us.common.log.UsLogUtils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class UsConsoleAppender extends ConsoleAppender {

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(UsLogUtils.buildUsLoggingEvent(event, true));
    }

    @Override
    public void append(LoggingEvent event) {
        super.append(UsLogUtils.buildUsLoggingEvent(event, true));
    }

}
