/*
 * Picks a masking rule for a phone number from its length and leaves the masking itself to
 * AnonymizationUtils.
 */
package com.huawei.us.common.sensitive.impl;

import com.huawei.us.common.sensitive.Anonymization;
import com.huawei.us.common.sensitive.AnonymizationUtils;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;

public class AnonymizationForPhone implements Anonymization {

    /**
     * handle phone number according phone number length,
     * different length use different handle rule.
     */
    @Override
    public String anonymizationExec(String origin) {
        // Null or empty input is returned as is, so null stays null rather than becoming "".
        if (StringUtils.isEmpty(origin)) {
            return origin;
        } else if (origin.length() >= 10) {
            // Ten or more characters, e.g. an 11-digit number, use around with 3 and 4.
            return AnonymizationUtils.around(origin, 3, 4);
        } else if (origin.length() >= 5) {
            // Lengths 5 to 9.
            return AnonymizationUtils.right(origin, 3);
        } else if (origin.length() >= 3) {
            // Lengths 3 and 4.
            return AnonymizationUtils.left(origin, 1);
        }
        // Only lengths 1 and 2 reach here.
        return AnonymizationUtils.left(origin, 0);
    }

}
