/*
 * Runs a Callable on a thread pool and waits no longer than a fixed timeout for its result.
 * execute submits the task and blocks on the Future; on interruption, task failure or timeout it
 * cancels the task and hands the exception to an ExceptionMapper, which turns it into an unchecked
 * throw. One executor serves many calls until shutDown stops its pool.
 */
package com.huawei.us.common.regexfuzzer.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//可以在此处自己定义超时时间
public class TimeoutExecutor {

    private static final Logger logger = LoggerFactory.getLogger(TimeoutExecutor.class);

    private final ExecutorService service;

    private final long timeout;

    private final TimeUnit unit;

    public TimeoutExecutor(ExecutorService service, long timeout, TimeUnit unit) {
        this.service = service;
        this.timeout = timeout;
        this.unit = unit;
    }

    public TimeoutExecutor(int threads, long timeout, TimeUnit unit) {
        this.service = Executors.newFixedThreadPool(threads, new DaemonThreadFactory());
        this.timeout = timeout;
        this.unit = unit;
    }

    public <T> T execute(Callable<T> task, ExceptionMapper handler) {
        Future<T> result = service.submit(task);
        try {
            return result.get(timeout, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("execute error!", e);
            // Cancelling with interruption asks the still-running worker to stop rather than
            // leaving it busy after the caller has given up.
            result.cancel(true);
            throw handler.map(e);
        }
    }

    public void shutDown() {
        //立即关闭
        service.shutdownNow();
    }

    public static class ExceptionMapper {
        /**
         * Throws instead of returning: a RuntimeException or Error cause of an ExecutionException
         * is rethrown unchanged, and any other cause is wrapped in IllegalStateException. A
         * TimeoutException or InterruptedException is wrapped directly, so a timed-out task
         * reaches the caller as IllegalStateException.
         */
        public RuntimeException map(Exception exception) {
            if (exception instanceof ExecutionException) {
                Throwable throwable = exception.getCause();
                if (throwable instanceof RuntimeException) {
                    throw (RuntimeException) throwable;
                }
                if (throwable instanceof Error) {
                    throw (Error) throwable;
                }
                throw new IllegalStateException(throwable);
            }
            throw new IllegalStateException(exception);
        }
    }

}
