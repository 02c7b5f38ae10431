package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AZStatus;
import org.apache.hadoop.hbase.AZStatus.AZServerDetail;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.hadoop.hbase.ServerMetrics;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionReplicaUtil;
import org.apache.hadoop.hbase.favored.FavoredNodesPlan;
import org.apache.hadoop.hbase.favored.FavoredNodesPlanAccess;
import org.apache.hadoop.hbase.ipc.HBaseRpcController;
import org.apache.hadoop.hbase.master.assignment.AssignmentManager;
import org.apache.hadoop.hbase.master.assignment.RegionStateNode;
import org.apache.hadoop.hbase.master.assignment.TransitRegionStateProcedure;
import org.apache.hadoop.hbase.master.procedure.ProcedureSyncWait;
import org.apache.hadoop.hbase.security.visibility.ParseException;
import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.shaded.protobuf.RequestConverter;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.net.DNSToSwitchMapping;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.net.ScriptBasedMapping;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hbase.thirdparty.com.google.common.net.HostAndPort;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.hbase.thirdparty.com.google.common.collect.Sets;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AZManager has the entire AZ related info , mapping of all server to AZ, AZInfo
 * for all AZ etc.
 */
@InterfaceAudience.Private
public class AZManager {
  private static final Logger LOG = LoggerFactory.getLogger(AZManager.class);

  public static final String DEFAULT = "default";

  public static final String HBASE_AZ_EXPRESSION = "hbase.az.expression";

  public static final String HEALTHY = "HEALTHY";
  public static final String UNHEALTHY = "UNHEALTHY";

  public static final ServerName BOGUS_UNHEALTHY_AZ_SERVER =
      ServerName.valueOf("localhost,2,2");


  public static final String HBASE_AZ_RITQUEUE_THREADPOOL_SIZE =
      "hbase.az.ritqueue.threadpool.size";
  /*
   * Map of AZName to the AZInfo. Gets updated when we load the region servers.
   */
  private volatile Map<String, AZInfo> azInfoMap = new HashMap<>();

  /*
   * Map of ServerName (String hostName) to AZ.
   */
  private Map<String, String> nodeToAZMapping;

  private Map<String, List<String>> azToNodeMapping;

  private Queue<RegionInfo> azRitQueue = new LinkedList<>();

  private FavoredNodesPlan favoredNodesPlan;

  private Set<RegionInfo> secondaryMovedRegionsSet;

  private Set<RegionInfo> regionsWithReplicaLessThanAZNum;

  private Map<String, Double> azExpressionMap = new HashMap<>();

  private RackManager rackManager;

  /**
   * The rack topology mapping, built from the same setting as the rack manager's.
   */
  private DNSToSwitchMapping switchMapping;

  private String azExpression;

  private boolean isRITRecoveryInProgress;

  private ExecutorService executor;

  private MasterServices services;

  private boolean populateRitQueueFlag;

  public Map<String, Double> getAzExpressionMap() {
    return azExpressionMap;
  }

  public String getAzExpression() {
    return azExpression;
  }

  public void addToSecondaryMovedRegionsSet(RegionInfo regionInfo) {
    synchronized (secondaryMovedRegionsSet) {
      secondaryMovedRegionsSet.add(regionInfo);
    }
  }

  public void removeFromSecondaryMovedRegionsSet(RegionInfo regionInfo) {
    synchronized (secondaryMovedRegionsSet) {
      secondaryMovedRegionsSet.remove(regionInfo);
    }
  }

  public void addToRegionsSetHavingReplicaLessThanAZNum(RegionInfo regionInfo) {
    synchronized (regionsWithReplicaLessThanAZNum) {
      regionsWithReplicaLessThanAZNum.add(regionInfo);
    }
  }

  public void removeFromRegionsSetHavingReplicaLessThanAZNum(RegionInfo regionInfo) {
    synchronized (regionsWithReplicaLessThanAZNum) {
      regionsWithReplicaLessThanAZNum.remove(regionInfo);
    }
  }

  public boolean isPopulateRitQueueFlag() {
    return populateRitQueueFlag;
  }

  public void setPopulateRitQueueFlag(boolean populateRitQueueFlag) {
    this.populateRitQueueFlag = populateRitQueueFlag;
  }

  public void shutdownExecutor() {
    if(executor != null) {
      executor.shutdown();
    }
  }

  public List<RegionInfo> pollFromAzRitQueue() {
    List<RegionInfo> regionsInQueue = Lists.newArrayList();
    synchronized (azRitQueue) {
      // The whole queue is drained under one lock, so a concurrent add lands either in this batch
      // or the next, never lost.
      while (!azRitQueue.isEmpty()) {
        regionsInQueue.add(azRitQueue.poll());
      }
    }
    return regionsInQueue;
  }

  public void addToAzRitQueue(RegionInfo regionInfo) {
    synchronized (azRitQueue) {
      // The queue holds each region at most once, so repeated failures do not pile up duplicates.
      if (!azRitQueue.contains(regionInfo)) {
        azRitQueue.add(regionInfo);
      }
    }
  }

  public boolean azRitQueueIsEmpty() {
    synchronized (azRitQueue) {
      return azRitQueue.isEmpty();
    }
  }

  public boolean isRegionInAZRitQueue(RegionInfo regionInfo) {
    synchronized (azRitQueue) {
      return azRitQueue.contains(regionInfo);
    }
  }

  public FavoredNodesPlan getFavoredNodesPlan() {
    return favoredNodesPlan;
  }

  /**
   * Populates the given AzExpressionMap from the given AZ expression, or from
   * the share of nodes in each AZ when no expression is given.
   * @param azExpressionString the AZ expression, may be null
   * @param azExpressionMap the map to be filled
   * @throws ParseException if the expression cannot be parsed or is not valid
   */
  public void populateAZReplicaMap(String azExpressionString,
      Map<String, Double> azExpressionMap) throws ParseException {
    // If no az expression is configured, calculate the percentage of nodes
    // available in each AZ and apply that as expression
    if (null == azExpressionString) {
      LOG.warn("No configuration found for AZExpression. please configure it" +
              " using hbase.az.expression. Considering AZ expression based on number of " +
              "nodes present in each AZ/ total number of nodes");
      // For AZExpression, calculate and round to 2 decimals.
      // There can be a rounding issue in some cases, and an AZ can have missing fraction.
      // To avoid that adding a special case for the AZ with max number of nodes,
      // update the fraction to 1 - sum of fractions of the AZs whose number of
      // nodes is less than the AZ having max number of nodes
      double totalValue = 0.0;
      int maxNodes = 0;
      double maxAZCurrentValue = 0.0;
      // The first key is only a fallback for when every AZ has zero servers; it throws if
      // azInfoMap is empty, so servers must be loaded before this path runs.
      String azWithMaxServer = (String) azInfoMap.keySet().toArray()[0];
      for(Map.Entry<String,AZInfo> entry: azInfoMap.entrySet()) {
        int nodesInAz = entry.getValue().getServers().size();
        // For AZExpression, calculate and round to 2 decimals
        double currentValue =
            Math.round((double) nodesInAz / nodeToAZMapping.size() * 100) / 100d;
        azExpressionMap.put(entry.getKey(), currentValue);
        totalValue += currentValue;
        // Strictly greater, so on a tie the first AZ met in map order keeps the correction.
        if(maxNodes < nodesInAz) {
          maxNodes = nodesInAz;
          azWithMaxServer = entry.getKey();
          maxAZCurrentValue = currentValue;
        }
      }
      // Updating fraction of the az having maximum number of nodes as 1- total of other
      // current values. This is to avoid rounding error problem
      azExpressionMap.put(azWithMaxServer, (maxAZCurrentValue + (1 - totalValue)));
      return;
    }
    try {
      // Sample Valid Expressions :
      // 1. HBASE_AZ_EXPRESSION:us-east-1e[3]
      // 2. HBASE_AZ_EXPRESSION:us-east-1a[0],us-east-1b[0],us-east-1c[3]
      // 3. HBASE_AZ_EXPRESSION:us-east-1e[0.2]
      // 4. HBASE_AZ_EXPRESSION:us-east-1e[O.3],us-east-1b[0.1],us-east-1c[0.4]
      azExpressionString = azExpressionString.substring(
          azExpressionString.indexOf(":") + 1);
      String[] azs = azExpressionString.split(",");
      for (String az : azs) {
        // Each item must look like name[value]; the closing bracket is removed by cutting the last
        // character, and any malformed item raises inside the try and becomes a ParseException.
        String[] azWithRepCount = az.split("\\[");
        azExpressionMap.put(azWithRepCount[0],
            Double.parseDouble(azWithRepCount[1].substring(0,
                azWithRepCount[1].length() - 1)));
      }
    } catch (Exception e) {
      LOG.error("Exception while parsing AZ Expression", e);
      throw new ParseException(e);
    }
    // Every AZ named in the expression must exist in the topology, otherwise the whole expression
    // is rejected.
    List<String> extraAZs = new ArrayList<>();
    for (String az : azExpressionMap.keySet()) {
      if (!azToNodeMapping.containsKey(az)) {
        extraAZs.add(az);
      }
    }
    if (extraAZs.size() > 0) {
      throw new ParseException("Unknown AZ(s) " + extraAZs + ". Cluster topology " +
          "does not contain the mapping for the specified AZ(s).");
    }
    // Need to put 0 instead of 1 when atleast one AZ is not specified in the
    // expression
    for (String az : azToNodeMapping.keySet()) {
      if(!azExpressionMap.containsKey(az)) {
        azExpressionMap.putIfAbsent(az, 0.0);
      }
    }
    double sanityValue = 0;
    for (double expression: azExpressionMap.values()) {
      sanityValue +=  expression;
    }
    // round of sanityValue upto 2 decimals
    if (Math.abs(Math.round((1 - sanityValue) * 100) / 100d) > .01) {
      throw new ParseException("Total value of the AZ expressions is not equal"
          + " to 1");
    }
  }

  public Map<String, List<String>> getAzToNodeMapping() {
    return azToNodeMapping;
  }

  public AZManager() {

  }

  public AZManager(Configuration conf, RackManager rackManager, MasterServices services) {
    this.nodeToAZMapping = new ConcurrentHashMap<>();
    this.azToNodeMapping = new ConcurrentHashMap<>();
    this.rackManager = rackManager;
    this.switchMapping = ReflectionUtils.newInstance(conf.getClass("hbase.util.ip.to.rack.determiner",
        ScriptBasedMapping.class, DNSToSwitchMapping.class), conf);
    this.azExpression = conf.get(HBASE_AZ_EXPRESSION);
    this.favoredNodesPlan = new FavoredNodesPlan();
    this.secondaryMovedRegionsSet = Collections.synchronizedSet(new HashSet<RegionInfo>());
    this.regionsWithReplicaLessThanAZNum = Collections.synchronizedSet(new HashSet<RegionInfo>());
    this.executor =
        Executors.newFixedThreadPool(conf.getInt(HBASE_AZ_RITQUEUE_THREADPOOL_SIZE, 5));
    this.services = services;
  }

  /**
   * Replaces the current az expression map with the one built from the given
   * az expression.
   * @param azExpression - latest az expression
   * @throws ParseException if the expression is not valid
   */
  public void refreshCache(String azExpression) throws ParseException {
    // The new map is built off to the side and swapped in only on success, so a bad expression
    // leaves the current map in use.
    Map<String, Double> newAzExpressionMap = new HashMap<>();
    populateAZReplicaMap(azExpression, newAzExpressionMap);
    azExpressionMap = newAzExpressionMap;
  }

  /**
   * @return the light AZInfos
   */
  public List<AZInfo> listAZInfos() {
    return Lists.newLinkedList(azInfoMap.values());
  }

  /**
   * @return the AZ count
   */
  public int getAZCount() {
    return azInfoMap.size();
  }

  public AZInfo getAZInfo(String azName) {
    return azInfoMap.get(azName);
  }
  /**
   * Find the AZ for the node. This method could be overridden by the derived
   * classes in order to support different AZ mapping technology.
   * The {@link AZManager} could return
   * {@link AZManager#DEFAULT} if it cannot find a node to its AZ.
   * @param hostname - hostname
   * @return az
   */
  public String getAZName(String hostname) {
    String azName = getAZNameIgnoringCase(hostname);
    // Hosts with no AZ fall under the default AZ name.
    return azName == null ? DEFAULT : azName;
  }

  /**
   * Find the AZ for the node ignoring the case.
   *
   * @param hostname the hostname
   * @return az
   */
  public String getAZNameIgnoringCase(String hostname) {
    String azName = nodeToAZMapping.get(hostname);
    if (azName == null) {
      for (Map.Entry<String, String> entry : nodeToAZMapping.entrySet()) {
        // The case-insensitive match is a linear scan, used only when the exact lookup misses.
        if (entry.getKey().compareToIgnoreCase(hostname) == 0) {
          azName = entry.getValue();
          break;
        }
      }
    }
    return azName;
  }

  /**
   * Builds the AZ to node mapping by resolving it through the switch mapping
   * of the rack manager.
   */
  public void initAzServerMap() throws HBaseIOException {
    List<String> azToNodeMapping = switchMapping
        .resolve(Arrays.asList("azToNodeMapping"));
    if (azToNodeMapping == null) {
      throw new HBaseIOException("No entry found in script Mapping while trying to resolve azToNodeMapping");
    }
    createAZWiseMap(azToNodeMapping);
  }

  /**
   * create the Zone wise map
   * @param azToNodeMapping : list,in which specify zone wise node list is at index 0
   */
  public void createAZWiseMap(List<String> azToNodeMapping) {
    // The mapping string is expected at index 0 as AZ entries separated by semicolons; a null or
    // empty list changes nothing.
    if (azToNodeMapping == null || azToNodeMapping.isEmpty())
      return;
    String[] azToNodesMap = azToNodeMapping.get(0).split(";");
    Stream.of(azToNodesMap).forEach(azNodes -> updateNodeToAZMapping(azNodes));
  }

  /**
   * Get AZInfo from @param azToNode, which is in the format AZName=host1,host2,host3
   * @param azToNode : AZ with its nodes
   */
  private void updateNodeToAZMapping(String azToNode) {
    String[] azNodes = azToNode.split("=");
    // Entries without an equals sign are ignored.
    if (azNodes.length > 1) {
      String azname = azNodes[0];
      AZInfo azInfo = new AZInfo(azname);
      try {
        // check if az is put into in-maintenance
        if (ZKUtil.checkExists(services.getZooKeeper(),
            ZNodePaths.joinZNode(services.getZooKeeper().getZNodePaths().baseZNode,
                "azinfo/in-maintenance/" + azname)) != -1) {
          azInfo.setHealthStatus(false, true);
        }
      } catch (KeeperException e) {
        LOG.warn("Unable to get azinfo/in-maintenance ZNode details for {}, "
            + "AZ Health Status won't be updated ", azname, e);
      }

      Stream.of(azNodes[1].split(",")).forEach(node -> {
        // Each node may be an IP or host:port; the resolved hostname is used when there is one,
        // else the host part.
        String hostName = NetUtils.getHostNameOfIP(node);
        if(hostName == null) {
          hostName = HostAndPort.fromString(node).getHost();
        }
        azInfo.addServer(hostName);
        // The first AZ to claim a host keeps it, while the per-AZ node list still records the host
        // again.
        nodeToAZMapping.putIfAbsent(hostName, azname);
        if (!azToNodeMapping.containsKey(azname)) {
          ArrayList<String> nodeList = new ArrayList<>();
          nodeList.add(hostName);
          azToNodeMapping.put(azname, nodeList);
        } else {
          azToNodeMapping.get(azname).add(hostName);
        }
      });
      // An AZ seen twice keeps its first AZInfo, so servers from a later entry go into the node
      // maps but not into that AZInfo.
      azInfoMap.putIfAbsent(azname, azInfo);
    }
    LOG.trace("azInfoMap : " + azInfoMap.toString());
  }

  public void updateAZExpression(Configuration conf) {
    // If azExpression is already set, only one scenario i.e old = configuared
    // then no need to update.
    // In other cases we need to update

    String newAzExpression = conf.get(HBASE_AZ_EXPRESSION);
    if (azExpression == null && newAzExpression == null) {
      // no expression configured nothing to update
      return;
    }
    // A null new expression after a configured one also triggers a refresh, which falls back to
    // the node-share weights.
    if (azExpression == null || !azExpression.equals(newAzExpression)) {
      try {
        refreshCache(newAzExpression);
        LOG.info("Updating AZ Expression, from {} to {}", azExpression,
            newAzExpression == null ? "default" : newAzExpression);
        // The stored expression changes only after the refresh succeeded, so a parse failure keeps
        // both the old string and the old map.
        this.azExpression = newAzExpression;
      } catch (ParseException e) {
        LOG.error("Unable to parse the new AZ Expression, it may be in the wrong " +
                "format, using the old AZ Expression ", e);
      }
    }
  }

  public void processAZRitQueue(HMaster master) {
    // This flag is a plain field checked and set without locking, so it only guards against
    // overlap when callers run on a single thread.
    if(isRITRecoveryInProgress) {
      LOG.info("Processing of AZ RIT queue is already in progress, skipping");
      return;
    }
    if(azRitQueueIsEmpty()) {
      LOG.info("AZ RIT queue is empty, skipping");
      return;
    }
    LOG.info("Started processing of AZ RIT queue");
    isRITRecoveryInProgress = true;
    List<Future<RegionInfo>> futures = new ArrayList<>();
    // The queue is drained up front; anything still in the buffer after the futures complete is
    // put back for the next cycle.
    List<RegionInfo> buffer = pollFromAzRitQueue();
    for(RegionInfo regionInfo : buffer) {
      Future<RegionInfo> future = executor.submit(new Callable<RegionInfo>() {
        @Override
        public RegionInfo call() {
          try {
            if(!isTablePresent(master, regionInfo)) {
              // A region whose table is gone is returned so it is dropped, not retried.
              return regionInfo;
            }
            if (!isValidReplica(master, regionInfo)) {
              return regionInfo;
            }
            assignWithForceNewPlan(master, regionInfo);
            LOG.info("Successfully processed the region {} from AZ RIT queue", regionInfo);
            return regionInfo;
          } catch (DoNotRetryIOException e) {
            // fail fast for DoNotRetryIOExceptions.
            LOG.warn("Region assignment failed for region {}. It will not be re-tried",
                regionInfo, e);
            return regionInfo;
          } catch(IOException e) {
            LOG.warn("Region assignment failed for region {}. It will be retried in next cycle.",
                regionInfo, e);
            // Returning null removes nothing from the buffer, so the region is requeued and
            // retried next cycle.
            return null;
          }
        }
      });
      futures.add(future);
    }
    for (Future<RegionInfo> f : futures) {
      try {
        RegionInfo regionInfo = f.get();
        buffer.remove(regionInfo);
      } catch (ExecutionException e) {
        // On execution or interruption errors the region stays in the buffer and is requeued.
        LOG.error("Unexpected exec exception! Should've been caught already.", e);
      } catch (InterruptedException e) {
        LOG.error("Interrupted while processing AZ RIT queue.", e);
      }
    }
    for(RegionInfo regionInfo: buffer) {
      addToAzRitQueue(regionInfo);
    }
    LOG.info("Finished processing of AZ RIT queue");
    isRITRecoveryInProgress = false;
  }

  /**
   * Assigns the region with a new plan from the balancer, ignoring its last host, and waits.
   */
  private void assignWithForceNewPlan(HMaster master, RegionInfo regionInfo) throws IOException {
    RegionStateNode regionNode =
        master.getAssignmentManager().getRegionStates().getOrCreateRegionStateNode(regionInfo);
    TransitRegionStateProcedure proc;
    regionNode.lock();
    try {
      // As the assignment manager checks before an assign.
      if (regionNode.isInTransition()) {
        throw new HBaseIOException(regionInfo + " is in transition");
      }
      if (!regionNode.isInState(RegionState.State.CLOSED, RegionState.State.OFFLINE)) {
        throw new DoNotRetryIOException(regionInfo + " is " + regionNode.getState());
      }
      proc = TransitRegionStateProcedure.assign(master.getMasterProcedureExecutor().getEnvironment(),
          regionInfo, true, null);
      regionNode.setProcedure(proc);
    } finally {
      regionNode.unlock();
    }
    ProcedureSyncWait.submitAndWaitProcedure(master.getMasterProcedureExecutor(), proc);
  }

  private boolean isValidReplica(HMaster master, RegionInfo regionInfo) throws IOException {
    RegionInfo primaryInfo = RegionReplicaUtil.getRegionInfoForDefaultReplica(
        regionInfo);
    // If region has been split or split parent, then we can
    // skip reassigning this region. This could happen if region
    // for which assignment failed got split but still remains
    // in the AZ RIT queue
    RegionStateNode regionStateNode = master.getAssignmentManager()
        .getRegionStates().getRegionStateNode(primaryInfo);
    // The check is done on the default replica, since split and merge state is tracked on the
    // primary.
    if(regionStateNode == null || regionStateNode.toRegionState().isSplit() ||
        regionStateNode.toRegionState().isSplitting() ||
        regionStateNode.toRegionState().isMerging() ||
        regionStateNode.toRegionState().isMerged()) {
      return false;
    }
    // This is to prevent region assignment if the region replication
    // is decreased
    int regionReplication;
    try {
      regionReplication = master.getTableDescriptors().get(
          regionInfo.getTable()).
          getRegionReplication();
    } catch (IOException e) {
      LOG.warn("Exception while fetching region replication for the table {}",
          regionInfo.getTable());
      throw e;
    }
    // Replica ids are zero based, so with replication 3 only ids 0 to 2 are still valid; higher
    // ids come from a lowered replication and are not reassigned.
    if (regionReplication <= regionInfo.getReplicaId()) {
      return false;
    }
    return true;
  }

  private boolean isTablePresent(HMaster master, RegionInfo regionInfo) throws IOException {
    try {
      return master.getTableStateManager().isTablePresent(regionInfo.getTable());
    } catch(IOException e) {
      LOG.warn("Exception occured while trying to retrieve table state for table {}",
          regionInfo.getTable());
      throw e;
    }
  }

  /**
   * Prepare az status
   *
   * @param serverManager instance of {@link ServerManager}
   * @param azName az name to be provided by user, use for getting status of specified az
   * @return {@link AZStatus}
   */
  public List<AZStatus> getAzStatus(
      final ServerManager serverManager, final String azName,
      final boolean isServerDetailNeeded) throws IOException {

    List<AZStatus> azStatusList = new ArrayList<>();
    if (!StringUtils.isEmpty(azName)) {
      checkAndGetAzInfo(azName);
    }

    List<ServerName> onlineServers = serverManager.getOnlineServersList();
    ArrayList<ServerName> deadOrDrainingServers =
        Lists.newArrayList(serverManager.getDeadServers().copyServerNames());
    deadOrDrainingServers.addAll(serverManager.getDrainingServersList());

    Map<String, ArrayList<AZServerDetail>> azStatusMap = new HashMap<>();
    // live/dead nodes in each AZ
    Map<String, Set<String>> azLiveNodes = new HashMap<>();
    Map<String, Set<String>> azDeadNodes = new HashMap<>();

    Set<String> onlineServersSet = new HashSet<>();
    for (ServerName onlineServer : onlineServers) {
      onlineServersSet.add(onlineServer.getHostname());
    }
    // Create the dead/live hostname set in each AZ by resolving full list with online nodes
    for (AZInfo azInfo : listAZInfos()) {
      for (String nodeHostname : azInfo.getServers()) {
        // The availability of nodeHostname in azInfo is case-insensitive,
        // since its stored in lowercase, switch to lowercase as well
        Map<String, Set<String>> liveOrDeadSet = onlineServersSet.contains(nodeHostname)
              || onlineServersSet.contains(nodeHostname.toLowerCase(Locale.ROOT)) ? azLiveNodes
                  : azDeadNodes;
        Set<String> liveOrDeadNodes = liveOrDeadSet.get(azInfo.getName());
        if (null == liveOrDeadNodes) {
          liveOrDeadNodes = new HashSet<String>();
          liveOrDeadSet.put(azInfo.getName(), liveOrDeadNodes);
        }
        liveOrDeadNodes.add(nodeHostname);
      }
    }

    // Group by server instances by az
    for (ServerName serverName : onlineServers) {
      prepareServerDetailsForAZ(serverManager, azStatusMap, serverName, true,
          isServerDetailNeeded);
    }
    for (ServerName serverName : deadOrDrainingServers) {
      prepareServerDetailsForAZ(serverManager, azStatusMap, serverName, false,
          isServerDetailNeeded);
    }

    // Prepare live/dead node count and AZHealth Status
    if (StringUtils.isEmpty(azName)) {
      for (Map.Entry<String, ArrayList<AZServerDetail>> entry : azStatusMap.entrySet()) {
        prepareAZStatusBuilder(azStatusList, azLiveNodes, azDeadNodes, entry.getKey(),
            entry.getValue());
      }
      // Prepare AZStatusBuilder for complete az list
      for (String missingAZName : getAzToNodeMapping().keySet()) {
        if (!azStatusMap.containsKey(missingAZName)) {
          // no servers in the list for missing az
          prepareAZStatusBuilder(azStatusList, azLiveNodes, azDeadNodes, missingAZName,
              new ArrayList<>());
        }
      }
    } else {
      prepareAZStatusBuilder(azStatusList, azLiveNodes, azDeadNodes, azName,
          azStatusMap.getOrDefault(azName, new ArrayList<>()));
    }
    return azStatusList;
  }

  /**
   * Add displayable AZStatus into azStatusList
   * @param azStatusList AZStatusList list to contain all AZ status
   * @param azLiveNodes map contains live nodes in each AZ
   * @param azDeadNodes map contains dead nodes in each AZ
   * @param azName az to display status
   * @param azServerDetails detailed info of server in az
   */
  private void prepareAZStatusBuilder(List<AZStatus> azStatusList,
      Map<String, Set<String>> azLiveNodes, Map<String, Set<String>> azDeadNodes, String azName,
      List<AZServerDetail> azServerDetails) {
    Set<String> liveNodes = azLiveNodes.get(azName);
    Set<String> deadNodes = azDeadNodes.get(azName);
    int azLiveNodeCount = liveNodes == null ? 0 : liveNodes.size();
    int azDeadNodeCount = deadNodes == null ? 0 : deadNodes.size();
    String azHealthStatus;
    // Servers not found in the mapping fall under the default AZ, which has no AZInfo, so it must
    // be handled before getAZInfo.
    if (DEFAULT.equals(azName)) { // default AZ is always unhealthy
      azHealthStatus = UNHEALTHY;
    } else {
      AZInfo azInfo = getAZInfo(azName);
      azHealthStatus = azInfo.getHealthStatusString();
    }
    azStatusList.add(new AZStatus(azName, azHealthStatus, new ArrayList<>(azServerDetails),
        azLiveNodeCount, azDeadNodeCount));
  }

  /**
   * Prepare detailed servers info of regionServer in az
   * @param serverManager instance of {@link ServerManager}
   * @param azStatusMap map contains server details info of az
   * @param serverName servername to be added in map
   * @param serverStatus if server is live/dead
   */
  private void prepareServerDetailsForAZ(ServerManager serverManager,
      Map<String, ArrayList<AZServerDetail>> azStatusMap, ServerName serverName,
      boolean serverStatus, boolean isServerDetailNeeded) {
    String azName = getAZName(serverName.getHostname());
    // The entry is created even when no detail is wanted, so the AZ still appears in the status
    // list.
    azStatusMap.putIfAbsent(azName, new ArrayList<AZServerDetail>());
    ServerMetrics serverLoad = serverManager.getLoad(serverName);
    if (isServerDetailNeeded) {
      azStatusMap.get(azName).add(new AZServerDetail(serverName, serverStatus,
          serverLoad == null ? 0 : serverLoad.getRegionMetrics().keySet().size()));
    }
  }

  /**
   * Check az name is valid, return azinfo if valid
   *
   * @param azName az to be checked
   * @throws IOException if azInfo is null
   * @return azInfo
   */
  public AZInfo checkAndGetAzInfo(String azName) throws IOException {
    AZInfo azInfo = getAZInfo(azName);
    if (null == azInfo) {
      throw new IOException("AZ " + azName + " does not exist." + " Please provide a valid AZ name");
    }
    return azInfo;
  }

  /**
   * This method adds the entries that need to be updated for the regions which
   * were moved as secondary regions
   * @param serverWiseRegionUpdateInfo The map in which entries need to be added
   * @param am Assignment manager instance
   * @param favoredNodesPlan favored nodes plan for the primary regions
   */
  private void addToServerWiseRegionUpdateInfo(
      Map<ServerName, List<Pair<RegionInfo, List<ServerName>>>> serverWiseRegionUpdateInfo, AssignmentManager am,
      FavoredNodesPlan favoredNodesPlan) {
    // Iteration over a synchronized set must hold its lock, or concurrent adds can break the
    // iterator.
    synchronized (secondaryMovedRegionsSet) {
      Iterator<RegionInfo> iter = secondaryMovedRegionsSet.iterator();
      while (iter.hasNext()) {
        RegionInfo region = iter.next();
        RegionStateNode regionStateNode = am.getRegionStates().getRegionStateNode(region);
        if(null != regionStateNode && null != regionStateNode.getRegionLocation()) {
          addToServerWiseRegionUpdateInfo(serverWiseRegionUpdateInfo, favoredNodesPlan,
              region, regionStateNode.getRegionLocation());
        }
      }
    }
  }
  /**
   * updates the favoredNodes for the regions which were moved as secondary regions
   * updates the favoredNodes for the regions whose replica count is less than AZ count
   * 
   * @param regionFinder top block locations of a region, whose BlockLocations should contain LocatedBlock objects
   *          in sorted order. Refer org.apache.hadoop.hdfs.protocol.LocatedBlock#compareTo
   */
  public void updateFavoredNodesBasedOnAZ(Function<RegionInfo, List<ServerName>> regionFinder) {
    Map<ServerName, List<Pair<RegionInfo, List<ServerName>>>> serverWiseRegionUpdateInfo = new HashMap<>();
    AssignmentManager am = services.getAssignmentManager();
    FavoredNodesPlan favoredNodesPlan = getFavoredNodesPlan();
    addToServerWiseRegionUpdateInfo(serverWiseRegionUpdateInfo, am, favoredNodesPlan);
    synchronized (regionsWithReplicaLessThanAZNum) {
      Iterator<RegionInfo> iter = regionsWithReplicaLessThanAZNum.iterator();
      while (iter.hasNext()) {
        RegionInfo region = iter.next();
        List<ServerName> topBlockLocations = regionFinder.apply(region);
        Set<ServerName> favoredNodes = Sets.newLinkedHashSet();
        if(null != favoredNodesPlan.getFavoredNodes(region)) {
          favoredNodes.addAll(favoredNodesPlan.getFavoredNodes(region));
        }
        // All the favoredNodes might have no AZName in nodeToAZMapping
        // So iterate still we get the required count
        for (int i = 0; i < topBlockLocations.size() && favoredNodes.size() < getAZCount(); i++) {
          favoredNodes.add(topBlockLocations.get(i));
        }
        // The plan is overwritten with the merged set: the existing favored nodes first, then the
        // top block locations in their ranking.
        favoredNodesPlan.updateFavoredNodesMap(region, Lists.newArrayList(favoredNodes));
        RegionStateNode regionStateNode = am.getRegionStates().getRegionStateNode(region);
        if(null != regionStateNode && null != regionStateNode.getRegionLocation()) {
          addToServerWiseRegionUpdateInfo(serverWiseRegionUpdateInfo, favoredNodesPlan,
              region, regionStateNode.getRegionLocation());
        }
      }
    }

    ClusterConnection clusterConnection = services.getClusterConnection();
    for (Entry<ServerName, List<Pair<RegionInfo, List<ServerName>>>> serverEntry : serverWiseRegionUpdateInfo
        .entrySet()) {
      try {
        AdminProtos.UpdateFavoredNodesRequest request = RequestConverter.buildUpdateFavoredNodesRequest(serverEntry
            .getValue());
        if (LOG.isTraceEnabled()) {
          LOG.trace("Trying to update favored nodes for Server : {}", serverEntry.getKey());
          for (Pair<RegionInfo, List<ServerName>> regionFavNodePair : serverEntry.getValue()) {
            LOG.trace("Region : {}, FavoredNodes : {}", regionFavNodePair.getFirst(), regionFavNodePair.getSecond());
          }
        }
        HBaseRpcController controller = clusterConnection.getRpcControllerFactory().newController();
        AdminProtos.UpdateFavoredNodesResponse updateFavoredNodesResponse = clusterConnection
            .getAdmin(serverEntry.getKey()).updateFavoredNodes(controller, request);
        LOG.info("Updated favored nodes for {} regions in Server : {}", updateFavoredNodesResponse.getResponse(),
            serverEntry.getKey());
        // Removing from memory to avoid recurring updations
        for (Pair<RegionInfo, List<ServerName>> succeededRegions : serverEntry.getValue()) {
          FavoredNodesPlanAccess.removeFavoredNodes(favoredNodesPlan, succeededRegions.getFirst());
          removeFromSecondaryMovedRegionsSet(succeededRegions.getFirst());
          removeFromRegionsSetHavingReplicaLessThanAZNum(succeededRegions.getFirst());
        }
      } catch (Exception e) {
        LOG.warn("Favored nodes updation failed for Server : {}, it will be re-attempted in next chore cycle.",
            serverEntry.getKey(), e);
      }
    }
  }

  /**
   * This method adds the server and the region details (and it's favored nodes) information to the map
   */
  private void addToServerWiseRegionUpdateInfo(
      Map<ServerName, List<Pair<RegionInfo, List<ServerName>>>> serverWiseRegionUpdateInfo,
      FavoredNodesPlan favoredNodesPlan, RegionInfo region, ServerName regionLocation) {
    // Regions without a favored node plan are skipped, since there is nothing to send.
    if(null != favoredNodesPlan.getFavoredNodes(region)) {
      List<Pair<RegionInfo, List<ServerName>>> regionToFavoredNodes =
          serverWiseRegionUpdateInfo.computeIfAbsent(regionLocation, k-> Lists.newArrayList());
      regionToFavoredNodes.add(new Pair<RegionInfo, List<ServerName>>(region, favoredNodesPlan
          .getFavoredNodes(region)));
    }
  }
}
