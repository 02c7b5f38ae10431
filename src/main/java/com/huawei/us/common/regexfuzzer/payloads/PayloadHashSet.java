/*
 * A HashSet of strings that refuses additions once it holds maxCapacity entries, so payload
 * generators stay bounded. The insertion paths in this class funnel through add, which is final so
 * a subclass cannot skip the cap. The bulk methods stop as soon as isFull reports true.
 */
package com.huawei.us.common.regexfuzzer.payloads;

import java.util.Collection;
import java.util.HashSet;

public class PayloadHashSet extends HashSet<String> implements PayloadSet {

  private static final long serialVersionUID = -3429292768713243882L;

  final int maxCapacity;

  public PayloadHashSet(int initialCapacity, int maxCapacity) {
    // The initial capacity is only a table-sizing hint, and clamping it to maxCapacity avoids
    // sizing for entries that could never be kept.
    super(Math.min(initialCapacity, maxCapacity));
    this.maxCapacity = maxCapacity;
  }

  public PayloadHashSet(int maxCapacity, Payloads... payloadSets) {
    // The sizing hint is the sum of all source sizes plus one; sources beyond the cap are still
    // iterated, but add rejects the extras.
    this(capacity(payloadSets),maxCapacity);
    for (Payloads payloads : payloadSets) {
      for (String payload : payloads) {
        add(payload);
      }
    }
  }

  public static PayloadSet clone(int maxCapacity, Payloads payloads) {
    return new PayloadHashSet(maxCapacity, payloads);
  }

  private static int capacity(Payloads... payloadSets) {
    int capacity = 0;
    for (Payloads payloads : payloadSets) {
      capacity += payloads.size();
    }
    return capacity+1;
  }

  @Override
  public void addAll(Payloads payloads) {
    for (String payload : payloads) {
      if (isFull()) {
        break;
      }
      add(payload);
    }
  }

  @Override
  public boolean addAll(Collection<? extends String> collection) {
    // When everything fits, the plain HashSet path is taken. Duplicates only make the real growth
    // smaller, so this check never lets the set pass maxCapacity.
    if (collection.size() + size() <= maxCapacity) {
      return super.addAll(collection);
    }

    boolean changed = false;
    for (String s : collection) {
      if (isFull()) {
        break;
      }
      // changed records whether any string was new, matching the result contract of
      // Collection.addAll.
      changed |= add(s);
    }
    return changed;
  }

  @Override
  public final boolean add(String payload) {
    if (!isFull())
      return super.add(payload);
    return false;
  }

  @Override
  public boolean isFull() {
    return size() >= maxCapacity;
  }
}
