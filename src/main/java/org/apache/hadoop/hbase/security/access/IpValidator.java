package org.apache.hadoop.hbase.security.access;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.CommonUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;

/**
 * This is a utility class for validating the host patterns. The IP patterns
 * comprises of regular expressions, for example 10.*.*.* or ranges of the last octet,
 * for example 10.0.0.[10-100]. This also supports IPV6 patterns, where the range applies
 * to the last hexet, for example fe80:88b:fffe:*, fe80:88b:fffe:fbae:[fb63-fbff].
 * Shorthand IPV6 addresses and addresses with a scope id are not allowed in patterns.
 */
@InterfaceAudience.Private
public class IpValidator {
  private static final String COMMA = ",";
  private static final String DOT = ".";
  private static final String COLON = ":";
  private static final String HYPHEN = "-";
  private static final String SCOPE_ID_SPECIFIER = "%";
  private List<PatternWrapper> patternWrappers;
  private Logger log;

  /**
   * @param patternExp , comma separated list of ip expressions
   * @param log        , logger
   */
  public IpValidator(String patternExp, Logger log) {
    this.log = log;
    patternWrappers = getPatternsList(patternExp);
  }

  private List<PatternWrapper> getPatternsList(String patternExp) {
    // Each comma separated entry is handled on its own; an invalid entry is logged and skipped, so
    // the validator may end up with no patterns.
    String[] expressions = patternExp.split(COMMA);
    List<PatternWrapper> patternWrapperList = new ArrayList<>(expressions.length);
    for (String expression : expressions) {
      String exp = expression.trim();
      // Any colon marks the entry as IPv6, which changes both the range separator and the dot
      // escaping below.
      boolean ipv6 = exp.contains(COLON);
      if (ipv6) {
        try {
          exp = validateAndGetIPV6Content(exp);
        } catch (IllegalArgumentException e) {
          logWarn(exp, e);
          continue;
        }
      }
      if (exp.contains("[")) {
        createRangePattern(exp, patternWrapperList, ipv6);
      } else {
        // change . -> \\., * -> .* etc.
        if (ipv6) {
          // Dots are not escaped for IPv6 because an IPv6 pattern has none; only * becomes .*, so
          // fe80:88b:* becomes fe80:88b:.*.
          exp = exp.replace("*", ".*");
        } else {
          // Escaping dots first keeps them literal, so 10.*.*.* becomes 10\..*\..*\..*, which does
          // not match 10x1.
          exp = exp.replace(".", "\\.").replace("*", ".*");
        }
        createRegexPattern(exp, patternWrapperList);
      }
    }
    return patternWrapperList;
  }

  private String validateAndGetIPV6Content(String exp) {
    if (exp.contains("::")) {
      throw new IllegalArgumentException("Shorthand IPV6 addresses are not allowed.");
    }
    if (exp.contains(SCOPE_ID_SPECIFIER)) {
      throw new IllegalArgumentException("Addresses appended with scope id are not allowed.");
    }
    // A null result means the entry has no bracketed host and port form and is used unchanged.
    String[] ipv6HostAndPort = CommonUtils.getIPV6HostAndPort(exp);
    if (ipv6HostAndPort == null) {
      return exp;
    }
    if (ipv6HostAndPort.length != 1) {
      throw new IllegalArgumentException("Only ip is allowed.");
    }
    // Only IP is specified
    return ipv6HostAndPort[0];
  }

  private void createRegexPattern(String exp, List<PatternWrapper> patternWrapperList) {
    patternWrapperList.add(new RegexPattern(exp));
  }

  private void createRangePattern(String rangeExp, List<PatternWrapper> patternWrapperList,
      boolean ipv6) {
    // The range must be the last octet or hexet: for 10.0.0.[10-100] the static part is 10.0.0 and
    // the bounds are 10 and 100.
    int lastIndex = ipv6 ? rangeExp.lastIndexOf(COLON) : rangeExp.lastIndexOf(DOT);
    try {
      String staticExp = rangeExp.substring(0, lastIndex);
      if (rangeExp.charAt(lastIndex + 1) != '[' ||
          rangeExp.charAt(rangeExp.length() - 1) != ']') {
        throw new IllegalArgumentException();
      }
      String remaining = rangeExp.substring(lastIndex + 2, rangeExp.length() - 1);
      String[] range = remaining.split(HYPHEN);
      if (ipv6) {
        patternWrapperList
            .add(new RangePatternIPV6(staticExp, getHexBytes(range[0]), getHexBytes(range[1])));
      } else {
        patternWrapperList
            .add(new RangePattern(staticExp, Integer.parseInt(range[0]), Integer.parseInt(range[1])));
      }
    } catch (RuntimeException e) {
      logWarn(rangeExp, e);
    }
  }

  /**
   * Left padding to four digits lets unsigned byte order match numeric order: fb6 becomes 0fb6,
   * which is two bytes and compares below fb63.
   */
  private static ByteBuffer getHexBytes(String hexet) {
    if (hexet.length() != 4) {
      hexet = prependZeros(hexet, 4 - hexet.length());
    }
    return ByteBuffer.wrap(Bytes.fromHex(hexet));
  }

  private static String prependZeros(String string, int count) {
    // Only one to three zeros can be added; an empty or over-long hexet reaches the default and
    // throws.
    switch (count) {
      case 1:
        return "0" + string;
      case 2:
        return "00" + string;
      case 3:
        return "000" + string;
      default:
        throw new IllegalArgumentException("Invalid zero append count " + count);
    }
  }

  private void logWarn(String rangeExp, RuntimeException e) {
    log.warn("Ignoring the pattern [ " + rangeExp + " ] as It is invalid. " + e.getMessage());
  }

  /**
   * Matches ip against the registered patterns.
   * @param ip
   * @return true if ip matches any of the registered patterns else false.
   */
  public boolean matchIP(String ip) {
    // The scope id is stripped from the incoming address, as patterns can never contain one.
    if (ip.contains(SCOPE_ID_SPECIFIER)) {
      ip = ip.split(SCOPE_ID_SPECIFIER)[0];
    }
    for (PatternWrapper patternWrapper : patternWrappers) {
      // A pattern that cannot parse this ip, such as an IPv4 range given an IPv6 address, is
      // logged and the next pattern is tried.
      try {
        if (patternWrapper.matches(ip)) {
          return true;
        }
      } catch (Exception e) {
        log.warn("Ignore any Exception from matches ", e);
      }
    }
    return false;
  }

  /**
   * @return true if no patterns are registered else false.
   */
  public boolean isEmpty() {
    return patternWrappers.isEmpty();
  }

  /**
   * An interface for ip matching
   */
  private interface PatternWrapper {
    public boolean matches(String ip);
  }


  private static class RegexPattern implements PatternWrapper {
    private Pattern pattern;

    RegexPattern(String singlePatternExp) {
      this.pattern = Pattern.compile(singlePatternExp);
    }

    public boolean matches(String ip) {
      return pattern.matcher(ip).matches();
    }
  }

  /**
   * Implements IPV4 range Ip Pattern.
   */
  private static class RangePattern implements PatternWrapper {
    private int low;
    private int high;
    private String staticExp;

    RangePattern(String staticExp, int low, int high) {
      this.staticExp = staticExp;
      this.low = low;
      this.high = high;
    }

    public boolean matches(String ip) {
      int lastIndex = ip.lastIndexOf(DOT);
      if (!(this.staticExp.equals(ip.substring(0, lastIndex)))) {
        return false;
      }
      String lastOctet = ip.substring(lastIndex + 1);
      // A non-numeric last octet throws here and is caught in matchIP.
      int val = Integer.parseInt(lastOctet);
      return (val >= this.low && val <= this.high);
    }
  }

  /**
   * Implements IPV6 range Ip Pattern.
   */
  private static class RangePatternIPV6 implements PatternWrapper {
    private ByteBuffer low;
    private ByteBuffer high;
    private String staticExp;

    RangePatternIPV6(String staticExp, ByteBuffer low, ByteBuffer high) {
      this.staticExp = staticExp;
      this.low = low;
      this.high = high;
    }

    public boolean matches(String ip) {
      int lastIndexOfColon = ip.lastIndexOf(COLON);
      if (!(this.staticExp.equals(ip.substring(0, lastIndexOfColon)))) {
        return false;
      }
      ByteBuffer lastHexet = getHexBytes(ip.substring(lastIndexOfColon + 1));
      // Both bounds are inclusive and compared as unsigned bytes of the padded hexet.
      return Bytes.compareTo(lastHexet.array(), this.low.array()) >= 0
          && Bytes.compareTo(lastHexet.array(), this.high.array()) <= 0;
    }
  }
}
