/*
 * Renders any Payloads as a bracketed, comma-separated listing for toString, truncating long
 * sources.
 */
package com.huawei.us.common.regexfuzzer.payloads;

public class PayloadFormatter {

  private static final int DEFAULT_SAMPLES_SIZE = 100;

  private PayloadFormatter() {
    throw new IllegalStateException("Utility class");
  }

  public static String format(Payloads payloads) {
    StringBuilder sb = new StringBuilder("[");
    int index = 0;
    for (String payload : payloads) {
      // index counts payloads already appended, so at most 101 are printed (indexes 0 to 100), and
      // ",..." is added only when a 102nd exists.
      if (index > DEFAULT_SAMPLES_SIZE) {
        sb.append(",...");
        break;
      }
      if (index > 0) {
        sb.append(", ");
      }
      sb.append(payload);
      index++;
    }
    sb.append("]");
    return sb.toString();
  }
}
