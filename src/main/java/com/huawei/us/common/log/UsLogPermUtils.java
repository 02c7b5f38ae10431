/*
 * Restricts POSIX permissions on log files, archived logs and log directories. On Unix or Linux
 * only, doRestriction finds the bound SLF4J backend (reload4j, logback or log4j2) and calls the
 * matching helper to change its appenders' files. It throws IllegalStateException if none matched.
 * changeFilePerms, changeArchiveFilePerms and changeLogDirPerms apply three fixed sets and print
 * failures to standard error instead of throwing.
 */
package com.huawei.us.common.log;

import ch.qos.logback.classic.LoggerContext;

import com.huawei.us.common.log.log4j.filepermission.UsLog4jPermUtils;
import com.huawei.us.common.log.log4j2.filepermission.UsLog4j2PermUtils;
import com.huawei.us.common.log.logback.filepermission.UsLogbackPermUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.SystemUtils;
import org.apache.logging.slf4j.Log4jLoggerFactory;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.Reload4jLoggerFactory;

public class UsLogPermUtils {
    /**
     * Captured at class load, so these messages bypass SLF4J and a later System.setOut does not
     * redirect them.
     */
    private static final PrintStream SYS_OUT = System.out;
    private static final PrintStream SYS_ERROR = System.err;
    /**
     * rw-r----- (640) for live log files.
     */
    private static final Set<PosixFilePermission> LOG_FILE_PERMS = new HashSet<>();
    /**
     * rwxr-x--- (750). Execute lets the owner and group enter the directory.
     */
    private static final Set<PosixFilePermission> LOG_DIR_PERMS = new HashSet<>();
    /**
     * r--r----- (440): archives are read-only even for the owner.
     */
    private static final Set<PosixFilePermission> LOG_ARCHIVE_PERMS = new HashSet<>();

    static {
        // 以属主身份管理日志文件，用户组可读
        LOG_FILE_PERMS.add(PosixFilePermission.OWNER_READ);
        LOG_FILE_PERMS.add(PosixFilePermission.OWNER_WRITE);
        LOG_FILE_PERMS.add(PosixFilePermission.GROUP_READ);
        // 以属主身份管理日志目录，用户组可读
        LOG_DIR_PERMS.add(PosixFilePermission.OWNER_READ);
        LOG_DIR_PERMS.add(PosixFilePermission.OWNER_WRITE);
        LOG_DIR_PERMS.add(PosixFilePermission.OWNER_EXECUTE);
        LOG_DIR_PERMS.add(PosixFilePermission.GROUP_READ);
        LOG_DIR_PERMS.add(PosixFilePermission.GROUP_EXECUTE);
        // 以属主身份管理归档日志文件，不可执行，不可写，用户组可读
        LOG_ARCHIVE_PERMS.add(PosixFilePermission.OWNER_READ);
        LOG_ARCHIVE_PERMS.add(PosixFilePermission.GROUP_READ);
    }

    public static void doRestriction() {
        // Other systems return with no checks and no exception.
        if (!SystemUtils.IS_OS_UNIX && !SystemUtils.IS_OS_LINUX) {
            return;
        }
        if (isLogFrameworkExisted()) {
            return;
        }
        throw new IllegalStateException("no log framework found, please check");
    }

    private static boolean isLogFrameworkExisted() {
        boolean isLogFrameworkExisted = false;
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        //1 log4j作为日志框架
        isLogFrameworkExisted = checkLog4j(iLoggerFactory);
        //2 logback作为日志框架
        try {
            // Looking the class up first turns an absent logback jar into a caught
            // ClassNotFoundException before the instanceof below needs the class.
            Class.forName("ch.qos.logback.classic.LoggerContext");
            if (iLoggerFactory instanceof LoggerContext) {
                UsLogbackPermUtils.changeAllFileAppenderPerms((LoggerContext) iLoggerFactory);
                isLogFrameworkExisted = true;
            }
        } catch (ClassNotFoundException ignore) {
            SYS_OUT.println("logback framework not found, skip");
        }
        //3 log4j2作为日志框架
        try {
            Class.forName("org.apache.logging.slf4j.Log4jLoggerFactory");
            if (iLoggerFactory instanceof Log4jLoggerFactory) {
                UsLog4j2PermUtils.changeAllAppenderDirPerms();
                isLogFrameworkExisted = true;
            }
        } catch (ClassNotFoundException ignore) {
            SYS_OUT.println("log4j2 framework not found, skip");
        }
        return isLogFrameworkExisted;
    }

    private static boolean checkLog4j(final ILoggerFactory iLoggerFactory) {
        try {
            Class.forName("org.slf4j.impl.Reload4jLoggerFactory");
            // CHECKSTYLE:OFF
            if (!(iLoggerFactory instanceof Reload4jLoggerFactory)) {
                // Reload4j on the class path but not bound means log4j is not the active backend.
                return false;
            }
            // CHECKSTYLE:ON
            UsLog4jPermUtils.changeAllFileAppenderPerms();
            return true;
        } catch (ClassNotFoundException ignore) {
            SYS_OUT.println("log4j framework not found, skip");
        }
        return false;
    }

    /**
     * 日志权限加固实现
     * @param logPath 日志
     */
    public static void changeFilePerms(final String logPath) {
        // A null, missing or non-file path is skipped. Failures, including
        // UnsupportedOperationException on a non-POSIX file system, are printed, never thrown.
        if (logPath != null) {
            try {
                File logFile = new File(logPath);
                if (logFile.exists() && logFile.isFile()) {
                    Files.setPosixFilePermissions(logFile.toPath(), LOG_FILE_PERMS);
                }
            } catch (RuntimeException | IOException exception) {
                SYS_ERROR.println("set log file permission failed: " + exception);
            }
        }
    }

    /**
     * 历史日志权限加固
     * @param archiveLogPath archiveLogPath
     */
    public static void changeArchiveFilePerms(final String archiveLogPath) {
        if (archiveLogPath != null) {
            try {
                File logFile = new File(archiveLogPath);
                if (logFile.exists() && logFile.isFile()) {
                    Files.setPosixFilePermissions(logFile.toPath(), LOG_ARCHIVE_PERMS);
                }
            } catch (RuntimeException | IOException exception) {
                SYS_ERROR.println("set archive log file permission failed: " + exception);
            }
        }
    }

    /**
     * 日志目录权限加固实现
     * @param logPath logPath
     */
    public static void changeLogDirPerms(final String logPath) {
        if (logPath != null) {
            try {
                // Acts on the parent of logPath, so /var/log/app/a.log changes /var/log/app. A
                // bare file name has no parent and is skipped.
                File logDir = new File(logPath).getParentFile();
                if (logDir != null && logDir.isDirectory()) {
                    Files.setPosixFilePermissions(logDir.toPath(), LOG_DIR_PERMS);
                }
            } catch (RuntimeException | IOException exception) {
                SYS_ERROR.println("set log directory permission failed: " + exception);
            }
        }
    }

}
