package com.huawei.us.common.sqlinjection.thread;

import com.huawei.us.common.sqlinjection.check.CheckState;
import com.huawei.us.common.sqlinjection.pattern.SqlInjectionPatterns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code CheckerMatcher} be used to execute pattern match.
 *
 */
public class CheckerMatcher {
    /**
     * handle result by mapper.
     */
    private static final ExceptionMapper MAPPER = new ExceptionMapper();

    /**
     * execute thread pool executor.
     */
    private static final CheckerExecutor EXECUTOR = new CheckerExecutor();

    /**
     * @param sql     sql语句
     * @param hitRule 命中的规则
     * @return 检测状态
     */
    public CheckState match(final String sql, final List<String> hitRule) {
        // The shared static executor means every CheckerMatcher instance uses the same 60 threads.
        return EXECUTOR.execute(() -> {
            CharSequence input = new InterruptibleSql(sql);
            CheckState checkState = CheckState.NOT_INJECTED;
            for (Map.Entry<String, Pattern> entry : SqlInjectionPatterns.SQL_INJECTION_PATTERNS.entrySet()) {
                // 匹配规则：sql 语句命中 map 表达式规则
                Pattern pattern = entry.getValue();
                // A rule counts only if it still matches after shielded formats are removed; with
                // none present the first match is enough.
                if (pattern.matcher(input).find()) {
                    // 屏蔽日期等格式后再次匹配
                    Matcher matcher = SqlInjectionPatterns.SHIELDED_PATTERN.matcher(input);
                    if (matcher.find()) {
                        // 匹配到日期
                        String newSqlStr = matcher.replaceAll("");
                        if (pattern.matcher(new InterruptibleSql(newSqlStr)).find()) {
                            checkState = CheckState.INJECTED;
                            // hitRule is written on the pool thread; after a timeout the task can
                            // still add to the list the caller already holds until its next read
                            // of the cancelled input.
                            hitRule.add(entry.getKey());
                        }
                    } else {
                        checkState = CheckState.INJECTED;
                        hitRule.add(entry.getKey());
                    }
                }
            }
            // Every rule is tried, so hitRule can hold several ids; the state stays NOT_INJECTED
            // when none match.
            return checkState;
        }, MAPPER);
    }

    /**
     * The sql as the regex engine reads it: once the check is cancelled (interrupted), the next read
     * ends the match, so the pool thread is free again.
     */
    private static final class InterruptibleSql implements CharSequence {
        private final CharSequence sql;

        InterruptibleSql(CharSequence sql) {
            this.sql = sql;
        }

        @Override
        public char charAt(int index) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("sql check cancelled");
            }
            return sql.charAt(index);
        }

        @Override
        public int length() {
            return sql.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new InterruptibleSql(sql.subSequence(start, end));
        }

        @Override
        public String toString() {
            return sql.toString();
        }
    }

    /**
     * {@code ExceptionMapper} support exception mapper.
     *
     */
    protected static class ExceptionMapper implements CheckerExecutor.ExceptionMapper {

        @Override
        public RuntimeException map(Exception exception) {
            // Unwraps task failures: an Error is rethrown as is, anything else becomes
            // IllegalStateException with the real cause.
            if (exception instanceof ExecutionException) {
                Throwable throwable = exception.getCause();
                if (throwable instanceof Error) {
                    throw (Error) throwable;
                }
                throw new IllegalStateException(throwable);
            }
            // Timeouts and interrupts are wrapped directly, so a TimeoutException cause marks
            // TIME_OUT for SqlInjectionChecker.
            throw new IllegalStateException(exception);
        }
    }
}
