package com.huawei.us.common.sensitive.impl;

import com.huawei.us.common.sensitive.Anonymization;

public class AnonymizationForName implements Anonymization {

    @Override
    public String anonymizationExec(String origin) {
        if (null == origin || origin.isEmpty()) {
            return "";
        }
        String maskedName = null;
        char[] chars = origin.toCharArray();

        // A single character is returned as is.
        if (chars.length == 1) {
            maskedName = origin;
        }
        if (chars.length == 2) {
            // The second character is masked: "ab" gives "a*".
            maskedName = origin.substring(0, 1) + "*";
        }
        if (chars.length > 2) {
            // The middle substring is replaced by one mask character: "abcd" becomes "a*d".
            maskedName = origin.substring(0, 1) + "*" + origin.substring(chars.length - 1);
        }
        return maskedName;
    }
}
