/*
 * Configures log4j once from us-log4j.xml, with files under target/us-log4j, then logs a line
 * carrying a password through loggers tied to the various appenders. It checks that each output is
 * masked and that the log files get the expected permissions.
 */
package com.huawei.us.common.log.log4j;

import static com.huawei.us.common.log.LogTestFiles.perms;
import static com.huawei.us.common.log.LogTestFiles.read;
import static com.huawei.us.common.log.LogTestFiles.restrict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.us.common.io.UsIOUtils;
import com.huawei.us.common.log.appender.UsRollingZipFileAppender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.fs.FileUtil;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ThrowableRendererSupport;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log4j 1 (reload4j) classes configured from us-log4j.xml, in the default test JVM where
 * SLF4J is bound to reload4j.
 */
public class UsLog4jTest {
    /**
     * Deleted before configuring, so files left by an earlier run cannot pass the checks.
     */
    private static final File DIR = new File("target/us-log4j");
    private static final String SECRET_LINE = "login bob password=S3cr3t!";

    @BeforeClass
    public static void configure() {
        FileUtil.fullyDelete(DIR);
        DOMConfigurator.configure(UsLog4jTest.class.getResource("/us-log4j.xml"));
    }

    @AfterClass
    public static void restoreRenderer() {
        // UsLog4jPatternLayout installs its renderer for the whole repository.
        ((ThrowableRendererSupport) LogManager.getLoggerRepository()).setThrowableRenderer(null);
    }

    @Test
    public void appendersMaskMessage() throws Exception {
        // The console output is read by capturing System.out, which is restored in finally so
        // later output goes to the real stream.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            Logger.getLogger("us.console").info(SECRET_LINE);
        } finally {
            System.setOut(out);
        }
        assertMasked(console.toString("UTF-8"));
        for (String name : new String[] {"file", "rolling", "daily", "async"}) {
            Logger.getLogger("us." + name).info(SECRET_LINE);
        }
        // Closing the async appender waits for its queued event to be written before async.log is
        // read.
        LogManager.getLogger("us.async").getAppender("async").close();
        for (String name : new String[] {"file", "rolling", "daily", "async"}) {
            assertMasked(read(new File(DIR, name + ".log")));
        }
    }

    @Test
    public void zipAppenderRollsIntoWholeGzipBeforeItCloses() throws Exception {
        Logger logger = Logger.getLogger("us.zip");
        UsRollingZipFileAppender appender = (UsRollingZipFileAppender) logger.getAppender("zip");
        // a 1 MB roll, so its compression is still running when the appender is closed
        appender.setMaximumFileSize(1 << 20);
        // Each line is about 1.9 KB, so the 1 MB roll comes after some 540 lines.
        String line = SECRET_LINE + " " + String.join("", Collections.nCopies(1900, "x")) + " ";
        File gz = new File(DIR, "zip.log.1.gz");
        int lines = 0;
        // Logs until the first gzip backup exists, with 10000 lines as a cap.
        while (!gz.exists() && lines < 10000) {
            logger.info(line + lines++);
        }
        appender.close(); // as LogManager.shutdown() closes it
        String text;
        // GZIPInputStream fails on a cut-off stream, so reading it whole shows the compression
        // finished before close returned.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
            text = new String(UsIOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
        assertMasked(text);
        assertTrue(text.length() >= 1 << 20);
        // Lines are numbered from 0, so a last counter equal to the line count minus one means no
        // line before the roll is lost.
        assertTrue(text.endsWith(" " + (text.split("\n").length - 1) + "\n"));
        assertEquals(0, DIR.listFiles((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void layoutMasksMessageAndEveryCause() throws Exception {
        Logger.getLogger("us.layout").error(SECRET_LINE,
            new IllegalStateException("token=abc123", new IOException("pwd=hunter2")));
        String text = read(new File(DIR, "layout.log"));
        assertMasked(text);
        assertFalse(text, text.contains("abc123") || text.contains("hunter2"));
        // The nested cause is printed too, with its message masked.
        assertTrue(text, text.contains("Caused by: java.io.IOException: pwd*****#*#*****"));
    }

    @Test
    public void permRollingAppenderRestrictsLiveFileAndBackups() throws Exception {
        Logger logger = Logger.getLogger("us.perm");
        // The backups asserted below need the configured size limit to roll at least twice within
        // these 120 lines.
        for (int i = 0; i < 120; i++) {
            logger.info("line " + i + " of the permission test, long enough to roll a few times");
        }
        // The live file keeps owner write, the backups are read-only, and others get no access.
        assertEquals("rw-r-----", perms(new File(DIR, "perm.log")));
        assertEquals("r--r-----", perms(new File(DIR, "perm.log.1")));
        assertEquals("r--r-----", perms(new File(DIR, "perm.log.2")));
    }

    @Test
    public void doRestrictionHardensReload4jFiles() throws Exception {
        Logger.getLogger("us.restrict").info("hello");
        // The file ends as rw-r----- and its directory as rwxr-x---, both closed to others after
        // doRestriction.
        assertEquals("rw-r----- rwxr-x---", restrict(new File(DIR, "restrict/plain.log")));
    }

    /**
     * The password keeps its keyword, its value becomes the mask, and the secret appears nowhere.
     */
    static void assertMasked(String text) {
        assertTrue(text, text.contains("login bob password*****#*#*****"));
        assertFalse(text, text.contains("S3cr3t"));
    }
}
