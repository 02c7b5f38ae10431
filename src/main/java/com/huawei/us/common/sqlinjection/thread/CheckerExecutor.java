package com.huawei.us.common.sqlinjection.thread;

import com.huawei.us.common.regexfuzzer.executor.DaemonThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@code CheckerExecutor} provided capability of thread's execution.
 *
 */
public class CheckerExecutor {
    private final ExecutorService service;

    private final long timeout;

    private final TimeUnit unit;

    private CheckerExecutor(ExecutorService service, long timeout, TimeUnit unit) {
        this.service = service;
        this.timeout = timeout;
        this.unit = unit;
    }

    /**
     * One pool of 60 daemon threads and a 1 second wait per call; daemon threads do not keep the
     * JVM alive.
     */
    public CheckerExecutor() {
        this(
                Executors.newFixedThreadPool(60, new DaemonThreadFactory()),
                1, TimeUnit.SECONDS
        );
    }

    /**
     * execute task.
     *
     * @param task current execute task
     * @param handler handle exception.
     * @return {@code T}
     * @param <T> result
     */
    public <T> T execute(Callable<T> task, ExceptionMapper handler) {
        // On timeout or interrupt the task is cancelled, so a slow match gives its pool thread
        // back instead of holding it until its matching ends.
        Future<T> result = service.submit(task);
        try {
            // 线程池提交任务结果
            return result.get(timeout, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            result.cancel(true);
            // The mapper may throw itself instead of returning; either way the caller sees an
            // unchecked exception.
            throw handler.map(e);
        }
    }

    /**
     * {@code ExceptionMapper} provided capability of
     * how to handle exception.
     *
     */
    public interface ExceptionMapper {
        /**
         * exception handle.
         *
         * @param e to be handled exception.
         * @return mapped exception
         */
        RuntimeException map(Exception e);
    }
}
