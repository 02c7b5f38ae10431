/*
 * Masks sensitive text in log messages in two passes. A configurable regex replaces each sensitive
 * keyword and up to twenty following characters. Then, only when us.filter.ctrl is "on", each
 * string in the current servlet request's "httpData" attribute is replaced literally. All settings
 * are static finals read once from SystemConfigUtil when the class initializes, so later
 * configuration changes do not reach this class.
 */
package com.huawei.us.common.log.tools;

import com.huawei.us.common.resource.SystemConfigUtil;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SensitiveFilterTools {
    /**
     * Any value other than exactly "on" drops the (?i) prefix, which makes keyword matching
     * case-sensitive.
     */
    private static final String SENSITIVE_IGNORECASE_SWITCH = SystemConfigUtil
        .getStringValueByName("sensitive.field.ignorecase.switch", "on");

    /**
     * Group 1 is the keyword. Group 2 first tries 1-20 characters that stop just before another
     * keyword, and otherwise takes 1-20 characters. For example, in "password=abc" no keyword
     * follows, so group 2 is "=abc" and the default replacement yields "password*****#*#*****". An
     * overriding sensitive.field.list.regexp replaces everything after the optional (?i).
     */
    private static final String SENSITIVES = ("on".equals(SENSITIVE_IGNORECASE_SWITCH) ? "(?i)" : "")
        + SystemConfigUtil.getStringValueByName("sensitive.field.list.regexp",
        "(SESSION|Session|session|decrypt|mima|sharekey|checkpwd|crypto|cardno|PINNUMBER"
            + "|encrypt|register|secret|passwd|password|udaConnection|udaUserPasswd|uupd|credential|zookeeper"
            + "AuthInfo|TLS|zookeeperAuthInfoNoTime|Auth|auth|token"
            + "|Token|pwd|PWD|dec|enc|pswd|PASSWORD|pswd|pin|sms|SMS|email|mail|personal|phonenumber|PhoneNum|Location"
            + "|cookie|GPS|Phone|latitude|longitude|aes|cbc|ebc|MD5|SHA1|RSA|DESKeySpec|AES|HMAC|CNY|USD|DSA|DES|base64"
            + "|IMEI|MEID|IMSI"
            + "|admin|suites|administrator|authenticationcode|caInfo|deviceId|deviceName|fixation|ftpid|ftppass"
            + "|ftppasswd|ftppassword|ftpuser|imapuser|loginId|loginname|mac|pass|passcode|privilege|profileId|root|sharecode"
            + "|subscriberId|superuser|TGT|tgt|sysadmin|uid|verfiycode|sshusr|msisdn|ticket|version)"
        + "(.{1,20}(?=SESSION|Session|session|decrypt|mima|sharekey|checkpwd|crypto|cardno|PINNUMBER"
            + "|encrypt|register|secret|passwd|password|udaConnection|udaUserPasswd|uupd|credential|zookeeper"
            + "AuthInfo|TLS|zookeeperAuthInfoNoTime|Auth|auth|token"
            + "|Token|pwd|PWD|dec|enc|pswd|PASSWORD|pswd|pin|sms|SMS|email|mail|personal|phonenumber|PhoneNum|Location"
            + "|cookie|GPS|Phone|latitude|longitude|aes|cbc|ebc|MD5|SHA1|RSA|DESKeySpec|AES|HMAC|CNY|USD|DSA|DES|base64"
            + "|IMEI|MEID|IMSI"
            + "|admin|suites|administrator|authenticationcode|caInfo|deviceId|deviceName|fixation|ftpid|ftppass"
            + "|ftppasswd|ftppassword|ftpuser|imapuser|loginId|loginname|mac|pass|passcode|privilege|profileId|root|sharecode"
            + "|subscriberId|superuser|TGT|tgt|sysadmin|uid|verfiycode|sshusr|msisdn|ticket|version)|.{1,20})");

    /**
     * $1 puts the matched keyword back, so any overriding pattern must define group 1 or
     * replaceAll throws IndexOutOfBoundsException.
     */
    private static final String REPLACEMENT = SystemConfigUtil
        .getStringValueByName("sensitive.replacement", "$1*****#*#*****");

    private static final String US_FILTER_SWITCH = SystemConfigUtil
        .getStringValueByName("us.filter.ctrl", "off");

    /**
     * filter sensitive information
     * @param log log to filter
     * @return Logs after privacy filtering
     */
    public static String filterSensitiveMsg(String log) {
        log = log.replaceAll(SENSITIVES, REPLACEMENT);

        // If servlet or Spring web classes are absent at runtime, the NoClassDefFoundError is
        // swallowed and the regex-masked text is returned.
        try {
            if (!"on".equals(US_FILTER_SWITCH)) {
                return log;
            }

            // This is null on threads not bound to a request, and the instanceof check then skips
            // the second pass.
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            if (requestAttributes instanceof ServletRequestAttributes) {
                HttpServletRequest httpServletRequest = ((ServletRequestAttributes) requestAttributes)
                    .getRequest();
                @SuppressWarnings("unchecked")
                Set<String> httpData = (Set<String>) httpServletRequest.getAttribute("httpData");
                if (httpData != null) {
                    for (String sensitive : httpData) {
                        // This is a literal, non-regex replacement applied in the set's iteration
                        // order.
                        log = log.replace(sensitive, "*****#*#*****");
                    }
                }
            }

        } catch (NoClassDefFoundError e) {
            // Ignore.
        }
        return log;
    }
}
