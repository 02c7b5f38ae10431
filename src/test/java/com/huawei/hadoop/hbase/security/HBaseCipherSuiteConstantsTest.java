/*
 * Checks that getMsMutableArray places the comma-separated suites of
 * HBASE_HTTP_INCLUDE_CIPHERS_EXT after the built-in list, which a null configuration returns
 * alone. It also checks that a second call with the same configuration gives the same contents
 * instead of appending them twice.
 */
package com.huawei.hadoop.hbase.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class HBaseCipherSuiteConstantsTest {
    @Test
    public void extraSuitesFollowTheBuiltInListOncePerCall() {
        Configuration conf = new Configuration(false);
        conf.set(HBaseCipherSuiteConstants.HBASE_HTTP_INCLUDE_CIPHERS_EXT, "X1,X2");
        HBaseCipherSuiteConstants constants = new HBaseCipherSuiteConstants();
        int builtIn = constants.getMsMutableArray(null).length;
        String[] first = constants.getMsMutableArray(conf);
        assertEquals(builtIn + 2, first.length);
        assertEquals("X2", first[first.length - 1]);
        assertArrayEquals(first, constants.getMsMutableArray(conf));
    }
}
