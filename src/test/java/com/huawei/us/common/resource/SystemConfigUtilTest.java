/*
 * Reads values through SystemConfigUtil from the test us.config*.properties files and checks how
 * they combine. A list value holds entries from the files, the first file holding a key wins, the
 * external file overrides, and a missing key yields the caller's default. The second test checks
 * that a programmatic override survives reloadAllConfig and disappears once cleared.
 */
package com.huawei.us.common.resource;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The config store over the test us.config*.properties files (root, conf/ and external).
 */
public class SystemConfigUtilTest {
    @Test
    public void filesAreMergedFirstValueWinsAndExternalFileOverrides() {
        // The segments are compared as sets, so the order of the comma-separated entries doesn't
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("10.0.0.1-10.0.0.255", "192.168.1.1-192.168.1.255")),
            new HashSet<>(Arrays.asList(SystemConfigUtil.getStringValueByName("us.cluster.ip.segment", "").split(","))));
        assertEquals("conf", SystemConfigUtil.getStringValueByName("us.test.conf", null));
        assertEquals("root", SystemConfigUtil.getStringValueByName("us.test.first", null));
        assertEquals("external", SystemConfigUtil.getStringValueByName("us.test.value", null));
        assertEquals("default", SystemConfigUtil.getStringValueByName("us.test.missing", "default"));
    }

    @Test
    public void overridesSurviveReloadUntilCleared() {
        SystemConfigUtil.overrideUsConfig(Collections.singletonMap("us.test.value", "override"));
        // The reload comes after the override, to show that reloading the files doesn't drop
        // overrides.
        SystemConfigUtil.reloadAllConfig();
        assertEquals("override", SystemConfigUtil.getStringValueByName("us.test.value", null));
        SystemConfigUtil.clearUsConfigMapExt();
        // No reload is needed after clearing; the external file's value answers at once.
        assertEquals("external", SystemConfigUtil.getStringValueByName("us.test.value", null));
    }
}
