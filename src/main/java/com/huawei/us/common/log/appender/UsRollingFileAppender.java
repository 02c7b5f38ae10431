/*
 * Replaces each event with UsLogUtils.buildUsLoggingEvent(event, true) in append and again in
 * subAppend, leaving size-based rolling to RollingFileAppender. Appended events pass the builder
 * twice.
 */
package com.huawei.us.common.log.appender;

import com.huawei.us.common.log.UsLogUtils;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class UsRollingFileAppender extends RollingFileAppender {

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(UsLogUtils.buildUsLoggingEvent(event, true));
    }

    @Override
    public void append(LoggingEvent event) {
        super.append(UsLogUtils.buildUsLoggingEvent(event, true));
    }

}
