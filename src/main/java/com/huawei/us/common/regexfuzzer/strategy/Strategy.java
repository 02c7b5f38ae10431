/*
 * Abstract base with one payload factory per regular-expression construct: atom, character class,
 * optional, alternation, repetition and sequence. The public timeout and startMillis fields let
 * implementations bound generation time.
 */
package com.huawei.us.common.regexfuzzer.strategy;

import com.huawei.us.common.regexfuzzer.expressions.character.CharacterSet;
import com.huawei.us.common.regexfuzzer.payloads.Payloads;

public abstract class Strategy {
  /**
   * Milliseconds; a value of zero or less means no limit.
   */
  public int timeout = -1;
  /**
   * The epoch millisecond from which timeout is measured.
   */
  public long startMillis = 0;
  public abstract Payloads atom(String pattern);

  public abstract Payloads characterClass(CharacterSet characterSet, boolean inclusive);

  public abstract Payloads optional(Payloads payloads);

  public abstract Payloads option(Payloads left, Payloads right);

  public abstract Payloads repetition(Payloads elementPayloads, Payloads substitutionPayloads, int start, int end);

  public abstract Payloads sequence(Payloads left, Payloads right);

}
