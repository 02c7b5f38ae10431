/*
 * Replaces each event with UsLogUtils.buildUsLoggingEvent(event, true) in both append and
 * subAppend, leaving file output and date-based rolling to DailyRollingFileAppender. An appended
 * event reaches subAppend as well, so it is rebuilt twice.
 */
package com.huawei.us.common.log.appender;

import com.huawei.us.common.log.UsLogUtils;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class UsDailyRollingFileAppender extends DailyRollingFileAppender {

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(UsLogUtils.buildUsLoggingEvent(event, true));
    }

    @Override
    public void append(LoggingEvent event) {
        super.append(UsLogUtils.buildUsLoggingEvent(event, true));
    }

}
