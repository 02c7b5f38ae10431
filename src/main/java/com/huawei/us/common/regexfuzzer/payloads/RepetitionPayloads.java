/*
 * Generates an element's payloads repeated each number of times from start through end. For each
 * count, the iterator walks all element payloads and emits each one repeated start+count times.
 * After the last element of a round, or right after emitting an empty string, it restarts the
 * element iterator and raises the count.
 */
package com.huawei.us.common.regexfuzzer.payloads;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RepetitionPayloads implements Payloads {

  private final Payloads payloads;
  private final int start;
  private final int end;

  public RepetitionPayloads(Payloads payloads, int start, int end) {
    this.start = start;
    this.payloads = payloads;
    this.end = end;
  }

  @Override
  public Iterator<String> iterator() {
    return new RepetitionIterator(payloads, start, end);
  }

  @Override
  public int size() {
    // Each count from start through end yields every element; a count of zero yields one "".
    int elements = payloads.size();
    // For example, 3 elements with start 0 and end 2 give 3 counts × 3 = 9, minus 2 because count
    // zero collapses to a single "", so 7.
    long size = (end - start + 1L) * elements - (start == 0 ? Math.max(elements - 1, 0) : 0);
    return (int) Math.min(Integer.MAX_VALUE, size);
  }

  @Override
  public boolean isEmpty() {
    // Reports empty only for the 0..0 range, whatever the element payloads hold.
    return start == 0 && end == 0;
  }

  @Override
  public String toString() {
    return PayloadFormatter.format(this);
  }

  private static class RepetitionIterator implements Iterator<String> {

    private final Payloads payloads;
    private final int start;
    private final int end;

    private Iterator<String> elements;

    /**
     * The number of rounds finished so far; the current repetition count is start + count.
     */
    private int count;


    RepetitionIterator(Payloads payloads, int start, int end) {
      this.start = start;
      this.end = end;
      this.payloads = payloads;
      this.elements = payloads.iterator();
      count = 0;
    }

    @Override
    public String next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }

      String elementPayload = elements.next();
      StringBuilder payloadBuilder = new StringBuilder(start + count);
      for (int i = 0; i < start + count; i++) {
        payloadBuilder.append(elementPayload);
      }

      // A zero-length result ends the round early. With start 0, one "" is emitted before moving
      // to count 1. The same happens when an element payload is itself "".
      if (!elements.hasNext() || payloadBuilder.length() == 0) {
        elements = payloads.iterator();
        count++;
      }
      return payloadBuilder.toString();
    }

    @Override
    public boolean hasNext() {
      // Iteration ends once start+count passes end. An element source with no payloads yields
      // nothing.
      return elements.hasNext() && start + count <= end;
    }

    @Override
    public void remove() {
      throw new IllegalStateException();
    }
  }
}
