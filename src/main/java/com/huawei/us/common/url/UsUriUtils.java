/*
 * Derives request paths and URLs from a servlet request and canonicalizes them. Each path gets
 * length-limited NFKC normalization, then one URL decode that rejects input still decodable
 * afterward. It also loses ";" segment parameters, CR/LF and backslashes, gains a leading slash,
 * and has "//" collapsed and "." and ".." resolved. A scheme-and-host prefix is split off first,
 * so ".." cannot climb into it. getRequestURL builds scheme, host, port and the normalized URI,
 * and getHost returns that URL's host only when it equals a list entry. normalize returns null
 * when ".." goes above the root.
 */
package com.huawei.us.common.url;

import com.huawei.us.common.string.UsStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理URI/URL/PathInfo的公共类
 */
public class UsUriUtils {
    private static final Logger logger = LoggerFactory.getLogger(UsUriUtils.class);

    /**
     * 预定义的需要检测的核心协议头
     */
    private static final String HTTP_HEADER = "http:/";
    /**
     * 预定义的需要检测的核心协议头
     */
    private static final String HTTPS_HEADER = "https:/";
    /**
     * 预定义的需要检测的核心协议头
     */
    private static final String FTP_HEADER = "ftp:/";
    /**
     * 预定义的需要检测的核心协议头
     */
    private static final String CSE_HEADER = "cse:/";

    /**
     * 获取请求的servletPath信息
     *
     * @param request 请求
     * @return servletPath
     */
    public static String getServletPath(HttpServletRequest request) {
        return normalize(request.getServletPath());
    }

    /**
     * 获取请求的路径信息(servletPath + pathInfo)
     *
     * @param request 请求的
     * @return 请求路径
     */
    public static String getRequestPath(HttpServletRequest request) {
        // Joining before normalizing lets ".." in pathInfo cancel servletPath segments. For
        // example, "/api" plus "/a/../b" gives "/api/b".
        if (StringUtils.isNotEmpty(request.getPathInfo())) {
            // servletPath 只有通配符"/*" 的时候才包含pathInfo，所以动态拼接两个字段即为实际访问地址
            return normalize(request.getServletPath() + request.getPathInfo());
        } else {
            return normalize(request.getServletPath());
        }
    }

    /**
     * 获取请求的requestUri信息
     *
     * @param request 请求的
     * @return requestUri
     */
    public static String getRequestURI(HttpServletRequest request) {
        return normalize(request.getRequestURI());
    }

    /**
     * 获取请求的requestUrl信息
     *
     * @param request 请求
     * @return requestUrl
     */
    public static String getRequestURL(HttpServletRequest request) {
        StringBuilder builder = new StringBuilder();
        // The scheme and server name get only length-limited NFKC normalization, not the path
        // rules below.
        builder.append(UsStringUtils.normalizeStringLimitLen(request.getScheme()))
                .append("://")
                .append(UsStringUtils.normalizeStringLimitLen(request.getServerName()));

        // 当端口号不等于80 或者443 的时候，才获取端口信息
        if (request.getServerPort() != 80 && request.getServerPort() != 443) {
            builder.append(':').append(request.getServerPort());
        }

        // 拼接uri信息
        builder.append(getRequestURI(request));

        return builder.toString();
    }

    /**
     * 获取请求的host信息
     *
     * @param request 请求
     * @param hostWhiteList 请求白名单列表
     * @return host
     */
    public static String getHost(HttpServletRequest request, List<String> hostWhiteList) {
        return getHost(getRequestURL(request), hostWhiteList);
    }

    /**
     * 获取请求的host信息
     *
     * @param requestURL     完整路径名字
     * @param hostWhiteList  主机白名单
     * @return host
     */
    public static String getHost(String requestURL, List<String> hostWhiteList) {
        try {
            // MalformedURLException, which covers an unknown protocol, is caught and yields "".
            // hostWhiteList must be non-null whenever the host is non-empty, since it is iterated.
            URL url = new URL(requestURL);
            // 获取主机名字
            String host = url.getHost();
            if (StringUtils.isNotEmpty(host)) {
                // Matching uses exact, case-sensitive equals, so "Example.com" does not match
                // "example.com". An empty host, or a host in no entry, returns "".
                for (String hostWhite : hostWhiteList) {
                    if (host.equals(hostWhite)) {
                        return host;
                    }
                }

                return StringUtils.EMPTY;
            } else {
                return StringUtils.EMPTY;
            }
        } catch (MalformedURLException exception) {
            logger.error("get host from url failed.", exception);

            // 如果请求不满足URL的格式规范，返回空字符串
            return StringUtils.EMPTY;
        }
    }

    /**
     * 缺省规范化Path信息
     *
     * @param path 被规范化的路径
     * @return 规范化后的路径
     */
    public static String normalize(String path) {
        // 对URI进行默认的规范化处理
        return normalize(path, true);
    }

    /**
     * 对PathInfo/ContextPath/servletPath/ServerName/requestURI/requestUrl 中的非法字符进行替换
     *
     * @param path 需要规范化的PathInfo/ContextPath/servletPath/ServerName/requestURI/requestUrl
     * @param isCheckMultipleUrlEncoding 是否检查多url编码
     * @return 规范化后的路径
     */
    public static String normalize(String path, boolean isCheckMultipleUrlEncoding) {
        // Null and "" come back unchanged, before any normalization or length check.
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        // 对各种*Path字符串进行归一，例如全角转成半角..
        String normalized = UsStringUtils.normalizeStringLimitLen(path);

        // 解码一遍后仍能再次解码，说明url被编码了多次
        boolean decodeAgain = false;

        try {
            if (isCheckMultipleUrlEncoding) {
                // 先对url进行一遍解码
                normalized = URLDecoder.decode(normalized, "utf-8");

                // If a second decode still changes the string, the input was encoded more than
                // once. For example, "%252e" decodes to "%2e" and then to ".", so it is rejected.
                // A literal "%2B" is rejected too, since it becomes "+" and then a space. If the
                // first decode throws IllegalArgumentException, normalized stays in NFKC form. If
                // only the second throws, it keeps the first result. Either way decodeAgain stays
                // false.
                decodeAgain = !StringUtils.equals(normalized, URLDecoder.decode(normalized, "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The UTF-8 charset is always present on the Java platform, so this branch can only be
            // reached if that does not hold. Any other encoding failure becomes an
            // IllegalArgumentException.
            logger.error("The url[{}] is failed to url decode, please check.", path);
            throw new IllegalArgumentException("failed to decode url");
        } catch (IllegalArgumentException e) {
            // 防止normalized的解码出现错误
            logger.warn("normalized decode error");
        }

        // This check sits outside the try so that its IllegalArgumentException is not swallowed by
        // the catch above.
        if (decodeAgain) {
            logger.error("The url[{}] is failed to url decode:url encoded too many times, please check.", path);
            throw new IllegalArgumentException("url encoded too many times");
        }

        // 剔除矩阵参数
        normalized = removePathParameters(normalized);

        // 替换换行符
        normalized = normalized.replaceAll("[\n\r]", "");

        // Convert all '\' characters to '/'
        if (normalized.indexOf('\\') >= 0) {
            // The replacement runs after decoding, so an encoded backslash such as "%5c" also
            // becomes "/" and takes part in ".." resolution.
            normalized = normalized.replace('\\', '/');
        }

        // 既不以/开头，也不以已知协议头开头时，补充前导斜杠
        if (!normalized.startsWith("/") && !normalized.startsWith(HTTP_HEADER)
                && !normalized.startsWith(HTTPS_HEADER) && !normalized.startsWith(FTP_HEADER)
                && !normalized.startsWith(CSE_HEADER)) {
            normalized = "/" + normalized;
        }

        boolean addedTrailingSlash = false;

        // 如果以/.或/..结尾，则补一个/以便后续统一解析
        if (normalized.endsWith("/.") || normalized.endsWith("/..")) {
            // The added slash lets the "/./" and "/../" loops catch a trailing dot segment. The
            // flag has getNormalString remove that slash afterwards, so "/a/b/.." ends as "/a".
            normalized = normalized + "/";
            addedTrailingSlash = true;
        }

        // Remove occurrences of "//" from the normalized path
        while (true) {
            final int index = normalized.indexOf("//");
            if (index < 0)
                break;
            normalized = normalized.substring(0, index) + normalized.substring(index + 1);
        }

        // 带协议头时，恢复协议头中的双斜杠
        if (normalized.startsWith(HTTP_HEADER) || normalized.startsWith(HTTPS_HEADER) || normalized.startsWith(FTP_HEADER) || normalized.startsWith(CSE_HEADER)) {
            normalized = normalized.replaceFirst("/", "//");
        }

        // 检查. ..
        return getNormalString(normalized, addedTrailingSlash);
    }

    /**
     * 获取最终的normal string
     *
     * @param normalized string
     * @param addedTrailingSlash 是否去掉字符串后面的/
     * @return 最终的normal string
     */
    private static String getNormalString(String normalized, boolean addedTrailingSlash) {
        String specialHeader = "";
        String urlHeader = "";
        // 获取头
        if (normalized.startsWith(HTTP_HEADER)) {
            urlHeader = HTTP_HEADER;
        } else if (normalized.startsWith(HTTPS_HEADER)) {
            urlHeader = HTTPS_HEADER;
        } else if (normalized.startsWith(FTP_HEADER)) {
            urlHeader = FTP_HEADER;
        } else if (normalized.startsWith(CSE_HEADER)) {
            urlHeader = CSE_HEADER;
        }

        if (StringUtils.isNotEmpty(urlHeader)) {
            // 获取前面的特殊格式
            specialHeader = normalized.substring(0, urlHeader.length() + 1);
            // 剩余的字符串
            normalized = normalized.substring(urlHeader.length() + 1);

            // 获取到域名
            int index = normalized.indexOf("/");
            if (index >= 0) {
                specialHeader = specialHeader + normalized.substring(0, index);
                // 剩余的字符串
                normalized = normalized.substring(index);
            }
        }

        // Resolve occurrences of "/./" in the normalized path
        while (true) {
            final int index = normalized.indexOf("/./");
            if (index < 0)
                break;
            // Dropping two chars leaves one slash. Rescanning from the start handles chains, so
            // "/a/././b" becomes "/a/b".
            normalized = normalized.substring(0, index) + normalized.substring(index + 2);
        }

        // Resolve occurrences of "/../" in the normalized path
        while (true) {
            final int index = normalized.indexOf("/../");
            if (index < 0)
                break;
            if (index == 0) {
                logger.error("Trying to go outside our context");
                return null; // Trying to go outside our context
            }
            // index2 is the slash before the parent segment. For "/a/b/../c", index 4 gives index2
            // 2, so the result is "/a" + "/c" = "/a/c".
            final int index2 = normalized.lastIndexOf('/', index - 1);
            normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
        }

        // 把string还原
        if (StringUtils.isNotEmpty(specialHeader)) {
            normalized = specialHeader + normalized;
        }

        // 剔除末尾的/
        if (normalized.length() > 1 && addedTrailingSlash) {
            // The length check keeps a lone "/". For example, "/a/.." becomes "/a/../", then "/",
            // and the result stays "/".
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }
    /**
     * 用于实现矩阵参数处理
     *
     * @param input 需要被处理的字符串
     * @return 处理之后的字符串
     */
    private static String removePathParameters(final String input) {
        // Removes each ';' and everything after it up to the next '/', keeping the slashes. For
        // example, "/a;x=1/b;y" gives "/a", then "/b", and returns "/a/b". A string without ';' is
        // returned as is.
        int nextSemiColon = input.indexOf(';');
        if (nextSemiColon == -1) {
            return input;
        }
        final StringBuilder result = new StringBuilder(input.length());
        result.append(input, 0, nextSemiColon);
        while (true) {
            final int nextSlash = input.indexOf('/', nextSemiColon);
            if (nextSlash == -1) {
                break;
            }
            nextSemiColon = input.indexOf(';', nextSlash);
            if (nextSemiColon == -1) {
                // The last segment with no ';' is copied whole. Text after a final ';' with no
                // slash after it is dropped.
                result.append(input.substring(nextSlash));
                break;
            }
            result.append(input, nextSlash, nextSemiColon);
        }
        return result.toString();
    }
}
