/*
 * Splits delimited text into trimmed tokens, derives a ".cars" path from a class location, and
 * applies NFKC normalization to strings. The length-limited variant reads its limit from
 * SystemConfigUtil on every call and rejects input before normalizing it. All methods are static,
 * and only the logger is shared.
 */
package com.huawei.us.common.string;

import com.huawei.us.common.exception.NormalizeOutOfLimitException;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用字符串操作工具类
 */
public class UsStringUtils {
    private static final Logger logger = LoggerFactory.getLogger(UsStringUtils.class);

    /**
     * 将字符串划分为字符数组
     *
     * @param str 待划分的字符串
     * @return 划分后的字符数组
     */
    public static String[] strToArray(String str) {
        if (StringUtils.isEmpty(str)) {
            return new String[0];
        }
        // 将传入的字符串按逗号、空格、分号、回车、换行分割成字符串数组
        String splitPattern = "[, ;\\r\\n]";
        // The pattern matches one delimiter at a time, so runs of delimiters yield empty pieces,
        // which the filter below drops. For example, "a, b;;c" splits into "a", "", "b", "", "c"
        // and returns ["a", "b", "c"].
        String[] parts = str.split(splitPattern);

        // 去掉多余的空格，并放入数组
        return Arrays.stream(parts).map(String::trim).filter(part -> part.length() != 0).toArray(String[]::new);
    }

    /**
     * 将字符串划分为字符Set集合
     *
     * @param str 待划分的字符串
     * @return 划分后的字符Set集合
     */
    public static Set<String> strToSet(String str) {
        if (StringUtils.isEmpty(str)) {
            return new HashSet<>();
        }
        // 将传入的字符串按逗号、空格、分号、回车、换行分割成字符串数组
        String splitPattern = "[, ;\\r\\n]";
        // Duplicate tokens collapse into one, and Collectors.toSet keeps no order. Empty or null
        // input gets a new mutable HashSet instead.
        String[] parts = str.split(splitPattern);

        // 去掉多余的空格，并放入Set集合
        return Arrays.stream(parts).map(String::trim)
                .filter(part -> part.length() != 0).collect(Collectors.toSet());
    }

    /**
     * 根据class获取cars的文件路径,只有捆绑到WEB-INF中class cars路径才有效
     *
     * @param classPath class的文件路径
     * @return carspath cars路径或空字符串
     */
    public static String getCarsPath(String classPath) {
        // The check uses "> 0", so a path that begins with "/WEB-INF/" returns "". The first five
        // characters are dropped. For example, "file:/app/WEB-INF/classes/X.class" finds
        // "/WEB-INF" at index 9 and returns "/app.cars".
        if (StringUtils.isNotEmpty(classPath) && (classPath.indexOf("/WEB-INF/") > 0)) {
            return classPath.substring(5, classPath.indexOf("/WEB-INF")) + ".cars";
        } else {
            return "";
        }
    }

    /**
     * 用NFKC规范方式来归一化字符串
     *
     * @param str 待归一的字符串
     * @return 归一后的字符串
     */
    public static String normalizeString(String str) {
        if (StringUtils.isNotEmpty(str)) {
            // Null and "" are returned unchanged.
            return Normalizer.normalize(str, Normalizer.Form.NFKC);
        }
        return str;
    }

    /**
     * 用NFKC规范方式来归一化字符串
     * 字符串长度不得达到配置的最大长度(默认2083)
     *
     * @param str 待归一的字符串
     * @return 归一后的字符串
     */
    public static String normalizeStringLimitLen(String str) {
        if (StringUtils.isNotEmpty(str)) {
            // If the configured value is not an integer, parseInt throws NumberFormatException.
            int maxLen = Integer.parseInt(SystemConfigUtil.getStringValueByName("string.normalize.max.length",
                    "2083"));
            // The check uses the length before normalization, and reaching the limit already
            // fails. With the default, 2083 chars throws and 2082 passes. NFKC can lengthen the
            // result beyond the limit.
            if (str.length() >= maxLen) {
                logger.error("The string normalize max length is out of limit, "
                        + "you can modify it by 'string.normalize.max.length' in us.config.properties.");
                throw new NormalizeOutOfLimitException("The string normalize max length is out of limit, "
                        + "you can modify it by 'string.normalize.max.length' in us.config.properties");
            }
            return Normalizer.normalize(str, Normalizer.Form.NFKC);
        }
        return str;
    }
}
