/*
 * A sized, iterable source of generated string payloads.
 */
package com.huawei.us.common.regexfuzzer.payloads;

public interface Payloads extends Iterable<String> {
  int size();
  boolean isEmpty();
}
