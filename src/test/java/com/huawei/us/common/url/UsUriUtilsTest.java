/*
 * Checks UsUriUtils in two parts. normalize collapses dot segments and rejects a double-encoded
 * path. getRequestURL builds scheme, host, optional port and a cleaned path from a stub request,
 * writing the port only when it isn't the scheme's default.
 */
package com.huawei.us.common.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.us.common.http.TestRequests;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UsUriUtilsTest {
    @Test
    public void normalizeResolvesDotSegmentsAndRefusesDoubleEncoding() {
        assertEquals("/a/c", UsUriUtils.normalize("/a/b/../c"));
        // %252e decodes once to %2e and again to ".", so accepting it could produce ".." after a
        // second decode.
        assertThrows(IllegalArgumentException.class, () -> UsUriUtils.normalize("/a/%252e%252e/c"));
    }

    private static HttpServletRequest request(String scheme, int port) {
        // The map is keyed by HttpServletRequest getter names, each answered with its value.
        Map<String, Object> values = new HashMap<>();
        values.put("getScheme", scheme);
        values.put("getServerName", "example.org");
        values.put("getServerPort", port);
        // The URI carries "./", "../" and a ;jsessionid parameter, and every expected URL shows
        // all three gone: /app/b.
        values.put("getRequestURI", "/app/./a/../b;jsessionid=1");
        return TestRequests.request(values, new HashMap<>(), new byte[0]);
    }

    @Test
    public void requestUrlOmitsOnlyDefaultPorts() {
        assertEquals("https://example.org/app/b", UsUriUtils.getRequestURL(request("https", 443)));
        assertEquals("http://example.org/app/b", UsUriUtils.getRequestURL(request("http", 80)));
        // 433 isn't https's default port, 443, so it stays in the URL.
        assertEquals("https://example.org:433/app/b", UsUriUtils.getRequestURL(request("https", 433)));
    }
}
