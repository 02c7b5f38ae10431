/*
 * Turns a character class into payloads: one single-character string for each character picked
 * from the set, stored in a list that the constructor builds once.
 */
package com.huawei.us.common.regexfuzzer.payloads;

import com.huawei.us.common.regexfuzzer.expressions.character.CharacterSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One single-character payload per character that a class picks (see CharacterSet.pick).
 */
public class CharacterPayloads implements Payloads {

  private final List<String> payloads = new ArrayList<>();

  public CharacterPayloads(CharacterSet characterSet, boolean inclusive) {
    // pick caps the count at DEFAULT_CAPACITY and, for a negated class, keeps only characters
    // below that bound; an empty inclusive set leaves the list empty.
    for (char ch : characterSet.pick(inclusive)) {
      payloads.add(String.valueOf(ch));
    }
  }

  @Override
  public Iterator<String> iterator() {
    return payloads.iterator();
  }

  @Override
  public int size() {
    return payloads.size();
  }

  @Override
  public boolean isEmpty() {
    return payloads.isEmpty();
  }
}
