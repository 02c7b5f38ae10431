/*
 * Wraps a regex input in a CharSequence that checks elapsed time on every character read, so a
 * runaway match is stopped by a TimeOutException once its budget is spent. The clock starts when
 * getMatcherWithTimeout builds the wrapper, so the budget covers every use of the returned
 * Matcher, not each find call.
 */
package com.huawei.us.common.regexfuzzer.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
  private RegexUtils() {}

  public static Matcher getMatcherWithTimeout(String toMatch, Pattern pattern, int timeoutMillis) {
    CharSequence charSequence =
        new TimeoutRegexCharSequence(toMatch, toMatch, pattern.pattern(), timeoutMillis);
    return pattern.matcher(charSequence);
  }

  private static class TimeoutRegexCharSequence implements CharSequence {

    private final CharSequence inner;
    private final int timeout;
    private final long start;
    private final String toMatch;
    private final String regex;

    public TimeoutRegexCharSequence(
        CharSequence inner, String toMatch, String regex, int timeoutMillis) {
      this.inner = inner;
      this.timeout = timeoutMillis;
      this.toMatch = toMatch;
      this.regex = regex;
      this.start = System.currentTimeMillis();
    }

    @Override
    public char charAt(int index) {
      // The comparison is strict: with timeout 100 and start 1000, a read at 1100 still passes and
      // a read at 1101 throws.
      if (System.currentTimeMillis() - start > timeout) {
        throw new TimeOutException(
            "Regex Match Timeout occurred, " + regex + "' on input '" + toMatch + "'!");
      }
      return inner.charAt(index);
    }

    @Override
    public int length() {
      return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      // The sub-sequence wrapper records a new start time, so it gets a fresh full budget rather
      // than the time left.
      return new TimeoutRegexCharSequence(inner.subSequence(start, end), toMatch, regex, timeout);
    }

    @Override
    public String toString() {
      return inner.toString();
    }
  }
}
