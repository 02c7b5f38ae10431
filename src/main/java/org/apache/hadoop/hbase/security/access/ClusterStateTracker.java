package org.apache.hadoop.hbase.security.access;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKNodeTracker;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A node tracker which tracks the current state of the cluster (whether cluster is active or
 * standby).
 * If the node is not present in zk, the node is assumed to be Active state(default).
 */

@InterfaceAudience.Private
public class ClusterStateTracker extends ZKNodeTracker {
  private static final Logger LOG = LoggerFactory.getLogger(ClusterStateTracker.class);
  public static final String STANDBY = "Standby";
  public static final String ACTIVE = "Active";

  public static final byte[] STANDBY_BYTES = Bytes.toBytes(STANDBY);
  public static final byte[] ACTIVE_BYTES = Bytes.toBytes(ACTIVE);
  /** The mode znode under the base znode; not HBase's cluster-up flag (clusterStateZNode). */
  public static final String CLUSTER_MODE_ZNODE = "clustermode";
  /**
   * Read under the read lock in isClusterStateActive and written under the write lock in
   * handleNodeUpdates; start writes it without that lock.
   */
  private boolean isClusterStateActive = true;  // we initialize as active.

  private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  private final Lock r = rwl.readLock();
  private final Lock w = rwl.writeLock();

  /**
   * Instantiates a new tracker for the specified node.
   * @param watcher          zkWatcher
   * @param abortable        used to abort if a fatal error occurs
   */
  public ClusterStateTracker(ZKWatcher watcher, Abortable abortable) {
    super(watcher, ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, CLUSTER_MODE_ZNODE),
      abortable);
  }

  @Override
  public synchronized void start() {
    super.start();
    // A missing node leaves the field at its initial true, so an absent znode means Active.
    byte[] dataCurr = super.getData(true);
    if(dataCurr != null) {
      // Only data equal to STANDBY_BYTES means standby; any other content, including garbage, is
      // treated as Active.
      isClusterStateActive = (Bytes.compareTo(STANDBY_BYTES, dataCurr) != 0);
    }
    LOG.info("ClusterStateTracker started with active state={}", isClusterStateActive);
  }

  /**
   * Returns the shared constant arrays, so callers must not modify the result.
   */
  public static byte[] toByteArray(boolean isActive) {
    if (isActive) {
      return ACTIVE_BYTES;
    }
    return STANDBY_BYTES;
  }

  @Override
  public synchronized void nodeDataChanged(String path) {
    handleNodeUpdates(path);
  }

  @Override
  public synchronized void nodeCreated(String path) {
    handleNodeUpdates(path);
  }

  @Override
  public synchronized void nodeDeleted(String path) {
    handleNodeUpdates(path);

  }

  /**
   * All three watcher callbacks funnel here and rebuild the state from the current znode data
   * rather than from the event type, so a delete and a create end up consistent.
   */
  private void handleNodeUpdates(String path) {
    // Events for unrelated znodes reach every listener on the watcher and must not change the
    // state.
    if (!path.startsWith(node)) {
      return;
    }

    // Read before taking the write lock so the ZooKeeper round trip does not block readers.
    byte[] currData = super.getData(true);
    // Reading a missing node leaves no watch: watch for its creation, and read it if it is back.
    if (currData == null) {
      try {
        if (ZKUtil.watchAndCheckExists(watcher, node)) {
          currData = super.getData(true);
        }
      } catch (KeeperException e) {
        abortable.abort("Unexpected exception watching " + node, e);
      }
    }

    w.lock();
    try {
      if(null == currData){
        // node does not exist, we consider cluster as active.
        this.isClusterStateActive = true;
        return;
      }

      if (0 == Bytes.compareTo(currData, STANDBY_BYTES)) {
        this.isClusterStateActive = false;
      } else {
        isClusterStateActive = true;
      }
    } finally {
      w.unlock();
    }
  }

  public boolean isClusterStateActive(){
    r.lock();
    try {
      return isClusterStateActive;
    } finally {
      r.unlock();
    }
  }

}
