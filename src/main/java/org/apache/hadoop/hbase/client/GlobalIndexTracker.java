package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKListener;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class GlobalIndexTracker extends ZKListener {

  private static final Logger LOG = LoggerFactory.getLogger(GlobalIndexTracker.class);

  /**
   * The znode must hold exactly these bytes to trigger a rebuild; any other data is ignored.
   */
  public static final byte[] RELOAD_CACHE_BYTES = Bytes.toBytes("reload_cache");

  /**
   * Name of the reload GSI cache znode under the base znode.
   */
  public static final String RELOAD_GSI_CACHE_ZNODE = "reload-gsi-cache";

  /**
   * The reload GSI cache znode being tracked.
   */
  protected final String node;

  private final GlobalIndexMetaCache globalIndexMetaCache;

  /**
   * Constructs a {@link ZKListener} that listens on the reload GSI cache znode and reloads the
   * global index cache when a reload request is written to it
   *
   * @param watcher the {@link ZKWatcher} this listener is tracking changes on
   */
  public GlobalIndexTracker(ZKWatcher watcher, GlobalIndexMetaCache globalIndexMetaCache) {
    super(watcher);
    this.node = ZNodePaths.joinZNode(watcher.getZNodePaths().baseZNode, RELOAD_GSI_CACHE_ZNODE);
    this.globalIndexMetaCache = globalIndexMetaCache;
  }

  /**
   * Begin tracking reload GSI cache znode.
   */
  public void start() {
    // The listener is registered before the watch is set, so a creation event cannot be missed in
    // between.
    watcher.registerListener(this);
    try {
      ZKUtil.watchAndCheckExists(watcher, node);
      LOG.info("GlobalIndexCacheTracker started successfully");
    } catch (KeeperException e) {
      LOG.error("Exception occurred while starting the GlobalIndexTracker", e);
    }
  }

  public void stop() {
    watcher.unregisterListener(this);
  }

  @Override
  public void nodeCreated(String path) {
    // Events for other paths are ignored.
    if (path.equals(node)) {
      refreshCache();
    }
  }

  @Override
  public void nodeDataChanged(String path) {
    if (path.equals(node)) {
      refreshCache();
    }
  }

  @Override
  public void nodeDeleted(String path) {
    if (path.equals(node)) {
      try {
        // The deletion used up the watch; a new one reports the znode when it is created again.
        ZKUtil.watchAndCheckExists(watcher, node);
      } catch (KeeperException e) {
        LOG.error("Exception occurred while watching the GlobalIndexTracker znode", e);
      }
    }
  }

  private void refreshCache() {
    try {
      // Reading the data also sets a new watch; without it, later changes to the znode would not
      // be reported.
      byte[] nodeData = ZKUtil.getDataAndWatch(watcher, node);
      if(Bytes.equals(nodeData, RELOAD_CACHE_BYTES)){
        globalIndexMetaCache.buildCache();
      }
    } catch (KeeperException e) {
      LOG.error("Exception occurred while fetching the GlobalIndexTracker znode data", e);
    }

  }
}
