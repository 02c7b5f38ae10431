/*
 * Walks every logger LogManager currently returns, then the root logger. For each FileAppender
 * attached to them, it passes the file path to UsLogPermUtils so the file and its log directory
 * get their permissions changed.
 */
package com.huawei.us.common.log.log4j.filepermission;

import com.huawei.us.common.log.UsLogPermUtils;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@Deprecated
public class UsLog4jPermUtils {

    public static void changeAllFileAppenderPerms() {
        Enumeration loggerEnumeration = LogManager.getCurrentLoggers();
        while (loggerEnumeration.hasMoreElements()) {
            Logger logger = null;
            Object element = loggerEnumeration.nextElement();
            if (element instanceof Logger) {
                logger = (Logger) element;
            }
            // Elements that are not Logger instances pass as null and are ignored by
            // changePermsByLogger.
            changePermsByLogger(logger);
        }

        // getCurrentLoggers does not include the root logger, so it is handled after the loop.
        changePermsByLogger(LogManager.getRootLogger());
    }

    private static void changePermsByLogger(Logger logger) {
        if (logger == null) {
            return;
        }

        Enumeration allAppenders = logger.getAllAppenders();
        while (allAppenders.hasMoreElements()) {
            Appender appender = null;
            Object element = allAppenders.nextElement();
            if (element instanceof Appender) {
                appender = (Appender) element;
            }

            // Null and non-file appenders are skipped. Only appenders attached directly to this
            // logger are seen, but every logger is visited.
            if (appender instanceof FileAppender) {
                UsLogPermUtils.changeFilePerms(((FileAppender) appender).getFile());
                UsLogPermUtils.changeLogDirPerms(((FileAppender) appender).getFile());
            }
        }
    }

}
