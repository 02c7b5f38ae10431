/*
 * Vetoes writes that were replicated from forbidden clusters. Every coprocessor instance on a
 * region server shares one tracker, created and started the first time any region's start runs.
 * preBatchMutate then asks that tracker about each cluster id a mutation carries.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.coprocessor.CoreCoprocessor;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Starts one ForbiddenReplicationClusterIdsTracker per region server and refuses the replicated
 * edits (mutations carrying cluster ids) that come from a forbidden cluster.
 */
@CoreCoprocessor
@InterfaceAudience.LimitedPrivate("Configuration")
public class ForbiddenReplicationClusterIdsObserver implements RegionCoprocessor, RegionObserver {
  /**
   * Keyed by region server, so repeated start calls on one server reuse the tracker instead of
   * starting another.
   */
  private static final Map<RegionServerServices, ForbiddenReplicationClusterIdsTracker> TRACKERS =
      new ConcurrentHashMap<>();
  private ForbiddenReplicationClusterIdsTracker tracker;

  @Override
  public void start(CoprocessorEnvironment env) throws IOException {
    RegionServerServices rss = ((RegionCoprocessorEnvironment) env).getRSServices();
    // On a ConcurrentHashMap, computeIfAbsent runs the factory at most once per key, so t.start()
    // happens once per server even when regions open concurrently.
    tracker = TRACKERS.computeIfAbsent(rss, server -> {
      ForbiddenReplicationClusterIdsTracker t =
          new ForbiddenReplicationClusterIdsTracker(server.getZooKeeper(), server);
      t.start();
      return t;
    });
  }

  @Override
  public Optional<RegionObserver> getRegionObserver() {
    return Optional.of(this);
  }

  @Override
  public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
      MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
    for (int i = 0; i < miniBatchOp.size(); i++) {
      // Mutations with no cluster ids pass. The first forbidden id throws, which stops the check
      // and fails the batch call.
      for (UUID clusterId : miniBatchOp.getOperation(i).getClusterIds()) {
        if (tracker.isForbidden(clusterId)) {
          throw new ReplicationForbiddenException(
              "Replication from cluster " + clusterId + " is forbidden");
        }
      }
    }
  }
}
