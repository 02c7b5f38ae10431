/*
 * Checks that watchLog4jConfiguration reads the watch switch, the file's URL and a 100 ms interval
 * from system properties. It must apply the DEBUG level from the file at once, and ERROR after the
 * file is rewritten.
 */
package com.huawei.hbase.dynalogger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

public class DynaLog4jWatcherTest {
    @Test
    public void watchedPropertiesFileIsReadAgainWhenItChanges() throws Exception {
        File config = File.createTempFile("dynalog", ".properties");
        config.deleteOnExit();
        Files.write(config.toPath(), "log4j.logger.dynalog.test=DEBUG\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("log4j.configuration.watch", "true");
        System.setProperty("log4j.configuration", config.toURI().toString());
        System.setProperty("log4j.configuration.watch.interval", "100");
        try {
            DynaLog4jWatcher.watchLog4jConfiguration();
        } finally {
            // The properties are cleared right after the call, so the later reload shows that the
            // watcher kept them.
            System.clearProperty("log4j.configuration.watch");
            System.clearProperty("log4j.configuration");
            System.clearProperty("log4j.configuration.watch.interval");
        }
        Logger logger = Logger.getLogger("dynalog.test");
        assertEquals(Level.DEBUG, logger.getLevel());

        Files.write(config.toPath(), "log4j.logger.dynalog.test=ERROR\n".getBytes(StandardCharsets.UTF_8));
        // Moving the modification time two seconds ahead makes the rewrite visible even where file
        // timestamps are coarse.
        config.setLastModified(config.lastModified() + 2000);
        // Waits up to 50 checks of 100 ms each for the reload.
        for (int i = 0; i < 50 && logger.getLevel() != Level.ERROR; i++) {
            Thread.sleep(100);
        }
        assertEquals(Level.ERROR, logger.getLevel());
    }
}
