/*
 * Writes four rows with different timestamps into a table whose family carries a cold boundary,
 * then reads them back twice: once through the blocking merge scanner and once through the
 * asynchronous one. Both passes must return the current rows before the old ones. The shared
 * standalone cluster supplies the configuration and the blocking connection. The asynchronous half
 * opens its own connection and waits on a latch until the consumer reports completion or an error.
 */
package org.apache.hadoop.hbase.client;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.junit.Test;

/**
 * The merge scanners scan the hot cells of a family with a cold boundary first, then the cold ones.
 */
public class ColdHotMergeScannerTest {
    private static final byte[] F = Bytes.toBytes("f");

    @Test
    public void hotRowsThenColdRows() throws Exception {
        Configuration conf = StandaloneHBase.start();
        ClusterConnection connection = (ClusterConnection) StandaloneHBase.connection();
        TableName name = TableName.valueOf("hotcold_merge");
        // The table name is fixed, so this runs once per cluster: a second createTable for it in
        // the same JVM would throw TableExistsException.
        connection.getAdmin().createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(
            ColumnFamilyDescriptorBuilder.newBuilder(F).setValue(HotColdUtils.COLD_BOUNDARY, "3600").build()).build());
        long now = System.currentTimeMillis();
        try (Table table = connection.getTable(name)) {
            for (int i = 0; i < 4; i++) {
                // r0 and r1 get a timestamp one day (86400000 ms) in the past and r2 and r3 the
                // current time, so plain key order r0 r1 r2 r3 differs from the hot-then-cold
                // order expected below.
                table.put(new Put(Bytes.toBytes("r" + i)).addColumn(F, F, i < 2 ? now - 86400000L : now, F));
            }
        }
        // The single-thread pool serves the blocking scanner and is shut down in the finally block
        // even when the scan throws.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        StringBuilder rows = new StringBuilder();
        try (ResultScanner scanner = new ColdHotMergeClientScanner(conf, new Scan(), name, connection,
            connection.getNewRpcRetryingCallerFactory(conf), connection.getRpcControllerFactory(), pool,
            10000, false, false)) {
            for (Result r : scanner) {
                rows.append(Bytes.toString(r.getRow()));
            }
        } finally {
            pool.shutdown();
        }
        // A plain scan would give r0r1r2r3; getting r2 and r3 first shows the current rows were
        // scanned before the day-old ones.
        assertEquals("r2r3r0r1", rows.toString());

        StringBuilder asyncRows = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        try (AsyncConnection async = ConnectionFactory.createAsyncConnection(conf).get()) {
            AsyncConnectionImpl conn = (AsyncConnectionImpl) async;
            // the defaults the table applies before it starts a scan
            Scan scan = new Scan().setCaching(conn.connConf.getScannerCaching())
                .setMaxResultSize(conn.connConf.getScannerMaxResultSize());
            // The consumer appends rows in callback order; the latch below keeps the test waiting
            // until onComplete or onError fires.
            new AsyncColdHotMergeClientScanner(scan, new AdvancedScanResultConsumer() {
                @Override
                public void onNext(Result[] results, ScanController controller) {
                    for (Result r : results) {
                        asyncRows.append(Bytes.toString(r.getRow()));
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // The error is appended as text and the latch is still released, so the
                    // assertion below fails and shows the exception instead of the test hanging.
                    asyncRows.append(error);
                    done.countDown();
                }

                @Override
                public void onComplete() {
                    done.countDown();
                }
            }, name, conn, AsyncConnectionImpl.RETRY_TIMER, conn.connConf.getPauseNs(),
                conn.connConf.getPauseForCQTBENs(), conn.connConf.getMaxRetries(),
                conn.connConf.getScanTimeoutNs(), conn.connConf.getReadRpcTimeoutNs(),
                conn.connConf.getStartLogErrorsCnt()).start();
            // Waits with no timeout, so a scan that neither completes nor fails blocks the test.
            done.await();
        }
        assertEquals("r2r3r0r1", asyncRows.toString());
    }
}
