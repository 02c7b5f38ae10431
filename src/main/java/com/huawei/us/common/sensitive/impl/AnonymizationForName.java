package com.huawei.us.common.sensitive.impl;

import com.huawei.us.common.sensitive.Anonymization;

public class AnonymizationForName implements Anonymization {

    @Override
    public String anonymizationExec(String origin) {
        String finalResult = "";

        if (null == origin || origin.isEmpty()) {
            finalResult = "";
            return finalResult;
        }
        String myName = null;
        char[] chars = origin.toCharArray();

        // A single character is returned as is.
        if (chars.length == 1) {
            myName = origin;
        }
        if (chars.length == 2) {
            // The second character is used as a regex and only its first match is replaced, which
            // may be the first character: "aa" gives "*a".
            myName = origin.replaceFirst(origin.substring(1), "*");
        }
        if (chars.length > 2) {
            // The middle substring is used as a regex, so every occurrence is replaced: "abc"
            // becomes "a*c".
            myName = origin.replaceAll(origin.substring(1, chars.length - 1), "*");
        }
        finalResult = myName;
        return finalResult;
    }
}
