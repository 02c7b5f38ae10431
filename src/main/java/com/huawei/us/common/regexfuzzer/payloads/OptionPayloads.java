/*
 * Represents the union of two payload sources without removing duplicates. Iteration yields every
 * payload of the first source and then every payload of the second. Each call to iterator() takes
 * a fresh iterator from both sources, and the first is drained before the second is touched.
 */
package com.huawei.us.common.regexfuzzer.payloads;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class OptionPayloads implements Payloads {

  private final Payloads first, second;

  public OptionPayloads(Payloads first, Payloads second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean isEmpty() {
    return first.isEmpty() && second.isEmpty();
  }

  @Override
  public int size() {
    // The sum is taken in long so that large sources cannot wrap around; for example, two sizes of
    // Integer.MAX_VALUE report Integer.MAX_VALUE rather than a negative count.
    return (int) Math.min((long) first.size() + second.size(), Integer.MAX_VALUE);
  }

  @Override
  public Iterator<String> iterator() {
    return new OptionIterator(first, second);
  }


  @Override
  public String toString() {
    return PayloadFormatter.format(this);
  }

  private static class OptionIterator implements Iterator<String> {

    private final Iterator<String> payloadsA, payloadsB;

    OptionIterator(Payloads first, Payloads second) {
      payloadsA = first.iterator();
      payloadsB = second.iterator();
    }

    @Override
    public boolean hasNext() {
      return payloadsA.hasNext() || payloadsB.hasNext();
    }

    @Override
    public String next() {
      if (!hasNext())
        throw new NoSuchElementException();
      // The second iterator is only consulted once the first reports no more payloads, which keeps
      // the order as first-then-second.
      if (payloadsA.hasNext())
        return payloadsA.next();
      else
        return payloadsB.next();
    }

    @Override
    public void remove() {
      throw new IllegalStateException();
    }

  }
}
