/*
 * Repairs the inconsistencies found in the catalog janitor's last report and in the hbck chore's
 * report, limited to the given tables, and returns a summary of every action taken or skipped, one
 * line per message. run lets only one call proceed at a time. It parses the options, then runs the
 * catalog janitor repairs (holes, overlaps, unknown servers, empty meta cells) before the hbck
 * chore repairs (assignments, orphan regions on region servers, orphan regions on the filesystem).
 * Most repairs are submitted as procedures to the master's executor, while empty region-info rows
 * are deleted from meta directly. All outcomes pass through addMessage, which appends to one
 * shared builder and also logs.
 */
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.master.assignment.RegionStateNode;
import org.apache.hadoop.hbase.master.assignment.TransitRegionStateProcedure;
import org.apache.hadoop.hbase.master.hbck.HbckChore;
import org.apache.hadoop.hbase.master.janitor.CatalogJanitorReport;
import org.apache.hadoop.hbase.master.janitor.HbckMetaFixer;
import org.apache.hadoop.hbase.master.procedure.ServerCrashProcedure;
import org.apache.hadoop.hbase.procedure2.LockedResource;
import org.apache.hadoop.hbase.procedure2.LockedResourceType;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hbase.thirdparty.com.google.common.collect.ArrayListMultimap;
import org.apache.hbase.thirdparty.com.google.common.collect.ListMultimap;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to fix the problems identified by CatalogJanitor and HbckChore.
 */
@InterfaceAudience.Private
class InconsistencyFixer {

  private static final Logger LOG = LoggerFactory.getLogger(InconsistencyFixer.class);

  /**
   * Fixed result messages, package-private so code in the same package can refer to the exact text
   * placed in the summary.
   */
  static final String CJ_REPORT_NOT_GENERATED = "CatalogJanitor has not generated a report yet. " +
          "Run CatalogJanitor first.";

  static final String CJ_NO_INCONSISTENCY_TO_BE_FIXED = "CatalogJanitor has not reported " +
          "any inconsistency to be fixed.";

  static final String NO_HOLES_TO_FIX = "CatalogJanitor report contains no holes to fix.";

  static final String NO_OVERLAPS_TO_FIX = "CatalogJanitor report contains no overlaps to fix.";

  static final String NO_UNKNOWN_SERVERS_TO_RECOVER = "CatalogJanitor report contains no " +
          "unknown servers to recover.";

  static final String NO_EMPTY_REGION_INFO_TO_FIX = "CatalogJanitor report contains no " +
          "empty region info to fix.";

  static final String HC_NO_INCONSISTENCY_TO_BE_FIXED = "Hbck chore has not reported any " +
          "inconsistency to be fixed.";

  static final String HBCK_CHORE_IS_DISABLED = "Hbck chore is disabled.";

  static final String NO_INCONSISTENT_REGION_TO_FIX = "Hbck chore report contains no " +
          "inconsistent region to fix.";

  static final String NO_ORPHAN_REGIONS_ON_RS_TO_FIX = "Hbck chore report contains no " +
          "orphan regions on RS to fix.";

  static final String NO_ORPHAN_REGIONS_ON_FS_TO_FIX = "Hbck chore report contains no " +
          "orphan regions on FS to fix.";

  /**
   * Shared by every call on this instance: set by run's compareAndSet and cleared in its finally
   * block, so a second concurrent call gets a busy message instead of running.
   */
  private final AtomicBoolean alreadyRunning = new AtomicBoolean(false);

  private final HMaster master;

  // Max time to wait for a region to be closed on a region server.
  private long timeout;

  InconsistencyFixer(HMaster master) {
    this.master = master;
    // Defaults to 120000 when the key is absent, and is passed unchanged as the wait bound of each
    // region close in unAssignFromRS.
    this.timeout =
            master.getConfiguration().getLong("hbase.hbck.assign.timeout", 120000);
  }

  /**
   * Returns the summary text rather than throwing for busy or bad-option cases; only IOExceptions
   * from the repair steps escape.
   */
  String run(List<String> optionsList, List<String> tables) throws IOException {
    // A caller that loses the race returns at once and, being outside the try, never clears the
    // flag held by the running call.
    if (!alreadyRunning.compareAndSet(false, true)) {
      return "Fix Inconsistencies is already running.";
    }
    try {
      InconsistencyFixerOptions fixerOptions;

      try {
        fixerOptions = new InconsistencyFixerOptions(optionsList);
      } catch (IllegalArgumentException e) {
        // Invalid options turn the exception text into the whole result, and nothing is repaired;
        // the finally block still clears the flag.
        return e.getMessage();
      }

      final StringBuilder mb = new StringBuilder();

      // Both groups can be selected in one call; they append to the same builder, catalog janitor
      // messages first.
      if (fixerOptions.isFixCJInconsistencies()) {
        fixCJInconsistencies(tables, fixerOptions, mb);
      }

      if (fixerOptions.isFixHbckChoreInconsistencies()) {
        fixHbckChoreInconsistencies(tables, fixerOptions, mb);
      }

      return mb.toString();
    } finally {
      // Runs on every exit path, including an IOException, so a failed run does not block later
      // ones.
      alreadyRunning.set(false);
    }
  }

  private void fixHbckChoreInconsistencies(final List<String> tables,
                                           final InconsistencyFixerOptions fixerOptions,
                                           final StringBuilder mb) throws IOException {

    HbckChore hbckChore = master.getHbckChore();

    if (hbckChore.isDisabled()) {
      addMessage(mb, HBCK_CHORE_IS_DISABLED);
      return;
    }

    // Narrowed to the requested tables; an empty result ends this group with a single message.
    HbckChoreUtil.Report subReport = HbckChoreUtil.createSubReport(hbckChore, tables);

    if (subReport.isEmpty()) {
      addMessage(mb, HC_NO_INCONSISTENCY_TO_BE_FIXED);
      return;
    }

    // Each of the three steps checks its own option, so any subset may run, always in this order.
    fixAssignments(fixerOptions, mb, subReport);
    fixOrphanRegionsOnRS(fixerOptions, mb, subReport);
    fixOrphanRegionsOnFS(fixerOptions, mb, subReport);
  }

  /**
   * Report keys here are full region names, which are encoded before the in-memory lookup. Each
   * orphan is closed on the server that reports it and, if meta knows the region, submitted for a
   * fresh assignment.
   */
  private void fixOrphanRegionsOnRS(final InconsistencyFixerOptions fixerOptions,
                                    final StringBuilder mb, final HbckChoreUtil.Report subReport)
          throws IOException {

    if (!fixerOptions.isFixOrphanRegionsOnRS()) {
      return;
    }

    Map<String, ServerName> orphanRegionsOnRS = subReport.getOrphanRegionsOnRS();
    if (orphanRegionsOnRS.isEmpty()) {
      addMessage(mb, NO_ORPHAN_REGIONS_ON_RS_TO_FIX);
      return;
    }

    LOG.info("Starting fixOrphanRegionsOnRS, count={}", orphanRegionsOnRS.size());
    final List<RegionInfo> regionsToBeAssigned = new ArrayList<>(orphanRegionsOnRS.size());

    for (Map.Entry<String,ServerName> entry : orphanRegionsOnRS.entrySet()) {
      String regionName = entry.getKey();
      String encodedName = RegionInfo.encodeRegionName(Bytes.toBytes(regionName));
      RegionState regionState = master.getAssignmentManager().
              getRegionStates().getRegionState(encodedName);
      // The report may be stale; a region the assignment manager now tracks is no longer an orphan
      // and is left alone.
      if (regionState != null) {
        addMessage(mb, "Region " + regionName +
                " is present in memory. Now it is not an orphan region on RS.");
        continue;
      }

      // May be null when meta has no row for the region; the close below still proceeds using a
      // RegionInfo parsed from the name.
      RegionInfo regionInfo = master.getAssignmentManager().loadRegionFromMeta(encodedName);

      // A failed close adds its own message in unAssignFromRS; the region is then neither counted
      // nor reassigned.
      if (!unAssignFromRS(mb, entry.getValue(), getRegion(regionName, regionInfo))) {
        continue;
      }

      // Regions absent from meta are only closed, never assigned.
      if (regionInfo != null) {
        regionsToBeAssigned.add(regionInfo);
      }
    }

    submitForAssignment(mb, regionsToBeAssigned);
    LOG.info("Finished fixOrphanRegionsOnRS");
  }

  /**
   * Prefers the RegionInfo loaded from meta and only parses one out of the region name bytes when
   * meta returned null.
   */
  private RegionInfo getRegion(String regionName, final RegionInfo regionInfo) throws IOException {
    return regionInfo == null ?
            MetaTableAccessor.parseRegionInfoFromRegionName(Bytes.toBytes(regionName)) :
            regionInfo;
  }

  /**
   * Unlike the region server case, the keys here are used directly as encoded names and no close
   * is attempted. Regions known to meta but not in memory are assigned, and those missing from
   * meta get a bulk-load hint instead.
   */
  private void fixOrphanRegionsOnFS(final InconsistencyFixerOptions fixerOptions,
                                    final StringBuilder mb, final HbckChoreUtil.Report subReport)
          throws UnknownRegionException {

    if (!fixerOptions.isFixOrphanRegionsOnFS()) {
      return;
    }

    Map<String, Path> orphanRegionsOnFS = subReport.getOrphanRegionsOnFS();
    if (orphanRegionsOnFS.isEmpty()) {
      addMessage(mb, NO_ORPHAN_REGIONS_ON_FS_TO_FIX);
      return;
    }

    LOG.info("Starting fixOrphanRegionsOnFS count={}", orphanRegionsOnFS.size());
    final List<RegionInfo> regionsToBeAssigned = new ArrayList<>(orphanRegionsOnFS.size());

    for (Map.Entry<String,Path> entry : orphanRegionsOnFS.entrySet()) {
      String encodedRegionName = entry.getKey();

      RegionState regionState = master.getAssignmentManager().
              getRegionStates().getRegionState(encodedRegionName);

      if (regionState != null) {
        addMessage(mb, "Region " + encodedRegionName +
                " is present in memory. Now it is not an orphan region on FS.");
        continue;
      }

      RegionInfo regionInfo = master.getAssignmentManager().
              loadRegionFromMeta(encodedRegionName);
      if (regionInfo == null) {
        addMessage(mb, "Region " + encodedRegionName + " is not available in meta. " +
                "Run completebulkload to load this orphan region and " +
                "clean the region dir after successful bulkload.");
        continue;
      }

      regionsToBeAssigned.add(regionInfo);
    }

    submitForAssignment(mb, regionsToBeAssigned);
    LOG.info("Finished fixOrphanRegionsOnFS");
  }

  /**
   * Each report value pairs the server recorded in meta (first) with the servers the report lists
   * for the region (second). Entries are split on whether that list is empty and handled in two
   * passes.
   */
  private void fixAssignments(final InconsistencyFixerOptions fixerOptions,
                              final StringBuilder mb, final HbckChoreUtil.Report subReport)
          throws IOException {

    if (!fixerOptions.isFixAssignments()) {
      return;
    }

    final Map<String, Pair<ServerName, List<ServerName>>> inconsistentRegions = subReport.
            getInconsistentRegions();

    if (inconsistentRegions.isEmpty()) {
      addMessage(mb, NO_INCONSISTENT_REGION_TO_FIX);
      return;
    }

    LOG.info("Starting fixAssignments, inconsistentRegions={}",
            inconsistentRegions.size());

    final List<Map.Entry<String, Pair<ServerName, List<ServerName>>>> unassignedRegions
            = new ArrayList<>(inconsistentRegions.size());

    final List<Map.Entry<String, Pair<ServerName, List<ServerName>>>> wrongOrMultiRegions
            = new ArrayList<>(inconsistentRegions.size());

    for (final Map.Entry<String, Pair<ServerName, List<ServerName>>> entry :
            inconsistentRegions.entrySet()) {

      // For example, an entry whose value is (rs1, []) goes to the unassigned list, while (rs1,
      // [rs2, rs3]) goes to the wrong-or-multi list.
      if (entry.getValue().getSecond().isEmpty()) {
        unassignedRegions.add(entry);
      } else {
        wrongOrMultiRegions.add(entry);
      }
    }

    // Unassigned regions are submitted before the wrong or multi assigned ones are closed and
    // reopened.
    handleUnAssignedRegions(mb, unassignedRegions);

    handleWrongAndMultiAssignedRegions(mb, wrongOrMultiRegions);

    LOG.info("Finished fixAssignments");
  }

  /**
   * Regions currently in transition are reported and skipped; the remaining ones that are in
   * memory and OPEN are submitted for assignment.
   */
  private void handleUnAssignedRegions(final StringBuilder mb, final
  Collection<Map.Entry<String, Pair<ServerName, List<ServerName>>>> unAssignedRegions) {

    if (unAssignedRegions == null || unAssignedRegions.isEmpty()) {
      addMessage(mb, "Hbck chore report contains no unassigned regions.");
      return;
    }

    // Taken once as encoded names, to match the encoded names that segregateRITRegions computes
    // from the report keys.
    final Collection<String> regionsInTransition = getRITRegions();

    final Pair<List<String>, List<RegionInfo>> segregatedRITRegions =
            segregateRITRegions(unAssignedRegions, regionsInTransition);

    final List<String> ritRegions = segregatedRITRegions.getFirst();
    final List<RegionInfo> normalRegions = segregatedRITRegions.getSecond();

    if (!ritRegions.isEmpty()) {
      addMessage(mb, "Unassigned region(s) " + ritRegions.toString() +
              " are in RIT. Skipping assignment for these regions.");
    }

    submitForAssignment(mb, normalRegions);
  }

  /**
   * An empty list does nothing and adds no message.
   */
  private void submitForAssignment(StringBuilder mb, List<RegionInfo> regions) {

    if (!regions.isEmpty()) {

      // Regions whose state node already carries a procedure are dropped here, and hasProcedure
      // adds one skip message per dropped region.
      final List<RegionInfo> regionWithoutProc = regions.stream().
              filter(regionInfo -> !hasProcedure(regionInfo, mb)).collect(Collectors.toList());

      LOG.info("Creating assign procedure for {} regions.", regions.size());

      // Only the filtered list is given to the round-robin assignment, so the number of submitted
      // procedures can be smaller than the input.
      final TransitRegionStateProcedure[] assignProcedures = master.getAssignmentManager().
              createRoundRobinAssignProcedures(regionWithoutProc);

      LOG.info("Submitting assign procedure for {} regions.", regions.size());

      master.getMasterProcedureExecutor().submitProcedures(assignProcedures);

      // Procedure ids are read after submission so the summary can list them.
      final List<Long> pid = Arrays.stream(assignProcedures).
              map(t -> t.getProcId()).collect(Collectors.toList());

      addMessage(mb, "Submitted " + assignProcedures.length + " region(s) for assigment, pid(s)="
              + pid.toString());

    }
  }

  /**
   * A region with no RegionStateNode counts as having no procedure, so it is still assigned.
   */
  private boolean hasProcedure(RegionInfo regionInfo, final StringBuilder mb) {

    RegionStateNode regionStateNode = master.getAssignmentManager().getRegionStates().
            getRegionStateNode(regionInfo);

    boolean hasProcedure = regionStateNode != null && regionStateNode.getProcedure() != null;

    if (hasProcedure) {
      addMessage(mb, "Region " + regionInfo.getRegionNameAsString() +
              " has procedure. Skipping assignment.");
    }

    return hasProcedure;
  }

  private List<String> getRITRegions() {
    return master.getAssignmentManager().getRegionsInTransition().stream().
            map(regionStateNode -> regionStateNode.
                    getRegionInfo().getEncodedName()).collect(Collectors.toList());
  }

  /**
   * Returns a pair: the encoded names of the regions in transition, and the RegionInfos of the
   * others that are in memory and OPEN. A region that is neither is dropped, with only a warning
   * logged by getInMemoryRegion.
   */
  private Pair<List<String>, List<RegionInfo>> segregateRITRegions(final Collection<Map.Entry<String,
          Pair<ServerName, List<ServerName>>>> unAssignedRegions,
                                                                   final Collection<String> regionsInTransition) {

    final List<String> ritRegions = new ArrayList<>(unAssignedRegions.size());
    final List<RegionInfo> notRitRegions = new ArrayList<>(unAssignedRegions.size());

    for (Map.Entry<String, Pair<ServerName, List<ServerName>>> entry : unAssignedRegions) {

      // Report keys are full region names, so they are encoded before being compared with the list
      // of regions in transition.
      String encodedRegionName = RegionInfo.encodeRegionName(Bytes.toBytes(entry.getKey()));

      if (regionsInTransition.contains(encodedRegionName)) {
        ritRegions.add(encodedRegionName);
      } else {
        RegionInfo regionInfo = getInMemoryRegion(encodedRegionName);
        if (regionInfo != null) {
          notRitRegions.add(regionInfo);
        }
      }
    }
    return new Pair<>(ritRegions, notRitRegions);
  }

  /**
   * Returns null, with a warning, when the assignment manager has no state for the region or the
   * state is not OPEN; otherwise it returns the region from that state.
   */
  private RegionInfo getInMemoryRegion(String encodedRegionName) {
    RegionState regionState = master.getAssignmentManager().
            getRegionStates().getRegionState(encodedRegionName);

    if (regionState == null) {
      LOG.warn("Region {} is not available in memory. Skipping it.", encodedRegionName);
      return null;
    }

    RegionState.State state = regionState.getState();

    if (!state.matches(RegionState.State.OPEN)) {
      LOG.warn("Region {} is not in open state. Skipping it.", encodedRegionName);
      return null;
    }

    return regionState.getRegion();
  }

  /**
   * For each region that is in memory and OPEN, it is first closed on every server the report
   * lists. Regions whose meta server is unknown to the ServerManager are then grouped for crash
   * recovery, and the rest are reopened.
   */
  private void handleWrongAndMultiAssignedRegions(final StringBuilder mb,
                                                  final Collection<Map.Entry<String, Pair<ServerName,
                                                          List<ServerName>>>> inconsistentRegions) throws IOException {

    if (inconsistentRegions == null || inconsistentRegions.isEmpty()) {
      addMessage(mb, "Hbck chore report contains no wrong or multi assigned regions.");
      return;
    }

    final List<Pair<RegionInfo, ServerName>> unknownServerRegions =
            new ArrayList<>(inconsistentRegions.size());

    final List<Pair<RegionInfo, ServerName>> knownServerRegions = new ArrayList<>();

    for (Map.Entry<String, Pair<ServerName, List<ServerName>>> entry : inconsistentRegions) {

      ServerName serverFromMeta = entry.getValue().getFirst();

      RegionInfo inMemoryRegion =
              getInMemoryRegion(RegionInfo.encodeRegionName(Bytes.toBytes(entry.getKey())));
      // Regions missing from memory or not OPEN are skipped before any close is sent.
      if (inMemoryRegion == null) {
        continue;
      }

      boolean error = unAssignAllServers(mb, entry.getValue().getSecond(), inMemoryRegion);
      // If even one close fails, the region is neither recovered nor reopened in this run.
      if (error) {
        continue;
      }

      // A null meta server falls into the known branch, so such a region is reopened rather than
      // handed to server recovery.
      if (serverFromMeta != null && master.getServerManager().isServerUnknown(serverFromMeta)) {
        unknownServerRegions.add(new Pair<>(inMemoryRegion, serverFromMeta));
      } else {
        knownServerRegions.add(new Pair<RegionInfo, ServerName>(inMemoryRegion, serverFromMeta));
      }
    }

    // Server recovery is scheduled before the reopen procedures are built and submitted.
    fixUnknownServers(mb, unknownServerRegions);

    final List<TransitRegionStateProcedure> reopenProcedures =
            createOpenProcedures(knownServerRegions);

    if (!reopenProcedures.isEmpty()) {

      master.getMasterProcedureExecutor().
              submitProcedures(reopenProcedures.toArray(new TransitRegionStateProcedure[]{}));

      final List<Long> pid = reopenProcedures.stream().
              map(t -> t.getProcId()).collect(Collectors.toList());

      addMessage(mb, "Submitted " + reopenProcedures.size() + " region(s) for reopen, pid(s)="
              + pid.toString());
    }
  }

  /**
   * Tries every server even after a failure and returns true if any close failed, which is the
   * opposite sense of unAssignFromRS. For example, with [rs1 succeeds, rs2 fails] both are
   * attempted and the result is true.
   */
  private boolean unAssignAllServers(final StringBuilder mb, final List<ServerName> serverNames,
                                     final RegionInfo inMemoryRegion) throws InterruptedIOException {
    boolean failure = false;
    for (ServerName server : serverNames) {

      if (!unAssignFromRS(mb, server, inMemoryRegion)) {
        failure = true;
      }
    }
    return failure;
  }

  /**
   * Only builds the reopen procedures; the caller submits them. Regions with no state node, or
   * with a procedure already attached, are skipped with a warning.
   */
  private List<TransitRegionStateProcedure> createOpenProcedures(
          List<Pair<RegionInfo, ServerName>> regions) {
    if (regions.isEmpty()) {
      return Collections.emptyList();
    }

    LOG.info("Creating reopen procedures, count={}", regions.size());

    final List<TransitRegionStateProcedure> procedureList = new ArrayList<>(regions.size());

    for (Pair<RegionInfo, ServerName> pair : regions) {

      RegionInfo region = pair.getFirst();

      RegionStateNode regionStateNode = master.getAssignmentManager().getRegionStates().
              getRegionStateNode(region);

      if (regionStateNode == null) {
        LOG.warn("Region {} does not have  RegionState. Skipping its reopen", region);
        continue;
      }

      if (regionStateNode.getProcedure() != null) {
        LOG.warn("Region {} has procedure. Skipping its reopen", region);
        continue;
      }

      procedureList.add(TransitRegionStateProcedure.reopen(
              master.getMasterProcedureExecutor().getEnvironment(), region));
    }

    LOG.info("Created reopen procedures, count={}", procedureList.size());

    return procedureList;
  }

  /**
   * Waits up to the configured timeout for the close. Returns false on IO failure, and the failure
   * is added to the message; an interruption keeps the interrupt and ends the run.
   */
  private boolean unAssignFromRS(final StringBuilder mb, ServerName serverName, final RegionInfo region)
          throws InterruptedIOException {

    try {
      // closeRegionSilentlyAndWait takes a ClusterConnection, so the master's connection is cast
      // to that type.
      ServerManager.closeRegionSilentlyAndWait((ClusterConnection) master.getConnection(),
              serverName, region, timeout);
      return true;
    } catch (InterruptedException e) {
      // The interrupt status is restored before rethrowing so callers up the stack still see it;
      // the exception aborts the rest of the run.
      Thread.currentThread().interrupt();
      throw (InterruptedIOException) new InterruptedIOException("Interrupted while un assigning region "
              + region.getRegionNameAsString() + " from server " + serverName).initCause(e);
    } catch (IOException e) {

      // An IO failure is logged and added to the summary, and the method falls through to return
      // false.
      final String msg = "Failed to un assign region " + region.getRegionNameAsString() +
              " from server " + serverName + "This region processing will be skipped.";

      LOG.error(msg + ", error={}", e);
      addMessage(mb, msg + ", error=" + e.getMessage());
    }
    return false;
  }

  /**
   * Uses only the janitor's most recent report and does not trigger a new scan; a null report
   * means none has been produced yet.
   */
  private void fixCJInconsistencies(final List<String> tables,
                                    final InconsistencyFixerOptions fixerOptions,
                                    final StringBuilder mb) throws IOException {

    CatalogJanitorReport report = master.getCatalogJanitor().getLastReport();
    if (report == null) {
      addMessage(mb, CJ_REPORT_NOT_GENERATED);
      return;
    }

    // Narrowed to the requested tables before the emptiness check, so a report with problems only
    // in other tables counts as empty.
    report = InconsistencyReporter.createSubReport(report, tables);

    if (report.isEmpty()) {
      addMessage(mb, CJ_NO_INCONSISTENCY_TO_BE_FIXED);
      return;
    }

    // Holes and overlaps go first, then unknown servers, then empty meta cells, each gated by its
    // own option.
    fixHolesAndOverlaps(mb, fixerOptions, report);

    fixUnknownServers(mb, fixerOptions, report);

    fixEmptyMetaCells(mb, fixerOptions, report);

  }

  /**
   * Deletes meta rows that the report lists as having empty region info, but never a row whose
   * region the assignment manager still holds in memory.
   */
  private void fixEmptyMetaCells(final StringBuilder mb,
                                 final InconsistencyFixerOptions fixerOptions,
                                 final CatalogJanitorReport report) throws IOException {
    if (fixerOptions.isFixEmptyMetaCells()) {

      // With an empty list the message is added and the loop below has nothing to do, so no delete
      // is sent.
      if (report.getEmptyRegionInfo().isEmpty()) {
        addMessage(mb, NO_EMPTY_REGION_INFO_TO_FIX);
      }

      final List<Delete> deletes = new ArrayList<>(report.getEmptyRegionInfo().size());

      for (byte[] regionRow : report.getEmptyRegionInfo()) {

        RegionInfo regionInfo = master.getAssignmentManager().getRegionInfo(regionRow);

        if (regionInfo != null) {
          addMessage(mb, "Region " + regionInfo.getRegionNameAsString() +
                  " is loaded into the memory. Cannot delete the region.");
        } else {
          Delete delete = new Delete(regionRow);
          // Deletes every cell of the catalog family in the row with a timestamp up to
          // Long.MAX_VALUE, which covers all versions.
          delete.addFamily(MetaTableAccessor.getCatalogFamily(), Long.MAX_VALUE);
          deletes.add(delete);
        }
      }

      if (!deletes.isEmpty()) {

        // Row keys are rendered with toStringBinary so non-printable bytes remain readable in the
        // log and the summary.
        final String regions = deletes.stream().map(delete -> Bytes.toStringBinary(delete.getRow())).
                collect(Collectors.toList()).toString();

        // All deletes go in one batch and the table handle is closed by try-with-resources; a
        // failure propagates out of run as an IOException.
        try (Table meta = master.getConnection().getTable(TableName.META_TABLE_NAME)) {
          meta.delete(deletes);
        }
        LOG.info("Deleted regions(s) {}", regions);
        addMessage(mb, "Deleted region(s)" + regions + " from meta successfully.");

      }
    }
  }

  private void fixUnknownServers(final StringBuilder mb,
                                 final InconsistencyFixerOptions fixerOptions,
                                 final CatalogJanitorReport report) throws IOException {
    if (fixerOptions.isRecoverUnknownServers()) {

      if (report.getUnknownServers().isEmpty()) {
        addMessage(mb, NO_UNKNOWN_SERVERS_TO_RECOVER);
      } else {
        final List<Pair<RegionInfo, ServerName>> unknownServers = report.
                getUnknownServers();
        fixUnknownServers(mb, unknownServers);
      }
    }
  }

  /**
   * Groups the regions by server so that each unknown server gets one recovery decision. For
   * example, [(r1,s1),(r2,s1),(r3,s2)] becomes s1:[r1,r2] and s2:[r3].
   */
  private void fixUnknownServers(final StringBuilder mb,
                                 final List<Pair<RegionInfo, ServerName>> unknownServers)
          throws IOException {

    if (unknownServers.isEmpty()) {
      return;
    }

    final ListMultimap<ServerName, RegionInfo> serverGroups = ArrayListMultimap.create();

    for (Pair<RegionInfo, ServerName> pair : unknownServers) {
      serverGroups.put(pair.getSecond(), pair.getFirst());
    }

    // The transition list and the region locks are read once, before the loop, and reused for
    // every server.
    final List<RegionStateNode> regionsInTransition = master.getAssignmentManager().
            getRegionsInTransition();

    // Keeps only region-type locks; isInLock compares their resource names with encoded region
    // names.
    final List<String> regionLocks = master.getLocks().stream().
            filter(lockedResource -> lockedResource.getResourceType() == LockedResourceType.REGION).
            map(LockedResource::getResourceName).collect(Collectors.toList());

    for (Map.Entry<ServerName, Collection<RegionInfo>> entry : serverGroups.asMap().entrySet()) {

      ServerName serverName = entry.getKey();

      // Any of the server's regions in transition or locked blocks recovery for the whole server.
      if (isInTransition(regionsInTransition, entry.getValue())) {
        addMessage(mb, "Unknown Server " + serverName + " has region(s) in RIT state. " +
                "Can not schedule this server for recovery.");
        continue;
      }

      if (isInLock(regionLocks, entry.getValue())) {
        addMessage(mb, "Unknown Server " + serverName + " has region(s) in locked state. " +
                "Cannot schedule this server for recovery.");
        continue;
      }

      // Checked so that a server with an unfinished crash procedure is not expired a second time.
      if (shouldSubmitSCP(serverName)) {
        long pid = master.getServerManager().expireServer(serverName, true);
        // expireServer signals that nothing was scheduled by returning -1; any other value is the
        // new procedure id.
        if (pid == -1L) {
          addMessage(mb, "Failed to schedule recovery for unknown Server " + serverName);
        } else {
          addMessage(mb, "Unknown Server " + serverName + " recovery scheduled successfully." +
                  " pid=" + pid);
        }
      } else {
        addMessage(mb, "Unknown Server " + serverName + " recovery is already scheduled.");
      }
    }
  }

  /**
   * False while a server crash procedure for the server is still unfinished.
   */
  private boolean shouldSubmitSCP(ServerName serverName) {
    // Scans every procedure the executor currently holds, matching on server name equality.
    return master.getMasterProcedureExecutor().getProcedures().stream()
            .noneMatch(p -> p instanceof ServerCrashProcedure && !p.isFinished()
                    && serverName.equals(((ServerCrashProcedure) p).getServerName()));
  }

  /**
   * Returns true when any of the server's regions has its encoded name among the region locks; an
   * empty lock list short-circuits to false.
   */
  private boolean isInLock(final List<String> regionLocks,
                           final Collection<RegionInfo> regionWithUnknownServers) {
    if (regionLocks.isEmpty()) {
      return false;
    }

    for (RegionInfo regionInfo : regionWithUnknownServers) {
      if (regionLocks.contains(regionInfo.getEncodedName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks for any region in transition whose RegionInfo equals one of the server's regions; an
   * empty transition list returns false at once.
   */
  private boolean isInTransition(final List<RegionStateNode> regionsInTransition,
                                 final Collection<RegionInfo> regionsWithUnKnownServers) {
    if (regionsInTransition.isEmpty()) {
      return false;
    }

    for (RegionStateNode regionStateNode : regionsInTransition) {
      if (regionsWithUnKnownServers.contains(regionStateNode.getRegionInfo())) {
        return true;
      }
    }
    return false;
  }

  private void fixHolesAndOverlaps(final StringBuilder mb,
                                   final InconsistencyFixerOptions fixerOptions,
                                   final CatalogJanitorReport report) throws IOException {

    // One fixer instance serves both steps; holes are handled before overlaps.
    final HbckMetaFixer metaFixer = new HbckMetaFixer(master);

    if (fixerOptions.isFixHoles()) {
      if (report.getHoles().isEmpty()) {
        addMessage(mb, NO_HOLES_TO_FIX);
      } else {
        // The count in the message is the number of procedure ids the fixer returned.
        final List<Long> ids = metaFixer.fixHoles(report);
        addMessage(mb, "Created " + ids.size() + " regions to fix holes,  " +
                "submitted assign procedures, pid(s)=" + ids.toString());
      }
    }

    if (fixerOptions.isFixOverlaps()) {

      if (report.getOverlaps().isEmpty()) {
        addMessage(mb, NO_OVERLAPS_TO_FIX);
      } else {
        // The overlap count comes from the report, while the ids come from the fixer, so the two
        // numbers can differ.
        final List<Long> ids = metaFixer.fixOverlaps(report);
        addMessage(mb, "Submitted merge procedures to fix " + report.getOverlaps().size() +
                " overlaps, pid(s)=" + ids.toString());
      }
    }
  }

  /**
   * A line separator is inserted only between messages, so the summary has no leading or trailing
   * newline; each message is also logged at info level.
   */
  private void addMessage(final StringBuilder messageBuilder, final String message) {
    if (messageBuilder.length() != 0) {
      messageBuilder.append(System.lineSeparator());
    }

    messageBuilder.append(message);
    LOG.info(message);
  }
}
