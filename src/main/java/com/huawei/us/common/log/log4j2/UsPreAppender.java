/*
 * A log4j2 rewrite policy, built by a no-argument plugin factory, that returns a copy of each
 * event. The copy carries filtered message text and, when a throwable is attached, a thrown proxy
 * wrapped in UsThrowableProxyProxy.
 */
package com.huawei.us.common.log.log4j2;

import com.huawei.us.common.log.UsLogUtils;
import com.huawei.us.common.log.log4j2.proxy.UsThrowableProxyProxy;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * 敏感信息注入插件.
 */
@Deprecated
@Plugin(name = "UsPreAppender", category = "Core", elementType = "rewritePolicy", printObject = true)
public final class UsPreAppender implements RewritePolicy {
    @PluginFactory
    public static UsPreAppender factory() {
        return new UsPreAppender();
    }

    @Override
    public LogEvent rewrite(LogEvent log4j2Event) {
        if (log4j2Event == null) {
            // A null event passes through as null instead of reaching the builder.
            return null;
        } else {
            // The builder copies the incoming event, so every field not overridden below keeps its
            // value. The message becomes a SimpleMessage holding the already formatted, filtered
            // text.
            Log4jLogEvent.Builder log4j2EventBuilder = new Log4jLogEvent.Builder(log4j2Event);

            // filter msg
            log4j2EventBuilder.setMessage(new SimpleMessage(UsLogUtils
                    .filterLogMsg(log4j2Event.getMessage().getFormattedMessage(), true)));

            // 处理堆栈日志
            if (log4j2Event.getThrown() != null) {
                // The throwable itself is kept unchanged; only the proxy that renders stack text
                // is replaced.
                log4j2EventBuilder.setThrown(log4j2Event.getThrown());
                log4j2EventBuilder.setThrownProxy(new UsThrowableProxyProxy(log4j2Event.getThrownProxy()));
            }
            return log4j2EventBuilder.build();
        }
    }

}
