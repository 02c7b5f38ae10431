/*
 * Masks the local part of an email address, keeping only its first character and everything from
 * the first '@' on; blank input gives an empty string.
 */
package com.huawei.us.common.sensitive.impl;

import com.huawei.us.common.sensitive.Anonymization;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;

public class AnonymizationForEmail implements Anonymization {
    @Override
    public String anonymizationExec(String origin) {
        String after;
        int index;

        if (StringUtils.isBlank(origin)) {
            return "";
        }

        index = StringUtils.indexOf(origin, "@");
        // With no '@' (index -1) or one at position 0 or 1 there is nothing to mask, so the input
        // is returned unchanged.
        if (index <= 1) {
            after = origin;
        } else {
            after = StringUtils.rightPad(
                    StringUtils.left(origin, 1), index, "*").concat(StringUtils.mid(origin, index, StringUtils.length(origin)));
        }

        return after;
    }
}
