/*
 * Walks every logger in a logback context and, for each attached file appender, changes the
 * permissions of its log file and of its directory. Rolling appenders also have their rolling
 * policy's compressor wrapped through UsLogbackUtils.decorateUsCompressor.
 */
package com.huawei.us.common.log.logback.filepermission;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.huawei.us.common.log.UsLogPermUtils;
import com.huawei.us.common.log.logback.UsLogbackUtils;

import java.util.Iterator;
import java.util.List;

/**
 * logback权限修改工具类
 */
public class UsLogbackPermUtils {
    /**
     * An appender attached to several loggers is visited once per attachment, so the permission
     * and decoration calls run again for it each time.
     */
    public static void changeAllFileAppenderPerms(LoggerContext loggerContext) {
        // 遍历logger对象列表
        List<Logger> loggerList = loggerContext.getLoggerList();
        for (Logger logger : loggerList) {
            Iterator<Appender<ILoggingEvent>> iterAppenders = logger.iteratorForAppenders();

            while (iterAppenders.hasNext()) {
                Appender<ILoggingEvent> appender = iterAppenders.next();

                // 如果是日志文件类Appender
                if (appender instanceof FileAppender) {
                    FileAppender<ILoggingEvent> fileAppender = (FileAppender<ILoggingEvent>) appender;

                    // 更改日志文件的权限
                    UsLogPermUtils.changeFilePerms(fileAppender.getFile());
                    // 更改日志文件目录的权限
                    UsLogPermUtils.changeLogDirPerms(fileAppender.getFile());
                }

                // A separate check rather than an else: a RollingFileAppender is also a
                // FileAppender, so it gets both the permission changes above and the compressor
                // decoration.
                if (appender instanceof RollingFileAppender) {
                    RollingFileAppender<?> rollingFileAppender = (RollingFileAppender<?>) appender;
                    // 包装UsCompressor对象到RollingPolicy对象中
                    UsLogbackUtils.decorateUsCompressor(rollingFileAppender.getRollingPolicy());
                }
            }
        }
    }
}
