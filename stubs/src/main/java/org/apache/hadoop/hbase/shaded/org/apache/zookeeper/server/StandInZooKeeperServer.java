/*
 * Stand-in for the modified ZooKeeper server that SystemReservedPathHelper, QuotaHelper and
 * OpStats were written for: the stock server of the relocated ZooKeeper 3.5.7 with
 * - a prep request processor that calls the reserved path check (only the super user passes) and
 *   the quota checks before a create, delete, setData or setACL is prepared, and validates a
 *   quota when its zookeeper_limits node is written;
 * - the pending quota records of the modified server (QuotaChangeRecord, outstandingChangesForQuota),
 *   dropped once their transaction is applied or rolled back;
 * - the root node's ACL from zookeeper.root.node.permission;
 * - OpStats per operation fed by the final request processor, reported with the quotas (QuotaStats)
 *   and the tree's usage (ZNodeUsage) through JMX, as "Stats" under the server's bean.
 * Start: StandInZooKeeperServer <port> <dataDir> (see README).
 */
package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.shaded.org.apache.jute.Record;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.Quotas;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.StatsTrack;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.ZooDefs.OpCode;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.QuotaStats;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.Time;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.common.ZNodeUsage;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.jmx.MBeanRegistry;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.jmx.OpStats;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.jmx.ZKMBeanInfo;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.proto.CreateRequest;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.proto.CreateTTLRequest;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.proto.DeleteRequest;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.proto.SetACLRequest;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.proto.SetDataRequest;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server.persistence.FileTxnSnapLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInZooKeeperServer extends ZooKeeperServer {
    private static final Logger LOG = LoggerFactory.getLogger(StandInZooKeeperServer.class);

    /** Latest pending quota record per quota path, guarded by outstandingChanges. */
    final Map<String, QuotaChangeRecord> outstandingChangesForQuota = new HashMap<>();

    private final Map<String, OpStats> opStats = new ConcurrentHashMap<>();

    private StatsBean statsBean;

    public StandInZooKeeperServer(File dataDir) throws IOException {
        this(new FileTxnSnapLog(dataDir, dataDir));
    }

    private StandInZooKeeperServer(FileTxnSnapLog txnLog) {
        super(txnLog, DEFAULT_TICK_TIME, -1, -1, new ZKDatabase(txnLog) {
            @Override
            public DataTree createDataTree() {
                DataTree tree = super.createDataTree();
                tree.getNode("").acl = SystemReservedPathHelper.getRootNodeACL(tree.getReferenceCountedAclCache());
                return tree;
            }
        });
    }

    /**
     * Starts a server on this machine's loopback address; port 0 takes a free port.
     */
    public static ServerCnxnFactory start(int port, File dataDir) throws IOException, InterruptedException {
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 60);
        factory.startup(new StandInZooKeeperServer(dataDir));
        return factory;
    }

    public static void main(String[] args) throws Exception {
        ServerCnxnFactory factory = start(Integer.parseInt(args[0]), new File(args[1]));
        LOG.info("Stand-in ZooKeeper server is serving on port {}", factory.getLocalPort());
        factory.join();
    }

    @Override
    protected void setupRequestProcessors() {
        SyncRequestProcessor syncProcessor = new SyncRequestProcessor(this, new FinalProcessor());
        syncProcessor.start();
        PrepProcessor prepProcessor = new PrepProcessor(syncProcessor);
        prepProcessor.start();
        firstProcessor = prepProcessor;
    }

    @Override
    protected void registerJMX() {
        super.registerJMX();
        try {
            statsBean = new StatsBean();
            MBeanRegistry.getInstance().register(statsBean, jmxServerBean);
        } catch (Exception e) {
            LOG.warn("Failed to register the stats with JMX", e);
            statsBean = null;
        }
    }

    @Override
    protected void unregisterJMX() {
        if (statsBean != null) {
            MBeanRegistry.getInstance().unregister(statsBean);
        }
        super.unregisterJMX();
    }

    /**
     * Pending node count and data size of a quota path, with its limit.
     */
    static class QuotaChangeRecord extends ChangeRecord {
        final StatsTrack quotaLimit;
        final StatsTrack quotaStats;

        QuotaChangeRecord(long zxid, String path, StatsTrack quotaLimit, StatsTrack quotaStats) {
            super(zxid, path, null, 0, null);
            this.quotaLimit = quotaLimit;
            this.quotaStats = quotaStats;
        }

        @Override
        QuotaChangeRecord duplicate(long zxid) {
            return new QuotaChangeRecord(zxid, path, new StatsTrack(quotaLimit.toString()),
                new StatsTrack(quotaStats.toString()));
        }
    }

    private class PrepProcessor extends PrepRequestProcessor {
        PrepProcessor(RequestProcessor nextProcessor) {
            super(StandInZooKeeperServer.this, nextProcessor);
        }

        @Override
        protected void pRequest2Txn(int type, long zxid, Request request, Record record, boolean deserialize)
                throws KeeperException, IOException, RequestProcessorException {
            // Session requests carry no record; the others are read here once, for the checks.
            if (deserialize && record != null) {
                ByteBufferInputStream.byteBuffer2Record(request.request, record);
                deserialize = false;
            }
            if (record instanceof CreateRequest) {
                CreateRequest create = (CreateRequest) record;
                checkCreate(request, create.getPath(), create.getData(), zxid);
            } else if (record instanceof CreateTTLRequest) {
                CreateTTLRequest create = (CreateTTLRequest) record;
                checkCreate(request, create.getPath(), create.getData(), zxid);
            } else if (type == OpCode.delete) {
                String path = ((DeleteRequest) record).getPath();
                checkReservedPath(request, path);
                QuotaHelper.checkQuota(this, path, -1, -QuotaHelper.getDataLength(zks, path), zxid);
            } else if (type == OpCode.setData) {
                SetDataRequest setData = (SetDataRequest) record;
                checkReservedPath(request, setData.getPath());
                checkQuotaLimits(request, setData.getPath(), setData.getData());
                QuotaHelper.checkQuota(this, setData.getPath(), 0,
                    length(setData.getData()) - QuotaHelper.getDataLength(zks, setData.getPath()), zxid);
            } else if (type == OpCode.setACL) {
                checkReservedPath(request, ((SetACLRequest) record).getPath());
            }
            super.pRequest2Txn(type, zxid, request, record, deserialize);
        }

        private void checkCreate(Request request, String path, byte[] data, long zxid) throws KeeperException {
            checkReservedPath(request, path);
            checkQuotaLimits(request, path, data);
            QuotaHelper.checkQuota(this, path, 1, length(data), zxid);
        }

        private void checkReservedPath(Request request, String path) throws KeeperException {
            try {
                SystemReservedPathHelper.checkSystemReservedPath(path, request.sessionId);
            } catch (SystemReservedPathHelper.SystemReservedPathException e) {
                try {
                    SystemReservedPathHelper.checkSuperuser(request.authInfo);
                } catch (KeeperException.NoAuthException notSuperuser) {
                    throw e;
                }
            }
        }

        /**
         * Writing a quota's limit node sets that quota, so its path and values are checked.
         */
        private void checkQuotaLimits(Request request, String path, byte[] data) throws KeeperException {
            String limitSuffix = "/" + Quotas.limitNode;
            if (path.startsWith(Quotas.quotaZookeeper + "/") && path.endsWith(limitSuffix)) {
                String quotaPath = path.substring(0, path.length() - limitSuffix.length());
                String nodePath = quotaPath.substring(Quotas.quotaZookeeper.length());
                StatsTrack limit = new StatsTrack(data == null ? null : new String(data, StandardCharsets.UTF_8));
                QuotaHelper.validateQuotaPath(this, quotaPath, nodePath, request.sessionId);
                QuotaHelper.validateQuotaSize(zks, quotaPath, nodePath, limit.getBytes(), limit.getCount(),
                    request.sessionId);
            }
        }

        @Override
        void rollbackPendingChanges(long zxid, Map<String, ChangeRecord> pendingChangeRecords) {
            super.rollbackPendingChanges(zxid, pendingChangeRecords);
            synchronized (outstandingChanges) {
                // The rolled back quota records are gone from outstandingChanges; the latest one
                // left per quota path counts again.
                outstandingChangesForQuota.clear();
                for (ChangeRecord change : outstandingChanges) {
                    if (change instanceof QuotaChangeRecord) {
                        outstandingChangesForQuota.put(change.path, (QuotaChangeRecord) change);
                    }
                }
            }
        }
    }

    private static int length(byte[] data) {
        return data == null ? 0 : data.length;
    }

    private class FinalProcessor extends FinalRequestProcessor {
        FinalProcessor() {
            super(StandInZooKeeperServer.this);
        }

        @Override
        public void processRequest(Request request) {
            OpStats stats = opStats.computeIfAbsent(Request.op2String(request.type), op -> new OpStats());
            stats.incrementPacketsReceived();
            super.processRequest(request);
            stats.updateLatency(request, Time.currentElapsedTime());
            if (request.cnxn != null) {
                stats.incrementPacketsSent();
            }
            if (request.getHdr() != null) {
                long zxid = request.getHdr().getZxid();
                synchronized (outstandingChanges) {
                    // Once applied, the change is counted in the quota's stats node.
                    outstandingChangesForQuota.values().removeIf(change -> change.zxid <= zxid);
                }
            }
        }
    }

    /**
     * What the server reports through JMX.
     */
    public interface StatsMXBean {
        Map<String, OpStats> getOpStats();

        Map<String, QuotaStats> getQuotaStats();

        ZNodeUsage getZNodeUsage();
    }

    private class StatsBean implements StatsMXBean, ZKMBeanInfo {
        @Override
        public String getName() {
            return "Stats";
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Map<String, OpStats> getOpStats() {
            return new TreeMap<>(opStats);
        }

        @Override
        public Map<String, QuotaStats> getQuotaStats() {
            Map<String, QuotaStats> quotas = new TreeMap<>();
            collectQuotas(getZKDatabase().getDataTree(), Quotas.quotaZookeeper, quotas);
            return quotas;
        }

        @Override
        public ZNodeUsage getZNodeUsage() {
            DataTree tree = getZKDatabase().getDataTree();
            return new ZNodeUsage(tree.getNodeCount(), tree.approximateDataSize());
        }
    }

    private static void collectQuotas(DataTree tree, String path, Map<String, QuotaStats> quotas) {
        DataNode node = tree.getNode(path);
        if (node == null) {
            return;
        }
        String[] children;
        synchronized (node) {
            children = node.getChildren().toArray(new String[0]);
        }
        for (String child : children) {
            if (Quotas.limitNode.equals(child)) {
                quotas.put(path.substring(Quotas.quotaZookeeper.length()), new QuotaStats(
                    statsTrack(tree, path + "/" + Quotas.limitNode), statsTrack(tree, path + "/" + Quotas.statNode)));
            } else if (!child.startsWith("zookeeper_")) {
                collectQuotas(tree, path + "/" + child, quotas);
            }
        }
    }

    private static StatsTrack statsTrack(DataTree tree, String path) {
        DataNode node = tree.getNode(path);
        return new StatsTrack(node == null ? null : new String(node.data, StandardCharsets.UTF_8));
    }
}
