/*
 * Checks UsStringUtils on three jobs: splitting on separators with empties dropped, turning a
 * classes URL into a .cars path, and Unicode normalization capped by length.
 */
package com.huawei.us.common.string;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.us.common.exception.NormalizeOutOfLimitException;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class UsStringUtilsTest {
    @Test
    public void strToArraySplitsOnEverySeparatorAndDropsEmpties() {
        // Commas, semicolons, spaces and CR/LF all split; the empty item between ",," and the
        // outer spaces produce nothing.
        assertArrayEquals(new String[] {"a", "b", "c", "d"}, UsStringUtils.strToArray(" a,,b; c\r\nd "));
        // "file:/x/WEB-INF/classes/" loses its scheme and its WEB-INF/classes/ tail, and ".cars"
        // is appended to "/x".
        assertEquals("/x.cars", UsStringUtils.getCarsPath("file:/x/WEB-INF/classes/"));
    }

    @Test
    public void normalizeLimitIsExclusive() {
        // Full-width A, B, C and a circled one normalize to their plain compatibility forms.
        assertEquals("ABC1", UsStringUtils.normalizeStringLimitLen("\uFF21\uFF22\uFF23\u2460"));
        // 2082 characters pass unchanged while 2083 throw, so the cap excludes 2083 and above.
        assertEquals(2082, UsStringUtils.normalizeStringLimitLen(StringUtils.repeat('a', 2082)).length());
        assertThrows(NormalizeOutOfLimitException.class,
            () -> UsStringUtils.normalizeStringLimitLen(StringUtils.repeat('a', 2083)));
    }
}
