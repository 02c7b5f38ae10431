/*
 * PatternLayout that runs a sensitive-data filter over each event before formatting it, unless
 * sensitiveFilter equals exactly "off". The static block sets up the throwable converter map once,
 * when the class loads.
 */
package com.huawei.us.common.log.logback.layout;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.huawei.us.common.log.logback.UsLogbackUtils;
import com.huawei.us.common.log.logback.converter.UsEnsureExceptionHandling;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PatternLayout的拓展类，重写doLayout方法后实现定制化功能
 */
public class UsPatternLayout extends PatternLayout {
    private static final Logger logger = LoggerFactory.getLogger(UsPatternLayout.class);
    private static final String SENSITIVE_FILTER_OFF = "off";

    String sensitiveFilter;

    static {
        UsLogbackUtils.initUsThrowableConverterMap();
    }

    public String getSensitiveFilter() {
        return sensitiveFilter;
    }

    public void setSensitiveFilter(String sensitiveFilter) {
        this.sensitiveFilter = sensitiveFilter;
    }

    public UsPatternLayout() {
        // Set in the constructor so the processor is already in place when start() compiles the
        // pattern.
        postCompileProcessor = new UsEnsureExceptionHandling();
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        try {
            if (event == null) {
                return "";
            }

            UsLogbackUtils.doReflectFilter(event, !SENSITIVE_FILTER_OFF.equals(sensitiveFilter));
            return super.doLayout(event);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.error("Unknown log event: " + e.getMessage());
        }
        // Null events and reflection failures from the filter both yield an empty string.
        return "";
    }
}
