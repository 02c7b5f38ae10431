/*
 * Checks that ConfigUtils.init takes the index switch from "hbase.write.tries", with a null
 * configuration leaving it off. It also checks that initForBulkLoad then writes its bulk-load flag
 * into the configuration that init was given.
 */
package com.huawei.boostkit.hbase.index;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class ConfigUtilsTest {
    @Test
    public void initTurnsTheIndexOnAndBulkLoadOverridesIt() {
        ConfigUtils.init(null);
        assertFalse(ConfigUtils.isTriesIndexEnabled());

        Configuration conf = new Configuration(false);
        conf.setBoolean("hbase.write.tries", true);
        ConfigUtils.init(conf);
        assertTrue(ConfigUtils.isTriesIndexEnabled());

        // A bulk load without its own flag turns the index off in the conf already held.
        ConfigUtils.initForBulkLoad(new Configuration(false));
        assertFalse(ConfigUtils.isTriesIndexEnabled());
        Configuration bulkLoad = new Configuration(false);
        bulkLoad.setBoolean(ConfigUtils.HBASE_BULKLOAD_WRITE_TRIES_ENABLED, true);
        ConfigUtils.initForBulkLoad(bulkLoad);
        // The assertion reads conf, not bulkLoad: a bulk-load flag of true is expected to be
        // copied back into the held configuration.
        assertTrue(conf.getBoolean("hbase.write.tries", false));
    }
}
