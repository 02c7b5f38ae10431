/*
 * Checks the project's copies of HBase classes through HBase code that uses them. The region
 * server's block cache template must render a section naming the cache implementation. A slow log
 * payload carrying a block-bytes-scanned count must survive protobuf serialization and be
 * converted by ProtobufUtil into an OnlineLogRecord.
 */
package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.LogEntry;
import org.apache.hadoop.hbase.client.OnlineLogRecord;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.BlockCacheFactory;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos.SlowLogResponses;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.TooSlowLog.SlowLogPayload;
import org.apache.hadoop.hbase.tmpl.regionserver.BlockCacheTmpl;
import org.junit.Test;

/** The project's copies of HBase classes, driven by HBase's own code. */
public class HBaseClassCopiesTest {
    @Test
    public void blockCacheSectionRenders() throws Exception {
        Configuration conf = HBaseConfiguration.create();
        // The cache is built from a default configuration, so its class is whatever the defaults
        // select.
        BlockCache cache = BlockCacheFactory.createBlockCache(conf);
        StringWriter out = new StringWriter();
        new BlockCacheTmpl().render(out, new CacheConfig(conf, cache), conf, cache);
        // The rendered output doubles as the failure message and must contain the cache class's
        // simple name.
        assertTrue(out.toString(), out.toString().contains(cache.getClass().getSimpleName()));
    }

    @Test
    public void slowLogRecordsWithBlockBytesScannedReadBack() throws Exception {
        SlowLogPayload payload = SlowLogPayload.newBuilder().setStartTime(1L).setProcessingTime(20)
            .setQueueTime(3).setResponseSize(400L).setClientAddress("client:1")
            .setServerClass("RSRpcServices").setMethodName("Scan").setCallDetails("Scan(...)")
            .setParam("p").setUserName("u").setRegionName("r").setType(SlowLogPayload.Type.SLOW_LOG)
            .setBlockBytesScanned(65536L).build();
        // The payload is wrapped in a SlowLogResponses and turned into bytes, the form a server
        // response carries.
        byte[] message = SlowLogResponses.newBuilder().addSlowLogPayloads(payload).build()
            .toByteArray();
        assertEquals(65536L, SlowLogResponses.parseFrom(message).getSlowLogPayloads(0)
            .getBlockBytesScanned());
        // The LogEntry names SlowLogResponses as its class and carries those bytes, which the
        // conversion must parse back into records.
        List<LogEntry> records = ProtobufUtil.toSlowLogPayloads(HBaseProtos.LogEntry.newBuilder()
            .setLogClassName(SlowLogResponses.class.getName())
            .setLogMessage(org.apache.hbase.thirdparty.com.google.protobuf.ByteString.copyFrom(message))
            .build());
        // Reading the method name back from the converted record shows the conversion parsed the
        // whole message.
        assertEquals("Scan", ((OnlineLogRecord) records.get(0)).getMethodName());
    }
}
