/*
 * Holds one process-wide Configuration in a static field and answers whether the
 * "hbase.write.tries" flag is on. init replaces the stored configuration. initForBulkLoad copies
 * the bulk-load property into that flag. isTriesIndexEnabled reports false until some
 * configuration is stored.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hadoop.conf.Configuration;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common configuration parameters
 *
 */
@InterfaceAudience.Private
public class ConfigUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtils.class);

    public static final String HBASE_BULKLOAD_WRITE_TRIES_ENABLED = "hbase.bulkload.write.tries.enabled";

    private static Configuration conf;

    public static synchronized void init(Configuration conf) {
        ConfigUtils.conf = conf;
    }

    public static synchronized void initForBulkLoad(Configuration conf) {
        if (conf == null) {
            return;
        }

        // Check if the specific property from BulkLoad command
        boolean isTriesEnabled = conf.getBoolean(HBASE_BULKLOAD_WRITE_TRIES_ENABLED, false);
        // The given configuration is adopted only when none is stored, so a configuration set
        // earlier by init keeps its object and just gets the flag written into it.
        if (ConfigUtils.conf == null) {
            ConfigUtils.conf = conf;
        }
        // Populate the config
        ConfigUtils.conf.setBoolean("hbase.write.tries", isTriesEnabled);
    }

    private static boolean checkInitialized() {
        // Logs at debug level instead of failing, so calls made before init get the default.
        if (ConfigUtils.conf == null) {
            LOG.debug("Configuration not initialized.");
            return false;
        }
        return true;
    }

    public static boolean isTriesIndexEnabled() {
        if (checkInitialized()) {
            return conf.getBoolean("hbase.write.tries", false);
        } else {
            return false;
        }
    }
}
