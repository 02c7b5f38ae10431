package org.apache.hadoop.hbase.shaded.org.apache.zookeeper.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.Quotas;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.StatsTrack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quota checks for the prep stage: limits and stats are read from the limit and stats child nodes
 * under /zookeeper/quota, or from the latest pending change record for that quota path.
 */
public class QuotaHelper {
	private static final Logger LOG=LoggerFactory.getLogger(QuotaHelper.class);

    /**
     * The quota values are refused; path is the quota path, bytes and count the usage found. Clients
     * see BADARGUMENTS, as for every quota error below.
     */
    public static class InvalidQuotaValsException extends KeeperException.BadArgumentsException {
        public InvalidQuotaValsException(String path, long bytes, long count) {
            super(path);
        }
    }

    /** The quota path is refused: the root, or nested in or above another quota. */
    public static class InvalidQuotaPathException extends KeeperException.BadArgumentsException {
        public InvalidQuotaPathException(String path) {
            super(path);
        }
    }

    /** The change would take the quota's node count past its limit. */
    public static class NumberQuotaExceedException extends KeeperException.BadArgumentsException {
        public NumberQuotaExceedException(String path) {
            super(path);
        }
    }

    /** The change would take the quota's data size past its limit. */
    public static class ByteQuotaExceedException extends KeeperException.BadArgumentsException {
        public ByteQuotaExceedException(String path) {
            super(path);
        }
    }
	
    static final String CHECK_NUMBER_QUOTA = "zookeeper.enforce.number.quota";
    static final String CHECK_BYTES_QUOTA = "zookeeper.enforce.byte.quota";
    /**
     * Boolean.getBoolean is false unless the system property is exactly "true" (case ignored), so
     * enforcement is off by default and is read once at class load.
     */
    static boolean checkNumberQuota = Boolean.getBoolean(CHECK_NUMBER_QUOTA);
    static boolean checkBytesQuota = Boolean.getBoolean(CHECK_BYTES_QUOTA);
    
    static {
        if (checkNumberQuota) {
            LOG.info("zookeeper.enforce.number.quota==\"true\", will check nodes number quota when create node");
        } else {
            LOG.info("zookeeper.enforce.number.quota==\"false\", will not check nodes number quota when create node");
        }

        if (checkBytesQuota) {
            LOG.info("zookeeper.enforce.byte.quota==\"true\", will check data size quota when create node or set data");
        } else {
            LOG.info("zookeeper.enforce.byte.quota==\"false\", will not check data size quota when create node or set data");
        }
    }
    
    /**
     * Rejects a new quota whose limit is below what the subtree already holds, or any value below
     * -2; -1 and -2 skip the existing-usage comparison.
     */
    static void validateQuotaSize(ZooKeeperServer zks, String quotaPath, String nodePath,
                                  long bytes, long numNodes, long sessionId)
    	throws InvalidQuotaValsException {
    	StatsTrack quotaStats = new StatsTrack();
    	quotaStats.setBytes(0L);
    	quotaStats.setCount(0);
    	// make sure the existing data size and node count of the subtree do not exceed the new quota
    	getStats(zks.getZKDatabase().dataTree, nodePath, quotaStats);
    	// A limit of 10 nodes on a subtree that already has 12 fails here; a negative limit skips
    	// its half of the check.
    	if ((numNodes > -1L && quotaStats.getCount() > numNodes) ||
            (bytes > -1L && quotaStats.getBytes() > bytes)) {
    		LOG.info("Invalid quota size: bytes = {}, count = {} for path {} " +
                    "with connectionid 0x{}, reason: quota limit can not less than existing stats",
                    bytes, numNodes, quotaPath, Long.toHexString(sessionId));
    		LOG.info("Current quota stats is: bytes={},count={}", quotaStats.getBytes(), quotaStats.getCount());
    		throw new InvalidQuotaValsException(quotaPath, quotaStats.getBytes(), quotaStats.getCount());
    	}
    	//the bytes and numNodes should bigger than or equal to -2
    	if (bytes < -2L || numNodes < -2L) {
    		LOG.info("Invalid quota size: bytes = {}, count = {} for path {} " +
    					"with session 0x{}, reason: quota limit can not less than -2",
    				bytes, numNodes, quotaPath, Long.toHexString(sessionId));
    		throw new InvalidQuotaValsException(quotaPath, quotaStats.getBytes(), quotaStats.getCount());
    	}
    }
    /**
     * Adds the diffs to the nearest quota's pending stats and queues a new record stamped with
     * zxid, so later requests in the same batch see the updated totals before they are applied.
     */
    static void checkQuota(PrepRequestProcessor prepRP, String path, int numberDiff, long bytesDiff, long zxid)
    																throws KeeperException {
    	String quotaPath = prepRP.zks.getZKDatabase().getDataTree().getMaxPrefixWithQuota(path);
    	// A path under no quota costs nothing to check.
    	if (quotaPath == null || "".equals(quotaPath)) {
    		return;
    	}
    	quotaPath = Quotas.quotaZookeeper + quotaPath;
    	// find the limit and count stats of the quota node
    	// change the last quota change record
    	StandInZooKeeperServer.QuotaChangeRecord quotaRecord = getRecordForQuota(prepRP, quotaPath);
    	if (quotaRecord != null) {
    		long numberStats = quotaRecord.quotaStats.getCount();
        	long numberLimit = quotaRecord.quotaLimit.getCount();
        	long bytesStats = quotaRecord.quotaStats.getBytes();
        	long bytesLimit = quotaRecord.quotaLimit.getBytes();
        	if (numberLimit > -1L && checkNumberQuota 
        			&& numberDiff > 0 && (numberStats + numberDiff > numberLimit)) {
        		throw new NumberQuotaExceedException(path);
        	}
        	if (bytesLimit > -1L && checkBytesQuota
        			&& bytesDiff >= 0 && (bytesStats + bytesDiff > bytesLimit)) {
        		throw new ByteQuotaExceedException(path);
        	}
        	// The stored record is copied rather than changed in place, so records already in
        	// outstandingChanges keep their own stats.
        	quotaRecord = quotaRecord.duplicate(zxid);
        	quotaRecord.quotaStats.setCount((int) (numberStats + numberDiff));
        	quotaRecord.quotaStats.setBytes(bytesStats + bytesDiff);
        	addChangeRecordForQuota(prepRP.zks, quotaRecord);
    	}
    }
    /**
     * Both collections are updated under the same lock so a record is never in one and missing
     * from the other.
     */
    static void addChangeRecordForQuota(ZooKeeperServer zks, StandInZooKeeperServer.QuotaChangeRecord c) {
        synchronized (zks.outstandingChanges) {
            zks.outstandingChanges.add(c);
            outstandingChangesForQuota(zks).put(c.path, c);
        }
    }
    
    /**
     * Returns null when the path has no limit node. Once a limit node is found, the stats node
     * must exist as well.
     */
    static StandInZooKeeperServer.QuotaChangeRecord getRecordForQuota(PrepRequestProcessor prepRP, String quotaPath)
    		throws KeeperException.NoNodeException {
    	StandInZooKeeperServer.QuotaChangeRecord lastChange;
    	synchronized (prepRP.zks.outstandingChanges) {
    		 lastChange = outstandingChangesForQuota(prepRP.zks).get(quotaPath);
    		 if (lastChange == null) {
    			 DataNode limitNode = prepRP.zks.getZKDatabase().getNode(quotaPath + "/" + Quotas.limitNode);
    			 if (limitNode != null) {
    				 DataNode statNode = prepRP.zks.getZKDatabase().getNode(quotaPath + "/" + Quotas.statNode);
    				 if (statNode == null) {
    					 throw new KeeperException.NoNodeException(quotaPath + "/" + Quotas.statNode);
    				 }
    				 // A zxid of -1 marks a record built from the committed tree rather than from
    				 // a pending change.
    				 lastChange = new StandInZooKeeperServer.QuotaChangeRecord(-1L, quotaPath, 
    						 new StatsTrack(new String(limitNode.data, StandardCharsets.UTF_8)),
    						 new StatsTrack(new String(statNode.data, StandardCharsets.UTF_8)));
    			 }
    		 }
    	}
    	return lastChange;
    }
    
    /**
     * The checks run in order: the node exists, the path is not the quota root, no overlap with
     * pending quota records, no quota below the path, no quota above it.
     */
    static void validateQuotaPath(PrepRequestProcessor prepRP, 
    							  String quotaPath, String nodePath, long sessionId)
    				throws InvalidQuotaPathException, KeeperException.NoNodeException {
    	
    	// check the nodePath exists
    	try {
    		checkNodeExists(prepRP.zks, nodePath);
    	} catch (KeeperException.NoNodeException e) {
    		LOG.info("Invalid quota path {} with connectionid 0x{}, "
    				+ "reason: can not set quota for node which does not exist",
                    nodePath, sessionId);
    		throw new KeeperException.NoNodeException(quotaPath);
    	}
    	// check the quotaPath is not root quota path
    	if (Quotas.quotaZookeeper.equals(quotaPath)) {
    		LOG.info("Invalid quota path {} with connectionid 0x{}, reason: can not set quota for root",
    				quotaPath, Long.toHexString(sessionId));
    		throw new InvalidQuotaPathException(quotaPath);
    	}
    	// check there is parent or child that already has quota
    	synchronized (prepRP.zks.outstandingChanges) {
    		if (outstandingChangesForQuota(prepRP.zks).containsKey(quotaPath)) {
    			// A pending record for the same path means a quota is being updated, not newly
    			// nested, so the overlap checks are skipped.
    			return;
    		}
    		for (String existingQuota : outstandingChangesForQuota(prepRP.zks).keySet()) {
    			// Compared up to a path separator, so "/a" matches "/a/b" but not "/ab".
    			if ((quotaPath + "/").startsWith(existingQuota + "/")
    					|| (existingQuota + "/").startsWith(quotaPath + "/")) {
    				LOG.info("Invalid quota path {} with connectionid 0x{}, "
    						+ "reason: there is parent or child that already has quota",
    						quotaPath, Long.toHexString(sessionId));
    				throw new InvalidQuotaPathException(quotaPath);
    			}
    		}
    	}
    	// check the children of quotaPath which is not zookeeper_* already has quota
    	try {
            List<String> children = prepRP.zks.getZKDatabase().getChildren(quotaPath, null, null);
            for (String child : children) {
                // Any child not named zookeeper_* is a deeper quota subtree.
                if (!child.startsWith("zookeeper_")) {
                	LOG.info("Invalid quota path {} with connectionid 0x{}, "
        					+ "reason: there is child that already has quota",
        					quotaPath, Long.toHexString(sessionId));
                    throw new InvalidQuotaPathException(quotaPath);
                }
            }
        } catch (KeeperException.NoNodeException ne) {
        	// ignore it
        }
    	// check each parent of quotaPath for an existing quota; a missing or empty
    	// parent means this is the first quota set on this path
    	String[] splits = quotaPath.substring(Quotas.quotaZookeeper.length(), 
    										  quotaPath.lastIndexOf("/")).split("/");
    	List<String> children;
    	String parentQuotaPath = Quotas.quotaZookeeper;
    	for (String str : splits) {
    		if (str.length() == 0) {
    			continue;
    		}
    		parentQuotaPath += "/" + str;
    		
    		try {
        		children = prepRP.zks.getZKDatabase().getChildren(parentQuotaPath, null, null);
        	} catch (KeeperException.NoNodeException ne) {
    			LOG.debug("child removed during quota check", ne);
                // If a level is missing, nothing deeper can hold a quota.
                return;
        	}
    		// An empty level has no limit node and no deeper path to follow.
    		if (0 == children.size()) {
                return;
            }
    		for (String child: children) {
    			LOG.info("child: "+child);
                // A zookeeper_* child at an ancestor level means that ancestor already carries a
                // quota.
                if (child.startsWith("zookeeper_")) {
                    LOG.info("Invalid quota path {} with connectionid 0x{}, "
        					+ "reason: there is parent that already has quota",
        					quotaPath, Long.toHexString(sessionId));
                	throw new InvalidQuotaPathException(quotaPath);
                }
            }
    	}
    }
    
    /**
     * Returns 0 both for a missing node and for a node with null data.
     */
    static long getDataLength(ZooKeeperServer zks, String path) {
		DataNode n = zks.getZKDatabase().getDataTree().getNode(path);
		return n==null ? 0 : (n.data == null ? 0 : n.data.length);
	}

    /**
     * The server keeps the latest pending quota record of each quota path beside its outstanding
     * changes, under the same lock.
     */
    private static Map<String, StandInZooKeeperServer.QuotaChangeRecord> outstandingChangesForQuota(
            ZooKeeperServer zks) {
        return ((StandInZooKeeperServer) zks).outstandingChangesForQuota;
    }

    /**
     * Throws NoNodeException unless the node exists, counting pending changes first.
     */
    private static void checkNodeExists(ZooKeeperServer zks, String path) throws KeeperException.NoNodeException {
        synchronized (zks.outstandingChanges) {
            ZooKeeperServer.ChangeRecord lastChange = zks.outstandingChangesForPath.get(path);
            if (lastChange == null ? zks.getZKDatabase().getNode(path) == null : lastChange.stat == null) {
                throw new KeeperException.NoNodeException(path);
            }
        }
    }

    /**
     * Adds the node count and data size of the subtree at path, the node itself included.
     */
    private static void getStats(DataTree tree, String path, StatsTrack stats) {
        DataNode node = tree.getNode(path);
        if (node == null) {
            return;
        }
        String[] children;
        synchronized (node) {
            stats.setCount(stats.getCount() + 1);
            stats.setBytes(stats.getBytes() + (node.data == null ? 0 : node.data.length));
            children = node.getChildren().toArray(new String[0]);
        }
        for (String child : children) {
            getStats(tree, path + "/" + child, stats);
        }
    }
}
