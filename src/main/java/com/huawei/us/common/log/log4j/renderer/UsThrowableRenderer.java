/*
 * Renders log4j 1.x throwables with the library's default renderer, but passes it a
 * UsThrowableProxy so the filtered toString and causes are printed.
 */
package com.huawei.us.common.log.log4j.renderer;

import com.huawei.us.common.log.log4j.proxy.UsThrowableProxy;

import org.apache.log4j.DefaultThrowableRenderer;
import org.apache.log4j.spi.ThrowableRenderer;

/**
 * UsThrowableRenderer.
 */
@Deprecated
public class UsThrowableRenderer implements ThrowableRenderer {
    @Override
    public String[] doRender(Throwable throwable) {
        return DefaultThrowableRenderer.render(new UsThrowableProxy(throwable));
    }
}
