/*
 * Extends the client scanner with an IndexObtainer that subclasses use to fetch rows, and ties the
 * obtainer's lifetime to the scanner's.
 */
package org.apache.hadoop.hbase.hindex.global.scan;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.RpcRetryingCallerFactory;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Client scanner whose rows come from an index table through the {@link IndexObtainer}.
 */
@InterfaceAudience.Private
public abstract class IndexClientScanner extends ClientScanner {
  protected IndexObtainer indexObtainer;

  public IndexClientScanner(IndexObtainer indexObtainer, Configuration conf, Scan scan,
      TableName tableName, ClusterConnection connection, RpcRetryingCallerFactory rpcFactory,
      RpcControllerFactory controllerFactory, ExecutorService pool, int primaryOperationTimeout)
      throws IOException {
    super(conf, scan, tableName, connection, rpcFactory, controllerFactory, pool,
        primaryOperationTimeout);
    // Set after the super constructor returns, so the field is still null while that constructor
    // runs.
    this.indexObtainer = indexObtainer;
  }

  @Override
  public void close() {
    // The obtainer is closed first, before the base scanner releases its own resources.
    indexObtainer.close();
    super.close();
  }
}
