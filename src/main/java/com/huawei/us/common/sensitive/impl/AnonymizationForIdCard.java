/*
 * Masks an ID number, keeping its first six and last three word characters and replacing each one
 * in between with '*'.
 */
package com.huawei.us.common.sensitive.impl;

import com.huawei.us.common.sensitive.Anonymization;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnonymizationForIdCard implements Anonymization {
    private static final Logger logger = LoggerFactory.getLogger(AnonymizationForIdCard.class);

    @Override
    public String anonymizationExec(String origin) {
        if (StringUtils.isEmpty(origin) || origin.length() < 8) {
            logger.error("idCard parameter format error");
            return "";
        }
        // A character is masked only with six word characters before it and three after, e.g.
        // "12345678901" becomes "123456**901".
        return origin.replaceAll("(?<=\\w{6})\\w(?=\\w{3})", "*");
    }
}
