/*
 * Encodes logging events to bytes through a PatternLayout it builds itself, running a
 * sensitive-data filter over each event before layout. start() must run before encode() because it
 * creates the layout. The static block sets up the throwable converter map once, when the class
 * loads. The sensitiveFilter property turns filtering off only when it equals "off".
 */
package com.huawei.us.common.log.logback.encoder;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import com.huawei.us.common.log.logback.UsLogbackUtils;
import com.huawei.us.common.log.logback.converter.UsEnsureExceptionHandling;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PatternLayoutEncoder的拓展类，重写start()和encode()实现定制化功能
 */
public class UsPatternLayoutEncoder extends PatternLayoutEncoderBase<ILoggingEvent> {
    private static final Logger logger = LoggerFactory.getLogger(UsPatternLayoutEncoder.class);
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

    public UsPatternLayoutEncoder() {
    }

    @Override
    public void start() {
        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setContext(context);
        patternLayout.setPattern(getPattern());
        patternLayout.setOutputPatternAsHeader(outputPatternAsHeader);
        // Set before patternLayout.start(), because start compiles the pattern and then applies
        // the post-compile processor to the compiled converters.
        patternLayout.setPostCompileProcessor(new UsEnsureExceptionHandling());
        patternLayout.start();
        this.layout = patternLayout;
        super.start();
    }

    /**
     * Convert the given String to a byte array using the encoders character set,
     * or UTF-8 if no character set was specified.
     *
     * @param string the String to convert
     * @return the byte[] value of the string
     */
    private byte[] convertToBytes(String string) {
        Charset charset = getCharset();
        if (charset == null) {
            return string.getBytes(StandardCharsets.UTF_8);
        } else {
            return string.getBytes(charset);
        }
    }

    @Override
    public byte[] encode(ILoggingEvent event) {
        try {
            if (event != null) {
                // Filtering is on when sensitiveFilter is null or anything other than exactly
                // "off"; the comparison is case-sensitive, so "OFF" still filters.
                UsLogbackUtils.doReflectFilter(event, !SENSITIVE_FILTER_OFF.equals(sensitiveFilter));
                return convertToBytes(layout.doLayout(event));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.error("Unknown log event: {}", e.getMessage());
        }
        // Null events and reflection failures from the filter both produce an empty array, so
        // nothing is written for them.
        return new byte[0];
    }
}
