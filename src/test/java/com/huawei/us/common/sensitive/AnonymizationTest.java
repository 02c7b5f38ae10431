/*
 * Checks the maskers registered in Anonymization.INSTANCES by kind, through the mask helper,
 * including the short inputs where each masking rule changes.
 */
package com.huawei.us.common.sensitive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnonymizationTest {
    private static String mask(String kind, String value) {
        return Anonymization.INSTANCES.get(kind).anonymizationExec(value);
    }

    @Test
    public void registryMasksEachKind() {
        // Eleven digits keep the first 3 and last 4; nine keep only the last 3; four keep the
        // first one; two are masked whole.
        assertEquals("138****5678", mask(Anonymization.PHONE, "13812345678"));
        assertEquals("******678", mask(Anonymization.PHONE, "012345678"));
        assertEquals("1***", mask(Anonymization.PHONE, "1234"));
        assertEquals("**", mask(Anonymization.PHONE, "12"));
        // An 18-character ID keeps the first 6 and last 3, while a 7-character one comes back
        // empty.
        assertEquals("110101*********234", mask(Anonymization.ID_CARD, "110101199001011234"));
        assertEquals("", mask(Anonymization.ID_CARD, "1234567"));
        // Only the first character of the local part survives, so a one-character local part comes
        // back unchanged.
        assertEquals("j******@example.org", mask(Anonymization.EMAIL, "johndoe@example.org"));
        assertEquals("a@example.org", mask(Anonymization.EMAIL, "a@example.org"));
    }

    @Test
    public void nameMasksLiterallyNotAsRegex() {
        assertEquals("a", mask(Anonymization.NAME, "a"));
        assertEquals("a*", mask(Anonymization.NAME, "aa"));
        assertEquals("a*a", mask(Anonymization.NAME, "aaa"));
        // The "(" in the middle is masked like a letter, which holds only if the name isn't
        // compiled as a regex pattern.
        assertEquals("a*b", mask(Anonymization.NAME, "a(b"));
    }
}
