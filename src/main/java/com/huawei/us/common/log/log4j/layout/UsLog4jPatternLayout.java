/*
 * Filters log4j 1.x output in two places. Construction installs UsThrowableRenderer on the current
 * logger repository, so that repository renders throwables through UsThrowableProxy. format then
 * hands the parent layout an event rebuilt by UsLogUtils.buildUsLoggingEvent with the flag true.
 */
package com.huawei.us.common.log.log4j.layout;

import com.huawei.us.common.log.UsLogUtils;
import com.huawei.us.common.log.log4j.renderer.UsThrowableRenderer;

import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableRendererSupport;

/**
 * UsLog4jPatternLayout.
 */
@Deprecated
public class UsLog4jPatternLayout extends PatternLayout {
    /**
     * UsLog4jPatternLayout.
     */
    public UsLog4jPatternLayout() {
        // 对PatternLayout的堆栈进行脱敏
        if (LogManager.getLoggerRepository() instanceof ThrowableRendererSupport) {
            ((ThrowableRendererSupport) LogManager.getLoggerRepository())
                    .setThrowableRenderer(new UsThrowableRenderer());
        } else {
            // Construction fails outright when the repository cannot take a renderer, so no layout
            // is built without the stack trace renderer installed.
            throw new IllegalStateException("log4j anti-injection is not supported, please remove UsLog4jPatternLayout");
        }
    }

    @Override
    public String format(final LoggingEvent loggingEvent) {
        LoggingEvent usLoggingEvent = UsLogUtils.buildUsLoggingEvent(loggingEvent, true);
        return super.format(usLoggingEvent);
    }
}
