/*
 * Concatenates payloads from two sources by pairing them in lockstep, not as a nested cross
 * product. Each output joins the next head payload with the next tail payload, restarting
 * whichever source has run out. The number of outputs is fixed by size().
 */
package com.huawei.us.common.regexfuzzer.payloads;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SequencePayloads implements Payloads {

  private final Payloads head;
  private final Payloads tail;

  public SequencePayloads(Payloads head, Payloads tail) {
    this.head = head;
    this.tail = tail;
  }

  @Override
  public Iterator<String> iterator() {
    return new SequenceIterator(head, tail, size());
  }

  @Override
  public int size() {

    // A zero-sized side would make the product zero, so the other side's size is used and its
    // payloads are emitted alone.
    if (head.size() == 0)
      return tail.size();
    if (tail.size() == 0)
      return head.size();

    // Multiplying in long prevents wrap-around. For example, 2 heads and 3 tails give 6 outputs:
    // ax, by, az, bx, ay, bz for heads a,b and tails x,y,z.
    return (int) Math.min(Integer.MAX_VALUE, (long) head.size() * tail.size());
  }

  @Override
  public boolean isEmpty() {
    return head.isEmpty() && tail.isEmpty();
  }

  @Override
  public String toString() {
    return PayloadFormatter.format(this);
  }

  /**
   * Advances both iterators in step, restarting whichever runs out, and stops after size()
   * payloads.
   */
  private static class SequenceIterator implements Iterator<String> {

    private final Payloads head;
    private final Payloads tail;

    int size;

    int count = 0;

    private Iterator<String> heads;
    private Iterator<String> tails;

    SequenceIterator(Payloads head, Payloads tail, int size) {
      this.head = head;
      this.tail = tail;
      this.heads = head.iterator();
      this.tails = tail.iterator();
      this.size = size;
    }

    @Override
    public boolean hasNext() {
      // Because sources restart on exhaustion, count < size is what actually ends iteration when
      // both sides have payloads.
      return (heads.hasNext() || tails.hasNext()) && count < size;
    }

    @Override
    public void remove() {
      throw new IllegalStateException();
    }

    @Override
    public String next() {
      if (!hasNext())
        throw new NoSuchElementException();

      if (!heads.hasNext()) {
        this.heads = this.head.iterator();
      }

      if (!tails.hasNext()) {
        this.tails = this.tail.iterator();
      }
      StringBuilder payload = new StringBuilder();
      // These guards let a side with no payloads contribute nothing instead of throwing.
      if (heads.hasNext()) {
        payload.append(heads.next());
      }
      if (tails.hasNext()) {
        payload.append(tails.next());
      }
      count++;
      return payload.toString();
    }
  }
}
