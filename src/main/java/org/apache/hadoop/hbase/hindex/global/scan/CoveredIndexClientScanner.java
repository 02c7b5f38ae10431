/*
 * A client scanner over an index whose rows come from the index obtainer: next returns whatever
 * indexObtainer.transformIndexResultToDataResult produces instead of reading through a scanner
 * callable. Construction and close go straight to IndexClientScanner.
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScannerCallable;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class CoveredIndexClientScanner extends IndexClientScanner {
  public CoveredIndexClientScanner(IndexObtainer indexObtainer, Configuration conf, Scan scan,
      TableName tableName, ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
      RpcControllerFactory controllerFactory, ExecutorService pool, int primaryOperationTimeout)
      throws IOException {
    super(indexObtainer, conf, scan, tableName, connection, rpcFactory,
        controllerFactory, pool, primaryOperationTimeout);
  }

  /**
   * Answers false to the base class's start-key hook.
   */
  @Override
  protected boolean setNewStartKey() {
    return false;
  }

  /**
   * Supplies no scanner callable, since next builds results through the obtainer.
   */
  @Override
  protected ScannerCallable createScannerCallable() {
    return null;
  }

  @Override
  public Result next() throws IOException {
   // Each call yields the obtainer's next converted result; the obtainer also decides how the end
   // of the scan is signalled.
   return this.indexObtainer.transformIndexResultToDataResult();
  }

  @Override
  public void close() {
    super.close();
  }
}
