/*
 * Scans a table in two phases, first the hot store and then the cold store, behind one
 * ResultScanner. The constructor tags the caller's Scan as hot-only and opens a delegate for it.
 * When that delegate returns null, createColdScanner retags the same Scan object as cold-only,
 * restores the row range saved in scanCopy and swaps in a new delegate. The swap happens once,
 * under a lock guarded by a volatile flag. close, renewLease and getScanMetrics forward to
 * whichever delegate is current.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.hindex.global.util.ScanUtil;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Scanner that first scans the hot store and, once the hot scan is exhausted,
 * replaces itself with a cold-only scan over the original row range.
 * The region scanner info map is shared between the hot and the cold scanner.
 */
@InterfaceAudience.Private
public class ColdHotMergeClientScanner implements ResultScanner {

  private final Configuration conf;
  private final Scan scanOriginal;
  /**
   * Row range captured before the hot scan runs, so the cold phase can restore it onto
   * scanOriginal.
   */
  private final ScanOptions scanCopy;
  private final TableName tableName;
  private final ClusterConnection connection;
  private final RpcRetryingCallerFactory rpcFactory;
  private final RpcControllerFactory rpcControllerFactory;
  private final ExecutorService pool;
  private final int timeout;
  private final boolean async;
  /**
   * Current delegate: the hot scanner until the swap, then the cold or empty scanner.
   */
  private ResultScanner resultScanner;
  /**
   * This will be flipped only once, when the cold scanner replaces the hot one.
   */
  private volatile boolean isColdScannerNotCreated = true;
  /**
   * Guards the hot-to-cold swap, so concurrent next calls create only one replacement scanner.
   */
  private final Object lock = new Object();

  /**
   * Scanner info per region, shared by the hot and the cold scanner.
   */
  private final Map<String, ScannerInfo> regionScannerInfoMap = new HashMap<>();
  /**
   * When true, getResultScanner never asks ScanUtil for an index scanner.
   */
  private final boolean isIndexQuery;

  public ColdHotMergeClientScanner(Configuration conf, Scan scan, TableName tableName,
      ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
      RpcControllerFactory rpcControllerFactory, ExecutorService pool,
      int timeout, boolean async, boolean isIndexQuery) throws IOException {
    this.conf = conf;
    this.scanOriginal = scan;
    // Taken before the scope attribute is set and before any scanning uses the Scan.
    this.scanCopy = new ScanOptions(scan);
    this.tableName = tableName;
    this.connection = connection;
    this.rpcFactory = rpcFactory;
    this.rpcControllerFactory = rpcControllerFactory;
    this.pool = pool;
    this.timeout = timeout;
    this.async = async;
    // This changes the caller's Scan object, which is reused later for the cold phase.
    scan.setAttribute("_scanscope_", ScanScope.HOT_ONLY_SCAN.toBytes());
    this.isIndexQuery = isIndexQuery;
    resultScanner = getResultScanner(scan, null, isIndexQuery);
  }

  @Override
  public Result next() throws IOException {
    // fetch one row at a time.
    Result next = resultScanner.next();
    // After the swap, a null from the cold scanner comes back here too; createColdScanner then
    // returns the existing delegate, so further calls keep returning its null.
    if (next == null) {
      // The hot scan is exhausted, continue with the cold scanner.
      return this.createColdScanner().next();
    }
    return next;
  }

  private ResultScanner createColdScanner() throws IOException {
    // Unlocked check is the fast path once the flag is false; the second check inside the lock
    // stops a second thread from swapping again.
    if (isColdScannerNotCreated) {
      synchronized (lock) {
        if (isColdScannerNotCreated) {
          // Edge case, if limit is zero, then we should return empty result
          if (scanOriginal.getLimit() == 0) {
            // The empty scanner keeps the hot scanner's metrics, so getScanMetrics still reports
            // the hot phase.
            ResultScanner newScanner = this.createEmptyResultScanner(resultScanner.getScanMetrics());
            this.resultScanner.close();
            this.resultScanner = newScanner;
            this.isColdScannerNotCreated = false;
            return this.resultScanner;
          }

          // Restore the original row range of the scan.
          this.scanOriginal.withStartRow(this.scanCopy.getStartRow(),
              this.scanCopy.includeStartRow())
              .withStopRow(this.scanCopy.getStopRow(),
              this.scanCopy.includeStopRow())
              .resetMvccReadPoint()
              .setCacheBlocks(false);

          // close the current hot scanner, and create a new cold store scanner
          scanOriginal.setAttribute("_scanscope_", ScanScope.COLD_ONLY_SCAN.toBytes());
          // The new scanner is opened before the old one is closed. If opening throws, the hot
          // scanner stays current and the flag stays true, so a later next tries the swap again.
          ResultScanner newScanner = this.getResultScanner(scanOriginal,
              resultScanner.getScanMetrics(), isIndexQuery);
          this.resultScanner.close();
          this.resultScanner = newScanner;
          // Cleared only after the new delegate is in place, so other threads never see the flag
          // false with the old scanner still set.
          this.isColdScannerNotCreated = false;
        }
      }
    }
    return this.resultScanner;
  }

  @Override
  public void close() {
    // After the swap this closes only the new delegate, because the hot scanner was already closed
    // then.
    this.resultScanner.close();
  }

  @Override
  public boolean renewLease() {
    return this.resultScanner.renewLease();
  }

  @Override
  public ScanMetrics getScanMetrics() {
    return this.resultScanner.getScanMetrics();
  }

  /**
   * Replacement for a zero-limit scan: next always returns null, renewLease returns false, and the
   * metrics are the hot phase's.
   */
  private ResultScanner createEmptyResultScanner(final ScanMetrics scanMetrics) {
    return new ResultScanner() {
      @Override
      public Result next() throws IOException {
        return null;
      }

      @Override
      public void close() {
      }

      @Override
      public boolean renewLease() {
        return false;
      }

      @Override
      public ScanMetrics getScanMetrics() {
        return scanMetrics;
      }
    };
  }

  /**
   * Choice order: reversed scans always get ReversedClientScanner. Otherwise, for non-system
   * tables that aren't index queries, an index scanner is used if ScanUtil returns one. Else the
   * async flag picks the prefetching or the simple scanner.
   */
  private ResultScanner getResultScanner(final Scan scan, final ScanMetrics scanMetrics,
                                         boolean isIndexQuery) throws IOException {

    if (scan.isReversed()) {

      return new ReversedClientScanner(this.conf, scan, this.tableName, this.connection,
          this.rpcFactory, this.rpcControllerFactory, this.pool, this.timeout);
    }
    if(!tableName.isSystemTable() && !isIndexQuery) {
      ResultScanner indexClientScanner = ScanUtil.constructIndexClientScanner(scan, async, connection,
              tableName, this.conf, rpcFactory, rpcControllerFactory,pool);
      // Null means no index scanner applies, so the normal scanner choice follows.
      if(indexClientScanner != null)
        return indexClientScanner;
    }
    if (this.async) {
      return new ClientAsyncPrefetchScanner(conf, scan, this.tableName, this.connection,
          this.rpcFactory, this.rpcControllerFactory, pool, timeout);
    } else {
      return new ClientSimpleScanner(conf, scan, this.tableName, this.connection,
          this.rpcFactory, this.rpcControllerFactory, pool, timeout);
    }
  }

  /**
   * Holds the start and stop rows and their inclusion flags, read once from a Scan.
   */
  static class ScanOptions {

    private final byte[] startRow;
    private final boolean includeStartRow;
    private final byte[] stopRow;
    private final boolean includeStopRow;

    public ScanOptions(Scan scan) {
      this.startRow = scan.getStartRow();
      this.includeStartRow = scan.includeStartRow();
      this.stopRow = scan.getStopRow();
      this.includeStopRow = scan.includeStopRow();
    }

    public byte[] getStartRow() {
      return startRow;
    }

    public boolean includeStartRow() {
      return includeStartRow;
    }

    public byte[] getStopRow() {
      return stopRow;
    }

    public boolean includeStopRow() {
      return includeStopRow;
    }
  }
}
