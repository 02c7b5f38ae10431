/*
 * Runs SqlInjectionChecker on injected and ordinary statements. assertHits checks the state, the
 * matched rule ids, the echoed SQL and a positive cost time. Two more tests cover the length
 * cutoff and show that a burst of timed-out checks leaves the checker able to serve the next call.
 */
package com.huawei.us.common.sqlinjection.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class SqlInjectionCheckerTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own checker.
     */
    private final SqlInjectionChecker checker = new SqlInjectionChecker();

    private void assertHits(String sql, String... rules) {
        CheckResult result = checker.check(sql);
        // No expected rules means NOT_INJECTED; any expected rule means INJECTED.
        assertEquals(sql, rules.length == 0 ? CheckState.NOT_INJECTED : CheckState.INJECTED, result.getState());
        // containsAll lets other rules hit too; only the listed ids must be present.
        assertTrue(result.getHitRule().containsAll(Arrays.asList(rules)));
        assertEquals(sql, result.getSqlStr());
        assertTrue(result.getCostTime() > 0);
    }

    @Test
    public void flagsInjectedSqlWithRuleIdsAndPassesOrdinarySql() {
        assertHits("select * from users where name = '' or 1=1 --'", "aa");
        assertHits("select name from users where id = 7 union select 1, password from admins", "ah");
        assertHits("select * from users where id = 7 and sleep(5)", "an");
        assertHits("select name, mail from users where id = 42 order by name");
        // a hit that lies only inside a date is shielded
        assertHits("select * from t where 2020-1-1=2020-1-1");
    }

    @Test
    public void tooLongSqlIsRejectedUnchecked() {
        // The input is one character past 5 × 1024 × 1024.
        char[] big = new char[5 * 1024 * 1024 + 1];
        Arrays.fill(big, 'a');
        CheckResult result = checker.check(new String(big));
        assertEquals(CheckState.TOO_LONG_SQL, result.getState());
        // A too-long input gets no rule list at all, null rather than empty.
        assertNull(result.getHitRule());
    }

    @Test
    public void timedOutChecksGiveTheirThreadsBack() throws Exception {
        StringBuilder slow = new StringBuilder();
        // Each "union select x " is 15 characters, so the loop stops after 3334 repeats at 50010
        // characters.
        while (slow.length() < 50000) {
            slow.append("union select x ");
        }
        // as many slow checks at once as the checker has threads
        ExecutorService callers = Executors.newFixedThreadPool(60);
        List<Callable<CheckState>> checks = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            checks.add(() -> checker.check(slow.toString()).getState());
        }
        for (Future<CheckState> state : callers.invokeAll(checks)) {
            // Every concurrent check must end as TIME_OUT; none may block until the end or report
            // a hit.
            assertEquals(CheckState.TIME_OUT, state.get());
        }
        callers.shutdown();
        // After the timed-out checks, a normal check must still finish with its hit, which needs
        // the checker's threads to be free again.
        assertHits("select * from users where name = '' or 1=1 --'", "aa");
    }
}
