/*
 * Mirrors the comma-separated cluster ids held in one child znode of the base znode into an
 * in-memory set that isForbidden checks. start registers the listener and reads the node if it
 * exists. The created and data-changed callbacks re-read it, and the deleted callback clears the
 * set. Each read re-arms a watch through getDataAndWatch or watchAndCheckExists, so later changes
 * keep arriving. The set is swapped whole into a volatile field, so readers need no lock.
 */
package org.apache.hadoop.hbase.regionserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A zookeeper listener for the forbidden replication cluster ids znode which reloads into the
 * region server the cluster ids that will not be replicated to this cluster.
 */
@InterfaceAudience.Private
public class ForbiddenReplicationClusterIdsTracker extends ZKListener {

  private static final Logger LOG =
      LoggerFactory.getLogger(ForbiddenReplicationClusterIdsTracker.class);

  /** Child of the base znode; its data is the forbidden cluster ids, comma separated. */
  public static final String FORBIDDEN_CLUSTER_IDS_ZNODE = "forbidden-replication-clusterids";

  protected final String node;
  private final RegionServerServices server;
  /**
   * Empty until the first successful read, so isForbidden answers false before then.
   */
  private volatile Set<String> forbiddenClusterIds = Collections.emptySet();

  public ForbiddenReplicationClusterIdsTracker(ZKWatcher watcher, Abortable abortable) {
    super(watcher);
    // The Abortable passed in must be a RegionServerServices, or construction fails with
    // ClassCastException.
    this.server = (RegionServerServices) abortable;
    this.node = ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, FORBIDDEN_CLUSTER_IDS_ZNODE);
  }

  /**
   * Starts the watch on the forbidden replication cluster ids znode.
   */
  public void start() {
    // Registering before setting the watch lets events fired right after the existence check reach
    // nodeCreated or nodeDataChanged.
    watcher.registerListener(this);
    try {
      if (ZKUtil.watchAndCheckExists(watcher, node)) {
        getClusterIdsFromZooKeeper();
      } else {
        LOG.info("Znode {} doesn't exist.", node);
      }
    } catch (KeeperException e) {
      // On failure the set stays as it was, which is empty at startup.
      LOG.error("Exception occurred while initializing ForbiddenReplicationClusterIdsTracker", e);
    }
  }

  @Override
  public void nodeCreated(String path) {
    if (path.equals(node)) {
      getClusterIdsFromZooKeeper();
    }
  }

  @Override
  public void nodeDataChanged(String path) {
    if (path.equals(node)) {
      getClusterIdsFromZooKeeper();
    }
  }

  @Override
  public void nodeDeleted(String path) {
    try {
      if (path.equals(node)) {
        // Re-arms an existence watch so that recreating the node triggers nodeCreated and a fresh
        // read.
        ZKUtil.watchAndCheckExists(watcher, path);
        refreshClusterIdList(null);
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while setting watcher", e);
    }
  }

  private void getClusterIdsFromZooKeeper() {
    try {
      byte[] data = ZKUtil.getDataAndWatch(watcher, node);
      refreshClusterIdList(data);
    } catch (KeeperException ke) {
      // A failed read leaves the previous set in place.
      LOG.error("Exception occurred while reading znode {}", node, ke);
    }
  }

  private void refreshClusterIdList(byte[] data) {
    reloadForbiddenReplicationClusterIds(data);
  }

  private void reloadForbiddenReplicationClusterIds(byte[] data) {
    // For data "id1, id2", splitting on commas and trimming yields {"id1", "id2"}. Null data
    // yields an empty set.
    Set<String> ids = new HashSet<>();
    if (data != null) {
      for (String id : Bytes.toString(data).split(",")) {
        ids.add(id.trim());
      }
    }
    // Assigning a new set rather than mutating the old one means concurrent isForbidden calls see
    // either the old or the new ids, never a partial set.
    forbiddenClusterIds = ids;
    LOG.info("Forbidden replication cluster ids on {}: {}", server.getServerName(), ids);
  }

  public boolean isForbidden(UUID clusterId) {
    // Matches the UUID's standard lowercase hyphenated text exactly and case-sensitively, so
    // stored ids must use that form.
    return forbiddenClusterIds.contains(clusterId.toString());
  }
}
