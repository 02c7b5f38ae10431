/*
 * Opens a lead region and its attached regions together on a region server and reports the result
 * in a single transition report. process() creates one handler per region, all sharing one batch
 * tracker, submits them to the executor, and polls the tracker's counter until it equals the
 * region count or the configured timeout passes. It then splits the attached handlers into opened
 * regions with their open sequence numbers and failed regions, and sends one post-open report for
 * the lead carrying both. If the lead handler was interrupted, every region is torn down.
 * Otherwise opened regions go online and all regions leave the in-transition set.
 */
package org.apache.hadoop.hbase.regionserver.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.regionserver.BatchAssignRegionServer;
import org.apache.hadoop.hbase.regionserver.BatchAssignRegionServer.AssignRegionHandler;
import org.apache.hadoop.hbase.regionserver.BatchAssignRegionServer.PostOpenDeployContext;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BatchRegionAssigner is responsible for handling batch of regions. It takes lead region info and information about
 * attached regions.
 */
@InterfaceAudience.Private
public class BatchRegionAssigner {
  private static final Logger LOG = LoggerFactory.getLogger(BatchRegionAssigner.class);
  private static final String REGIONSERVER_BATCH_ASSIGN_TIMEOUT = "hbase.regionserver.batch.assign.timeout";
  /**
   * Default is 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes, read from the configuration at
   * construction.
   */
  private static final int DEFAULT_REGIONSERVER_BATCH_ASSIGN_TIMEOUT = 30 * 60 * 1000;

  private final BatchAssignRegionServer regionServer;
  private final RegionInfo leadRegionInfo;
  private final long openProcId;
  private final TableDescriptor tableDesc;
  private final long masterSystemTime;
  /**
   * May be null; when set it is incremented once per finished batch, on both the normal path and
   * the interrupted path, but not when the server aborts.
   */
  private OpenRegionTimeTracker openRegionReqTracker = null;
  /**
   * Shared by every handler of this batch; its counter is the value process() waits on.
   */
  private OpenRegionTimeTracker batchRegionTracker = null;
  private final Map<RegionInfo, TableDescriptor> attachedRegionsTableDescMap;
  /**
   * Holds only attached regions; the lead's handler stays a local in process() and is registered
   * separately.
   */
  private Map<RegionInfo, AssignRegionHandler> attachedRegionsEH;
  private int totalRegions;
  private long timeout;

  public BatchRegionAssigner(BatchAssignRegionServer regionServer, RegionInfo leadRegionInfo, long openProcId,
      TableDescriptor tableDesc, long masterSystemTime, 
      OpenRegionTimeTracker openRegionTimeTracker,
      Map<RegionInfo, TableDescriptor> attachedRegionsTableDescMap) {
    this.regionServer = regionServer;
    this.leadRegionInfo = leadRegionInfo;
    this.openProcId = openProcId;
    this.tableDesc = tableDesc;
    this.masterSystemTime = masterSystemTime;
    this.openRegionReqTracker = openRegionTimeTracker;
    this.attachedRegionsTableDescMap = attachedRegionsTableDescMap;
    this.attachedRegionsEH = new HashMap<RegionInfo, AssignRegionHandler>();
    // lead region plus all attached regions
    this.totalRegions = attachedRegionsTableDescMap.size() + 1;
    // For example, 3 attached regions give a total of 4. A batch with no attached regions has a
    // total of 1, which the tracker never logs as complete.
    this.batchRegionTracker = new OpenRegionTimeTracker(totalRegions, true);
    this.timeout = regionServer.getConfiguration().getLong(REGIONSERVER_BATCH_ASSIGN_TIMEOUT,
        DEFAULT_REGIONSERVER_BATCH_ASSIGN_TIMEOUT);
  }

  public void process() {
    long startTime = EnvironmentEdgeManager.currentTime();
    LOG.info("Batch assignment started for {}, {} regions are attached.",
        leadRegionInfo.getEncodedName(), attachedRegionsTableDescMap.size());
    try {
      AssignRegionHandler leadRegionEH = AssignRegionHandler.create(regionServer, leadRegionInfo,
        openProcId, tableDesc, masterSystemTime, batchRegionTracker, true);
      regionServer.getExecutorService().submit(leadRegionEH);
      // Only the lead handler is registered under the procedure id; attached handlers are kept
      // only in attachedRegionsEH.
      regionServer.addRegionHandlerAndProcId(leadRegionInfo.getEncodedName(), leadRegionEH,
        openProcId);
      for (Entry<RegionInfo, TableDescriptor> entry : attachedRegionsTableDescMap.entrySet()) {
        AssignRegionHandler eh = AssignRegionHandler.create(regionServer, entry.getKey(), openProcId,
          entry.getValue(), masterSystemTime, batchRegionTracker, true);
        regionServer.getExecutorService().submit(eh);
        attachedRegionsEH.put(entry.getKey(), eh);
      }

      // Polls every 100 ms. The IOException thrown on timeout is caught below, so a timed-out
      // batch aborts the whole server instead of reporting failure.
      while (batchRegionTracker.getCounter().get() != totalRegions) {
        if ((EnvironmentEdgeManager.currentTime() - startTime) > timeout) {
          throw new IOException("Batch region assignment timedout, " + timeout
              + " ms waiting for " + totalRegions + " regions to be assigned ");
        }
        Threads.sleep(100L);
      }
      Map<HRegion, Long> openedRegionSeqNumMap = new HashMap<HRegion, Long>();
      List<RegionInfo> failedOpen = new ArrayList<RegionInfo>();
      for (Entry<RegionInfo, AssignRegionHandler> entry : attachedRegionsEH.entrySet()) {
        AssignRegionHandler eh = entry.getValue();
        if (eh.isOpened()) {
          long openSeqNum = eh.getOpenSeqNum();
          // A missing sequence number is logged and replaced with 0, so the region is still
          // reported as opened rather than failed.
          if(openSeqNum == HConstants.NO_SEQNUM) {
            LOG.error("No sequence number found when opening {}",
              eh.getHRegion().getRegionInfo().getRegionNameAsString());
            openSeqNum = 0;
          }
          openedRegionSeqNumMap.put(eh.getHRegion(), openSeqNum);
        } else {
          failedOpen.add(entry.getKey());
        }
      }
      LOG.debug("Sending {} state transition report, attached region status: opened={} & failed={}",
        leadRegionInfo.getEncodedName(), openedRegionSeqNumMap.size(), failedOpen.size());
      // The report goes out before any region is added online or removed from the in-transition
      // set, and it carries the lead's open flag alongside the attached results.
      regionServer.postOpenDeployTasks(new PostOpenDeployContext(leadRegionEH.getHRegion(),
          leadRegionEH.isOpened(), openProcId, masterSystemTime, openedRegionSeqNumMap,
          failedOpen));

      // Interruption is checked only on the lead handler, and only after the report has been sent.
      if (checkAndHandleIfInterrupted(leadRegionEH, openedRegionSeqNumMap, failedOpen)) {
        return;
      }
      // A lead or attached region that failed to open was reported as failed above; it only leaves
      // the in-transition set, so that the master can open it again.
      if (leadRegionEH.isOpened()) {
        finishRegionOpen(leadRegionEH.getHRegion());
      } else {
        regionServer.getRegionsInTransitionInRS().remove(leadRegionInfo.getEncodedNameAsBytes());
      }
      failedOpen.forEach(k -> regionServer.getRegionsInTransitionInRS().remove(k.getEncodedNameAsBytes()));
      // The procedure finishes after the lead is settled but before the attached regions are added.
      regionServer.finishRegionProcedure(openProcId);
      openedRegionSeqNumMap.forEach((k, v) -> finishRegionOpen(k));
      LOG.info("Finished {} batch region assignment, {} regions are online now",
        leadRegionInfo.getEncodedName(), totalRegions);
      if (openRegionReqTracker != null) {
        openRegionReqTracker.incrementRegionOpen();
      }
    } catch (Throwable t) {
      LOG.warn("Fatal error occurred while opening region {}, aborting...",
          leadRegionInfo.getRegionNameAsString(), t);
      regionServer.abort("Failed to open region " + leadRegionInfo.getRegionNameAsString()
          + " and can not recover", t);
    }
  }

  private boolean checkAndHandleIfInterrupted(AssignRegionHandler mainRegionEH,
      Map<HRegion, Long> openedRegionSeqNumMap, List<RegionInfo> failedOpen) throws IOException {
    // On interruption the lead and every opened attached region are closed. All regions, failed
    // ones included, leave the in-transition set, and the procedure is removed rather than
    // finished.
    if (mainRegionEH.isInterrupted()) {
      mainRegionEH.getHRegion().close();
      regionServer.getRegionsInTransitionInRS().remove(leadRegionInfo.getEncodedNameAsBytes());
      for (HRegion region : openedRegionSeqNumMap.keySet()) {
        region.close();
        regionServer.getRegionsInTransitionInRS()
            .remove(region.getRegionInfo().getEncodedNameAsBytes());
      }
      failedOpen.forEach(k -> regionServer.getRegionsInTransitionInRS().remove(k.getEncodedNameAsBytes()));
      regionServer.removeSubmittedProcedure(openProcId);
      if (openRegionReqTracker != null) {
        openRegionReqTracker.incrementRegionOpen();
      }
      return true;
    }
    return false;
  }

  /**
   * The region is added to the server before its in-transition entry is dropped.
   */
  private void finishRegionOpen(HRegion region) {
    regionServer.addRegion(region);
    removeTransitionRegions(region.getRegionInfo());
  }

  private void removeTransitionRegions(RegionInfo regionInfo) {
    // The removed value shows the state before removal: null means the region had no entry, and
    // false is logged as closing. Only true passes without an error.
    Boolean current =
        regionServer.getRegionsInTransitionInRS().remove(regionInfo.getEncodedNameAsBytes());

    // Just check if it is closing region.
    if (current == null) {
      LOG.error("Bad state: we've just opened a region that was NOT in transition. Region={}",
        regionInfo.getRegionNameAsString());
    } else if (!current.booleanValue()) {
      LOG.error("Bad state: we've just opened a region that was closing. Region={}",
        regionInfo.getRegionNameAsString());
    }
  }

}
