/*
 * Decides whether a regex can be driven into very slow matching. The public fuzz methods run
 * isVulnerable on a TimeoutExecutor, which by default has five threads and a 120-second limit.
 * isVulnerable compiles the regex with java.util.regex and parses it into an Expression, and the
 * private fuzz generates payloads from that Expression with a VaryingRepetition strategy. Each
 * payload gets a postfix character and is matched under a one-second limit; the first match that
 * times out marks the regex VULNERABLE.
 */
package com.huawei.us.common.regexfuzzer.executor;

import com.huawei.us.common.regexfuzzer.core.Constants;
import com.huawei.us.common.regexfuzzer.core.Result;
import com.huawei.us.common.regexfuzzer.core.State;
import com.huawei.us.common.regexfuzzer.expressions.Atom;
import com.huawei.us.common.regexfuzzer.expressions.Expression;
import com.huawei.us.common.regexfuzzer.parser.RegexParser;
import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.strategy.Strategy;
import com.huawei.us.common.regexfuzzer.strategy.VaryingRepetition;
import com.huawei.us.common.regexfuzzer.utils.RegexUtils;
import com.huawei.us.common.regexfuzzer.utils.TimeOutException;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutRegexFuzzer {
    private static final Logger logger = LoggerFactory.getLogger(TimeoutRegexFuzzer.class);

    private static final TimeoutExecutor.ExceptionMapper MAPPER
            = new TimeoutExecutor.ExceptionMapper();

    private final TimeoutExecutor executor;

    public TimeoutRegexFuzzer(TimeoutExecutor executor) {
        this.executor = executor;
    }

    public TimeoutRegexFuzzer() {
        this(new TimeoutExecutor(Constants.FUZZ_THREADS, Constants.MAX_FUZZ_TIME, TimeUnit.SECONDS));
    }

    /**
     * If the whole check outlasts the executor's limit, MAPPER throws IllegalStateException
     * instead of returning a value.
     */
    public Boolean fuzz(final String regex) {
        return executor.execute(() -> isVulnerable(regex), MAPPER);
    }

    /**
     * millis is not the match timeout here; it is handed to the VaryingRepetition strategy that
     * generates the payloads.
     */
    public Boolean fuzz(final String regex, final int millis) {
        return executor.execute(() -> isVulnerable(regex, millis), MAPPER);
    }

    public void shutDown() {
        executor.shutDown();
    }


    public boolean isVulnerable(final String regex) {
        return isVulnerable(regex, Constants.MINUS_ONE);
    }

    public boolean isVulnerable(final String regex, int millis) {
        // Starts as DONT_KNOW so the finally block has a result to log even when compile throws.
        Result result = new Result(State.DONT_KNOW, 0, "");
        try {
            // Compiling first sends invalid syntax to the PatternSyntaxException handler, which
            // returns false before the custom parser ever sees the regex.
            final Pattern pattern = Pattern.compile(regex);
            RegexParser parser = new RegexParser(regex);
            final Expression expression = parser.getResult();
            if (expression == null) {
                result = new Result(State.NOT_VULNERABLE, 0, "");
                return false;
            }
            result = fuzz(pattern, expression, millis);
            return result.state().equals(State.VULNERABLE);
        } catch (PatternSyntaxException e) {
            logger.error("An error occurred when check the pattern.", e);
            return false;
        } finally {
            logger.debug("Testing:[{}] ;result:[{}]", regex, result);
        }
    }

    private Result fuzz(final Pattern pattern, final Expression expression, int millis) {
        int tests = 0;
        final Strategy strategy = new VaryingRepetition(Constants.DEFAULT_REPETITION_SIZE, Constants.DEFAULT_SAMPLE_LENGTH
                , Constants.DEFAULT_NUMBER_OF_SAMPLES, millis);
        final Payloads payloads;
        try {
            payloads = expression.payloads(strategy);
        } catch (TimeOutException e) {
            logger.error("TimeOutException try generate payload:{}", e.getMessage());
            // A timeout while generating payloads is itself reported as VULNERABLE, with no
            // payload attached.
            return new Result(State.VULNERABLE, 0, "");
        }
        if (payloads == null) {
            return new Result(State.DONT_KNOW, 0, "");
        }
        char postfix = getPayloadPostfix(expression);
        for (String s : payloads) {
            // Counted before matching, so at most MAX_SAMPLE_SIZE payloads run; the result reports
            // that limit.
            if (++tests > Constants.MAX_SAMPLE_SIZE) {
                logger.warn("too many sample!");
                return new Result(State.DONT_KNOW, Constants.MAX_SAMPLE_SIZE, ""); //sample limit reached, still no ReDoS found
            }
            final String payload = s + postfix;
            try {
                // Each match attempt gets a fixed 1000 ms limit, independent of millis.
                RegexUtils.getMatcherWithTimeout(payload, pattern, 1000).matches();
            } catch (TimeOutException e) {
                logger.error("TimeOutException count:{}", tests);
                return new Result(State.VULNERABLE, 0, payload);
            }
        }
        // Here the count of payloads tried, not their length, fills the maxPayloadSize slot.
        return new Result(State.PROBABLY_NOT_VULNERABLE, tests, "");
    }

    private char getPayloadPostfix(Expression expression) {
        //追加的负载符：使匹配失败
        char postfix = '\0';
        for (char ch = '!'; ch < '\uffff'; ++ch) {
            Expression postfixExpression = Atom.clone(String.valueOf(ch));
            if (expression.intersect(postfixExpression).isEmpty()) {
                postfix = ch;
                break;
            }
        }
        return postfix;
    }
}
