/*
 * Stand-in for the modified HBase region server that opens a batch of regions through
 * BatchRegionAssigner (its RPC call path, the batch members of HRegionServer and AssignRegionHandler,
 * and the batch report to the master). Started with
 * -Dhbase.regionserver.impl=org.apache.hadoop.hbase.regionserver.BatchAssignRegionServer. A request
 * of the master that opens two or more regions of one table, and nothing else, is opened as one
 * batch: the first region leads, the others are attached; all are reported in one request.
 * It also stands in for the modified split worker: with hbase.wal.split.to.har on, a WAL that the
 * master hands over is split through HARWALSplitter.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.executor.EventHandler;
import org.apache.hadoop.hbase.executor.EventType;
import org.apache.hadoop.hbase.ipc.RpcClient;
import org.apache.hadoop.hbase.ipc.RpcClientFactory;
import org.apache.hadoop.hbase.procedure2.RSProcedureCallable;
import org.apache.hadoop.hbase.regionserver.handler.BatchRegionAssigner;
import org.apache.hadoop.hbase.regionserver.handler.OpenRegionTimeTracker;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos.ExecuteProceduresRequest;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos.ExecuteProceduresResponse;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos.OpenRegionRequest;
import org.apache.hadoop.hbase.shaded.protobuf.generated.AdminProtos.OpenRegionRequest.RegionOpenInfo;
import org.apache.hadoop.hbase.shaded.protobuf.generated.RegionServerStatusProtos.RegionServerStatusService;
import org.apache.hadoop.hbase.shaded.protobuf.generated.RegionServerStatusProtos.RegionStateTransition;
import org.apache.hadoop.hbase.shaded.protobuf.generated.RegionServerStatusProtos.RegionStateTransition.TransitionCode;
import org.apache.hadoop.hbase.shaded.protobuf.generated.RegionServerStatusProtos.ReportRegionStateTransitionRequest;
import org.apache.hadoop.hbase.shaded.protobuf.generated.RegionServerStatusProtos.ReportRegionStateTransitionResponse;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.hbase.wal.HARWALSplitter;
import org.apache.hbase.thirdparty.com.google.protobuf.RpcController;
import org.apache.hbase.thirdparty.com.google.protobuf.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchAssignRegionServer extends HRegionServer {
  private static final Logger LOG = LoggerFactory.getLogger(BatchAssignRegionServer.class);
  /** Procedure id of each batch being opened, to its lead region. */
  private final Map<Long, String> batchProcedures = new ConcurrentHashMap<>();
  /** Each attached region's own open procedure id, which the master expects in its report. */
  private final Map<String, Long> attachedProcIds = new ConcurrentHashMap<>();
  private RpcClient masterRpcClient;

  public BatchAssignRegionServer(Configuration conf) throws IOException {
    super(conf);
  }

  @Override
  protected RSRpcServices createRpcServices() throws IOException {
    return new RSRpcServices(this) {
      @Override
      public ExecuteProceduresResponse executeProcedures(RpcController controller,
          ExecuteProceduresRequest request) throws ServiceException {
        if (!openBatch(request)) {
          return super.executeProcedures(controller, request);
        }
        return ExecuteProceduresResponse.getDefaultInstance();
      }
    };
  }

  private boolean openBatch(ExecuteProceduresRequest request) {
    if (request.getCloseRegionCount() > 0 || request.getProcCount() > 0) {
      return false;
    }
    Map<RegionInfo, Long> procIds = new HashMap<>();
    long masterSystemTime = HConstants.NO_SEQNUM;
    for (OpenRegionRequest open : request.getOpenRegionList()) {
      masterSystemTime = open.getMasterSystemTime();
      for (RegionOpenInfo info : open.getOpenInfoList()) {
        procIds.put(ProtobufUtil.toRegionInfo(info.getRegion()), info.getOpenProcId());
      }
    }
    if (procIds.size() < 2
        || procIds.keySet().stream().map(RegionInfo::getTable).distinct().count() != 1
        || procIds.values().stream().anyMatch(batchProcedures::containsKey)) {
      return false;
    }
    try {
      List<RegionInfo> regions = new ArrayList<>(procIds.keySet());
      RegionInfo lead = regions.get(0);
      TableDescriptor td = getTableDescriptors().get(lead.getTable());
      Map<RegionInfo, TableDescriptor> attached = new HashMap<>();
      for (RegionInfo region : regions.subList(1, regions.size())) {
        attached.put(region, td);
        attachedProcIds.put(region.getEncodedName(), procIds.get(region));
      }
      BatchRegionAssigner assigner = new BatchRegionAssigner(this, lead, procIds.get(lead), td,
          masterSystemTime, null, attached);
      new Thread(assigner::process, "BatchRegionAssigner-" + lead.getEncodedName()).start();
      return true;
    } catch (IOException e) {
      LOG.warn("Batch open not possible, opening the regions one by one", e);
      return false;
    }
  }

  /**
   * With hbase.wal.split.to.har on, a WAL that the master hands over for splitting goes through
   * HARWALSplitter, as the modified split worker does; the outcome is reported as the stock one.
   */
  @Override
  void executeProcedure(long procId, RSProcedureCallable callable) {
    if (!(callable instanceof SplitWALCallable) || !HarFSUtils.isWalSplitToHAR(getConfiguration())) {
      super.executeProcedure(procId, callable);
      return;
    }
    String wal = ((SplitWALCallable) callable).getWalPath();
    super.executeProcedure(procId, new SplitWALCallable() {
      @Override
      public Void call() throws Exception {
        Path walDir = CommonFSUtils.getWALRootDir(getConfiguration());
        FileSystem fs = walDir.getFileSystem(getConfiguration());
        if (!HARWALSplitter.splitLogFile(walDir, fs.getFileStatus(new Path(walDir, wal)), fs,
            getConfiguration(), null, getWalFactory(), BatchAssignRegionServer.this)) {
          throw new PreemptedWALSplitException("Split of " + wal + " was preempted");
        }
        return null;
      }
    });
  }

  public void addRegionHandlerAndProcId(String encodedName, EventHandler handler, long procId) {
    batchProcedures.put(procId, encodedName);
  }

  public void removeSubmittedProcedure(long procId) {
    batchProcedures.remove(procId);
  }

  /** Reports the lead and every attached region of a batch to the master in one request. */
  @Override
  public void postOpenDeployTasks(RegionServerServices.PostOpenDeployContext context)
      throws IOException {
    if (!(context instanceof PostOpenDeployContext)) {
      super.postOpenDeployTasks(context);
      return;
    }
    PostOpenDeployContext batch = (PostOpenDeployContext) context;
    List<HRegion> opened = new ArrayList<>(batch.openSeqNums.keySet());
    if (batch.opened) {
      opened.add(batch.getRegion());
    }
    for (HRegion region : opened) {
      for (HStore store : region.getStores()) {
        if (store.hasReferences() || store.needsCompaction()) {
          getCompactSplitThread().requestSystemCompaction(region, store, "Opening Region");
        }
      }
    }
    ReportRegionStateTransitionRequest.Builder request = ReportRegionStateTransitionRequest
        .newBuilder().setServer(ProtobufUtil.toServerName(getServerName()));
    request.addTransition(transition(batch.opened ? TransitionCode.OPENED
        : TransitionCode.FAILED_OPEN, batch.getRegion().getRegionInfo(),
        batch.getRegion().getOpenSeqNum(), batch.getOpenProcId()));
    batch.openSeqNums.forEach((region, seqNum) -> request.addTransition(transition(
        TransitionCode.OPENED, region.getRegionInfo(), seqNum,
        attachedProcIds.remove(region.getRegionInfo().getEncodedName()))));
    for (RegionInfo region : batch.failedOpen) {
      request.addTransition(transition(TransitionCode.FAILED_OPEN, region, HConstants.NO_SEQNUM,
          attachedProcIds.remove(region.getEncodedName())));
    }
    // This stub reports through its own RPC client with one attempt and fails on the first error.
    // In HBase, postOpenDeployTasks reports through the region server's status stub, which retries
    // until the master accepts or the server stops.
    if (masterRpcClient == null) {
      masterRpcClient = RpcClientFactory.createClient(getConfiguration(), getClusterId());
    }
    try {
      ReportRegionStateTransitionResponse response = RegionServerStatusService
          .newBlockingStub(masterRpcClient.createBlockingRpcChannel(
              getMasterAddressTracker().getMasterAddress(), User.getCurrent(),
              HConstants.DEFAULT_HBASE_RPC_TIMEOUT))
          .reportRegionStateTransition(null, request.build());
      if (response.hasErrorMessage()) {
        throw new IOException(response.getErrorMessage());
      }
    } catch (ServiceException e) {
      throw ProtobufUtil.getRemoteException(e);
    }
    LOG.info("Reported {} regions of batch {} to the master in one request",
        request.getTransitionCount(), batch.getRegion().getRegionInfo().getEncodedName());
  }

  private static RegionStateTransition transition(TransitionCode code, RegionInfo region,
      long openSeqNum, long procId) {
    RegionStateTransition.Builder transition = RegionStateTransition.newBuilder()
        .setTransitionCode(code).addRegionInfo(ProtobufUtil.toRegionInfo(region)).addProcId(procId);
    return (openSeqNum == HConstants.NO_SEQNUM ? transition : transition.setOpenSeqNum(openSeqNum))
        .build();
  }

  /** The batch report's context: the lead's outcome and those of the attached regions. */
  public static class PostOpenDeployContext extends RegionServerServices.PostOpenDeployContext {
    private final boolean opened;
    private final Map<HRegion, Long> openSeqNums;
    private final List<RegionInfo> failedOpen;

    public PostOpenDeployContext(HRegion region, boolean opened, long openProcId,
        long masterSystemTime, Map<HRegion, Long> openSeqNums, List<RegionInfo> failedOpen) {
      super(region, openProcId, masterSystemTime);
      this.opened = opened;
      this.openSeqNums = openSeqNums;
      this.failedOpen = failedOpen;
    }
  }

  /** Opens one region of a batch; the batch assigner reports it and puts it online. */
  public static class AssignRegionHandler extends EventHandler {
    private final HRegionServer server;
    private final RegionInfo regionInfo;
    private final TableDescriptor tableDesc;
    private final OpenRegionTimeTracker tracker;
    private volatile HRegion region;
    private volatile boolean opened;

    private AssignRegionHandler(HRegionServer server, RegionInfo regionInfo,
        TableDescriptor tableDesc, OpenRegionTimeTracker tracker) {
      super(server, EventType.M_RS_OPEN_REGION);
      this.server = server;
      this.regionInfo = regionInfo;
      this.tableDesc = tableDesc;
      this.tracker = tracker;
    }

    public static AssignRegionHandler create(HRegionServer server, RegionInfo regionInfo,
        long openProcId, TableDescriptor tableDesc, long masterSystemTime,
        OpenRegionTimeTracker tracker, boolean batchOpen) {
      // The openProcId, masterSystemTime and batchOpen arguments are ignored in this stub. In
      // HBase, AssignRegionHandler keeps the open procedure id and master system time and passes
      // them on when it reports the opened region to the master.
      return new AssignRegionHandler(server, regionInfo, tableDesc, tracker);
    }

    @Override
    public void process() throws IOException {
      // The previous value from putIfAbsent is ignored in this stub. In HBase,
      // AssignRegionHandler.process first skips a region that is already opening or online and
      // handles one that is being closed. After a successful open it runs postOpenDeployTasks,
      // adds the region to the online regions and removes it from regionsInTransitionInRS, and it
      // reports a failed open itself. Here the region is only opened; its transition entry stays,
      // and reporting is left to the batch.
      server.getRegionsInTransitionInRS().putIfAbsent(regionInfo.getEncodedNameAsBytes(),
          Boolean.TRUE);
      try {
        // The region is kept when its open fails, so that the batch can report it as failed.
        Configuration conf = server.getConfiguration();
        Path tableDir =
            CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), regionInfo.getTable());
        region = HRegion.newHRegion(tableDir, server.getWAL(regionInfo),
            tableDir.getFileSystem(conf), conf, regionInfo, tableDesc, server);
        opened = region.openHRegion(null) != null;
      } catch (IOException e) {
        LOG.warn("Failed to open region {}", regionInfo.getRegionNameAsString(), e);
      } finally {
        tracker.incrementRegionOpen();
      }
    }

    public boolean isOpened() {
      return opened;
    }

    public long getOpenSeqNum() {
      return opened ? region.getOpenSeqNum() : HConstants.NO_SEQNUM;
    }

    public HRegion getHRegion() {
      return region;
    }

    /** A close request that came while the region was opening takes it out of opening. */
    public boolean isInterrupted() {
      return !Boolean.TRUE.equals(
          server.getRegionsInTransitionInRS().get(regionInfo.getEncodedNameAsBytes()));
    }
  }
}
