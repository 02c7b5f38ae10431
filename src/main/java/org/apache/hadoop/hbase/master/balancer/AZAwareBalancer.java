package org.apache.hadoop.hbase.master.balancer;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionReplicaUtil;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.master.AZInfo;
import org.apache.hadoop.hbase.master.AZManager;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.master.LoadBalancer;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.master.RackManager;
import org.apache.hadoop.hbase.master.RegionPlan;
import org.apache.hadoop.hbase.security.visibility.ParseException;
import org.jetbrains.annotations.NotNull;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hbase.thirdparty.com.google.common.collect.ArrayListMultimap;
import org.apache.hbase.thirdparty.com.google.common.collect.ListMultimap;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.hbase.thirdparty.com.google.common.collect.Maps;
import org.apache.hbase.thirdparty.com.google.common.collect.Sets;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class AZAwareBalancer extends BaseLoadBalancer implements AZGroupableBalancer {

  private static final Logger LOG = LoggerFactory.getLogger(AZAwareBalancer.class);

  // tolerance within which two AZ allocation percentages are treated as equal.
  public static final double EPSILON = 0.1;
  private Configuration config;
  private LoadBalancer internalBalancer;
  private static final String BOGUS_AZ = "BOGUS_AZ";
  private ExecutorService executor = Executors.newSingleThreadExecutor();
  private AZManager azManager;

  /**
   * The balancer reports through its internal balancer's metrics (see initialize), so it registers
   * no metrics source of its own: the two would take the same name, which outside local mode fails
   * the internal balancer's creation.
   */
  public AZAwareBalancer() {
    super(new MetricsBalancer() {
      @Override protected void initSource() {
      }
    });
  }

  public AZManager getAzManager() {
    return azManager;
  }

  /**
   * One key for all replicas of a region: the encoded name of its default replica.
   */
  static String createUniqueKey(RegionInfo region) {
    return RegionReplicaUtil.getRegionInfoForDefaultReplica(region).getEncodedName();
  }

  /**
   * Builds the cluster of the given servers and regions with its AZ view. With assigned, the
   * regions are placed as the assignment manager knows them; otherwise they are the regions to be
   * placed, beside the replicas of them that are already placed.
   */
  private AZCluster createCluster(List<ServerName> servers, List<RegionInfo> regions,
      AZManager azManager, boolean assigned) throws HBaseIOException {
    Set<String> keys = regions.stream().map(AZAwareBalancer::createUniqueKey).collect(Collectors.toSet());
    Set<RegionInfo> toPlace = new HashSet<>(regions);
    Map<ServerName, List<RegionInfo>> clusterState = new TreeMap<>();
    servers.forEach(server -> clusterState.put(server, new ArrayList<>()));
    services.getAssignmentManager().getRegionStates().getRegionAssignments().forEach((region, server) -> {
      if (keys.contains(createUniqueKey(region)) && (assigned || !toPlace.contains(region))) {
        clusterState.computeIfAbsent(server, s -> new ArrayList<>()).add(region);
      }
    });
    return new AZCluster(assigned ? Collections.emptyList() : regions, clusterState, regionFinder,
        rackManager, azManager);
  }

  /**
   * The cluster with its availability zones: the AZs of the AZ manager, the AZ of each server and,
   * per region key, the replica count in each AZ and the servers holding its replicas.
   */
  static class AZCluster extends BaseLoadBalancer.Cluster {
    String[] azs;
    Map<String, Integer> azsToIndex = new HashMap<>();
    Map<String, Pair<int[], Set<ServerName>>> regionToReplicaCountPerAZAndRegionLocations = new HashMap<>();
    private final int[] serverIndexToAZIndex;

    AZCluster(Collection<RegionInfo> unassignedRegions, Map<ServerName, List<RegionInfo>> clusterState,
        RegionLocationFinder regionFinder, RackManager rackManager, AZManager azManager) {
      super(unassignedRegions, clusterState, null, regionFinder, rackManager);
      azs = azManager.getAzToNodeMapping().keySet().toArray(new String[0]);
      for (int i = 0; i < azs.length; i++) {
        azsToIndex.put(azs[i], i);
      }
      serverIndexToAZIndex = new int[numServers];
      for (int i = 0; i < numServers; i++) {
        serverIndexToAZIndex[i] = azsToIndex.getOrDefault(azManager.getAZName(servers[i].getHostname()), -1);
      }
      for (int r = 0; r < numRegions; r++) {
        Pair<int[], Set<ServerName>> replicas = regionToReplicaCountPerAZAndRegionLocations
            .computeIfAbsent(createUniqueKey(regions[r]), k -> Pair.newPair(new int[azs.length], new HashSet<>()));
        if (regionIndexToServerIndex[r] >= 0 && getAZForRegion(r) >= 0) {
          replicas.getFirst()[getAZForRegion(r)]++;
          replicas.getSecond().add(servers[regionIndexToServerIndex[r]]);
        }
      }
    }

    int getAZForRegion(int region) {
      return regionIndexToServerIndex[region] < 0 ? -1 : serverIndexToAZIndex[regionIndexToServerIndex[region]];
    }
  }

  @Override public Configuration getConf() {
    return config;
  }

  @Override public void setConf(Configuration conf) {
    this.config = conf;
    super.setConf(conf);
    if (internalBalancer != null) {
      internalBalancer.setConf(conf);
    }
  }

  @Override synchronized public void setClusterMetrics(ClusterMetrics sm) {
    super.setClusterMetrics(sm);
    // Sets the field directly as well, since it is later handed to the internal balancer in
    // initialize.
    super.clusterStatus = sm;
    if (this.internalBalancer != null) {
      internalBalancer.setClusterMetrics(sm);
    }
  }

  @Override public void setMasterServices(MasterServices masterServices) {
    super.setMasterServices(masterServices);
    if (this.internalBalancer != null) {
      internalBalancer.setMasterServices(masterServices);
    }
  }

  /**
   * Balance the given table
   * @param loadOfOneTable Map of regionserver to the regions of this table hosted on it.
   * @return the list of region plans, or null if balancing could not be done
   */
  @Override
  public List<RegionPlan> balanceTable(TableName tableName,
      Map<ServerName, List<RegionInfo>> loadOfOneTable) {

    if (!isOnline()) {
      LOG.error("{} is not online, unable to perform balance",
          this.getClass().getName());
      return null;
    }

    if(LOG.isTraceEnabled()){
      LOG.trace("balanceCluster() called. Existing assignments : {} ", loadOfOneTable);
    }

    List<RegionInfo> regionList = new ArrayList<>();
    for(Map.Entry<ServerName, List<RegionInfo>> assignments : loadOfOneTable.entrySet()){
      regionList.addAll(assignments.getValue());
    }

    AZCluster cluster = null;
    try {
      cluster =
          createCluster(new ArrayList<>(loadOfOneTable.keySet()), regionList, azManager, true);
    } catch (HBaseIOException e) {
      LOG.error("Create cluster error ", e);
      return null;
    }

    if(LOG.isTraceEnabled()){
      LOG.trace(cluster.toString());
    }

    Map<ServerName, List<RegionInfo>> correctedState = correctAssignments(cluster, regionList);
    List<RegionPlan> regionPlans = new ArrayList<>();
    // Also gives the misplaced regions plans with no destination, to be placed later in another
    // AZ.
    List<RegionInfo> misplacedRegions = addMisplacedRegionsToRegionPlans(cluster, correctedState, regionPlans);
    Map<ServerName, List<RegionInfo>>[] assignmentsToRebalance = groupAssignmentsAZWise(loadOfOneTable, cluster, misplacedRegions, regionPlans);

    try {
      Map<TableName, Map<ServerName, List<RegionInfo>>> loadByTable = new HashMap<>();
      // Each AZ is balanced on its own by the internal balancer, so the plans it produces never
      // cross AZ boundaries.
      for (Map<ServerName, List<RegionInfo>> azWiseState : assignmentsToRebalance) {
        if (null != azWiseState) {
          // The same map is reused with one key, so each put replaces the previous AZ's state.
          loadByTable.put(tableName, azWiseState);
          List<RegionPlan> groupPlans = this.internalBalancer.balanceCluster(loadByTable);
          if (groupPlans != null) {
            regionPlans.addAll(groupPlans);
          }
        }
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("Region Plans identified by AZAwareBalancer : ");
        for (RegionPlan regionPlan : regionPlans) {
          LOG.trace(regionPlan.toString());
        }
      }
    } catch (IOException e) {
      LOG.warn("Exception while balancing cluster.", e);
      return null;
    }

    //Update the favored nodes mapping for the regions which are moved by the region plans.
    if (null != regionFinder) {
      updateFavoredNodesOfPrimaries(cluster, regionPlans);
    }
    return regionPlans;
  }

  @NotNull
  private Map<ServerName, List<RegionInfo>>[] groupAssignmentsAZWise(
      Map<ServerName, List<RegionInfo>> existingAssignments,
      AZCluster cluster, List<RegionInfo> misplacedRegions,
      List<RegionPlan> regionPlans) {
    Map<ServerName, List<RegionInfo>>[] assignmentsToRebalance = new HashMap[cluster.azs.length];
    for (Map.Entry<ServerName, List<RegionInfo>> entry : existingAssignments.entrySet()) {
      String azName =
          this.azManager.getAZName(entry.getKey().getAddress().getHostname());

      // Servers in the "default" AZ are emptied: each region on them gets a plan with no
      // destination, and they are left out of per-AZ balancing.
      if(AZManager.DEFAULT.equals(azName)){
        entry.getValue().forEach(
            regionInfo -> regionPlans.add(new RegionPlan(regionInfo, entry.getKey(), null)));
        continue;
      }

      // Assumes every non-default AZ name of a hosting server is present in cluster.azsToIndex; a
      // missing name would fail on unboxing.
      Integer azIndex = cluster.azsToIndex.get(azName);
      if (assignmentsToRebalance[azIndex] == null) {
        assignmentsToRebalance[azIndex] = new HashMap<ServerName, List<RegionInfo>>();
      }
      List<RegionInfo> regionInfoList = entry.getValue();
      // Misplaced regions already have plans with no destination, so they are removed before the
      // internal balancer balances each AZ.
      regionInfoList.removeAll(misplacedRegions);
      if (assignmentsToRebalance[azIndex].containsKey(entry.getKey())) {
        assignmentsToRebalance[azIndex].get(entry.getKey()).addAll(regionInfoList);
      } else {
        assignmentsToRebalance[azIndex].put(entry.getKey(), regionInfoList);
      }
    }
    return assignmentsToRebalance;
  }

  private void updateFavoredNodesOfPrimaries(AZCluster cluster, List<RegionPlan> regionPlans) {
    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    for (RegionPlan regionPlan : regionPlans) {
      RegionInfo currentRegion = regionPlan.getRegionInfo();
      String uniqueKey = createUniqueKey(currentRegion);
      RegionInfo primaryRegionInfo;
      Integer regionIndex = cluster.regionsToIndex.get(currentRegion);
      if (regionIndex != null && cluster.regionIndexToPrimaryIndex[regionIndex] >= 0) {
        primaryRegionInfo = cluster.regions[cluster.regionIndexToPrimaryIndex[regionIndex]];
      } else {
        primaryRegionInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(currentRegion);
      }
      computeFavoredNodesFromReplicaLocations(cluster, regionToFavoredNodes, uniqueKey, primaryRegionInfo);

      //Remove the source of movement from the FN plan.
      if (null != regionPlan.getSource()) {
        // Assumes computeFavoredNodesFromReplicaLocations just above has created the entry for the
        // primary.
        regionToFavoredNodes.get(primaryRegionInfo).remove(regionPlan.getSource());
      }

      //Add the destination to the favored nodes plan
      addFavoredNodeForRegion(currentRegion, regionPlan.getDestination(), regionToFavoredNodes);

      //If region has replica less than az num then it should be tracked in AZManager.
      trackRegionsHavingReplicaLessThanAZNum(currentRegion, regionToFavoredNodes);
    }

    //Update the FN plan at once
    updateFavoredNodeForRegion(regionToFavoredNodes);
  }

  /**
   * adds the misplaced regions to regionPlans.
   * @param cluster
   * @param correctedState
   * @param regionPlans
   * @return the list of misplaced regions
   */
  private List<RegionInfo> addMisplacedRegionsToRegionPlans(
      AZCluster cluster,
      Map<ServerName, List<RegionInfo>> correctedState, List<RegionPlan> regionPlans) {
    //Adding regions which need to be first placed on another AZ.
    List<RegionInfo> misplacedRegions = correctedState.get(BOGUS_SERVER_NAME);
    for (RegionInfo regionInfo : misplacedRegions) {
      ServerName serverName =
          cluster.servers[cluster.regionIndexToServerIndex[cluster.regionsToIndex
              .get(regionInfo)]];
      regionPlans.add(new RegionPlan(regionInfo, serverName, null));
    }
    return misplacedRegions;
  }

  /**
   * Assign regions AZ wise, using the internal balancer's round robin assignment within each AZ
   * @param regions Regions to be assigned
   * @param servers List of available servers
   * @return a map of regionserver and the regions assigned to it
   * @throws HBaseIOException
   */
  @Override public Map<ServerName, List<RegionInfo>> roundRobinAssignment(
      List<RegionInfo> regions, List<ServerName> servers) throws HBaseIOException {

    // Shuffles the caller's list in place so repeated calls do not always fill servers in the same
    // order.
    Collections.shuffle(regions);

    if(LOG.isTraceEnabled()){
      LOG.trace("roundRobinAssignment() called. Regions : {} ; Servers : {}", regions,
          servers);
    }

    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    Map<ServerName, List<RegionInfo>> assignments = Maps.newHashMap();

    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality = Lists.newArrayList();
    List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments = Lists.newArrayList();
    generateAZWiseAssignments(regions, servers, directPairsBasedOnLocality,
        regionToFavoredNodes, azWiseGroupedAssignments);

    // Direct Assignments identified based on locality, extracted to a map.
    LOG.trace("Pairs generated by AZAwareBalancer : ");
    for (Pair<RegionInfo, ServerName> pair : directPairsBasedOnLocality) {
      assignments.computeIfAbsent(pair.getSecond(), s -> Lists.newArrayList()).add(pair.getFirst());
    }

    //group based assignments
    for (Pair<List<RegionInfo>, List<ServerName>> pair : azWiseGroupedAssignments) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Regions : {} ; Servers : {}", pair.getFirst(), pair.getSecond());
      }
      // A group whose only server is BOGUS_UNHEALTHY_AZ_SERVER is passed through unassigned, not
      // given to the internal balancer.
      if (pair.getSecond().size() == 1 && AZManager.BOGUS_UNHEALTHY_AZ_SERVER
          .equals(pair.getSecond().get(0))) {
        assignments.computeIfAbsent(AZManager.BOGUS_UNHEALTHY_AZ_SERVER, s -> Lists.newArrayList()).addAll(pair.getFirst());
        LOG.trace("No valid servers identified for roundRobinAssignment(), using "
            + "BOGUS_UNHEALTHY_AZ_SERVER for the regions : {}", pair.getFirst());
        continue;
      }
      Map<ServerName, List<RegionInfo>> result =
          internalBalancer.roundRobinAssignment(pair.getFirst(), pair.getSecond());
      result.forEach((server, regionInfos) -> {
        assignments.computeIfAbsent(server, s -> Lists.newArrayList()).addAll(regionInfos);
        LOG.trace("Assignments identified by internalBalancer's roundRobinAssignment() : {} -> {}",
            server, regionInfos);
      });
    }
    LOG.trace("Pairs generated by AZAwareBalancer based on locality: {}", directPairsBasedOnLocality);
    if (null != regionFinder) {
      for (Map.Entry<ServerName, List<RegionInfo>> entry : assignments.entrySet()) {
        for (RegionInfo regionInfo : entry.getValue()) {
          addFavoredNodeForRegion(regionInfo, entry.getKey(), regionToFavoredNodes);
          trackRegionsHavingReplicaLessThanAZNum(regionInfo, regionToFavoredNodes);
        }
      }
      updateFavoredNodeForRegion(regionToFavoredNodes);
    }

    return assignments;
  }

  /**
   * Track the region, if its primary replica is not able to follow AZ constraint due to less regions
   * i.e. primary regions is less than AZ number.
   * @param regionInfo
   * @param regionToFavoredNodes
   */
  private void trackRegionsHavingReplicaLessThanAZNum(RegionInfo regionInfo,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    RegionInfo regionInfoForDefaultReplica = RegionReplicaUtil.getRegionInfoForDefaultReplica(regionInfo);
    try {
      // Tracked only when the table has fewer replicas than AZs and the favored nodes collected so
      // far also span fewer hosts than there are AZs.
      if (getRegionReplication(regionInfoForDefaultReplica) < this.azManager.getAZCount()
          && regionToFavoredNodes.get(regionInfoForDefaultReplica).size() < this.azManager.getAZCount()) {
        azManager.addToRegionsSetHavingReplicaLessThanAZNum(regionInfoForDefaultReplica);
      }
    } catch (IOException e) {
      LOG.warn(
          "Error while fetching region replication of region : {}, "
              + "will not be tracked for favored node updation",
          regionInfo, e);
    }
  }

  /**
   * Get the region replication of the table the region belongs to
   * @param regionInfo, for which region replication is to be found
   * @return region replication
   * @throws IOException
   */
  protected int getRegionReplication(RegionInfo regionInfo) throws IOException {
    TableDescriptor htd = services.getTableDescriptors().get(regionInfo.getTable());
    if (htd == null) {
      throw new IOException("Error retrieving table descriptor from FileSystem");
    }
    return htd.getRegionReplication();
  }

  /**
   * Assign regions to the previously hosting region server, AZ wise
   * @param regions Regions and their previous host
   * @param servers List of available servers
   * @throws HBaseIOException
   */
  @Override @NonNull public Map<ServerName, List<RegionInfo>> retainAssignment(
      Map<RegionInfo, ServerName> regions, List<ServerName> servers) throws HBaseIOException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("retainAssignment() called. Regions : {} ; Servers : {}", regions,
          servers);
    }
    // Sorted map so that BOGUS_SERVER_NAME and real servers come out in a stable order.
    Map<ServerName, List<RegionInfo>> assignments = new TreeMap<>();
    ListMultimap<String, RegionInfo> azToRegion = ArrayListMultimap.create();

    for (RegionInfo region : regions.keySet()) {
      String az = getAZForRegion(region);
      azToRegion.put(az, region);
    }

    for (String az : azToRegion.keySet()) {
      Map<RegionInfo, ServerName> currentAssignmentMap = new TreeMap<>();
      List<RegionInfo> regionList = azToRegion.get(az);
      List<ServerName> serverOnlineInCurrentAZ = filterOfflineServers(azManager.getAZInfo(az), servers);

      for (RegionInfo region : regionList) {
        currentAssignmentMap.put(region, regions.get(region));
      }
      if (LOG.isTraceEnabled()) {
        LOG.trace("InternalBalancer's retainAssignment called with currentAssignmentMap = {} ; Servers = {}",
            currentAssignmentMap, serverOnlineInCurrentAZ);
      }
      // With no online server in the AZ, its regions are all parked on BOGUS_SERVER_NAME.
      if (serverOnlineInCurrentAZ.size() > 0) {
        Map<ServerName, List<RegionInfo>> result =
            internalBalancer.retainAssignment(currentAssignmentMap, serverOnlineInCurrentAZ);
        if (LOG.isTraceEnabled()) {
          LOG.trace("Assignments identified by internalBalancer's retainAssignment() : {}", result);
        }
        result.forEach((serverName, regionInfos) -> assignments
            .computeIfAbsent(serverName, s -> new ArrayList<RegionInfo>()).addAll(regionInfos));
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No available servers for az {} to assign regions: {}", az,
              RegionInfo.getShortNameToLog(regionList));
        }
        assignments.computeIfAbsent(BOGUS_SERVER_NAME, s -> new ArrayList<>()).addAll(regionList);
        //Add the regions in BOGUS_SERVER_NAME, which will not be added in any of the AZ.
      }
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("Assignments identified by retainAssignment() : {}", assignments);
    }
    return assignments;
  }

  private String getAZForRegion(RegionInfo region) throws HBaseIOException {
    ServerName serverName = services.getAssignmentManager().getRegionStates().getRegionAssignments().get(region);
    String az;
    // Regions with no known location, or parked on a bogus server, are grouped under BOGUS_AZ.
    if (null == serverName || BOGUS_SERVER_NAME.equals(serverName)
        || AZManager.BOGUS_UNHEALTHY_AZ_SERVER.equals(serverName)) {
      az = BOGUS_AZ;
    } else {
      az = azManager.getAZNameIgnoringCase(serverName.getAddress().getHostname());
      if (az == null) {
        throw new HBaseIOException("No AZ identified for this server, ensure this server "
            + serverName.getAddress().getHostname() + " has an entry in the script");
      }
    }
    return az;
  }

  /**
   * Assign a region to a server
   * @throws HBaseIOException
   */
  @Override public ServerName randomAssignment(RegionInfo region, List<ServerName> servers)
      throws HBaseIOException {

    if(LOG.isTraceEnabled()){
      LOG.trace("randomAssignment() called. Region : {} ; Servers : {}", region, servers);
    }

    Map<RegionInfo, Set<ServerName>> regionToFavoredNodes = new HashMap<>();
    List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality = Lists.newArrayList();
    List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments = Lists.newArrayList();

    generateAZWiseAssignments(Lists.newArrayList(region), servers, directPairsBasedOnLocality,
        regionToFavoredNodes, azWiseGroupedAssignments);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Pairs generated by AZAwareBalancer : ");
      for (Pair<List<RegionInfo>, List<ServerName>> pair : azWiseGroupedAssignments) {
        LOG.trace("Regions : {} ; Servers : {}", pair.getFirst(), pair.getSecond());
      }
    }

    // A direct pair (by locality, or the server of a secondary replaced for this primary) is used
    // as it is; favored nodes are updated only when they are tracked.
    if (!directPairsBasedOnLocality.isEmpty()) {
      ServerName targetServer = directPairsBasedOnLocality.get(0).getSecond();
      if (null != regionFinder) {
        addFavoredNodeForRegion(region, targetServer, regionToFavoredNodes);
        trackRegionsHavingReplicaLessThanAZNum(region, regionToFavoredNodes);
        updateFavoredNodeForRegion(regionToFavoredNodes);
      }
      return targetServer;
    }

    ServerName serverName;
    // generateAZWiseAssignments always appends the BOGUS_UNHEALTHY_AZ_SERVER group last, so the
    // list is never empty; the first group can be that one if no AZ got the region.
    List<ServerName> filteredServers = azWiseGroupedAssignments.iterator().next().getSecond();

    if (filteredServers.size() == 1 && filteredServers.get(0)
        .equals(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)) {
      serverName = AZManager.BOGUS_UNHEALTHY_AZ_SERVER;
      LOG.trace(
          "No valid servers identified for randomAssignment(), using BOGUS_UNHEALTHY_AZ_SERVER "
              + "for the region : {}", region);
    } else {
      serverName = internalBalancer.randomAssignment(region, filteredServers);
      LOG.trace("Server identified by internalBalancer's randomAssignment() : {}", serverName);
    }

    if (null != regionFinder) {
      addFavoredNodeForRegion(region, serverName, regionToFavoredNodes);
      trackRegionsHavingReplicaLessThanAZNum(region, regionToFavoredNodes);
      updateFavoredNodeForRegion(regionToFavoredNodes);
    }
    return serverName;
  }

  /**
   * add favored nodes for the current region into the map.
   * @param region
   * @param targetServer
   * @param regionToFavoredNodes
   */
  private void addFavoredNodeForRegion(RegionInfo region, ServerName targetServer,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    RegionInfo primaryRegion = RegionReplicaUtil.getRegionInfoForDefaultReplica(region);
    Set<ServerName> favoredNodes = regionToFavoredNodes.get(primaryRegion);
    if (null == favoredNodes) {
      favoredNodes = Sets.newHashSet();
      regionToFavoredNodes.put(primaryRegion, favoredNodes);
    }
    //Track the primaries whose secondary replica is being moved.
    if (!RegionReplicaUtil.isDefaultReplica(region)) {
      this.azManager.addToSecondaryMovedRegionsSet(primaryRegion);
    }
    // Bogus placeholder servers are never recorded as favored nodes.
    if (null != targetServer && !BOGUS_SERVER_NAME.equals(targetServer) && !AZManager.BOGUS_UNHEALTHY_AZ_SERVER.equals(targetServer)) {
      favoredNodes.add(targetServer);
    }
  }

  /**
   * update favored nodes for regions.
   * @param regionToFavoredNodes
   */
  private void updateFavoredNodeForRegion(Map<RegionInfo, Set<ServerName>> regionToFavoredNodes) {
    for (Map.Entry<RegionInfo, Set<ServerName>> entry : regionToFavoredNodes.entrySet()) {
      // Favored nodes are always keyed by the default replica, so every replica of a region
      // updates a single entry.
      azManager.getFavoredNodesPlan().updateFavoredNodesMap(
          RegionReplicaUtil.getRegionInfoForDefaultReplica(entry.getKey()),
          Lists.newArrayList(entry.getValue()));
    }
  }

  /**
   * Tries to generate AZ wise assignments
   * It builds an AZ to regions map and an AZ to servers map
   * These maps maintains the AZ and there assigned regions and servers respectively
   *
   * @param regions : list of regions to be assigned
   * @param servers : list of servers available
   * @param assignments : direct assignments generated based on locality
   * @param regionToFavoredNodes
   * @param azWiseGroupedAssignments
   * @throws HBaseIOException
   */
  private void generateAZWiseAssignments(List<RegionInfo> regions, List<ServerName> servers,
      List<Pair<RegionInfo, ServerName>> assignments,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
      List<Pair<List<RegionInfo>, List<ServerName>>> azWiseGroupedAssignments)
      throws HBaseIOException {

    ListMultimap<String, RegionInfo> azToRegionMapWithoutLocality =
        ArrayListMultimap.create();
    ListMultimap<String, ServerName> azToServerMap = ArrayListMultimap.create();
    AZCluster cluster = createCluster(servers, regions, azManager, false);

    if (LOG.isTraceEnabled()) {
      LOG.trace(cluster.toString());
    }

    double[] allowedProportionPerAZ = calculateAllowedProportionPerAZ(cluster);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Maximum allowed replicas :");
      for (int i = 0; i < allowedProportionPerAZ.length; i++) {
        LOG.trace(cluster.azs[i] + " : " + allowedProportionPerAZ[i]);
      }
    }
    // Intersect current assignment with online servers list. Generate az to server map

    populateAZToServerMap(azToServerMap, servers);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Servers identified per AZ :");
      for (Map.Entry<String, ServerName> entry : azToServerMap.entries()) {
        LOG.trace("AZ : {} ; Servers : {}", entry.getKey(), entry.getValue());
      }
    }
    List<RegionInfo> regionsToBeReplacedByPrimary = Lists.newArrayList();
    populateAZToRegionMap(regions, azToRegionMapWithoutLocality,
        cluster, allowedProportionPerAZ, azToServerMap, regionToFavoredNodes, assignments, regionsToBeReplacedByPrimary);

    if (LOG.isTraceEnabled()) {
      LOG.trace("Regions identified to be assigned per AZ :");
      for (Map.Entry<String, RegionInfo> entry : azToRegionMapWithoutLocality.entries()) {
        LOG.trace("AZ : {} ; Regions : {}", entry.getKey(), entry.getValue());
      }
    }

    for (String azKey : azManager.getAzToNodeMapping().keySet()) {
      if (!azToRegionMapWithoutLocality.get(azKey).isEmpty()) {
        azWiseGroupedAssignments.add(Pair.newPair(azToRegionMapWithoutLocality.get(azKey), azToServerMap.get(azKey)));
      }
    }
    // BOGUS_AZ is not in the AZ-to-node mapping, so its regions are added here as their own group.
    List<RegionInfo> regionsOnBogusAZ = azToRegionMapWithoutLocality.get(BOGUS_AZ);
    if (regionsOnBogusAZ.size() > 0) {
      azWiseGroupedAssignments.add(Pair.newPair(regionsOnBogusAZ, Lists.newArrayList(BOGUS_SERVER_NAME)));
    }

    // Added even when empty, so callers can rely on at least one group being present.
    azWiseGroupedAssignments
        .add(Pair.newPair(regionsToBeReplacedByPrimary, Lists.newArrayList(AZManager.BOGUS_UNHEALTHY_AZ_SERVER)));
    if (LOG.isTraceEnabled()) {
      LOG.trace("Generated AZ wise assignments {}", azWiseGroupedAssignments);
    }
  }

  /**
   * It populates the map azToRegionInfosWithoutLocality
   * which provides mapping of az to regions assigned to it
   *
   * The AZ for next region replica is selected in following steps :
   * 1. We first calculate the optimal placement using health
   * 2. We then filter out the AZs which needs rebalancing
   * 3. If only one AZ needs rebalancing then we give assignment to that AZ, else use load based optimization
   * @param regions : list of regions whose assignments needs to be generated
   * @param azToRegionInfosWithoutLocality : Filling this map with assignments partial created by this function.
   * Regions assigned based on locality are not added to it
   * @param cluster : to be used to generate load balance
   * @param allowedProportionPerAZ : based on given az expression
   * @param azToServerMap : mapping of az to servers
   * @param regionToFavoredNodes
   * @param directPairsBasedOnLocality
   * @param regionsToBeReplacedByPrimary
   * @throws HBaseIOException
   */
  private void populateAZToRegionMap(List<RegionInfo> regions,
      ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality,
      AZCluster cluster, double[] allowedProportionPerAZ,
      ListMultimap<String, ServerName> azToServerMap,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
      List<RegionInfo> regionsToBeReplacedByPrimary)
      throws HBaseIOException {

    Map<RegionInfo, Integer> regionToAZIndexMap = new HashMap<>();
    int[] loadPerAz = calculateRegionLoad(cluster);

    for (RegionInfo currentRegion : regions) {
      boolean serverFoundBasedOnLocality = false;
      String uniqueKey = createUniqueKey(currentRegion);
      // Holds per-AZ replica counts and the hosts already used by replicas of this region; both
      // are changed in place below.
      int[] currentReplicaCountPerAZ =
          cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getFirst();
      int tableReplication;
      try {
        tableReplication = getRegionReplication(currentRegion);
      } catch (IOException e) {
        throw new HBaseIOException(e);
      }

      //This will automatically give the AZ where region need to be placed taking into consideration the health.
      int indexOfAZToBeFilled =
          getIndexOfAZToBeFilled(cluster, allowedProportionPerAZ, loadPerAz,
              currentReplicaCountPerAZ, tableReplication, azToServerMap);

      // A -1 index or a chosen AZ with no online servers both fall back to freeing room for a
      // primary, or to deferring a secondary.
      if (indexOfAZToBeFilled == -1 || azToServerMap
          .get(cluster.azs[indexOfAZToBeFilled]).size() == 0) {
        /* No AZ could be found for this region. For a primary replica, an existing secondary
        is replaced to make place for the primary. */

        if (RegionReplicaUtil.isDefaultReplica(currentRegion)) {
          getAZByReplacingAnySecondary(azToRegionInfosWithoutLocality, cluster,
              directPairsBasedOnLocality, regionsToBeReplacedByPrimary,
              regionToAZIndexMap, currentRegion, tableReplication);
        } else {
          regionsToBeReplacedByPrimary.add(currentRegion);
        }
        continue;
      }
      // Load and replica counts are raised at once, so later regions in the same loop see this
      // placement when choosing an AZ.
      loadPerAz[indexOfAZToBeFilled]++;
      String az = cluster.azs[indexOfAZToBeFilled];
      RegionInfo primaryRegionInfo = null;

      Integer regionIndex = cluster.regionsToIndex.get(currentRegion);
      if (regionIndex != null && cluster.regionIndexToPrimaryIndex[regionIndex] != -1) {
        primaryRegionInfo = cluster.regions[cluster.regionIndexToPrimaryIndex[regionIndex]];
      }

      if (null == primaryRegionInfo) {
        primaryRegionInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(currentRegion);
      }

      serverFoundBasedOnLocality =
          findServerBasedOnLocality(cluster, directPairsBasedOnLocality, currentRegion,
              serverFoundBasedOnLocality, uniqueKey, az, primaryRegionInfo);

      if (!serverFoundBasedOnLocality) {
        if (azToRegionInfosWithoutLocality.containsKey(az)) {
          azToRegionInfosWithoutLocality.get(az).add(currentRegion);
        } else {
          azToRegionInfosWithoutLocality.put(az, currentRegion);
        }
      }
      // This array is shared through the cluster map for all replicas with the same unique key, so
      // the next replica of the region sees this one.
      currentReplicaCountPerAZ[indexOfAZToBeFilled]++;
      // Records the chosen AZ so that a later primary with no room can take over this replica's
      // slot in getAZByReplacingAnySecondary.
      regionToAZIndexMap.put(currentRegion, indexOfAZToBeFilled);
      if (null != regionFinder) {
        computeFavoredNodesFromReplicaLocations(cluster, regionToFavoredNodes, uniqueKey,
            primaryRegionInfo);
      }
    }
  }

  /**
   * Find the AZ index where this region can be placed.
   * @param cluster
   * @param allowedProportionPerAZ
   * @param loadPerAz
   * @param currentReplicaCountPerAZ
   * @param tableReplication
   * @param azToServerMap
   * @return the AZ index, or -1 if none
   */
  private int getIndexOfAZToBeFilled(AZCluster cluster, double[] allowedProportionPerAZ,
      int[] loadPerAz, int[] currentReplicaCountPerAZ, int tableReplication,
      ListMultimap<String, ServerName> azToServerMap) {
    // Counts base replicas that belonged to unhealthy or serverless AZs; these are taken out of
    // the replication target, not moved elsewhere.
    int compromisedReliability = 0;
    boolean areAllAZHealthy = true;
    int[] currentBasePlacements = calculateBasePlacements(allowedProportionPerAZ, tableReplication);
    List<Integer> healthyAZIndices = new ArrayList<>();
    double[] allowedProportionBasedOnHealth = new double[allowedProportionPerAZ.length];

    // For unhealthy AZs we need to remove the base placements and set their proportion as 0.
    for (AZInfo azInfo : azManager.listAZInfos()) {
      Integer currAZIndex = cluster.azsToIndex.get(azInfo.getName());
      // An AZ with no online servers is treated as unhealthy here, although correctAssignments
      // checks only isHealthy.
      if (!azInfo.isHealthy() || azToServerMap.get(azInfo.getName()).size() == 0) {
        //Unhealthy AZ will be assigned 0 replica and compromised reliability will also be considered
        allowedProportionBasedOnHealth[currAZIndex] = 0;
        compromisedReliability += currentBasePlacements[currAZIndex];
        areAllAZHealthy = false;
      } else {
        healthyAZIndices.add(currAZIndex);
        allowedProportionBasedOnHealth[currAZIndex] = allowedProportionPerAZ[currAZIndex];
      }
    }

    //Base placements and leftover replicas are re-calculated based on health and compromised reliability.
    int[] currentBasePlacementsBasedOnHealth;
    if (!areAllAZHealthy) {
      // Example: base {2,1,1} for replication 4 with the second AZ down leaves a target of 3,
      // recomputed only over the healthy proportions.
      currentBasePlacementsBasedOnHealth = calculateBasePlacements(
          allowedProportionBasedOnHealth, tableReplication - compromisedReliability);
    } else {
      currentBasePlacementsBasedOnHealth = currentBasePlacements;
    }

    int currentReplicaCount = Arrays.stream(currentReplicaCountPerAZ).sum();
    int indexOfAZToBeFilled;
    // When every AZ is healthy and all replicas are already counted, nothing more is placed; with
    // any unhealthy AZ the search still runs.
    if (tableReplication <= currentReplicaCount && areAllAZHealthy) {
      //If all the replica assignments are done and there is no health concerns then return
      indexOfAZToBeFilled = -1;
    } else {
      indexOfAZToBeFilled = identifyNextAZForRegionPlacement(
          allowedProportionBasedOnHealth, currentReplicaCountPerAZ, tableReplication - compromisedReliability, loadPerAz,
          currentBasePlacementsBasedOnHealth, healthyAZIndices);
    }
    return indexOfAZToBeFilled;
  }

  /**
   * Try finding the server based on locality.
   * If a replica of a primary is already allocated on that host then that host shouldn't be considered.
   * @param cluster
   * @param directPairsBasedOnLocality
   * @param currentRegion
   * @param serverFoundBasedOnLocality
   * @param uniqueKey
   * @param az
   * @param primaryRegionInfo
   * @return whether a server was found based on locality
   */
  private boolean findServerBasedOnLocality(AZCluster cluster,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality, RegionInfo currentRegion,
      boolean serverFoundBasedOnLocality, String uniqueKey, String az,
      RegionInfo primaryRegionInfo) {
    //Replicas of the same region must not be placed on the same host.
    if (null != regionFinder) {
      List<ServerName> topBlockLocations = regionFinder.getTopBlockLocations(primaryRegionInfo);
      // Servers are tried in block-locality order; the first one that is online, in the target AZ
      // and not already hosting a replica of this region wins.
      for (int i = 0; i < topBlockLocations.size(); i++) {
        Set<ServerName> favoredNodesFromCluster =
            cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getSecond();
        Integer onlineIndex = cluster.serversToIndex.get(topBlockLocations.get(i).getAddress());
        //Match nodes in locality order. Ensure these are already in online servers and in this AZ.
        if (onlineIndex == null) {
          continue;
        }
        // The online server at that address: a location may still name a dead server of the same
        // host and port, with its old start code.
        ServerName topLocalityServer = cluster.servers[onlineIndex];
        if (az.equals(
            azManager.getAZName(topLocalityServer.getHostname())) && !favoredNodesFromCluster
            .contains(topLocalityServer)) {
          directPairsBasedOnLocality.add(Pair.newPair(currentRegion, topLocalityServer));
          // Marking the server as used stops a later replica of the same region from being sent to
          // the same host.
          favoredNodesFromCluster.add(topLocalityServer);
          serverFoundBasedOnLocality = true;
          break;
        }
      }
    }
    return serverFoundBasedOnLocality;
  }

  /**
   * Calculate the current region load
   * @param cluster
   * @return region count per AZ
   */
  private int[] calculateRegionLoad(AZCluster cluster) {
    int[] loadPerAz = new int[azManager.getAZCount()];
    services.getServerManager().getOnlineServers().forEach((serverName, serverMetrics) -> {
      String azName = this.azManager.getAZName(serverName.getHostname());
      if(!AZManager.DEFAULT.equals(azName)) {
        loadPerAz[cluster.azsToIndex.get(azName)] +=
            serverMetrics.getRegionMetrics().size();
      }
    });
    return loadPerAz;
  }

  private void offlineReplicaRegionIfAssigned(RegionInfo replicaRegionInfoToUnassign) {

    // Runs on the single-thread executor so unassigning does not block the balancer call; the
    // region is queued to the AZ RIT queue even when unassign fails.
    executor.submit(new Runnable() {
      @Override public void run() {
        try {
          services.getAssignmentManager().unassign(replicaRegionInfoToUnassign);
          LOG.info("Unassigning region {} is successful. It will be tracked by AZ RIT queue",
              replicaRegionInfoToUnassign);
        } catch (IOException e) {
          LOG.warn("Failed while unassigning region {}", replicaRegionInfoToUnassign, e);
        } finally {
          azManager.addToAzRitQueue(replicaRegionInfoToUnassign);
        }
      }
    });
  }

  /**
   * In case of servers in AZ offline, the replica maybe assigned to other AZs,
   * in this case need to unassign any secondary regions to make place
   * the current primary.
   * @param azToRegionInfosWithoutLocality
   * @param cluster
   * @param directPairsBasedOnLocality
   * @param regionsToBeReplacedByPrimary
   * @param regionToAZIndexMap
   * @param currentRegion
   * @param tableReplication
   */
  private void getAZByReplacingAnySecondary(
      ListMultimap<String, RegionInfo> azToRegionInfosWithoutLocality,
      AZCluster cluster,
      List<Pair<RegionInfo, ServerName>> directPairsBasedOnLocality,
      List<RegionInfo> regionsToBeReplacedByPrimary,
      Map<RegionInfo, Integer> regionToAZIndexMap,
      RegionInfo currentRegion,
      int tableReplication) {

    //find out any of the secondary placed on other AZ which can be unassigned and make place for primary.
    for (int i = 0; i < tableReplication; i++) {
      RegionInfo replicaRegionInfoToUnassign =
          RegionReplicaUtil.getRegionInfoForReplica(currentRegion, i);
      Integer indexOfAZForReplicaToBeRemoved =
          regionToAZIndexMap.remove(replicaRegionInfoToUnassign);
      if (indexOfAZForReplicaToBeRemoved != null) {
        regionsToBeReplacedByPrimary.add(replicaRegionInfoToUnassign);
        regionToAZIndexMap.put(currentRegion, indexOfAZForReplicaToBeRemoved);
        azToRegionInfosWithoutLocality
            .get(cluster.azs[indexOfAZForReplicaToBeRemoved])
            .remove(replicaRegionInfoToUnassign);
        azToRegionInfosWithoutLocality
            .get(cluster.azs[indexOfAZForReplicaToBeRemoved])
            .add(currentRegion);
        // A locality pair for the replaced replica is dropped too, so it is not also assigned.
        directPairsBasedOnLocality.removeIf(pair -> pair.getFirst().equals(replicaRegionInfoToUnassign));
        return;
      }
    }
    // If none of the secondary replica found on other AZ need to offline any of the secondary replica
    // and host it on the server hosting it and make place for primary.
    for (int i = 0; i < tableReplication; i++) {
      RegionInfo replicaRegionInfoToUnassign =
          RegionReplicaUtil.getRegionInfoForReplica(currentRegion, i);
      Integer regionIndex = cluster.regionsToIndex.get(replicaRegionInfoToUnassign);
      if (regionIndex != null && cluster.regionIndexToServerIndex[regionIndex]
          != -1) {
        ServerName serverName =
            cluster.servers[cluster.regionIndexToServerIndex[regionIndex]];
        directPairsBasedOnLocality.add(Pair.newPair(currentRegion, serverName));
        LOG.info("Unassigning the region {} to make place for primary", replicaRegionInfoToUnassign);
        offlineReplicaRegionIfAssigned(replicaRegionInfoToUnassign);
        regionToAZIndexMap.put(currentRegion, cluster.getAZForRegion(regionIndex));
        return;
      }
    }
    // When no replica is found at all, the primary goes to BOGUS_AZ and later maps to
    // BOGUS_SERVER_NAME.
    azToRegionInfosWithoutLocality.put(BOGUS_AZ, currentRegion);
    LOG.error(
        "There is no secondary replica present, can not find any replacement for primary {}",
        currentRegion);
  }

  /**
   * compute favored nodes
   * @param cluster
   * @param regionToFavoredNodes
   * @param uniqueKey
   * @param primaryRegionInfo
   */
  private void computeFavoredNodesFromReplicaLocations(AZCluster cluster,
      Map<RegionInfo, Set<ServerName>> regionToFavoredNodes, String uniqueKey,
      RegionInfo primaryRegionInfo) {
    Set<ServerName> favoredNodesForPrimary = regionToFavoredNodes.get(primaryRegionInfo);
    if (null == favoredNodesForPrimary) {
      favoredNodesForPrimary = Sets.newHashSet();
      regionToFavoredNodes.put(primaryRegionInfo, favoredNodesForPrimary);
    }
    favoredNodesForPrimary
        .addAll(cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getSecond());
  }

  /**
   *  Identify the next AZ for region replica placement.
   *  Once the base placements are filled and replicas are left over, any AZ with a positive
   *  proportion is considered; otherwise the AZs least filled relative to their base placement
   *  are considered. Among several candidates the least loaded AZ is taken.
   *
   * @param allowedProportionPerAZ :
   * @param currentReplicaCountPerAz: the number of replicas per AZ for which the
   * assignment to be identified
   * @param tableReplication:
   * @return next AZ id for placing the next replica region
   */
  public static int identifyNextAZForRegionPlacement(final double[] allowedProportionPerAZ,
      final int[] currentReplicaCountPerAz, final int tableReplication,
      final int[] loadPerAz, final int[] currentBasePlacements, List<Integer> healthyAZIndices) {
    List<Integer> validAZs = new ArrayList<>();
    int baseReplicaCount = Arrays.stream(currentBasePlacements).sum();
    int currentReplicaCount = Arrays.stream(currentReplicaCountPerAz).sum();
    // Once every base slot is filled and replicas remain beyond the base total, any AZ with a
    // positive proportion is a candidate; otherwise only the least filled AZs below their base
    // count are.
    if (tableReplication - (baseReplicaCount) > 0 && currentReplicaCount >= baseReplicaCount) {
      for (int azIndex = 0; azIndex < currentReplicaCountPerAz.length; azIndex++) {
        if (allowedProportionPerAZ[azIndex] > 0) {
          validAZs.add(azIndex);
        }
      }
    } else {
      // Pick among the AZs that are least filled relative to their base placement.

      /*
       Example
       AZ      |      1      |      2      |      3      |
       - table replication is 2
       - AZ 1 has current number of replicas but the 2nd replica will be placed on AZ 2 only as it has
       less replicas than its base replica allocation and is under allocated.
      **/
      findValidAZs(currentReplicaCountPerAz, currentBasePlacements, validAZs);
    }

    // Candidates are narrowed to healthy AZs with online servers, so an empty result means no AZ
    // can take this replica and -1 is returned.
    validAZs = validAZs.stream().filter(az -> healthyAZIndices.contains(az))
        .collect(Collectors.toList());

    if (validAZs.size() == 0) {
      return -1;
    } else if (validAZs.size() == 1) {
      return validAZs.get(0);
    }
    return calculateNextOptimalAZ(allowedProportionPerAZ, loadPerAz, validAZs);
  }

  /**
   * Collects the AZs which still need replicas and are the least filled.
   *
   * 1. We check whether an az needs rebalancing based on allocation percentage.
   * If it has reached 100 percentage then it is not considered as it needs no rebalancing
   * (Eg: AZ with 2 current replica and placement with 2 is an example of AZ which does not needs balancing).
   * If it is less than 100 then the AZ is provided with a floating percentage value like say 80. This is nothing
   * but the percentage relationship in terms of computation between current and optimal placement for an AZ.
   *
   * 2. We keep the AZs whose percentage is minimum (within EPSILON) in validAZs.
   *
   * @param currentReplicaCountPerAz
   * @param currentBasePlacements
   * @param validAZs the list filled with the chosen AZ indices
   */
  private static void findValidAZs(final int[] currentReplicaCountPerAz,
      final int[] currentBasePlacements, List<Integer> validAZs) {
    float minReplicaPercentage = 100F;
    for (int i = 0; i < currentBasePlacements.length; i++) {
      float currentAZAllocationPercentage;
      if(currentBasePlacements[i] == 0) {
        //No base placement for this AZ, treat it as fully allocated.
        currentAZAllocationPercentage = 100;
      } else {
        // Fraction of this AZ's base slots already used, as a percentage. Example: 1 replica
        // against a base of 2 gives 50.
        currentAZAllocationPercentage = (float)currentReplicaCountPerAz[i] / currentBasePlacements[i] * 100;
      }
      //AZ should be given a valid range
      if (currentAZAllocationPercentage >= 0F && currentAZAllocationPercentage < 100F) {
        // The first AZ below 100 is always added through the next branch, since
        // minReplicaPercentage starts at 100 and cannot be within EPSILON of a value below it.
        if (Math.abs(currentAZAllocationPercentage - minReplicaPercentage) < EPSILON) {
          //If two AZs have percentage as near values then both are considered valid.
          validAZs.add(i);
          // If one of these is less than the mimimum then mark the new value as minimum as discard the previous minimum.
        } else if (currentAZAllocationPercentage < minReplicaPercentage) {
          minReplicaPercentage = currentAZAllocationPercentage;
          validAZs.clear();
          validAZs.add(i);
        }
      }
    }
  }

  /*
   * The next region replica to be placed on the AZ, for which the current AZ utilization percentage is minimum,
   * as a result of additional region allocation the AZ skew is minimal, also using this load is balanced across AZ.
  */
  private static int calculateNextOptimalAZ(double[] allowedProportionPerAZ,
      int[] loadPerAz, List<Integer> validAZs) {
    int totalRegions = Arrays.stream(loadPerAz).sum();
    //If there is no assignment till now then just randomly pick one of the valid AZs.
    if(totalRegions == 0) {
      // With no load at all the choice is random among candidates; the validAZs-empty case returns
      // index 0.
      return validAZs.isEmpty() ? 0 : validAZs.get((int) (Math.random() * validAZs.size()));
    }

    int minLoadedAz = -1;
    double minLoad = Double.MAX_VALUE;

    for (int currentAzIndex : validAZs) {
      if(allowedProportionPerAZ[currentAzIndex] > 0) {
        // Load share divided by the AZ's proportion, so an AZ that holds less than its configured
        // share scores below 1. Example: 30 of 100 regions on an AZ weighted 0.5 scores 0.6.
        double currentLoad =
            (double) loadPerAz[currentAzIndex] / totalRegions / allowedProportionPerAZ[currentAzIndex];
        if (currentLoad < minLoad) {
          minLoadedAz = currentAzIndex;
          minLoad = currentLoad;
        }
      }
    }
    // Stays -1 when no candidate has a positive proportion.
    return minLoadedAz;
  }

  /**
   * Calculate the base replica placements
   * based on the table/region replication and the proportional distribution of the AZs
   * Will always ensure a minimum of one allocation on an AZ if their proportional value > 0.
   * @param allowedProportionPerAZ
   * @param tableReplication
   */
  public static int[] calculateBasePlacements(double[] allowedProportionPerAZ, int tableReplication) {
    int replicaCount = 0;
    int[] currentBasePlacements = new int[allowedProportionPerAZ.length];
    for (int i = 0; i < allowedProportionPerAZ.length; i++) {
      if(allowedProportionPerAZ[i] > 0) {
        currentBasePlacements[i] = 1;//Min 1 replica is must for each AZ config.
        replicaCount+=1;
      }
    }
    for (int i = 0; i < allowedProportionPerAZ.length; i++) {
      // When replication does not exceed the number of weighted AZs, no extra is added, so
      // replication 2 over three weighted AZs still yields {1,1,1}.
      if (tableReplication - replicaCount > 0 && allowedProportionPerAZ[i] > 0) {
        // Each positively weighted AZ already holds one replica; the remaining replicas are split
        // by proportion and rounded down, so the sum can fall short of tableReplication. Example:
        // proportions {0.5, 0.3, 0.2} with replication 5 give {1,1,1} plus floor(1.0), floor(0.6),
        // floor(0.4), i.e. {2,1,1}, leaving one replica over.
        int floor = (int) Math.floor(allowedProportionPerAZ[i] * (tableReplication - replicaCount));
        currentBasePlacements[i] += floor;
      }
    }
    return currentBasePlacements;
  }

  public static boolean needsBalance(int[] currentOptimalPlacements, int[] currentReplicaCountPerAz,
      int azIndex) {
    if ( currentReplicaCountPerAz[azIndex] > currentOptimalPlacements[azIndex] ) {
      return true;
    }
    return false;
  }

  private void populateAZToServerMap(ListMultimap<String, ServerName> serverMap,
      List<ServerName> onlineServers) {
    for (String azKey : azManager.getAzToNodeMapping().keySet()) {
      AZInfo info = this.azManager.getAZInfo(azKey);
      serverMap.putAll(azKey, filterOfflineServers(info, onlineServers));
    }
  }

  /**
   * Filters out offline servers.
   * @param azInfo: current servers per AZ
   * @param onlineServers: list of online servers
   * @return the list of online server from the input list which are online
   */
  private List<ServerName> filterOfflineServers(AZInfo azInfo, List<ServerName> onlineServers) {
    if (azInfo != null) {
      return filterServers(azInfo.getServers(), onlineServers);
    } else {
      LOG.warn("AZ Information found to be null. Some regions might be unassigned.");
      return Collections.emptyList();
    }
  }

  private List<ServerName> filterServers(Set<String> servers, List<ServerName> onlineServers) {
    ArrayList<ServerName> finalList = new ArrayList<>();
    for (ServerName onlineServer : onlineServers) {
      for (String server : servers) {
        // Hostnames are matched without regard to case; a host listed twice in the AZ would add
        // the server twice.
        if (server.compareToIgnoreCase(onlineServer.getAddress().getHostname()) == 0) {
          finalList.add(onlineServer);
        }
      }
    }
    return finalList;
  }

  private Map<ServerName, List<RegionInfo>> correctAssignments(AZCluster cluster, List<RegionInfo> regionList) {
    Map<ServerName, List<RegionInfo>> correctAssignments = new TreeMap<>();
    correctAssignments.put(BOGUS_SERVER_NAME, new LinkedList<>());

    double[] allowedProportionPerAZ = calculateAllowedProportionPerAZ(cluster);
    int[] regionLoad = calculateRegionLoad(cluster);

    for (RegionInfo regionInfo : regionList) {
      Integer regionIndex = cluster.regionsToIndex.get(regionInfo);
      String uniqueKey = createUniqueKey(regionInfo);

      // Regions with no index or no hosting server cannot be misplaced and are skipped.
      if (null == regionIndex || cluster.regionIndexToServerIndex[regionIndex] == -1) {
        continue;
      }

      int tableReplication;
      try {
        tableReplication = getRegionReplication(regionInfo);
      } catch (IOException e) {
        LOG.warn("Exception occurred while getting the table replication ", e);
        continue;
      }
      int[] currentBasePlacements = calculateBasePlacements(allowedProportionPerAZ, tableReplication);
      int compromisedReliability = 0;
      boolean areAllAZHealthy = true;
      double[] allowedProportionBasedOnHealth = new double[allowedProportionPerAZ.length];

      for (AZInfo azInfo : azManager.listAZInfos()) {
        Integer currAZIndex = cluster.azsToIndex.get(azInfo.getName());
        if (!azInfo.isHealthy()) {
          allowedProportionBasedOnHealth[currAZIndex] = 0;
          compromisedReliability += currentBasePlacements[currAZIndex];
          areAllAZHealthy = false;
        } else {
          allowedProportionBasedOnHealth[currAZIndex] = allowedProportionPerAZ[currAZIndex];
        }
      }

      //Re-calculate for base placements
      int[] currentBasePlacementsBasedOnHealth;
      if (!areAllAZHealthy) {
        currentBasePlacementsBasedOnHealth = calculateBasePlacements(
            allowedProportionBasedOnHealth, tableReplication - compromisedReliability);
      } else {
        currentBasePlacementsBasedOnHealth = currentBasePlacements;
      }

      int leftoverReplicasFromBase = tableReplication - compromisedReliability -
          Arrays.stream(currentBasePlacementsBasedOnHealth).sum();
      List<Integer> validAZs = new ArrayList<>(cluster.azsToIndex.values());
      int[] currentPlacements =
              cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getFirst();
      // Works on a copy of the load, minus this region's own replicas, so trying out leftover
      // placements does not change the shared regionLoad.
      int[] tempLoad = new int[regionLoad.length];
      System.arraycopy(regionLoad, 0, tempLoad, 0, regionLoad.length);

      for (int azIndex = 0; azIndex < azManager.getAZCount(); azIndex++) {
        tempLoad[azIndex] -= currentPlacements[azIndex];
      }
      int[] optimalPlacement = getLoadAndHealthBasedOptimalPlacements(allowedProportionPerAZ,
          currentBasePlacements, allowedProportionBasedOnHealth, currentBasePlacementsBasedOnHealth,
          leftoverReplicasFromBase, validAZs, tempLoad);
      int azIndexForRegion = cluster.getAZForRegion(regionIndex);
      // A replica counts as misplaced only when its AZ holds more replicas than the optimal count;
      // it is then taken out of the counts so the later placement step sees the freed slot.
      if (needsBalance(optimalPlacement, currentPlacements, azIndexForRegion)) {
        regionLoad[azIndexForRegion]--;
        correctAssignments.get(BOGUS_SERVER_NAME).add(regionInfo);
        cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getFirst()[azIndexForRegion]--;
        ServerName serverName = cluster.servers[cluster.regionIndexToServerIndex[regionIndex]];
        cluster.regionToReplicaCountPerAZAndRegionLocations.get(uniqueKey).getSecond().remove(serverName);
      }
    }
    LOG.trace("correctAssignments : {}", correctAssignments);
    return correctAssignments;
  }

  /**
   * For optimal placements, the health based base placements are used, except for AZs with a
   * positive proportion but no health based placement, which keep their base placement. The
   * leftover replicas are then given one by one to the least loaded AZ.
   *
   * @param allowedProportionPerAZ
   * @param currentBasePlacements
   * @param allowedProportionBasedOnHealth
   * @param currentBasePlacementsBasedOnHealth
   * @param leftoverReplicasFromBase
   * @param validAZs
   * @param tempLoad
   * @return the optimal placement per AZ
   */
  private int[] getLoadAndHealthBasedOptimalPlacements(double[] allowedProportionPerAZ,
      int[] currentBasePlacements,
      double[] allowedProportionBasedOnHealth, int[] currentBasePlacementsBasedOnHealth,
      int leftoverReplicasFromBase,
      List<Integer> validAZs, int[] tempLoad) {
    int[] optimalPlacement = new int[currentBasePlacementsBasedOnHealth.length];
    for(int i = 0;i < currentBasePlacementsBasedOnHealth.length;i++) {
      // An AZ with a positive proportion but no health-based slot keeps its original base count,
      // so an unhealthy AZ's replicas do not show up as excess.
      if(allowedProportionPerAZ[i] > 0 && currentBasePlacementsBasedOnHealth[i] == 0) {
        optimalPlacement[i] = currentBasePlacements[i];
      } else {
        optimalPlacement[i] = currentBasePlacementsBasedOnHealth[i];
      }
    }
    for (int extraReplicas = 0; extraReplicas < leftoverReplicasFromBase; extraReplicas++) {
      // Can return -1 if no AZ has a positive healthy proportion, which would fail the index
      // below.
      int azIndex =
          calculateNextOptimalAZ(allowedProportionBasedOnHealth, tempLoad, validAZs);
      optimalPlacement[azIndex]++;
      tempLoad[azIndex]++;
    }
    return optimalPlacement;
  }

  private double[] calculateAllowedProportionPerAZ(AZCluster cluster) {
    double[] allowedProportionPerAZ =
        new double[azManager.getAzExpressionMap().size()];
    for (Map.Entry<String, Double> entry : azManager.getAzExpressionMap().entrySet()) {
      Integer azIndex = cluster.azsToIndex.get(entry.getKey());
      if (null != azIndex) {
        // Proportions of AZs unknown to the cluster are dropped; the array is sized by the
        // expression map and indexed by cluster index.
        allowedProportionPerAZ[azIndex] = entry.getValue();
      }
    }
    return allowedProportionPerAZ;
  }

  @Override public void initialize() throws HBaseIOException {
    azManager = new AZManager(config, rackManager, services);
    try {
      azManager.initAzServerMap();
      azManager.refreshCache(azManager.getAzExpression());
    } catch (ParseException e) {
      throw new HBaseIOException(e);
    }
    Class<? extends LoadBalancer> balancerClass =
        config.getClass(HBASE_AZ_GROUPLOADBALANCER_CLASS, StochasticLoadBalancer.class,
            LoadBalancer.class);
    // Chaining this balancer inside itself would recurse, so a subclass or self setting is
    // replaced by the default class.
    if (this.getClass().isAssignableFrom(balancerClass)) {
      LOG.warn(
          "The internal balancer of AZAwareBalancer cannot be itself, falling back to the default LoadBalancer class");
      balancerClass = LoadBalancerFactory.getDefaultLoadBalancerClass();
    }
    internalBalancer = ReflectionUtils.newInstance(balancerClass, config);
    internalBalancer.setMasterServices(services);
    internalBalancer.initialize();
    // clusterStatus may still be null at this point; setClusterMetrics forwards later values.
    internalBalancer.setClusterMetrics(this.clusterStatus);
    if (null != ((BaseLoadBalancer) internalBalancer).metricsBalancer) {
      this.metricsBalancer = ((BaseLoadBalancer) internalBalancer).metricsBalancer;
    }
    // The internal balancer is created before super.initialize so that the methods overridden here
    // can already forward to it.
    super.initialize();
  }

  /**
   * Online only after initialize has created the AZ manager; balanceTable refuses to run before
   * that.
   */
  public boolean isOnline() {
    return azManager != null;
  }

  @Override public void onConfigurationChange(Configuration conf) {
    super.onConfigurationChange(conf);
    this.config = conf;
    if (internalBalancer != null) {
      internalBalancer.onConfigurationChange(conf);
    }
    // Fails if called before initialize, because the AZ manager is still null.
    azManager.updateAZExpression(conf);
  }

  @Override public void postMasterStartupInitialize() {
    super.postMasterStartupInitialize();
    this.internalBalancer.postMasterStartupInitialize();
    this.azManager.setPopulateRitQueueFlag(true);
    // The master calls this once its region servers are in, so the chore's first health update
    // counts them.
    ((HMaster) services).getChoreService().scheduleChore(new AZHealthMonitorChore((HMaster) services));
  }

  @Override public LoadBalancer getInternalBalancer() {
    return internalBalancer;
  }

  @Override public void updateBalancerStatus(boolean status) {
    super.updateBalancerStatus(status);
    internalBalancer.updateBalancerStatus(status);
  }

  @Override public void stop(String why) {
    super.stop(why);
    LOG.info("AZAwareBalancer stop requested: {}", why);
    if (executor != null) {
      executor.shutdown();
    }
    if (azManager != null) {
      azManager.shutdownExecutor();
    }
  }
}
