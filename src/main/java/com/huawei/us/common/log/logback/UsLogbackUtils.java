/*
 * Helpers that hook filtering into logback. doReflectFilter overwrites an event's message fields
 * with filtered text, and initUsThrowableConverterMap points logback's default throwable converter
 * entries at the Us converter classes. decorateUsCompressor wraps a rolling policy's compressor in
 * UsCompressor. Each helper changes logback objects in place, through reflection or the shared
 * static converter map, rather than returning new objects.
 */
package com.huawei.us.common.log.logback;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.Compressor;

import com.huawei.us.common.log.UsLogUtils;
import com.huawei.us.common.log.logback.converter.UsExtendedThrowableProxyConverter;
import com.huawei.us.common.log.logback.converter.UsRootCauseFirstThrowableProxyConverter;
import com.huawei.us.common.log.logback.converter.UsThrowableProxyConverter;
import com.huawei.us.common.log.logback.rollingpolicy.UsCompressor;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Logback 工具类.
 */
@SuppressWarnings({"unused", "CheckStyle", "StaticVariableMayNotBeInitialized"})
public class UsLogbackUtils {
    // Captured once at class load, so later System.setErr calls do not redirect the warnings
    // printed here.
    private static final PrintStream SYS_ERROR = System.err;

    /**
     * 利用java反射对原始event进行脱敏.
     *
     * @param event              event
     * @param isSensitiveFilter  isSensitiveFilter
     * @throws NoSuchFieldException   NoSuchFieldException
     * @throws IllegalAccessException IllegalAccessException
     */
    public static void doReflectFilter(ILoggingEvent event, boolean isSensitiveFilter)
            throws NoSuchFieldException, IllegalAccessException {

        // 处理String类型的Message
        String oriMsg = event.getMessage();
        // getDeclaredField looks only at the runtime class itself, so an event class that does not
        // declare message throws NoSuchFieldException to the caller.
        Field messageField = event.getClass().getDeclaredField("message");
        messageField.setAccessible(true);
        messageField.set(event, UsLogUtils.filterLogMsg(oriMsg, isSensitiveFilter));

        // 处理String类型的FormattedMessage
        String oriFormattedMsg = event.getFormattedMessage();
        // The getter is read after message has been replaced, and its result is filtered and
        // written into formattedMessage, so both fields end up holding filtered values.
        Field formattedMessageField = event.getClass().getDeclaredField("formattedMessage");
        formattedMessageField.setAccessible(true);
        formattedMessageField.set(event, UsLogUtils.filterLogMsg(oriFormattedMsg, isSensitiveFilter));
    }

    /**
     * 替换defaultConverterMap中的敏感堆栈处理类.
     */
    public static void initUsThrowableConverterMap() {
        Set<Class<?>> usConverterSet = Stream.of(
                UsThrowableProxyConverter.class,
                UsExtendedThrowableProxyConverter.class,
                UsRootCauseFirstThrowableProxyConverter.class
        ).collect(Collectors.toSet());

        // For each Us converter, every map entry whose value equals the name of that converter's
        // direct superclass is rewritten to the Us class name; entries naming any other class are
        // left alone.
        usConverterSet.forEach(usConverter ->
                PatternLayout.defaultConverterMap.entrySet()
                        .stream()
                        .filter(entry -> usConverter.getSuperclass().getName().equals(entry.getValue()))
                        .forEach(entry -> entry.setValue(usConverter.getName())));
    }

    /**
     * Reflectively sets the rolling policy's compressor.
     *
     * @param rollingPolicy rollingPolicy
     */
    public static void decorateUsCompressor(RollingPolicy rollingPolicy) {
        // The TimeBasedRollingPolicy test comes first and also accepts its subclasses; other
        // policy types are left untouched.
        if (rollingPolicy instanceof TimeBasedRollingPolicy) {
            // The declaring class is passed because getDeclaredField does not see inherited
            // fields, so looking the field up on a subclass instance's own class would not find
            // it.
            decorateUsCompressor(TimeBasedRollingPolicy.class, rollingPolicy);
        } else if (rollingPolicy instanceof FixedWindowRollingPolicy) {
            decorateUsCompressor(FixedWindowRollingPolicy.class, rollingPolicy);
        }
    }

    /**
     * Reflectively sets the rolling policy's compressor.
     *
     * @param rollingPolicyClass class declaring the compressor field
     * @param rollingPolicy rollingPolicy instance
     */
    public static void decorateUsCompressor(Class<?> rollingPolicyClass, RollingPolicy rollingPolicy) {
        try {
            Field compressorField = rollingPolicyClass.getDeclaredField("compressor");
            compressorField.setAccessible(true);
            Compressor compressor = (Compressor)compressorField.get(rollingPolicy);
            // A compressor that is already a UsCompressor is left as is, so repeated calls do not
            // wrap it twice.
            if (!(compressor instanceof UsCompressor)) {
                compressorField.set(rollingPolicy,
                        new UsCompressor(rollingPolicy.getCompressionMode(), compressor));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A failure only prints a warning; the policy keeps its existing compressor and the
            // caller continues.
            String errMsg = String.format(Locale.ENGLISH, "warn: configure archive file rolling appender failed: "
                    + "%s, archive compressed log file permission may not correct", e.getMessage());
            SYS_ERROR.println(errMsg);
        }
    }
}
