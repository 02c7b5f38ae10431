/*
 * Builds a fake HttpServletRequest as a dynamic proxy whose single handler dispatches on the
 * method name. The body stream is created once per request, so repeated getInputStream calls share
 * one read position.
 */
package com.huawei.us.common.http;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Test helper: an HttpServletRequest answering getter calls from a map (method name to value),
 * getHeader from a second map, and getInputStream with the given body.
 */
public final class TestRequests {
    private TestRequests() {
    }

    /**
     * body must not be null, since ByteArrayInputStream reads its length at once.
     */
    public static HttpServletRequest request(Map<String, Object> values, Map<String, String> headers, byte[] body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ServletInputStream stream = new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // An empty body counts as finished before any read.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(TestRequests.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getHeader":
                        // This is a plain map lookup, so header names must match in case.
                        return headers.get((String) args[0]);
                    case "getInputStream":
                        return stream;
                    default:
                        // A name absent from the map yields null, which fails for methods
                        // returning a primitive, such as getContentLength.
                        return values.get(method.getName());
                }
            });
    }
}
