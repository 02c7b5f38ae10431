package com.huawei.us.common.password;

import com.huawei.us.common.resource.SystemConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Password strength checks. Limits come from SystemConfigUtil and are re-read on every call.
 */
public class PwdComplexUtils {
    private static final Logger logger = LoggerFactory.getLogger(PwdComplexUtils.class);

    private static final String LOW_CASE_CHAR = "abcdefghijklmnopqrstuvwxyz";

    private static final String TOP_CASE_CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String DIGITAL_CHAR = "0123456789";

    /**
     * The set includes the space character. Any character outside these four sets fails the check.
     */
    private static final String SPECIAL_CHAR = "`~!@#$%^&*()-_=+\\|[{}];:'\",<.>/? ";

    /**
     * 判断密码组合的复杂度，密码长度使用配置文件中配置参数，按普通用户校验
     *
     * @param password password
     * @return true when success，false when failed
     */
    public static boolean checkPwd(String password) {
        return checkPwdComplex(null, password, false, null);
    }

    /**
     * 判断密码组合的复杂度，密码长度使用配置文件中配置参数
     * 正常用户密码应该是8-128位字符，特殊用户密码应该是10-128位字符<br>
     * 为满足上面的复杂度，该方法使用默认配置文件中的最小密码长度
     *
     * @param password    password
     * @param isSpecialUser 是否为特殊账号
     * @return true when success，false when failed
     */
    public static boolean checkPwd(String password, boolean isSpecialUser) {
        return checkPwdComplex(null, password, isSpecialUser, null);
    }

    /**
     * 判断密码组合的复杂度，密码长度使用配置文件中配置参数
     * 正常用户密码应该是8-128位字符，并且不能与用户名或用户名的反转字符串相同<br>
     * 为满足上面的复杂度，该方法使用默认配置文件中的最小密码长度
     *
     * @param userName 用户名
     * @param password password
     * @return true when success，false when failed
     */
    public static boolean checkPwd(String userName, String password) {
        return checkPwdComplex(userName, password, false, null);
    }

    /**
     * 判断密码组合的复杂度，密码长度使用配置文件中配置参数
     * 正常用户密码应该是8-128位字符，特殊用户密码应该是10-128位字符<br>
     * 为满足上面的复杂度，该方法使用默认配置文件中的最小密码长度
     *
     * @param userName    用户名
     * @param password    password
     * @param isSpecialUser 是否为特殊账号
     * @return true when success，false when failed
     */
    public static boolean checkPwd(String userName, String password, boolean isSpecialUser) {
        return checkPwdComplex(userName, password, isSpecialUser, null);
    }

    /**
     * 判断密码组合的复杂度
     *
     * @param password     password
     * @param isSpecialUser  是否为特殊账号
     * @param minPwdLength 最小密码长度，必须在密码最小长度和最大长度之间
     * @return true when success，false when failed
     */
    public static boolean checkPwd(String password, boolean isSpecialUser, int minPwdLength) {
        return checkPwdComplex(null, password, isSpecialUser, minPwdLength);
    }

    /**
     * 判断密码组合的复杂度，密码最小长度使用传入参数
     * 密码不能与用户名或用户名的反转字符串相同<br>
     *
     * @param userName     用户名
     * @param password     password
     * @param isSpecialUser  是否为特殊账号
     * @param minPwdLength 最小密码长度，必须在密码最小长度和最大长度之间
     * @return true when success，false when failed
     */
    public static boolean checkPwd(String userName, String password, boolean isSpecialUser,
        int minPwdLength) {
        return checkPwdComplex(userName, password, isSpecialUser, minPwdLength);
    }

    /**
     * 检查密码弱点
     *
     * @param userName     用户名，可以为null，仅对密码和用户名进行校验，可以留null
     * @param password     password
     * @param isSpecialUser  是否为特殊账号
     * @param minPwdLength 最小密码长度，为null时使用默认配置文件中的密码最小长度；<br>
     *                     当为特殊账号时，默认最小长度为10位；对于普通默认，默认长度为8位<br>
     *                     如果传值，则该最小长度必须在规定的最小密码长度和最大密码长度之间
     * @return true when When the password strength meets the requirements，false when When the password
     * strength is not satisfactory
     */
    private static boolean checkPwdComplex(String userName, String password, boolean isSpecialUser,
        Integer minPwdLength) {
        // Defaults are 8 minimum, 10 for special users, 128 maximum, and 3 character classes.
        Map<String, Integer> lenMap = getLenMap();
        Integer minPwdLen = lenMap.get("minPwdLen");
        Integer minSpecialUserPwdLen = lenMap.get("minSpecialUserPwdLen");
        Integer maxPwdLen = lenMap.get("maxPwdLen");
        Integer combinatNum = lenMap.get("combinatNum");

        // 对传入的密码长度进行校验，如果为null，使用配置的最小长度，如果非null，必须在配置的最小长度和最大长度之间
        if (isSpecialUser) {
            // A null minimum falls back to the configured one. An explicit minimum outside
            // [configured minimum, maximum] is rejected as a parameter error, not treated as a
            // weak password.
            if (null == minPwdLength) {
                minPwdLength = minSpecialUserPwdLen;
            } else if (minPwdLength < minSpecialUserPwdLen || minPwdLength > maxPwdLen) {
                logger.error("The parameter error.");
                return false;
            }
        } else {
            if (null == minPwdLength) {
                minPwdLength = minPwdLen;
            } else if (minPwdLength < minPwdLen || minPwdLength > maxPwdLen) {
                logger.error("The parameter error.");
                return false;
            }
        }

        // 校验密码长度
        if (!checkPwdLength(password, minPwdLength, maxPwdLen)) {
            return false;
        }

        // 密码不能与用户名或用户名的反转相同
        if (!checkPwdAndUserName(userName, password)) {
            return false;
        }

        // 小写字母，大写字母，数字和特殊字符中至少包含配置的种类数
        if (!combinatPasswd(password, combinatNum)) {
            return false;
        }

        // 不能包含3个以上连续相同的字符
        return continuationChar(password);
    }

    /**
     * 校验密码长度
     *
     * @param password     password
     * @param minPwdLength 最短密码长度
     * @param maxPwdLength 最长密码长度
     * @return true when The password length meets the requirements，false when The password length does not meet
     * the requirements
     */
    private static boolean checkPwdLength(String password, int minPwdLength, int maxPwdLength) {
        // Length counts UTF-16 chars. A null or empty password always fails.
        if (StringUtils.isEmpty(password) || password.length() < minPwdLength || password.length() > maxPwdLength) {
            logger.error("[ValidateParameter]The password length error.");
            return false;
        }
        return true;
    }

    /**
     * 密码不能与用户名或用户名的反转字符串相同
     *
     * @param userName 用户名
     * @param password password
     * @return true when Password differs from user name and reverse string of user name，false when Password
     * equals one of them
     */
    private static boolean checkPwdAndUserName(String userName, String password) {
        if (StringUtils.isNotEmpty(userName)) {
            // 密码和用户名一样的校验
            if (password.equals(userName)) {
                logger.error("[ValidateParameter]The same password and username error.");
                return false;
            }

            // 密码和用户名反转的字符串一样的校验
            StringBuffer reverse = new StringBuffer(userName);
            // For example, user "admin" rejects both "admin" and "nimda". Matching is
            // case-sensitive.
            if (password.equals(reverse.reverse().toString())) {
                logger.error("[ValidateParameter]The password and username error.");
                return false;
            }
        }
        return true;
    }

    /**
     * 密码只能由小写字母，大写字母，数字和特殊字符组成，且至少包含其中combinatNum种
     *
     * @param password   password
     * @param combinatNum 密码复杂度，数值在1-4之间，例如：如果设置为3，则表示密码中至少包含4类字符中的三类
     * @return true when the password contains enough character classes and no other chars，false otherwise
     */
    private static boolean combinatPasswd(String password, Integer combinatNum) {
        boolean lowCase = false;
        boolean topCase = false;
        boolean digital = false;
        boolean specialChar = false;
        boolean otherChar = false;

        char[] valueChar = password.toCharArray();
        // The scan stops at the first character outside the four sets, because the whole password
        // is rejected then.
        for (char c : valueChar) {
            if (LOW_CASE_CHAR.indexOf(c) != -1) {
                lowCase = true;
            } else if (TOP_CASE_CHAR.indexOf(c) != -1) {
                topCase = true;
            } else if (DIGITAL_CHAR.indexOf(c) != -1) {
                digital = true;
            } else if (SPECIAL_CHAR.indexOf(c) != -1) {
                specialChar = true;
            } else {
                otherChar = true;
                break;
            }
        }

        if (otherChar) {
            logger.error("[ValidateParameter]The password contains other char.");
            return false;
        }

        int count = 0;
        if (lowCase) {
            count++;
        }
        if (topCase) {
            count++;
        }
        if (digital) {
            count++;
        }
        if (specialChar) {
            count++;
        }
        // Counts distinct classes present. With combinatNum 3, "Abc12345" passes (lower, upper,
        // digit) but "abc12345" fails.
        return count >= combinatNum;
    }

    /**
     * 密码中不能包含3个以上连续相同的字符
     *
     * @param password password
     * @return true when The password does not contain 3 consecutive identical characters，false when The
     * password contains 3 consecutive identical characters
     */
    private static boolean continuationChar(String password) {
        char[] charArray = password.toCharArray();
        boolean result = true;
        // Each index is compared with the next two. Passwords shorter than 3 always pass.
        for (int index = 0; index < charArray.length; index++) {
            if (index + 2 < charArray.length
                && charArray[index] == charArray[index + 1]
                && charArray[index + 1] == charArray[index + 2]) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * minPwdLen 最短的密码长度; maxPwdLen 最大密码长度; minSpecialUserPwdLen 最短的特殊用户密码长度; combinatNum
     * 密码复杂度，数值在1-4之间
     *
     * @return Defined password length
     */
    private static Map<String, Integer> getLenMap() {
        Map<String, Integer> lenMap = new HashMap<>();
        String minPwdLen = SystemConfigUtil.getStringValueByName("min.pwd.len", "8");
        String maxPwdLen = SystemConfigUtil.getStringValueByName("max.pwd.len", "128");
        String minSpecialUserPwdLen = SystemConfigUtil
            .getStringValueByName("min.special.user.pwd.len", "10");
        String combinatNum = SystemConfigUtil.getStringValueByName("pwd.combinat.num", "3");
        // Values are kept only when all four are non-empty, and non-numeric text throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(minPwdLen)
            && StringUtils.isNotEmpty(maxPwdLen)
            && StringUtils.isNotEmpty(minSpecialUserPwdLen)
            && StringUtils.isNotEmpty(combinatNum)) {
            lenMap.put("minPwdLen", Integer.valueOf(minPwdLen));
            lenMap.put("maxPwdLen", Integer.valueOf(maxPwdLen));
            lenMap.put("minSpecialUserPwdLen", Integer.valueOf(minSpecialUserPwdLen));
            lenMap.put("combinatNum", Integer.valueOf(combinatNum));
        }
        return lenMap;
    }
}
