/*
 * Holds the compiled regular expressions that the injection check runs, keyed by short rule names
 * that end up in CheckResult's hit rule list. It also holds one pattern for text that is stripped
 * before a hit is confirmed. All of them are built once in the static initializer and shared by
 * the pool threads. The rule map is exposed as an unmodifiable view, so callers cannot add or
 * remove rules.
 */
package com.huawei.us.common.sqlinjection.pattern;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * {@code SqlInjectionPatterns} sql 注入检测用的正则表达式.
 */
public class SqlInjectionPatterns {
    /**
     * 命中 sql 注入的正则表达式.
     */
    public static final Map<String, Pattern> SQL_INJECTION_PATTERNS;

    /**
     * 需要屏蔽的日期格式.
     */
    public static final Pattern SHIELDED_PATTERN;

    // 使用线程安全的 ConcurrentHashMap
    static {
        // ConcurrentHashMap iteration has no fixed order, so the rules run, and hit keys are
        // recorded, in no set order.
        Map<String, Pattern> patterns = new ConcurrentHashMap<>();
        // aa: a logical keyword followed by a numeric comparison, e.g. "or 1=1" or "and (2>1".
        patterns.put("aa", Pattern.compile("(?:and|or|case\\swhen|having|\\bmake_set\\b)\\s*"
                + "\\(?(\\d+\\s*(?:[><=!]|[<>!]=)\\s*\\d+)"));
        // ab, with ac for single quotes: the same quoted word on both sides of a comparison, since
        // \1 must repeat the first group exactly, e.g. "a"="a".
        patterns.put("ab", Pattern.compile("(\"\\w+\")\\s*((?:[><=!]|[<>!]=))\\s*(\\1)"));
        patterns.put("ac", Pattern.compile("('\\w+')\\s*((?:[><=!]|[<>!]=))\\s*(\\1)"));
        // ad: an IIF whose condition compares numbers and whose branches divide by 0 or by a
        // select 0.
        patterns.put("ad", Pattern.compile("IIF\\(\\d+=\\d+,\\s*\\d+/(?:0|\\(select\\s0),\\s*\\d+/(?:0|\\(select\\s0)"));
        patterns.put("ae", Pattern.compile("(?:geometrycollection|multipoint|polygon|multipolygon|linestring|"
                + "multilinestring).*user\\("));
        patterns.put("af", Pattern.compile("(?:st_latfromgeohash|st_longfromgeohash|st_pointfromgeohash|gtid_subset|"
                + "gtid_subtract).*concat\\("));
        patterns.put("ag", Pattern.compile("\\bexp\\b\\(~"));
        // ah: a union select whose first column is a digit or a concat of a digit, e.g. "union all
        // select 1".
        patterns.put("ah", Pattern.compile("union\\s*(?:all)?\\s*select\\s*(?:\\d|concat\\(\\d)"));
        // ai: an arithmetic equality after a keyword, e.g. "where 2*3=3*2".
        patterns.put("ai", Pattern.compile("(?:or|where|having|and)\\s*(?:\\d+[\\*\\+-/])+\\d+="
                + "(?:\\d+[\\*\\+-/])+\\d+"));
        patterns.put("aj", Pattern.compile("\\d{3,}\\s*\\*\\s*\\(select\\s*\\d{3,}\\s*from\\s*information_schema"));
        patterns.put("ak", Pattern.compile("json_key\\(select\\s*convert"));
        patterns.put("al", Pattern.compile("select\\s*count\\(\\*\\).*?floor\\(rand\\(0\\)\\*\\d+\\).*?group\\s*by"));
        patterns.put("am", Pattern.compile("\\bselect\\scount\\(\\*\\)\\sfrom\\s(?:generate_series|all_users|"
                + "DOMAIN\\.DOMAINS|\\bRDB\\$FIELDS|SYSIBM\\.SYSTABLES|\\bsysusers|\\bsysmaster\\:)"));
        // an: a sleep call taking a number, which needs one character before it that is not '.' or
        // '_', e.g. " sleep(5".
        patterns.put("an", Pattern.compile("[^\\._](?:\\bsleep\\b|\\bpg_sleep\\b|\\bdbms_lock\\.sleep\\b|"
                + "\\buser_lock\\.sleep\\b)\\(\\d+"));
        patterns.put("ao", Pattern.compile("(?:\\bupdatexml|\\bextractvalue)\\(.*?,\\s*concat\\("));
        patterns.put("ap", Pattern.compile("union\\s*(?:all)?\\s*select\\s*.*\\binformation_schema\\."));
        patterns.put("aq", Pattern.compile("exec\\s*xp_cmdshell\\b"));
        patterns.put("ar", Pattern.compile("like.*hex\\(randomblob\\(\\d"));
        patterns.put("as", Pattern.compile("\\bif\\(ascii\\(mid\\("));
        patterns.put("at", Pattern.compile("\\border\\sby.*select\\sversion\\("));
        patterns.put("au", Pattern.compile("\\belt\\(\\d+"));
        // av: benchmark with a count of at least six digits over md5, e.g.
        // "benchmark(1000000,md5(".
        patterns.put("av", Pattern.compile("\\bbenchmark\\(\\d{6,},\\s*\\bmd5\\("));
        // 不可修改的视图
        SQL_INJECTION_PATTERNS = Collections.unmodifiableMap(patterns);
        // Matches an 'n', digits and ')', or a dddd-d-d date shape. When it is found,
        // CheckerMatcher removes every match and tests the hit rule again, so a hit that comes
        // only from such text is dropped.
        SHIELDED_PATTERN = Pattern.compile("((?:n\\s*\\d+\\))|(?:\\d{4}-\\d+-\\d+))");
    }
}
