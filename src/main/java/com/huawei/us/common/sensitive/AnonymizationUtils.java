package com.huawei.us.common.sensitive;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;

/**
 * Masks a value with '*' keeping the given number of characters visible, e.g.
 * around("13812345678", 3, 4) gives "138****5678".
 */
public class AnonymizationUtils {
    private static final char MASK = '*';

    /**
     * Keeps the first left and the last right characters, masks the rest.
     */
    public static String around(String origin, int left, int right) {
        // Pads to length minus right, so the mask count is length - left - right. E.g.
        // around("abcdef", 1, 2) gives "a***ef". origin must not be null, since its length is read
        // directly.
        return StringUtils.rightPad(StringUtils.left(origin, left), origin.length() - right, MASK)
                + StringUtils.right(origin, right);
    }

    /**
     * Keeps the first visible characters, masks the rest.
     */
    public static String left(String origin, int visible) {
        return around(origin, visible, 0);
    }

    /**
     * Keeps the last visible characters, masks the rest.
     */
    public static String right(String origin, int visible) {
        return around(origin, 0, visible);
    }
}
