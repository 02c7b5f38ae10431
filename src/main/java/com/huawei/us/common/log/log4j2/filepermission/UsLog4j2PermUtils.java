/*
 * Walks the loggers of the current log4j2 context and, for each file or rolling file appender
 * attached to them, passes the appender's file name to UsLogPermUtils.changeLogDirPerms. Only the
 * loggers and appenders present in the context at call time are visited, so appenders added later
 * are not covered.
 */
package com.huawei.us.common.log.log4j2.filepermission;

import com.huawei.us.common.log.UsLogPermUtils;

import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

/**
 * Log4J2 post startup assemble utils.
 */
public class UsLog4j2PermUtils {
    /**
     * 将所有文件类appender的日志目录重新设置权限.
     */
    public static void changeAllAppenderDirPerms() {
        // The cast requires log4j-core to back the API; any other context implementation makes it
        // throw ClassCastException.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Collection<Logger> allLoggers = context.getLoggers();
        for (Logger logger: allLoggers) {
            Map<String, Appender> allAppendersMap = logger.getAppenders();
            for (Map.Entry<String, Appender> entry : allAppendersMap.entrySet()) {
                Appender appender = entry.getValue();
                if (appender instanceof FileAppender) {
                    UsLogPermUtils.changeLogDirPerms(((FileAppender) appender).getFileName());
                }
                // The two type checks are independent, so an appender of either type has its file
                // name passed along.
                if (appender instanceof RollingFileAppender) {
                    UsLogPermUtils.changeLogDirPerms(((RollingFileAppender) appender).getFileName());
                }
            }
        }
    }
}
