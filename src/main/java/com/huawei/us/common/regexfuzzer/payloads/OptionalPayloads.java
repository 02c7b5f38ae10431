/*
 * Alternates the given payloads with an AtomPayloads built from "", which is iterated after them.
 */
package com.huawei.us.common.regexfuzzer.payloads;

public class OptionalPayloads extends OptionPayloads {

  public OptionalPayloads(Payloads payloads) {
    super(payloads, new AtomPayloads(""));
  }

}
