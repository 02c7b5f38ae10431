/*
 * Hands AsyncAppender the event built by UsLogUtils.buildUsLoggingEvent(event, true) in place of
 * each original event.
 */
package com.huawei.us.common.log.appender;

import com.huawei.us.common.log.UsLogUtils;

import org.apache.log4j.AsyncAppender;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class UsAsyncAppender extends AsyncAppender {

    @Override
    public void append(LoggingEvent event) {
        super.append(UsLogUtils.buildUsLoggingEvent(event, true));
    }

}
