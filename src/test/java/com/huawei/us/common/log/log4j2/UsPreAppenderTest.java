/*
 * Exercises the log4j2 side of the logging helpers through SLF4J. configure wipes target/us-log4j2
 * and points the shared log4j2 LoggerContext at us-log4j2.xml, so every appender in that file
 * writes under the wiped directory. Each test then logs through a named logger and reads back the
 * file its appender wrote. One test checks that secrets in the formatted message, the exception
 * and its cause are all replaced by the mask, in both the normal and the root-cause-first stack
 * layout; the other checks the permissions that LogTestFiles.restrict reports.
 */
package com.huawei.us.common.log.log4j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.us.common.log.LogTestFiles;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.FileUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * UsPreAppender and the log4j2 permission path configured from us-log4j2.xml, in a test JVM where
 * SLF4J is bound to log4j2 (the log4j2-binding surefire execution).
 */
public class UsPreAppenderTest {
    private static final File DIR = new File("target/us-log4j2");

    @BeforeClass
    public static void configure() throws Exception {
        // Deleting first means each log file holds only this run's events, which the startsWith
        // checks below depend on.
        FileUtil.fullyDelete(DIR);
        ((LoggerContext) LogManager.getContext(false))
            .setConfigLocation(UsPreAppenderTest.class.getResource("/us-log4j2.xml").toURI());
    }

    @Test
    public void rewriteMasksFormattedMessageAndException() throws Exception {
        // SLF4J takes a trailing Throwable as the event's exception rather than as a third
        // argument, so the two placeholders get "bob" and the password.
        LoggerFactory.getLogger("us.masked").error("login {} password={}", "bob", "S3cr3t!",
            new IllegalStateException("token=abc123", new IOException("pwd=hunter2")));
        String text = LogTestFiles.read(new File(DIR, "masked.log"));
        assertTrue(text, text.startsWith("login bob password*****#*#*****"));
        assertTrue(text, text.contains("Caused by: java.io.IOException: pwd*****#*#*****"));
        // Any raw secret anywhere in the file fails the test, not just at the places where the
        // mask is expected.
        assertFalse(text, text.contains("S3cr3t") || text.contains("abc123") || text.contains("hunter2"));
        // %rEx prints the stack text that the proxy formats itself
        text = LogTestFiles.read(new File(DIR, "root-first.log"));
        assertTrue(text, text.contains("Wrapped by: java.lang.IllegalStateException: token*****#*#*****"));
        assertFalse(text, text.contains("abc123") || text.contains("hunter2"));
    }

    @Test
    public void doRestrictionHardensLog4j2Directories() throws Exception {
        LoggerFactory.getLogger("us.restrict").info("hello");
        // Only the directories of log4j2 appenders are restricted.
        assertEquals("rw-rw-rw- rwxr-x---", LogTestFiles.restrict(new File(DIR, "restrict/plain.log")));
    }
}
