package com.huawei.us.common.regexfuzzer.payloads;

import java.util.Collections;
import java.util.Iterator;

/**
 * Exactly one payload: the literal, which may be the empty string.
 */
public class AtomPayloads implements Payloads {

  private final String pattern;

  public AtomPayloads(String pattern) {
    this.pattern = pattern;
  }

  @Override
  public Iterator<String> iterator() {
    return Collections.singleton(pattern).iterator();
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public boolean isEmpty() {
    // Never empty: even the empty literal counts as one payload, the empty string.
    return false;
  }
}
