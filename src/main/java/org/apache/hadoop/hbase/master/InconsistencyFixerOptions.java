package org.apache.hadoop.hbase.master;

import java.util.Arrays;
import java.util.List;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class defines what type of inconsistencies should be fixed on which component during
 * fixing inconsistency, much like command line arguments.
 */
@InterfaceAudience.Private
class InconsistencyFixerOptions {

  private static final Logger LOG = LoggerFactory.getLogger(InconsistencyFixerOptions.class);

  /**
   * Fix any region holes.
   */
  static final String FIX_HOLES = "fixHoles";

  /**
   * Fix any region overlap.
   */
  static final String FIX_OVERLAPS = "fixOverlaps";

  /**
   * Schedule recovery of unknown servers.
   */
  static final String SCHEDULE_UNKNOWN_SERVERS_RECOVERY = "scheduleUnknownServersRecovery";

  /**
   * Fix empty cells in hbase:meta.
   */
  static final String FIX_EMPTY_META_CELLS = "fixEmptyMetaCells";

  /**
   * Fix region assignments.
   */
  static final String FIX_ASSIGNMENTS = "fixAssignments";

  /**
   * Fix orphan regions on region servers.
   */
  static final String FIX_ORPHAN_REGIONS_ON_RS = "fixOrphanRegionsOnRS";

  /**
   * Fix orphan regions on the file system.
   */
  static final String FIX_ORPHAN_REGIONS_ON_FS = "fixOrphanRegionsOnFS";

  /**
   * List of all valid options
   */
  static List<String> validOptions = Arrays.asList(
      FIX_HOLES,
      FIX_OVERLAPS,
      SCHEDULE_UNKNOWN_SERVERS_RECOVERY,
      FIX_EMPTY_META_CELLS,
      FIX_ASSIGNMENTS,
      FIX_ORPHAN_REGIONS_ON_RS,
      FIX_ORPHAN_REGIONS_ON_FS);

  // hbase:meta
  private boolean fixHoles;
  private boolean fixOverlaps;
  private boolean recoverUnknownServers;
  private boolean fixEmptyMetaCells;

  // for regions
  private boolean fixAssignments;
  private boolean fixOrphanRegionsOnRS;
  private boolean fixOrphanRegionsOnFS;

  /**
   * Kept as given and not copied; it must not be null, since isEmpty is called on it.
   */
  private List<String> optionsList;

  public InconsistencyFixerOptions(List<String> optionsList) {
    this.optionsList = optionsList;
    validateAndInitOptions();
  }

  /**
   * Enables all options if none are given, otherwise validates each given option
   * and enables it.
   */
  private void validateAndInitOptions() {
    // An empty list turns on every option; otherwise only the listed ones are set, and the first
    // unknown name throws IllegalArgumentException, leaving the options already set before it.
    if (optionsList.isEmpty()) {
      enableAllOptions();
    } else {
      for (String option : optionsList) {
        if (validOptions.contains(option)) {
          setOptions(option);
        } else {
          throw new IllegalArgumentException("Invalid fix option: " + option);
        }
      }
    }
  }

  private void enableAllOptions() {
    fixHoles = true;
    fixOverlaps = true;
    recoverUnknownServers = true;
    fixEmptyMetaCells = true;
    fixAssignments = true;
    fixOrphanRegionsOnRS = true;
    fixOrphanRegionsOnFS = true;
  }

  private void setOptions(String option) {
    switch (option) {
    case FIX_HOLES:
      fixHoles = true;
      break;
    case FIX_OVERLAPS:
      fixOverlaps = true;
      break;
    case SCHEDULE_UNKNOWN_SERVERS_RECOVERY:
      recoverUnknownServers = true;
      break;
    case FIX_EMPTY_META_CELLS:
      fixEmptyMetaCells = true;
      break;
    case FIX_ASSIGNMENTS:
      fixAssignments = true;
      break;
    case FIX_ORPHAN_REGIONS_ON_RS:
      fixOrphanRegionsOnRS = true;
      break;
    case FIX_ORPHAN_REGIONS_ON_FS:
      fixOrphanRegionsOnFS = true;
      break;
    // Not reached from validateAndInitOptions, which rejects names outside validOptions first; it
    // only matters if a name is added to validOptions without a case here.
    default:
      LOG.error("Ignored invalid fix inconsistency option:" + option);
    }
  }

  /**
   * True when any hbase:meta repair is on: holes, overlaps, unknown servers or empty meta cells.
   */
  public boolean isFixCJInconsistencies() {
    return fixHoles || fixOverlaps || recoverUnknownServers || fixEmptyMetaCells;
  }

  /**
   * True when any region repair is on: assignments or orphans on region servers or the file
   * system.
   */
  public boolean isFixHbckChoreInconsistencies() {
    return fixAssignments || fixOrphanRegionsOnRS || fixOrphanRegionsOnFS;
  }

  public boolean isFixHoles() {
    return fixHoles;
  }

  public boolean isFixOverlaps() {
    return fixOverlaps;
  }

  public boolean isRecoverUnknownServers() {
    return recoverUnknownServers;
  }

  public boolean isFixEmptyMetaCells() {
    return fixEmptyMetaCells;
  }


  public boolean isFixAssignments() {
    return fixAssignments;
  }

  public boolean isFixOrphanRegionsOnRS() {
    return fixOrphanRegionsOnRS;
  }

  public boolean isFixOrphanRegionsOnFS() {
    return fixOrphanRegionsOnFS;
  }
}
