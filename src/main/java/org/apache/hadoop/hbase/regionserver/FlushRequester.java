package org.apache.hadoop.hbase.regionserver;

import java.util.List;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Request that a cache flush happen soon
 */
@InterfaceAudience.Private
public interface FlushRequester {
  /**
   * Tell the listener the cache needs to be flushed.
   * @return true if successful, false if we are low on memory
   */
  boolean requestFlush(HRegion r, FlushLifeCycleTracker tracker);

  /**
   * Tell the listener the cache needs to be flushed for the given families.
   * @param region the HRegion
   * @param tracker used to track the life cycle of this flush
   * @param families stores of region to flush.
   * @return true if successful, false if we are low on memory. Notice that, if tracker is not
   *         null, you can only consider the flush operation is finished test the return value
   *         of tracker.getLastException.
   */
  boolean requestFlush(HRegion region, List<byte[]> families,
      FlushLifeCycleTracker tracker);

  /**
   * Tell the listener the cache needs to be flushed after a delay
   * @param r the HRegion
   * @param delay after how much time should flush happen
   * @return true if successful, false if we are low on memory
   */
  boolean requestDelayedFlush(HRegion r, long delay);

  /**
   * Register a FlushRequestListener
   */
  void registerFlushRequestListener(final FlushRequestListener listener);

  /**
   * Unregister the given FlushRequestListener
   * @return true when passed listener is unregistered successfully.
   */
  boolean unregisterFlushRequestListener(final FlushRequestListener listener);

  /**
   * Sets the global memstore limit to a new size.
   */
  void setGlobalMemStoreLimit(long globalMemStoreSize);
}
