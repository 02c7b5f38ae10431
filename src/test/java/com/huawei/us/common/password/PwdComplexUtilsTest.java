/*
 * Checks PwdComplexUtils.checkPwd with one passing password and one failing case per rule, using
 * its one-, two- and three-argument forms.
 */
package com.huawei.us.common.password;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PwdComplexUtilsTest {
    @Test
    public void checkPwdAppliesEachRule() {
        assertTrue(PwdComplexUtils.checkPwd("Abc12345"));
        assertFalse("two classes only", PwdComplexUtils.checkPwd("abc12345"));
        assertFalse("too short", PwdComplexUtils.checkPwd("Ab1!"));
        assertFalse("three alike in a row", PwdComplexUtils.checkPwd("Abbb12345"));
        assertFalse("outside the four classes", PwdComplexUtils.checkPwd("Abc12345\u00e9"));
        // The two arguments are reverses of each other, and that alone makes the call fail.
        assertFalse("user name reversed", PwdComplexUtils.checkPwd("Bob12345!", "!54321boB"));
        assertFalse("special users need 10", PwdComplexUtils.checkPwd("Abc12345", true));
        // The same password that fails at 8 characters for special users passes once it reaches
        // 10.
        assertTrue(PwdComplexUtils.checkPwd("Abc12345xy", true));
        // "Abc12345" passes on its own, so the configured minimum of 6 is what turns the answer to
        // false.
        assertFalse("minimum below the configured one", PwdComplexUtils.checkPwd("Abc12345", false, 6));
    }
}
