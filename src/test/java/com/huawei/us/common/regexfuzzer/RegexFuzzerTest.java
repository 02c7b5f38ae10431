/*
 * Tests the regex fuzzer from the isVulnerable entry point down to its parts: the parser, payload
 * generation with VaryingRepetition, the timeout executor and matcher, and the payload
 * combinators. Answers are checked for catastrophic, plain and unparseable patterns. Payload tests
 * check three things: every generated string is fully matched by the source pattern, generation
 * stops at a millisecond timeout, and sequences and repetitions combine their sides as expected.
 */
package com.huawei.us.common.regexfuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.us.common.regexfuzzer.executor.TimeoutExecutor;
import com.huawei.us.common.regexfuzzer.executor.TimeoutRegexFuzzer;
import com.huawei.us.common.regexfuzzer.expressions.Expression;
import com.huawei.us.common.regexfuzzer.parser.RegexParser;
import com.huawei.us.common.regexfuzzer.payloads.AtomPayloads;
import com.huawei.us.common.regexfuzzer.payloads.PayloadHashSet;
import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.payloads.RepetitionPayloads;
import com.huawei.us.common.regexfuzzer.payloads.SequencePayloads;
import com.huawei.us.common.regexfuzzer.strategy.VaryingRepetition;
import com.huawei.us.common.regexfuzzer.utils.RegexUtils;
import com.huawei.us.common.regexfuzzer.utils.TimeOutException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RegexFuzzerTest {
    // The JDK 9+ engine no longer backtracks exponentially on (a+)+$, but a counted repetition of
    // a quantified group still does.
    @Test
    public void nestedQuantifiersAreVulnerableAndPlainPatternsAreNot() {
        assertTrue(RegexFuzzer.isVulnerable("(a+){10}$"));
        assertTrue(RegexFuzzer.isVulnerable("^(a*){10}$", 60000));
        assertFalse(RegexFuzzer.isVulnerable("^[a-z]+$"));
        assertFalse(RegexFuzzer.isVulnerable("\\d{3}-\\d{4}"));
    }

    @Test
    public void fuzzThatOutlastsTheOverallTimeoutIsVulnerable() throws Exception {
        // the shared fuzzer with an overall timeout shorter than one catastrophic match
        Field shared = RegexFuzzer.class.getDeclaredField("fuzzer");
        // The shared fuzzer is a private static field, so the test swaps it by reflection, reading
        // and writing it with a null target.
        shared.setAccessible(true);
        Object fuzzer = shared.get(null);
        // The replacement executor is built with 500 ms, and the assertion expects a fuzz cut off
        // by that overall timeout to count as vulnerable.
        shared.set(null, new TimeoutRegexFuzzer(new TimeoutExecutor(1, 500, TimeUnit.MILLISECONDS)));
        try {
            assertTrue(RegexFuzzer.isVulnerable("(a+){10}$"));
        } finally {
            // The original fuzzer is restored in finally, so later tests use it even when the
            // assertion fails.
            shared.set(null, fuzzer);
        }
    }

    @Test
    public void regexThatDoesNotParseAnswersFalse() {
        // An unbalanced group doesn't parse, and isVulnerable answers false instead of throwing.
        assertFalse(RegexFuzzer.isVulnerable("(a+"));
        // valid Java, but beyond the parser: a count over the repetition limit, a \p class
        assertFalse(RegexFuzzer.isVulnerable("[0-9a-f]{64}"));
        // getResult gives null when the parser can't handle the input.
        assertNull(new RegexParser("\\p{Lower}+").getResult());
    }

    @Test
    public void everyPayloadIsInTheLanguageOfTheRegex() {
        // Alternation, a class, an escaped dot, a counted repetition, an optional \s, a negated
        // class holding \d, a hex escape, a \Q…\E quote and an inline flag all sit in one pattern,
        // so one run covers many parser branches.
        String regex = "^(?:ab|c[0-9])+\\.x{2,3}\\s?[^a-z\\d]\\x41\\Q*\\E(?i)$";
        Pattern pattern = Pattern.compile(regex);
        Expression expression = new RegexParser(regex).getResult();
        int count = 0;
        for (String payload : expression.payloads(new VaryingRepetition(100, 5000, 3000))) {
            // matches() requires the whole payload to be in the language, not just a substring.
            assertTrue(payload, pattern.matcher(payload).matches());
            count++;
        }
        // More than 100 payloads guarantees the loop above didn't pass with nothing to check.
        assertTrue(count > 100);
    }

    @Test
    public void payloadTimeoutIsInMilliseconds() {
        Expression expression = new RegexParser("(a+)+").getResult();
        long start = System.currentTimeMillis();
        // The fourth argument, 50, is the timeout. The exception must come well inside 5 s, which
        // wouldn't hold if 50 were read as seconds.
        assertThrows(TimeOutException.class, () -> expression.payloads(new VaryingRepetition(100, 5000, 3000, 50)));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void matcherWithTimeoutStopsCatastrophicMatchOnly() {
        Pattern pattern = Pattern.compile("(a+){10}$");
        // Forty a's followed by '!' make the engine try the ways of splitting the a's among ten
        // groups before $ fails; the matcher is given 100 as its limit.
        Matcher slow = RegexUtils.getMatcherWithTimeout("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa!", pattern, 100);
        // The timeout is raised by matches itself, not when the matcher is created.
        assertThrows(TimeOutException.class, slow::matches);
        // Ten a's match at once, one per group, so the limit doesn't cut off ordinary matches.
        assertTrue(RegexUtils.getMatcherWithTimeout("aaaaaaaaaa", pattern, 100).matches());
    }

    /**
     * Drains a Payloads iterable into a list in iteration order, so assertEquals can compare order
     * as well as content.
     */
    private static List<String> all(Payloads payloads) {
        List<String> all = new ArrayList<>();
        for (String payload : payloads) {
            all.add(payload);
        }
        return all;
    }

    @Test
    public void sequencesYieldThePayloadsOfTheirSides() {
        Payloads ab = new PayloadHashSet(10, new AtomPayloads("a"), new AtomPayloads("b"));
        // a fixed count {2}
        assertEquals(Arrays.asList("xaa", "xbb"),
            all(new SequencePayloads(new AtomPayloads("x"), new RepetitionPayloads(ab, 2, 2))));
        // an empty side
        assertEquals(Collections.singletonList("x"),
            all(new SequencePayloads(new PayloadHashSet(0, 10), new AtomPayloads("x"))));
        // sides whose sizes multiply past the int range
        Payloads many = new RepetitionPayloads(new AtomPayloads("a"), 1, 50000);
        // Each side has 50000 payloads, and 50000 × 50000 = 2.5 billion is past Integer.MAX_VALUE;
        // hasNext must still answer true.
        assertTrue(new SequencePayloads(many, many).iterator().hasNext());
    }
}
