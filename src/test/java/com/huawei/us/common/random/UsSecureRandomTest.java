/*
 * Checks that UsSecureRandom.getInstance hands out one shared SecureRandom and that two successive
 * draws from it differ.
 */
package com.huawei.us.common.random;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class UsSecureRandomTest {
    @Test
    public void getInstanceSharesOneWorkingDrbg() throws Exception {
        SecureRandom random = UsSecureRandom.getInstance();
        assertSame(random, UsSecureRandom.getInstance());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        // For a working generator, two equal 32-byte draws have a chance of 2^-256, so equality
        // here means repeated output.
        assertFalse(Arrays.equals(first, second));
    }
}
