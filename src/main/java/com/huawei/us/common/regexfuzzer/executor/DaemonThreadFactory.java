package com.huawei.us.common.regexfuzzer.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread factory whose threads are daemons, so that a pool of checker threads never keeps the
 * JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        // The default factory still sets the name and group; only the daemon flag is changed.
        Thread thread = delegate.newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
