/*
 * A FixedRepetition variant whose repetition returns the substitutionPayloads passed in,
 * unchanged, ignoring the element payloads and the bounds. All other constructs and the timeout
 * handling come from FixedRepetition.
 */
package com.huawei.us.common.regexfuzzer.strategy;

import com.huawei.us.common.regexfuzzer.payloads.Payloads;

public class VaryingRepetition extends FixedRepetition {


  public VaryingRepetition() {
    // Uses FixedRepetition's defaults, which include no time limit.
    super();
  }

  public VaryingRepetition(int maxRepetitionSize, int maxPayloadLength, int maxNumberOfPayloads) {
    this(maxRepetitionSize, maxPayloadLength, maxNumberOfPayloads, DEFAULT_TIMEOUT);
  }

  public VaryingRepetition(int maxRepetitionSize, int maxPayloadLength, int maxNumberOfPayloads, int timeout) {
    // The clock starts at construction, so the timeout covers all generation done by this instance
    // afterwards.
    super(maxRepetitionSize, maxPayloadLength, maxNumberOfPayloads, System.currentTimeMillis(), timeout);
  }
  @Override
  public Payloads repetition(Payloads elementPayloads, Payloads substitutionPayloads, int start, int end) {
    return substitutionPayloads;
  }
}
