/*
 * Runs one scan as two passes over the same Scan object: a hot-only pass, then a cold-only pass,
 * both feeding the caller's consumer. The hot scanner gets a wrapping consumer that forwards
 * results, heartbeats, errors and metrics unchanged but intercepts completion. On that completion
 * the Scan is reset to its original bounds and a second scanner is started with the caller's
 * consumer. Nothing runs until start is called.
 */
package org.apache.hadoop.hbase.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hbase.thirdparty.io.netty.util.Timer;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
class AsyncColdHotMergeClientScanner {


  private final Scan scan;
  private final TableName tableName;

  private final AsyncConnectionImpl conn;
  private final Timer retryTimer;
  private final long pauseNs;
  private final long pauseForCQTBENs;
  private final int maxAttempts;
  private final long scanTimeoutNs;
  private final long rpcTimeoutNs;
  private final int startLogErrorsCnt;

  /**
   * Holds the start and stop rows, with their inclusiveness, as they stood at construction after
   * null bounds were filled in, so the cold pass can scan the same range again.
   */
  private final ColdHotMergeClientScanner.ScanOptions scanCopy;

  private final AsyncClientScanner asyncClientScanner;

  /**
   * Read without the lock in onComplete as a fast path, then read again under the lock before
   * acting on it.
   */
  private volatile boolean isColdScannerCreated;

  private final Object lock = new Object();

  private final Map<String, ScannerInfo> regionScannerInfoMap = new HashMap<>();



  public AsyncColdHotMergeClientScanner(Scan scan, AdvancedScanResultConsumer consumer,
                                        TableName tableName, AsyncConnectionImpl conn, Timer retryTimer, long pauseNs,
                                        long pauseForCQTBENs,
                                        int maxAttempts, long scanTimeoutNs, long rpcTimeoutNs,
                                        int startLogErrorsCnt) {
    // Null bounds become the empty start or end row while keeping the include flags, so the
    // snapshot taken just below always has non-null rows to restore.
    if (scan.getStartRow() == null) {
      scan.withStartRow(HConstants.EMPTY_START_ROW, scan.includeStartRow());
    }
    if (scan.getStopRow() == null) {
      scan.withStopRow(HConstants.EMPTY_END_ROW, scan.includeStopRow());
    }
    this.scan = scan;
    this.scanCopy = new ColdHotMergeClientScanner.ScanOptions(scan);
    this.tableName = tableName;
    this.conn = conn;
    this.retryTimer = retryTimer;
    this.pauseNs = pauseNs;
    this.pauseForCQTBENs = pauseForCQTBENs;
    this.maxAttempts = maxAttempts;
    this.scanTimeoutNs = scanTimeoutNs;
    this.rpcTimeoutNs = rpcTimeoutNs;
    this.startLogErrorsCnt = startLogErrorsCnt;
    // The hot data is scanned first; the cold scan starts once the hot scan completes.
    scan.setAttribute("_scanscope_", ScanScope.HOT_ONLY_SCAN.toBytes());
    // The hot scanner gets the wrapping consumer rather than the caller's, so its completion
    // starts the cold pass instead of ending the caller's scan.
    this.asyncClientScanner = new AsyncClientScanner(scan, getConsumer(consumer), tableName,
            conn, retryTimer,
            pauseNs, pauseForCQTBENs,
            maxAttempts, scanTimeoutNs,
            rpcTimeoutNs, startLogErrorsCnt);
  }

  private AdvancedScanResultConsumer getConsumer(AdvancedScanResultConsumer givenConsumer) {

    // Every callback except onComplete is passed straight through, so the caller receives hot rows
    // first and then cold rows through the same consumer.
    return new AdvancedScanResultConsumer() {
      @Override
      public void onError(Throwable error) {
        givenConsumer.onError(error);
      }

      @Override
      public void onComplete() {
        boolean isColdScannerCreatedLocalRef = isColdScannerCreated;
        if (!isColdScannerCreatedLocalRef) {
          synchronized (lock) {
            isColdScannerCreatedLocalRef = isColdScannerCreated;
            if (! isColdScannerCreatedLocalRef) {
              // With a limit of zero at this point, the cold pass is skipped, the flag is set so a
              // later call does nothing, and the caller's completion is reported here.
              if (scan.getLimit() == 0) {
                isColdScannerCreated = true;
                givenConsumer.onComplete();
                return;
              }
              // The same Scan object is reused for the cold pass, so its scope, start and stop
              // rows and read point must be reset; by now the hot scan has moved the start row
              // past the rows it returned.
              scan.setAttribute("_scanscope_", ScanScope.COLD_ONLY_SCAN.toBytes());
              scan.withStartRow(scanCopy.getStartRow(), scanCopy.includeStartRow());
              scan.withStopRow(scanCopy.getStopRow(), scanCopy.includeStopRow());
              scan.resetMvccReadPoint();
              // These changes are made on the caller's own Scan object, so they stay visible on it
              // after the scan ends.
              scan.setCacheBlocks(false);
              // The cold scanner gets the caller's consumer directly, so its completion ends the
              // whole scan. HBase 2.4's AsyncClientScanner keeps its scan metrics to itself, so
              // each pass reports its own.
              AsyncClientScanner coldAsyncClientScanner = new AsyncClientScanner(scan,
                      givenConsumer, tableName,
                      conn, retryTimer,
                      pauseNs, pauseForCQTBENs,
                      maxAttempts, scanTimeoutNs,
                      rpcTimeoutNs, startLogErrorsCnt);
              coldAsyncClientScanner.start();
              return;
            }
          }
        }
      }

      @Override
      public void onNext(Result[] results, ScanController controller) {
        givenConsumer.onNext(results, controller);
      }

      @Override
      public void onHeartbeat(ScanController controller) {
        givenConsumer.onHeartbeat(controller);
      }

      @Override
      public void onScanMetricsCreated(ScanMetrics scanMetrics) {
        givenConsumer.onScanMetricsCreated(scanMetrics);
      }
    };
  }

  /**
   * Begins only the hot pass; the cold pass is started later from the hot scanner's completion
   * callback.
   */
  public void start() {
    asyncClientScanner.start();
  }
}
