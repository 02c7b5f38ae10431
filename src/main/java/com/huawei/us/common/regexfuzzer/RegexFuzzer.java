package com.huawei.us.common.regexfuzzer;

import com.huawei.us.common.regexfuzzer.executor.TimeoutRegexFuzzer;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry point that checks whether a regex is prone to catastrophic backtracking, using one
 * shared fuzzer instance.
 */
public class RegexFuzzer {

    private static final Logger logger = LoggerFactory.getLogger(RegexFuzzer.class);

    /**
     * 表示不设置超时时间
     */
    public static final int NO_TIMEOUT = -1;

    /**
     * volatile makes the instance fully constructed before other threads can see it in the
     * double-checked locking below.
     */
    private static volatile TimeoutRegexFuzzer fuzzer = null;

    private RegexFuzzer() {
    }

    private static TimeoutRegexFuzzer getFuzzer() {
        if (fuzzer == null) {
            //双重检查锁定，保证只有一个线程进入创建实例
            synchronized (RegexFuzzer.class) {
                //只有一个线程进入这里，别的被阻塞住进不来
                if (fuzzer == null) {
                    fuzzer = new TimeoutRegexFuzzer();
                }
            }
        }
        return fuzzer;
    }

    /**
     * 测试regex是否容易发生回溯。没有超时时间。
     *
     * @param regex regex
     * @return 正则表达式是否有回溯风险，整体超时返回true，出现其他IllegalStateException时返回false
     */
    public static Boolean isVulnerable(String regex) {
        try {
            // NO_TIMEOUT (-1) means the fuzzer may run without a time limit.
            return isVulnerable(regex, NO_TIMEOUT);
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException error!", e);
            return false;
        }
    }

    /**
     * 测试regex是否容易发生回溯。允许设置超时时间。
     *
     * @param regex regex
     * @param millis 最大等待时间（-1:代表没有等待时间限制）
     * @return 正则表达式是否有回溯风险，整体超时返回true，出现其他IllegalStateException时返回false
     */
    public static Boolean isVulnerable(String regex, int millis) {
        try {
            // An IllegalStateException from the fuzzer is logged; a fuzz that outlasts the
            // overall timeout counts as vulnerable, as a timeout while generating payloads does,
            // and any other failure as not vulnerable (false), so false does not prove it safe.
            return getFuzzer().fuzz(regex, millis);
        } catch (IllegalStateException e) {
            logger.error("IllegalStateException error!", e);
            return e.getCause() instanceof TimeoutException;
        }
    }
}
