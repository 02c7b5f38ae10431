package com.huawei.us.common.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UsUriUtilsTest {
    @Test
    public void normalizeResolvesDotSegmentsAndRefusesDoubleEncoding() {
        assertEquals("/a/c", UsUriUtils.normalize("/a/b/../c"));
        assertThrows(IllegalArgumentException.class, () -> UsUriUtils.normalize("/a/%252e%252e/c"));
    }
}
