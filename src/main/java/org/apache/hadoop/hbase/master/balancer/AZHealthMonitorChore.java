package org.apache.hadoop.hbase.master.balancer;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.ServerMetrics;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionReplicaUtil;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.master.AZInfo;
import org.apache.hadoop.hbase.master.AZManager;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.master.RegionState;
import org.apache.hadoop.hbase.master.ServerManager;
import org.apache.hadoop.hbase.master.assignment.RegionStateNode;
import org.apache.hadoop.hbase.master.assignment.RegionStates;
import org.apache.hadoop.hbase.master.assignment.TransitRegionStateProcedure;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class AZHealthMonitorChore extends ScheduledChore {
  private static final Logger LOG = LoggerFactory.getLogger(AZHealthMonitorChore.class);

  public static final String HBASE_AZ_HEALTH_THRESHOLD = "hbase.az.health.status.threshold";
  public static final double DEFAULT_HBASE_AZ_HEALTH_THRESHOLD = 0.5;

  public static final String HBASE_AZ_HEALTH_MONITOR_CHORE_INTERVAL =
      "hbase.az.health.monitor.chore.interval";
  public static final int DEFAULT_HBASE_AZ_HEALTH_MONITOR_CHORE_INTERVAL = 300000;

  private final ServerManager serverManager;
  private final AZManager azManager;
  private final HMaster master;
  private final RegionLocationFinder regionFinder;

  public AZHealthMonitorChore(HMaster master) {
    super(master.getServerName() + "-AZHealthMonitorChore", master,
        master.getConfiguration().getInt(HBASE_AZ_HEALTH_MONITOR_CHORE_INTERVAL,
                       DEFAULT_HBASE_AZ_HEALTH_MONITOR_CHORE_INTERVAL));

    this.master = master;
    this.serverManager = master.getServerManager();
    // Assumes the master's balancer is an AZAwareBalancer; any other balancer fails this cast at
    // construction.
    this.azManager = ((AZAwareBalancer)master.getLoadBalancer()).getAzManager();
    if (master.getConfiguration().getBoolean("hbase.master.balancer.uselocality", true)) {
      this.regionFinder = ((AZAwareBalancer)master.getLoadBalancer()).regionFinder;
    } else {
      this.regionFinder = null;
    }
    // Perform initial AZ health update.
    updateHealthStatusForAllAZs();
  }

  @Override
  protected void chore() {
    updateHealthStatusForAllAZs();
    // The flag is cleared before rebuilding, so one request triggers only one rebuild; it waits
    // for initialization, before which the region states are incomplete.
    if (master.isInitialized() && azManager.isPopulateRitQueueFlag()) {
      azManager.setPopulateRitQueueFlag(false);
      reconstructAZRitQueue();
    }
    if(null != regionFinder) {
      azManager.updateFavoredNodesBasedOnAZ(regionFinder::getTopBlockLocations);
    }
    // Health and favored nodes are still refreshed before initialization; only the queue rebuild
    // and processing wait for it.
    if (!master.isInitialized()) {
      // Master is not yet initialized.
      return;
    }
    boolean areAllAZHealthy = true;
    for (AZInfo azInfo: azManager.listAZInfos()) {
      if (!azInfo.isHealthy()) {
        // There's at least one AZ which is not healthy
        areAllAZHealthy = false;
        break;
      }
    }
    // Re-assign region only when all the AZs are healthy.
    if (areAllAZHealthy) {
      azManager.processAZRitQueue(master);
    }
  }

  /**
   * Queues every non-default replica whose primary is open, opening, closed or closing but which
   * itself is missing, not open or opening, or being unassigned.
   */
  private void reconstructAZRitQueue() {
    RegionStates regionStates =
        master.getAssignmentManager().getRegionStates();
    Collection<RegionStateNode> regionStateNodes = regionStates.getRegionStateNodes();
    List<RegionInfo> validPrimaryInfos = Lists.newArrayList();
    for (RegionStateNode rsn : regionStateNodes) {
      RegionInfo regionInfo = rsn.getRegionInfo();
      // Only primaries are scanned; their replicas are derived from the table's region
      // replication.
      if (!RegionReplicaUtil.isDefaultReplica(regionInfo)) {
        continue;
      }
      if (rsn.getState().matches(RegionState.State.OPEN, RegionState.State.OPENING,
          RegionState.State.CLOSED, RegionState.State.CLOSING)) {
        validPrimaryInfos.add(regionInfo);
      }
    }
    for (RegionInfo primaryInfo : validPrimaryInfos) {
      TableDescriptor htd;
      try {
        htd = master.getTableDescriptors().get(primaryInfo.getTable());
      } catch (IOException e) {
        LOG.warn("Unable to retrieve table descriptor");
        // Not updating the AZ rit-queue for this region.
        continue;
      }
      if (htd == null) {
        LOG.warn("Unable to retrieve table descriptor");
        // Not updating the AZ rit-queue for this region.
        continue;
      }
      int regionReplication = htd.getRegionReplication();
      // Replica ids start at 1 because 0 is the primary; a replication of 1 queues nothing.
      for (int i = 1; i < regionReplication; i++) {
        RegionInfo regionInfoForReplica = RegionReplicaUtil.getRegionInfoForReplica(primaryInfo, i);
        RegionStateNode replicaRSN = regionStates.getRegionStateNode(regionInfoForReplica);
        if (replicaRSN == null
            || !replicaRSN.getState().matches(RegionState.State.OPEN, RegionState.State.OPENING)
            || (replicaRSN.getProcedure() != null
            && isUnassign(replicaRSN.getProcedure()))) {
          azManager.addToAzRitQueue(regionInfoForReplica);
          LOG.info("Added {} to AZ RIT queue", regionInfoForReplica);
        }
      }
    }
  }

  /**
   * HBase 2.4.13 keeps the transition type private; toStringClassDetails names it as ASSIGN,
   * UNASSIGN or REOPEN/MOVE.
   */
  private static boolean isUnassign(TransitRegionStateProcedure procedure) {
    StringBuilder details = new StringBuilder();
    procedure.toStringClassDetails(details);
    return details.toString().endsWith(", UNASSIGN");
  }

  /**
   * Determine AZ health status based on {@link AZHealthMonitorChore#HBASE_AZ_HEALTH_THRESHOLD}.
   * For example, Consider an AZ1 containing 2 servers S1, S2, If the
   * health threshold is set to 0.5 then AZ1 is considered UNHEALTHY only when both S1, S2
   * are down.
   */
  private void updateHealthStatusForAllAZs() {
    double azHealthThreshold = master.getConfiguration().getDouble(HBASE_AZ_HEALTH_THRESHOLD,
        DEFAULT_HBASE_AZ_HEALTH_THRESHOLD);

    Map<String, Set<String>> azToOnlineServerMap = new HashMap<>();
    Map<ServerName, ServerMetrics> overallOnlineServers = serverManager.getOnlineServers();
    for (ServerName serverName : overallOnlineServers.keySet()) {
      String serverHostname = serverName.getHostname();
      String azName = azManager.getAZName(serverHostname);
      // Hosts mapped to "default" belong to no AZ and never count toward any AZ's health.
      if (AZManager.DEFAULT.equals(azName)) {
        LOG.warn("No AZ found for server : {}", serverHostname);
        continue;
      }
      Set<String> nodesInAZ = azToOnlineServerMap.get(azName);
      if (null == nodesInAZ) {
        nodesInAZ = new HashSet<>();
        azToOnlineServerMap.put(azName, nodesInAZ);
      }
      nodesInAZ.add(serverHostname);
    }

    // All the AZs which have no ONLINE servers will be considered as UNHEALTHY.
    for (AZInfo azinfo: azManager.listAZInfos()) {
      if (!azToOnlineServerMap.containsKey(azinfo.getName())) {
        azToOnlineServerMap.put(azinfo.getName(), new HashSet<>());
      }
    }

    boolean anyAZBecameHealthy = false;
    for (Map.Entry<String, Set<String>> azToOnlineServerEntry: azToOnlineServerMap.entrySet()) {
      // Keys come from getAZName or listAZInfos, so getAZInfo is expected to return non-null here.
      AZInfo azInfo = azManager.getAZInfo(azToOnlineServerEntry.getKey());
      int numTotalServers = azInfo.getServers().size();
      // Example: 1 of 2 servers live gives 0.5, which meets the default 0.5 threshold and stays
      // healthy; 0 of 2 gives 0.0. An AZ with no servers is treated as ratio 0.
      double liveToTotalServerRatio = numTotalServers == 0 ? 0.0 :
          (double)azToOnlineServerMap.get(azInfo.getName()).size() / numTotalServers;
      // Only a change of status is applied, so repeated runs do not re-log or reset state.
      if (liveToTotalServerRatio < azHealthThreshold) {
        if (azInfo.isHealthy()) {
          // Automatic downgrades are recorded as not manual, so they can later recover
          // automatically.
          azInfo.setHealthStatus(false, false);
          LOG.info("{}'s health Status changed from HEALTHY" + " to UNHEALTHY", azInfo.getName());
        }
      } else {
        if (!azInfo.isHealthy()) {
          // A previously unhealthy AZ is marked HEALTHY again only if its health status
          // was not set manually.
          if (!azInfo.isManualHealthUpdate()) {
            azInfo.setHealthStatus(true, false);
            LOG.info("{}'s health Status changed from UNHEALTHY" + " to HEALTHY",
                azInfo.getName());
            anyAZBecameHealthy = true;
          } else {
            LOG.info("{}'s health Status set manually to UNHEALTHY, need to reset manually",
                azInfo.getName());
          }
        }
      }
      LOG.info("{} is currently {}", azInfo.getName(), azInfo.getHealthStatusString());
    }
    // Drains the queue as soon as an AZ recovers, even if other AZs are still unhealthy.
    if (anyAZBecameHealthy) {
      // As some of the AZs have become HEALTHY, Assign regions in AZ-RIT Queue if possible.
      azManager.processAZRitQueue(master);
    }
  }
}
