/*
 * Checks that filterLogMsg writes newlines as [N] in both modes, masks the value after a keyword
 * only when asked, and turns null into an empty string. It also checks that masking stops where
 * the next keyword begins.
 */
package com.huawei.us.common.log;

import static org.junit.Assert.assertEquals;

import com.huawei.us.common.log.tools.SensitiveFilterTools;

import org.junit.Test;

/**
 * The masking API with the default settings.
 */
public class UsLogUtilsTest {
    @Test
    public void filterLogMsgReplacesNewlinesAndMasksOnRequest() {
        assertEquals("next[N]user bob password*****#*#*****",
            UsLogUtils.filterLogMsg("next\nuser bob password=S3cr3t!", true));
        assertEquals("user bob password=S3cr3t![N]next",
            UsLogUtils.filterLogMsg("user bob password=S3cr3t!\nnext", false));
        assertEquals("", UsLogUtils.filterLogMsg(null, true));
    }

    @Test
    public void keywordTailStopsBeforeTheNextKeyword() {
        // The mask takes "=ab " up to pwd, then masks pwd's own value.
        assertEquals("token*****#*#*****pwd*****#*#*****", SensitiveFilterTools.filterSensitiveMsg("token=ab pwd=cd"));
        assertEquals("login ok, token*****#*#*****", UsLogUtils.filterSensitiveMsgInLog("login ok, token=a1b2c3"));
    }
}
