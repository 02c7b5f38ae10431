/*
 * A Strategy that turns each regex construct into payloads, collecting combined results in
 * PayloadHashSets capped at maxNumberOfPayloads. Atoms and character classes are wrapped directly.
 * A repetition produces a single length per element: the smaller of end and maxRepetitionSize. A
 * sequence builds head-tail concatenations while skipping pairs longer than maxPayloadLength. The
 * optional timeout, measured from startMillis, aborts sequence building with TimeOutException.
 */
package com.huawei.us.common.regexfuzzer.strategy;

import com.huawei.us.common.regexfuzzer.expressions.character.CharacterSet;
import com.huawei.us.common.regexfuzzer.payloads.AtomPayloads;
import com.huawei.us.common.regexfuzzer.payloads.CharacterPayloads;
import com.huawei.us.common.regexfuzzer.payloads.PayloadHashSet;
import com.huawei.us.common.regexfuzzer.payloads.PayloadSet;
import com.huawei.us.common.regexfuzzer.payloads.Payloads;
import com.huawei.us.common.regexfuzzer.utils.TimeOutException;

public class FixedRepetition extends Strategy {

  private static final int DEFAULT_MAX_REPETITION_SIZE = 30;
  private static final int DEFAULT_MAX_SAMPLE_LENGTH = 1000;
  private static final int DEFAULT_MAX_NUMBER_OF_SAMPLES = 5000;

  /**
   * This value is non-positive, so isTimeout never fires unless a positive timeout is passed.
   */
  protected static final int DEFAULT_TIMEOUT = -1;

  private final int maxRepetitionSize;

  private final int maxPayloadLength;

  private final int maxNumberOfPayloads;

  public FixedRepetition(int maxRepetitionSize, int maxPayloadLength, int maxNumberOfPayloads) {
    this(maxRepetitionSize, maxPayloadLength, maxNumberOfPayloads, System.currentTimeMillis(), DEFAULT_TIMEOUT);
  }

  public FixedRepetition(int maxRepetitionSize, int maxPayloadLength, int maxNumberOfPayloads, long startMillis, int timeout) {
    this.maxRepetitionSize = maxRepetitionSize;
    this.maxPayloadLength = maxPayloadLength;
    this.maxNumberOfPayloads = maxNumberOfPayloads;
    this.startMillis = startMillis;
    this.timeout = timeout;
  }

  public FixedRepetition() {
    this(DEFAULT_MAX_REPETITION_SIZE, DEFAULT_MAX_SAMPLE_LENGTH, DEFAULT_MAX_NUMBER_OF_SAMPLES, System.currentTimeMillis(), DEFAULT_TIMEOUT);
  }

  @Override
  public Payloads atom(String pattern) {
    return new AtomPayloads(pattern);
  }

  @Override
  public Payloads characterClass(CharacterSet characterSet, boolean inclusive) {
    return new CharacterPayloads(characterSet, inclusive);
  }

  @Override
  public Payloads optional(Payloads payloads) {
    // Copying into a set removes duplicates and lets "" join under the same cap; if the copy is
    // already full, the "" is not added.
    PayloadSet payloadSet = PayloadHashSet.clone(maxNumberOfPayloads, payloads);
    payloadSet.add("");
    return payloadSet;
  }

  @Override
  public Payloads option(Payloads payloadA, Payloads payloadB) {
    // Both alternatives are merged into one capped set, so shared payloads appear once.
    return new PayloadHashSet(maxNumberOfPayloads, payloadA, payloadB);
  }

  @Override
  public Payloads repetition(Payloads elementPayloads, Payloads substitutionPayloads, int start, int end) {

    // For example, end 100 with maxRepetitionSize 30 repeats each element 30 times. start and
    // substitutionPayloads are not used here.
    int repetitions = Math.min(end, maxRepetitionSize);
    int size = elementPayloads.size() * (repetitions);

    // size is only a sizing hint and is clamped to maxNumberOfPayloads by PayloadHashSet.
    PayloadSet payloadSet = new PayloadHashSet(size, maxNumberOfPayloads);
    for (String payload : elementPayloads) {
      if (payloadSet.isFull()) {
        break;
      }
      StringBuilder builder = new StringBuilder(repetitions);
      for (int i = 0; i < repetitions; i++) {
        builder.append(payload);
      }
      payloadSet.add(builder.toString());
    }
    return payloadSet;
  }

  // timeout is given in milliseconds; a non-positive value disables it
  private boolean isTimeout(){
    if(timeout <= 0){
      return false;
    }
    // This is the elapsed time since startMillis, in milliseconds, compared against the limit.
    return System.currentTimeMillis() - startMillis >= timeout;
  }

  @Override
  public Payloads sequence(Payloads head, Payloads tail) {

    PayloadSet payloadSet = new PayloadHashSet(head.size() * tail.size(), maxNumberOfPayloads);

    for (String headPayload : head) {

      for (String tailPayload : tail) {
        // The deadline is checked before every pair, so a large cross product is interrupted
        // promptly.
        if(isTimeout()){
          throw new TimeOutException();
        }
        // break leaves only the inner loop. A full set, an over-long pair or an empty head drops
        // the rest of that head's tails, and iteration moves on to the next head.
        if (payloadSet.isFull() || headPayload.length() + tailPayload.length() > maxPayloadLength || headPayload.length() == 0) {
          break;
        }
        payloadSet.add(headPayload + tailPayload);
      }
    }

    return payloadSet;
  }

}
