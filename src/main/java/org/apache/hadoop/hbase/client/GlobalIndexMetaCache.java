package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.hindex.global.cache.IndexBuildManager;
import org.apache.hadoop.hbase.hindex.global.cache.IndexMaintainer;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.shaded.com.github.benmanes.caffeine.cache.Cache;
import org.apache.hadoop.hbase.shaded.com.github.benmanes.caffeine.cache.Caffeine;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache implementation. The cache has a global index meta cache, which is periodically
 * updated with the index metadata loaded through the connection, and also reloaded when
 * the reload znode is triggered.
 */
@InterfaceAudience.Private
public class GlobalIndexMetaCache {

  private static final Logger LOG = LoggerFactory.getLogger(GlobalIndexMetaCache.class);

  /** Global Index cache that maps the tablename and its index information. */
  final Cache<String, List<IndexMaintainer>> globalIndexCache;

  private final Connection connection;

  private ZKWatcher zkWatcher;

  ScheduledExecutorService scheduledExecutor;

  private GlobalIndexTracker globalIndexTracker;

  private volatile boolean cacheInitialized = false;

  private volatile boolean globalIndexEnabled = true;

  /**
   * Seconds between two rebuilds of the cache of a connection.
   */
  public static final String EXPIRY_TIME_KEY = "hbase.client.global.index.cache.expiry";

  /**
   * The cache of each open connection, started on its first use.
   */
  private static final Map<Connection, GlobalIndexMetaCache> CONNECTION_CACHES = new HashMap<>();

  /**
   * @return the cache of the connection, started on first use; caches of closed connections are
   *         closed here
   */
  public static synchronized Optional<GlobalIndexMetaCache> of(Connection connection)
      throws IOException {
    CONNECTION_CACHES.entrySet().removeIf(e -> e.getKey().isClosed() && e.getValue().closeCache());
    GlobalIndexMetaCache cache = CONNECTION_CACHES.get(connection);
    if (cache == null) {
      Configuration conf = connection.getConfiguration();
      cache = new GlobalIndexMetaCache(connection, new ZKWatcher(conf, "GlobalIndexMetaCache", null),
          conf.getLong(EXPIRY_TIME_KEY, 60));
      CONNECTION_CACHES.put(connection, cache);
    }
    return Optional.of(cache);
  }

  private boolean closeCache() {
    close();
    return true;
  }

  public GlobalIndexMetaCache(final Connection connection, final ZKWatcher zkWatcher,
      final long expiryTime) {
    this.connection = connection;
    this.zkWatcher = zkWatcher;
    this.globalIndexCache = Caffeine.newBuilder().build();
    ThreadFactory threadFactory =
        new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat("GlobalIndexMetaCache").build();
    // One daemon thread runs every rebuild, so scheduled rebuilds never overlap each other;
    // buildCache is synchronized because the ZooKeeper listener also calls it from another thread.
    scheduledExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
    // Refresh the cache right away and then every expiryTime seconds.
    scheduledExecutor.scheduleAtFixedRate(this::buildCache, 0, expiryTime, TimeUnit.SECONDS);
    globalIndexTracker = new GlobalIndexTracker(this.zkWatcher, this);
    globalIndexTracker.start();
  }

  public synchronized void buildCache() {
    try {
      Map<String, ConcurrentMap<ImmutableBytesWritable, IndexMaintainer>> allIndexMetaData =
              IndexBuildManager.getAllIndexMetaData(this.connection);
      Map<String, List<IndexMaintainer>> indexMap = allIndexMetaData.entrySet().stream()
              .collect(Collectors.toMap(Map.Entry::getKey,
                      e -> new ArrayList<>(e.getValue().values())));
      // Tables missing from the new metadata are invalidated before putAll, so indexes that were
      // dropped disappear from the cache.
      globalIndexCache.asMap().entrySet().stream()
              .filter(entry -> !indexMap.containsKey(entry.getKey()))
              .forEach(entry -> globalIndexCache.invalidate(entry.getKey()));
      globalIndexCache.putAll(indexMap);
      LOG.debug("Loaded global index metadata to cache, table count:{}, index count:{} ",
              globalIndexCache.estimatedSize(), indexMap.values().stream()
                      .mapToInt(list-> list.size()).sum());
      cacheInitialized = true;
      globalIndexEnabled = true;
    } catch (TableNotFoundException te) {
      LOG.debug("hbase:hindex table doesn't exist, client index metadata cache is not initialized");
      globalIndexEnabled = false;
    } catch (IOException e) {
      LOG.error("Could not load global index metadata to cache", e);
    }
  }

  /**
   * Returns null if the table has no entry, including before the first load.
   */
  public List<IndexMaintainer> getIndexMetaData(String tableName) {
    return globalIndexCache.getIfPresent(tableName);
  }

  public boolean isCacheInitialized() {
    return this.cacheInitialized;
  }

  public boolean isGlobalIndexEnabled() {
    return this.globalIndexEnabled;
  }

  /**
   * Also closes the ZKWatcher passed to the constructor, so the caller must not keep using it.
   */
  public void close() {
    globalIndexTracker.stop();
    // Shutting down the scheduled executor service
    shutdownExecutor();
    zkWatcher.close();
  }

  private void shutdownExecutor() {
    // Shutting down the scheduled executor service
    scheduledExecutor.shutdown();
    try {
      // Waits up to 10 seconds for a running rebuild to finish before forcing shutdown.
      if (!scheduledExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
        scheduledExecutor.shutdownNow();
      }
    } catch (InterruptedException e) {
      // Cancel if current thread also interrupted
      scheduledExecutor.shutdownNow();
    }
  }

}
