/*
 * Checks an SQL string for injection by handing it to CheckerMatcher, which runs the rule patterns
 * on a pool thread under a time limit. The resulting state, the hit rule keys, the input and the
 * elapsed nanoseconds are packed into a CheckResult. match turns the IllegalStateException that
 * CheckerMatcher raises into TIME_OUT or NOT_KNOW, so check reports failures through the state.
 */
package com.huawei.us.common.sqlinjection.check;

import com.huawei.us.common.sqlinjection.thread.CheckerMatcher;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * SqlInjectionChecker.java.
 * 使用正则表达式检测 SQL 语句注入，检测在线程池中异步执行并带超时限制，收集结果。
 */
public class SqlInjectionChecker {
    /**
     * 5M.
     */
    private static final long FIVE_MB = 1024L * 1024L * 5L;

    /**
     * 检测出是否又被 sql 注入； 不抛异常直接塞返回值结果.
     *
     * @param sqlStr src
     * @return dest
     */
    public CheckResult check(String sqlStr) {
        // sqlStr must not be null, since getBytes below would throw.
        CheckResult result = new CheckResult();
        // 5M 限制住
        if (sqlStr.getBytes(Charset.defaultCharset()).length > FIVE_MB) {
            // Over 5,242,880 bytes in the platform default charset, only the state is set: sqlStr
            // and hitRule stay null and costTime stays 0.
            result.setState(CheckState.TOO_LONG_SQL);
            return result;
        }
        // The matcher task fills this list with the key of each rule that hits.
        List<String> hitRule = new ArrayList<>();
        // 记录当前时间，统计执行正则表达式耗时
        long start = System.nanoTime();
        // 执行正则表达式匹配注入检测
        CheckState state = match(sqlStr, hitRule);

        result.setState(state);
        result.setSqlStr(sqlStr);
        result.setHitRule(hitRule);
        // The time covers queueing on the pool and any wait up to the timeout, not just regex
        // work.
        result.setCostTime(System.nanoTime() - start);
        return result;
    }

    /**
     * 匹配检测结果.
     *
     * @param sql     sql语句
     * @param hitRule 命中的规则
     * @return 检测结果
     */
    private CheckState match(String sql, List<String> hitRule) {
        CheckState state;
        CheckerMatcher matcher = new CheckerMatcher();
        try {
            // 异步执行检测
            state = matcher.match(sql, hitRule);
        } catch (IllegalStateException ex) {
            // 超时抛出的异常包装
            if (ex.getCause() instanceof TimeoutException) {
                // 设置为超时
                state = CheckState.TIME_OUT;
            } else {
                // Any other cause: interruption of the waiting thread, or an exception other than
                // an Error thrown inside the task.
                state = CheckState.NOT_KNOW;
            }
        }
        return state;
    }
}
