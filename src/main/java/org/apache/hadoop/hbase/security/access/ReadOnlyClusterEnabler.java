/*
 * Blocks writes and schema changes while a cluster-wide state, read through a ClusterStateTracker,
 * is not active. The class is registered as a master and region coprocessor, and each guarded pre
 * hook calls checkRequestValid. That check lets through internal non-RPC calls and every call
 * while the cluster is active. Otherwise it requires a superuser whose remote address passes
 * either the configured IP whitelist or, when none is set, a match against the region servers
 * listed in ZooKeeper or the active master. Trackers sit in a static map, so every coprocessor
 * instance on one HRegionServer shares a single tracker, created and started by the first start
 * call. A failed check throws AccessDeniedException from the hook, which fails the operation.
 */
package org.apache.hadoop.hbase.security.access;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.CompoundConfiguration;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.SnapshotDescription;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.coprocessor.BulkLoadObserver;
import org.apache.hadoop.hbase.coprocessor.CoreCoprocessor;
import org.apache.hadoop.hbase.coprocessor.EndpointObserver;
import org.apache.hadoop.hbase.coprocessor.HasMasterServices;
import org.apache.hadoop.hbase.coprocessor.HasRegionServerServices;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessor;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.MasterObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.ipc.RpcServer;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.security.AccessDeniedException;
import org.apache.hadoop.hbase.security.Superusers;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.UserProvider;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.Message;
import org.apache.hadoop.hbase.shaded.com.google.protobuf.Service;
import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.shaded.org.apache.zookeeper.KeeperException;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hadoop.hbase.zookeeper.MasterAddressTracker;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every observer getter returns this same instance, so master, region, bulk load and endpoint
 * hooks all read the fields that start sets.
 */
@CoreCoprocessor
@InterfaceAudience.LimitedPrivate("Configuration")
public class ReadOnlyClusterEnabler implements MasterCoprocessor, RegionCoprocessor, RegionObserver, MasterObserver,
  EndpointObserver, BulkLoadObserver {

  private static final Logger LOG = LoggerFactory.getLogger(ReadOnlyClusterEnabler.class);
  /** Comma separated IP patterns (see IpValidator); when set, a superuser must come from one. */
  public static final String IP_WHITELIST_KEY = "hbase.replication.ip.whitelist";
  /** One mode tracker per server, shared by the master instance or by all region instances. */
  private static final Map<HRegionServer, ClusterStateTracker> TRACKERS = new ConcurrentHashMap<>();

  private UserProvider userProvider;
  private Server server;
  private HRegionServer regionServer;
  /**
   * Last-resort origin source: the active master's address is compared only after every region
   * server comparison has failed.
   */
  private MasterAddressTracker masterAddressTracker;
  /**
   * Null unless start found an HRegionServer; checkRequestValid reads it on every RPC call, so
   * start must have set it before a guarded hook runs in an RPC context.
   */
  private ClusterStateTracker clusterStateTracker;
  /**
   * Null when the whitelist key is blank or absent, which selects the region server and master
   * address check instead of IP patterns.
   */
  private IpValidator ipValidator;

  @Override
  public void start(CoprocessorEnvironment env) throws IOException {
    CompoundConfiguration conf = new CompoundConfiguration();
    conf.add(env.getConfiguration());

    // On the master, server is whatever the master services object is; the tracker fields below
    // are filled only if that object is an HRegionServer.
    if (env instanceof MasterCoprocessorEnvironment) {
      MasterCoprocessorEnvironment mEnv = (MasterCoprocessorEnvironment) env;
      if (mEnv instanceof HasMasterServices) {
        server = ((HasMasterServices) mEnv).getMasterServices();
      }
    } else if (env instanceof RegionCoprocessorEnvironment) {
      RegionCoprocessorEnvironment regionEnv = (RegionCoprocessorEnvironment) env;
      conf.addBytesMap(regionEnv.getRegion().getTableDescriptor().getValues());
      if (regionEnv instanceof HasRegionServerServices) {
        server = ((HasRegionServerServices) regionEnv).getRegionServerServices();
      }
    }
    // For any other server type regionServer, masterAddressTracker and clusterStateTracker stay
    // null.
    if(server instanceof HRegionServer) {
      regionServer = (HRegionServer)server;
      masterAddressTracker = regionServer.getMasterAddressTracker();
      // ConcurrentHashMap.computeIfAbsent runs the factory at most once per key, so with many
      // regions opening at once the tracker is built and started only once per server and later
      // instances reuse it.
      clusterStateTracker = TRACKERS.computeIfAbsent(regionServer, rs -> {
        ClusterStateTracker tracker = new ClusterStateTracker(rs.getZooKeeper(), rs);
        tracker.start();
        return tracker;
      });
    }
    // The whitelist is read from the environment configuration itself, not from table descriptor
    // values.
    String ipPatterns = env.getConfiguration().get(IP_WHITELIST_KEY);
    if (StringUtils.isNotBlank(ipPatterns)) {
      ipValidator = new IpValidator(ipPatterns, LOG);
    }
    // Used only when the RPC layer reports no request user, to fall back to the process's current
    // user.
    userProvider = UserProvider.instantiate(env.getConfiguration());

  }

  /**
   * The order of checks matters: internal calls and an active cluster return before any user or
   * address lookup, and the address check runs only for a confirmed superuser.
   */
  private void checkRequestValid() throws AccessDeniedException {
    // this is for exclusion of internal calls like auto split and rs report.
    if (!RpcServer.isInRpcCallContext()) {
      return;
    }

    // Read fresh on every call, so a state change seen by the shared tracker takes effect on the
    // next request without restarting the coprocessor.
    boolean isClusterActive = clusterStateTracker.isClusterStateActive();
    // cluster active don't validate
    if (isClusterActive) {
      LOG.trace("Cluster state is Active allowing all operation.");
      return;
    }

    boolean isSuperUser = false;
    User activeUser =null;
    try {
      // Prefers the user attached to the RPC call; see getActiveUser.
      activeUser = getActiveUser();
      isSuperUser = Superusers.isSuperUser(activeUser);
    } catch (IOException e) {
      LOG.warn("Error while checking user is hbase super user or not.", e);
      // A failure to determine superuser status is treated as a denial, not as a pass.
      throw new AccessDeniedException(
        "Not a hbase super user in Standby cluster, operation is not allowed.");
    }

    if (!isSuperUser) {
      throw new AccessDeniedException("User " + activeUser
        + " not a hbase super user in Standby cluster, operation is not allowed.");
    }

    // Even a superuser is refused here if the request comes from a host that fails the origin
    // check.
    boolean requestOriginValid = isRemoteAddressCheckValid();
    if (!requestOriginValid) {
      LOG.error("Request came from restricted host or ip address operation not allowed");
      throw new AccessDeniedException(
        "Standby cluster does not support " + "operation for given remote client.");
    }
  }

  /**
   * Tries four matches in order and stops at the first success: client host name against region
   * servers, client IP against region servers, client host name against the master host name, and
   * client IP against the master's resolved IP. It returns false early if the address or any
   * master detail is missing.
   */
  private boolean validateRemoteAddressAgainstAllRSAndActiveMaster() {
    InetAddress remoteAddr = getRemoteAddress();
    if (remoteAddr == null) {
      LOG.warn("Remote client address to be validated is null");
      return false;
    }
    boolean isValid = false;
  //first check against the region servers
    String clientHostName = remoteAddr.getHostName();
    // Building this message lists the region servers from ZooKeeper an extra time, but only when
    // trace logging is on.
    if (LOG.isTraceEnabled()) {
      LOG.trace(
        "Client hostName to check in standby cluster state={} against current set of allowed region servers={}",
        clientHostName, getOnlineServers());
    }
    //first to check to see if client is part of current known region servers

    if (StringUtils.isNotBlank(clientHostName)) {
      // InetAddress.getHostName may do a reverse lookup, and it returns the textual IP when that
      // fails, so this pass can already match by address.
      isValid = isTrustedRequestOrigin(clientHostName);
    }
    //check by ip addres if possible to validate
    if (!isValid) {
      // Covers clients whose host name differs from the name a region server registered under but
      // whose IP matches.
      String ipAddress = remoteAddr.getHostAddress();
      if (StringUtils.isNotBlank(ipAddress)) {
        isValid = isTrustedRequestOrigin(ipAddress);
      }
    }

    //if we still haven't validated then check against the master address on  HMaster
    //check against master address as last resort
    if (!isValid) {
      // now that we have client host address
      // check against master address
      // if yes then allow.

      if (masterAddressTracker == null) {
        LOG.warn("Master address tracker not available for validation");
        return false;
      }

      // Null while no active master is known; validation then fails rather than letting the
      // request through.
      ServerName currActiveMaster = masterAddressTracker.getMasterAddress();
      if (currActiveMaster == null) {
        LOG.warn("Master ServerName is null, cannot validate against master");
        return false;
      }

      // Get the master address from ServerName
      String masterHostName = currActiveMaster.getHostname();
      if (StringUtils.isBlank(masterHostName)) {
        LOG.warn("Master address is null or empty, cannot validate against master");
        return false;
      }

      LOG.debug("Validating client host {} against master address {}", clientHostName,
        masterHostName);

      // Check hostname first
      isValid = masterHostName.equals(clientHostName);

      // Example: a client reached by IP whose reverse lookup gives a different name fails the name
      // test, then passes here if its IP string equals the address getByName returns for the
      // master host.
      if (!isValid) {
        InetAddress ipAddressMaster = null;
        try {
          // getByName returns a single address, so a master host with several addresses is
          // compared against only that one.
          ipAddressMaster = InetAddress.getByName(masterHostName);
        } catch (UnknownHostException e) {
          LOG.warn("Could not get IP address for master hostName " + masterHostName);
          return false;
        }

        String clientIpAddress = remoteAddr.getHostAddress();
        LOG.debug("Validating client IP address {} against master address {}", clientIpAddress,
          ipAddressMaster);
        if (StringUtils.isNotBlank(clientIpAddress)) {
          isValid = clientIpAddress.equals(ipAddressMaster.getHostAddress());
        }
      }
    }
    return isValid;
  }

  /**
   * When the validator is present and not empty, its answer is final: a request that fails the IP
   * patterns gets no fallback to the region server or master check.
   */
  private boolean isRemoteAddressCheckValid() {
    boolean requestOriginValid = false;
    if (ipValidator != null && !ipValidator.isEmpty()) {
      InetAddress remoteAddr = getRemoteAddress();
      if (remoteAddr != null) {
        String hostAddress = remoteAddr.getHostAddress();
        if (StringUtils.isNotBlank(hostAddress)) {
          // Only the textual IP is matched against the patterns, never a host name.
          requestOriginValid = ipValidator.matchIP(hostAddress);
        } else {
          LOG.warn("Could not resolve RemoteAdress to IP for ip validation.");
        }
      } else {
        LOG.warn("User request's RemoteAddress is null for ip validator.");
      }
      return requestOriginValid;
    }
    // No usable whitelist, so trust is based on cluster membership instead.
    return validateRemoteAddressAgainstAllRSAndActiveMaster();
  }

  /** The region servers registered in ZooKeeper. */
  private List<ServerName> getOnlineServers() {
    // Returns an empty list when the znode has no children or ZooKeeper fails, which makes every
    // region server comparison fail and leaves only the master check.
    List<ServerName> servers = new ArrayList<>();
    ZKWatcher zkw = regionServer.getZooKeeper();
    try {
      List<String> names = ZKUtil.listChildrenNoWatch(zkw, zkw.getZNodePaths().rsZNode);
      if (names != null) {
        for (String name : names) {
          // Each child znode name under the region server node is parsed as a ServerName.
          servers.add(ServerName.parseServerName(name));
        }
      }
    } catch (KeeperException e) {
      LOG.warn("Could not list the region servers", e);
    }
    return servers;
  }

  /** True if the host name or IP is that of one of the cluster's region servers. */
  private boolean isTrustedRequestOrigin(String hostnameOrIp) {
    // ZooKeeper is listed again on every call, and each region server host is resolved in turn
    // until one matches; the name comparison ignores case.
    for (ServerName server : getOnlineServers()) {
      try {
        if (server.getHostname().equalsIgnoreCase(hostnameOrIp)
          || InetAddress.getByName(server.getHostname()).getHostAddress().equals(hostnameOrIp)) {
          return true;
        }
      } catch (UnknownHostException e) {
        // One unresolvable region server is skipped and the loop goes on with the rest.
        LOG.warn("Could not resolve region server host " + server.getHostname());
      }
    }
    return false;
  }

  private InetAddress getRemoteAddress(){
    // Prefers the call's remote address and falls back to getRemoteIp; the result is null when
    // neither is available, and callers treat null as a failed check.
    InetAddress remoteAddr = RpcServer.getRemoteAddress().orElse(null);
    if (remoteAddr == null) {
      remoteAddr = RpcServer.getRemoteIp();
    }
    LOG.trace("Request came from " + remoteAddr);
    return remoteAddr;
  }

  private User getActiveUser() throws IOException {
    // Outside an RPC, or when the call carries no user, this is the user the server process runs
    // as.
    Optional<User> optionalUser = RpcServer.getRequestUser();
    if (optionalUser.isPresent()) {
      return optionalUser.get();
    }
    return userProvider.getCurrent();
  }


  @Override
  public Optional<RegionObserver> getRegionObserver() {
    // Returning this from each getter wires the single instance into every observer interface it
    // implements.
    return Optional.of(this);
  }

  @Override
  public Optional<MasterObserver> getMasterObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<EndpointObserver> getEndpointObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<BulkLoadObserver> getBulkLoadObserver() {
    return Optional.of(this);
  }

  /**
   * Master-side schema hooks for tables, namespaces and snapshots: each runs only the shared check
   * and changes nothing.
   */
  @Override
  public void preCreateTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
    TableDescriptor desc, RegionInfo[] regions) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
    TableName tableName) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preTruncateTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
    TableName tableName) throws IOException {
    checkRequestValid();
  }

  @Override
  public TableDescriptor preModifyTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
    TableName tableName, TableDescriptor currentDescriptor, TableDescriptor newDescriptor)
    throws IOException {
    // Returning newDescriptor unchanged lets an allowed modification proceed exactly as requested.
    checkRequestValid();
    return newDescriptor;
  }

  @Override
  public void preDeleteNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx, String namespace)
    throws IOException {
    checkRequestValid();
  }

  @Override
  public void preModifyNamespace(ObserverContext<MasterCoprocessorEnvironment> ctx,
    NamespaceDescriptor ns) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preRestoreSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx,
    SnapshotDescription snapshot, TableDescriptor tableDescriptor)
    throws IOException {
    checkRequestValid();
  }

  @Override
  public void preCloneSnapshot(ObserverContext<MasterCoprocessorEnvironment> ctx,
    SnapshotDescription snapshot, TableDescriptor desc)
    throws IOException {
    checkRequestValid();
  }

  // 'pre' hooks for region server based operations region server
  @Override
  public void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put, WALEdit edit,
    Durability durability) throws IOException {
    // Region-side data hooks: each write path runs the same check before the mutation is applied.
    checkRequestValid();
  }

  @Override
  public void preDelete(ObserverContext<RegionCoprocessorEnvironment> e, Delete delete,
    WALEdit edit, Durability durability) throws IOException {
    checkRequestValid();
  }

  @Override
  public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
    MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
    // One check covers the whole mini-batch, since the caller and the cluster state are the same
    // for every mutation in it.
    checkRequestValid();
  }

  @Override
  public boolean preCheckAndPut(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
    byte[] family, byte[] qualifier, CompareOperator op, ByteArrayComparable comparator, Put put,
    boolean result) throws IOException {
    checkRequestValid();
    // Passing result through unchanged keeps the default check-and-mutate behaviour for allowed
    // requests.
    return result;
  }

  @Override
  public boolean preCheckAndDelete(ObserverContext<RegionCoprocessorEnvironment> c, byte[] row,
    byte[] family, byte[] qualifier, CompareOperator op, ByteArrayComparable comparator,
    Delete delete, boolean result) throws IOException {
    checkRequestValid();
    return result;
  }

  @Override
  public Result preAppend(ObserverContext<RegionCoprocessorEnvironment> e, Append append)
    throws IOException {
    checkRequestValid();
    // Returning null lets the append run normally once the check passes.
    return null;
  }

  @Override
  public Result preIncrement(ObserverContext<RegionCoprocessorEnvironment> e, Increment increment)
    throws IOException {
    checkRequestValid();
    // As with append, null means the increment is carried out normally.
    return null;
  }

  @Override
  public void preBulkLoadHFile(ObserverContext<RegionCoprocessorEnvironment> ctx,
    List<Pair<byte[], String>> familyPaths) throws IOException {
    // Both the bulk load itself and its preparation step are guarded.
    checkRequestValid();
  }

  @Override
  public void prePrepareBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx)
    throws IOException {
    checkRequestValid();
  }

  /**
   * Cleanup after a bulk load runs without the check, so it is never refused.
   */
  @Override
  public void preCleanupBulkLoad(ObserverContext<RegionCoprocessorEnvironment> ctx)
    throws IOException {
    // no-op
  }

  /**
   * Endpoint calls are not checked; the request is passed on unchanged.
   */
  @Override
  public Message preEndpointInvocation(ObserverContext<RegionCoprocessorEnvironment> ctx,
    Service service, String methodName, Message request) throws IOException {
    // passes the request through unchanged
    return request;
  }

  /**
   * Responses from endpoint calls are left as built.
   */
  @Override
  public void postEndpointInvocation(ObserverContext<RegionCoprocessorEnvironment> ctx,
    Service service, String methodName, Message request, Message.Builder responseBuilder)
    throws IOException {
    // no-op
  }

}
