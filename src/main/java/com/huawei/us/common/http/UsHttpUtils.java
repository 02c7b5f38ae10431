/*
 * Finds the real client address of a request that may have passed through cluster nodes. A static
 * block loads cluster addresses and ranges into clusterIpList once. getRealIP takes the first
 * non-empty configured header; only when the direct peer is in that list,
 * getRealIpByClientIpAndRemoteIP returns the header's rightmost non-cluster address. isClusterIP
 * matches exact addresses or inclusive ranges. getBody reads the body.
 */
package com.huawei.us.common.http;

import com.huawei.us.common.io.UsIOUtils;
import com.huawei.us.common.resource.SystemConfigUtil;
import com.huawei.us.common.string.UsStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsHttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(UsHttpUtils.class);

    /**
     * Shared by all calls and returned live by getClusterIpList. Each entry is an address or a
     * "start-end" range.
     */
    private static List<String> clusterIpList = new ArrayList<String>();

    static {
        // Any failure here, even an Error, leaves the list empty so the class still loads.
        // getRealIP then returns the peer address.
        try {
            String clusterIpSegments = SystemConfigUtil.getStringValueByName("us.cluster.ip.segment",
                    "");
            if (StringUtils.isNotEmpty(clusterIpSegments)) {
                // Entries keep any spaces from the setting, since split does not trim them.
                Collections.addAll(clusterIpList, clusterIpSegments.split(","));
            }
        } catch (Throwable e) {
            logger.error("UsHttpUtils init error", e);
        }
    }

    /**
     * 获取当前请求用户真实ip的方法
     * 
     * @return String
     */
    public static String getRealIP(HttpServletRequest request) {
        // 获取客户端IP
        String clientIP = request.getRemoteAddr();
        String remoteIP = null;

        // 根据配置的取值优先顺序，依顺序获取ip
        String[] headers = UsStringUtils
                .strToArray(SystemConfigUtil.getStringValueByName("us.real.ip.header", "X-Forwarded-For"));
        
        // Headers are tried in configured order, and the first non-empty value is used whole.
        for (String header : headers) {
            if (StringUtils.isNotEmpty(request.getHeader(header))) {
                remoteIP = request.getHeader(header);
                break;
            }
        }
        // Needed because isClusterIP treats an empty list as all-cluster. Without this check, the
        // header would decide the result for any peer.
        if (null == clusterIpList || 0 == clusterIpList.size()) {
            return clientIP;
        }
        return (isClusterIP(clientIP) && null != remoteIP) ? getRealIpByClientIpAndRemoteIP(clientIP, remoteIP)
                : clientIP;
    }

    public static boolean isClusterIP(String inIP) {
        // 如果集群IP未配置，认为当前IP为集群IP
        if (0 == clusterIpList.size()) {
            return true;
        }

        String clusterIp;
        for (Iterator<String> it = clusterIpList.iterator(); it.hasNext();) {
            clusterIp = it.next();
            // An exact match ignores case. Otherwise the entry is tried as a range.
            if (clusterIp.equalsIgnoreCase(inIP) || isInClusterIPSegment(clusterIp, inIP)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isInClusterIPSegment(String clusterIpSegment, String inIP) {
        if (clusterIpSegment == null || inIP == null) {
            return false;
        }

        // ip匹配
        String[] ipCheck = inIP.split("\\.");
        // Parts beyond the fourth are ignored; an address with a non-numeric part (a port, a host
        // name) is not in the segment.
        if (ipCheck.length <4){
            return false;
        }
        String[] ipSegment = clusterIpSegment.split("-");
        // A plain address with no "-" is not a range and is left to the exact match in
        // isClusterIP.
        if (ipSegment.length < 2){
            return false;
        }
        String[] ipStart = ipSegment[0].split("\\.");
        if (ipStart.length < 4){
            return false;
        }
        String[] ipEnd = ipSegment[1].split("\\.");
        if (ipEnd.length < 4){
            return false;
        }
        try {
            long ipStartValue =  Long.parseLong(ipStart[3]) +  Long.parseLong(ipStart[2]) * 256 +
                    Long.parseLong(ipStart[1]) * 256 * 256 +  Long.parseLong(ipStart[0]) * 256 * 256 * 256;
            long ipEndValue = Long.parseLong(ipEnd[3]) + Long.parseLong(ipEnd[2]) * 256 +
                    Long.parseLong(ipEnd[1]) * 256 * 256 + Long.parseLong(ipEnd[0]) * 256 * 256 * 256;
            long ipCheckValue = Long.parseLong(ipCheck[3]) + Long.parseLong(ipCheck[2]) * 256 +
                    Long.parseLong(ipCheck[1]) * 256 * 256 + Long.parseLong(ipCheck[0]) * 256 * 256 * 256;

            return ipEndValue >= ipCheckValue && ipCheckValue >= ipStartValue;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getRealIpByClientIpAndRemoteIP(String clientIP, String remoteIps) {
        // A missing header or the literal "unknown", in any case, gives no address to use.
        if (null == remoteIps || remoteIps.equalsIgnoreCase("UNKNOWN")) {
            return clientIP;
        }

        List<String> ipList = new ArrayList<String>();

        // Spaces, commas and semicolons all separate addresses.
        StringTokenizer ips = new StringTokenizer(remoteIps, " ,;");

        while (ips.hasMoreTokens()) {
            String oneIP = ips.nextToken().trim();
            if (!StringUtils.isBlank(oneIP)) {
                ipList.add(oneIP);
            }
        }

        String ip;
        for (ListIterator<String> it = ipList.listIterator(ipList.size()); it.hasPrevious();) {
            ip = it.previous();
            if (!isClusterIP(ip)) {
                return ip;
            }
        }

        return clientIP;
    }

    public static byte[] getBody(ServletRequest request) {
        try {
            // A read failure gives an empty array instead of an exception.
            return UsIOUtils.toByteArray(request.getInputStream());
        }
        catch (IOException ex) {
            return new byte[0];
        }
    }

    static List<String> getClusterIpList() {
        return clusterIpList;
    }
}
