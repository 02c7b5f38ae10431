/*
 * Counts region opens on a shared atomic counter and logs the time elapsed since construction once
 * the count reaches the expected total. Callers may also poll the live counter directly.
 */
package org.apache.hadoop.hbase.regionserver.handler;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class OpenRegionTimeTracker {
  private static final Logger LOG = LoggerFactory.getLogger(OpenRegionTimeTracker.class);
  /**
   * Captured when the tracker is created, so the logged time covers everything from construction
   * to the final increment.
   */
  private long startTime = EnvironmentEdgeManager.currentTime();
  private AtomicInteger counter = new AtomicInteger();
  private int totalRegionsToOpen;
  private boolean batchOpen;

  public OpenRegionTimeTracker(int totalRegionsToOpen, boolean batchOpen) {
    this.totalRegionsToOpen = totalRegionsToOpen;
    this.batchOpen = batchOpen;
  }
  public void incrementRegionOpen() {
    int currentValue = counter.addAndGet(1);
    // Equality makes the message fire once, e.g. on the 4th increment when the total is 4. A total
    // of 1 or less never logs.
    if (currentValue == totalRegionsToOpen && totalRegionsToOpen > 1) {
      LOG.info("Completed processing {}, count: {}, time taken : {} ms",
        batchOpen ? "batch region assignment" : "all region open request ", totalRegionsToOpen,
        (EnvironmentEdgeManager.currentTime() - startTime));
    }
  }

  /**
   * Returns the live counter, not a copy, so pollers see increments made by other threads.
   */
  public AtomicInteger getCounter() {
    return counter;
  }
}
