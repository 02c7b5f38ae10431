package com.huawei.us.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Client IP behind proxies, with us.cluster.ip.segment (merged from two files) and
 * us.real.ip.header from the test us.config files.
 */
public class UsHttpUtilsTest {
    private static HttpServletRequest request(String remote, String... headers) {
        Map<String, String> headerMap = new HashMap<>();
        // Arguments alternate between name and value; an odd count throws.
        for (int i = 0; i < headers.length; i += 2) {
            headerMap.put(headers[i], headers[i + 1]);
        }
        return TestRequests.request(Collections.singletonMap("getRemoteAddr", remote), headerMap,
            "user=bob&pwd=x".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void realIpIsFirstAddressOutsideTheClusterFromTheRight() {
        assertEquals("8.8.8.8",
            UsHttpUtils.getRealIP(request("10.0.0.5", "X-Forwarded-For", "1.2.3.4, 8.8.8.8, 192.168.1.7")));
        // The configured real-IP header wins over X-Forwarded-For.
        assertEquals("5.6.7.8", UsHttpUtils.getRealIP(request("10.0.0.5", "X-Real-IP", "5.6.7.8",
            "X-Forwarded-For", "8.8.8.8")));
        // If every forwarded address is inside the cluster, the peer address is returned.
        assertEquals("10.0.0.5", UsHttpUtils.getRealIP(request("10.0.0.5", "X-Forwarded-For", "192.168.1.7")));
        // A peer outside the cluster is not a proxy: its headers are not trusted.
        assertEquals("8.8.4.4", UsHttpUtils.getRealIP(request("8.8.4.4", "X-Forwarded-For", "1.2.3.4")));
        // a forwarded address with a port is not a cluster address
        assertEquals("8.8.8.8:5353",
            UsHttpUtils.getRealIP(request("10.0.0.5", "X-Forwarded-For", "8.8.8.8:5353, 10.0.0.9")));
    }

    @Test
    public void getBodyReadsTheWholeBody() {
        // The whole body comes back, not just a first chunk.
        assertArrayEquals("user=bob&pwd=x".getBytes(StandardCharsets.UTF_8), UsHttpUtils.getBody(request("10.0.0.5")));
    }
}
