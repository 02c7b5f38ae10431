/*
 * A payload Set that can report being full and absorb another Payloads.
 */
package com.huawei.us.common.regexfuzzer.payloads;

import java.util.Set;

public interface PayloadSet extends Payloads, Set<String> {
  boolean isFull();
  void addAll(Payloads payloads);

}
