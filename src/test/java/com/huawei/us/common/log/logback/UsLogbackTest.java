/*
 * Checks the logback side of the logging helpers against one logger context and one output
 * directory shared by all four tests. configure wipes target/us-logback, resets the SLF4J logback
 * context and loads us-logback.xml into it. NAME_ASCENDING runs the tests as archives…,
 * doRestriction…, encoder…, layout…, so the archive checks see the rolling policies before the
 * restriction test changes them. Each test logs through a named logger, then reads the written
 * file or polls the permissions of the files it rolled.
 */
package com.huawei.us.common.log.logback;

import static com.huawei.us.common.log.LogTestFiles.perms;
import static com.huawei.us.common.log.LogTestFiles.read;
import static com.huawei.us.common.log.LogTestFiles.restrict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;


import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.fs.FileUtil;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logback classes configured from us-logback.xml, in a test JVM where SLF4J is bound to
 * logback (the logback-binding surefire execution). Archives are checked before doRestriction
 * runs, since it also puts UsCompressor into every rolling policy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsLogbackTest {
    private static final File DIR = new File("target/us-logback");

    /**
     * One exception with a cause, so each event that carries it has a secret in both the top
     * message and the Caused by section.
     */
    private static final Exception ERROR = new IllegalStateException("token=abc123",
        new IOException("pwd=hunter2"));

    @BeforeClass
    public static void configure() throws Exception {
        FileUtil.fullyDelete(DIR);
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops whatever logback configured at startup, so only the appenders and loggers
        // from us-logback.xml remain.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(UsLogbackTest.class.getResource("/us-logback.xml"));
    }

    @Test
    public void encoderMasksMessageAndAppendedStackTrace() throws Exception {
        LoggerFactory.getLogger("us.encoder").error("login bob password=S3cr3t!", ERROR);
        String text = read(new File(DIR, "encoder.log"));
        assertTrue(text, text.startsWith("ERROR login bob password*****#*#*****"));
        assertTrue(text, text.contains("Caused by: java.io.IOException: pwd*****#*#*****"));
        assertFalse(text, text.contains("S3cr3t") || text.contains("abc123") || text.contains("hunter2"));
    }

    @Test
    public void layoutWithFilterOffMasksOnlyStackTraces() throws Exception {
        LoggerFactory.getLogger("us.layout").error("password=S3cr3t!\nsecond line", ERROR);
        String text = read(new File(DIR, "layout.log"));
        // With the filter off, the message is written in clear, password included, and its newline
        // appears as [N]; only the stack trace is masked.
        assertTrue(text, text.startsWith("password=S3cr3t![N]second line"));
        assertFalse(text, text.contains("abc123") || text.contains("hunter2"));
        // With a limit of -1, split keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of masked IllegalStateException headers. For one event, that is
        // three.
        assertEquals(3, text.split("IllegalStateException: token\\*{5}#\\*#\\*{5}", -1).length - 1);
    }

    @Test
    public void archivesOfRollingPoliciesAreReadOnly() throws Exception {
        Logger fixed = LoggerFactory.getLogger("us.fixed");
        File fixedArchive = new File(DIR, "fixed.1.log.gz");
        // Logging stops as soon as fixed.1.log.gz exists, so the number of lines depends on the
        // size limit in the config, with 2000 as a cap.
        for (int i = 0; i < 2000 && !fixedArchive.exists(); i++) {
            fixed.info("line {} of the fixed window test, long enough to pass the size limit", i);
        }
        // The rolled archive must be read-only for its owner, while the live file stays writable.
        assertEquals("r--r-----", perms(fixedArchive));
        assertEquals("rw-r-----", perms(new File(DIR, "fixed.log")));

        // This is the current epoch second. The sleep below lands 50 ms into the next second: at
        // 12.300 s it sleeps 13000 - 12300 + 50 = 750 ms. The second round of lines then falls in
        // a new period and triggers the time-based rollovers.
        long second = System.currentTimeMillis() / 1000;
        for (String name : new String[] {"us.time", "us.sizeTime", "us.noFile"}) {
            LoggerFactory.getLogger(name).info("before the second ends");
        }
        Thread.sleep((second + 1) * 1000 - System.currentTimeMillis() + 50);
        for (String name : new String[] {"us.time", "us.sizeTime", "us.noFile"}) {
            LoggerFactory.getLogger(name).info("in the next second");
        }
        for (String prefix : new String[] {"time.", "st."}) {
            // archivePerms polls, because the .gz archives may appear or change permissions after
            // the log call returns.
            assertEquals(prefix, "r--r-----", archivePerms(prefix));
        }
        // without a file property the rolled file and the new one have names of their own
        File[] noFile = DIR.listFiles((dir, name) -> name.startsWith("nofile."));
        // Arrays.sort orders File objects by path name, and the test takes the last two names as
        // the rolled file and then the current one.
        Arrays.sort(noFile);
        assertEquals("r--r-----", perms(noFile[noFile.length - 2]));
        assertEquals("rw-r-----", perms(noFile[noFile.length - 1]));
    }

    @Test
    public void doRestrictionHardensLogbackFiles() throws Exception {
        LoggerFactory.getLogger("us.restrict").info("hello");
        // Unlike the log4j2 case, the logback file itself is narrowed to rw-r----- as well as its
        // directory.
        assertEquals("rw-r----- rwxr-x---", restrict(new File(DIR, "restrict/plain.log")));
    }

    /** Waits until the prefix has archives and all of them are restricted; returns their permissions. */
    private static String archivePerms(String prefix) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, gathering the distinct permission
        // strings of every matching .gz file. It stops once the set is exactly {r--r-----}. If no
        // archive ever appears, the set stays empty and the joined result is empty, so the
        // caller's assertion fails.
        Set<String> perms = new HashSet<>();
        for (int i = 0; i < 100 && !perms.equals(Collections.singleton("r--r-----")); i++) {
            Thread.sleep(50);
            // The set is cleared each round, so a permission seen before the restriction was
            // applied can't keep the set from matching.
            perms.clear();
            for (File archive : DIR.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".gz"))) {
                perms.add(perms(archive));
            }
        }
        return String.join(",", perms);
    }
}
