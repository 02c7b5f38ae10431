/*
 * Narrows the hbck chore's latest report to the regions of chosen tables and returns the result as
 * a Report holding three maps: orphan regions on region servers, orphan regions on the file
 * system, and inconsistent regions. createSubReport reads the chore's last report once, builds a
 * map from each region's encoded name to its table, and filters every map of that report through
 * it. Requested tables must be given in the same "namespace:qualifier" form that the lookup map
 * holds, or none of their regions match.
 */
package org.apache.hadoop.hbase.master;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.master.hbck.HbckChore;
import org.apache.hadoop.hbase.master.hbck.HbckReport;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * This is helper util class for providing utility methods for hbckChore, and uses HbckChore
 */
@InterfaceAudience.Private
public final class HbckChoreUtil {

  private HbckChoreUtil() {
  }

  /**
   * With no report yet the caller gets an empty Report; with an empty table list it gets the last
   * report's maps unfiltered.
   */
  public static Report createSubReport(HbckChore hbckChore, List<String> tables) {
    Report report = new Report();
    HbckReport lastReport = hbckChore.getLastReport();
    if (lastReport == null) {
      return report;
    }
    if (tables.isEmpty()) {
      report.orphanRegionsOnRS = lastReport.getOrphanRegionsOnRS();
      report.orphanRegionsOnFS = lastReport.getOrphanRegionsOnFS();
      report.inconsistentRegions = lastReport.getInconsistentRegions();
    } else {
      // The lookup map is built once from all three maps, so each filter below only has to derive
      // the encoded name to find a region's table.
      Map<String, String> regionVsTable = getRegionTableMap(lastReport);
      report.orphanRegionsOnRS = filterRegionsOnRS(lastReport, regionVsTable, tables);
      report.orphanRegionsOnFS = filterRegionsOnFS(lastReport, regionVsTable, tables);
      report.inconsistentRegions = filterInconsistentRegions(lastReport, regionVsTable, tables);
    }
    return report;
  }

  /**
   * Maps the encoded name of every region in the report to its table as "namespace:qualifier".
   * The region server and inconsistent maps are keyed by full region name, which holds the table;
   * the file system map by encoded name, with the table directory above the region directory.
   */
  private static Map<String, String> getRegionTableMap(HbckReport report) {
    Map<String, String> regionVsTable = new HashMap<>();
    Stream.concat(report.getOrphanRegionsOnRS().keySet().stream(),
        report.getInconsistentRegions().keySet().stream()).forEach(regionName -> {
          // The region name string is turned back into bytes because both the encoded name and the
          // table are derived from the byte form.
          byte[] name = Bytes.toBytes(regionName);
          regionVsTable.put(RegionInfo.encodeRegionName(name),
              RegionInfo.getTable(name).getNameWithNamespaceInclAsString());
        });
    // File system entries are already keyed by encoded name, so only the table is needed, taken
    // from the table directory that holds the region directory.
    report.getOrphanRegionsOnFS().forEach((encodedName, regionDir) -> regionVsTable.put(encodedName,
        CommonFSUtils.getTableName(regionDir.getParent()).getNameWithNamespaceInclAsString()));
    return regionVsTable;
  }

  /**
   * Each filter reads the report that createSubReport checked and mapped, even if the chore has
   * replaced its last report since.
   */
  private static Map<String, Pair<ServerName, List<ServerName>>>
  filterInconsistentRegions(HbckReport lastReport, Map<String, String> regionVsTable,
      List<String> tables) {
    // Keys here are full region names, so each is encoded again to match the lookup map's keys; a
    // region whose table is not listed is dropped.
    return lastReport.getInconsistentRegions().entrySet().stream()
        .filter(entry -> tables.contains(regionVsTable.get(
            RegionInfo.encodeRegionName(entry.getKey().getBytes()))))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private static Map<String, Path>
  filterRegionsOnFS(HbckReport lastReport, Map<String, String> regionVsTable, List<String> tables) {
    // Keys are encoded names already, so they index the lookup map directly.
    return lastReport.getOrphanRegionsOnFS().entrySet().stream()
        .filter(entry -> tables.contains(regionVsTable.get(entry.getKey())))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  private static Map<String, ServerName>
  filterRegionsOnRS(HbckReport lastReport, Map<String, String> regionVsTable, List<String> tables) {
    return lastReport.getOrphanRegionsOnRS().entrySet().stream()
        .filter(entry -> tables.contains(regionVsTable.get(
            RegionInfo.encodeRegionName(entry.getKey().getBytes()))))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Every map starts empty and createSubReport replaces whole fields, so a Report from a missing
   * last report stays empty.
   */
  public static class Report {
    private Map<String, ServerName> orphanRegionsOnRS;
    private Map<String, Path> orphanRegionsOnFS;
    private Map<String, Pair<ServerName, List<ServerName>>> inconsistentRegions;

    public Report() {
      this.orphanRegionsOnRS = new HashMap<>();
      this.orphanRegionsOnFS = new HashMap<>();
      this.inconsistentRegions = new HashMap<>();
    }

    public Map<String, ServerName> getOrphanRegionsOnRS() {
      return orphanRegionsOnRS;
    }

    public Map<String, Path> getOrphanRegionsOnFS() {
      return orphanRegionsOnFS;
    }

    public Map<String, Pair<ServerName, List<ServerName>>> getInconsistentRegions() {
      return inconsistentRegions;
    }

    /**
     * True only when all three maps are empty, that is, no listed table has an orphan or
     * inconsistent region.
     */
    public boolean isEmpty() {
      return orphanRegionsOnRS.isEmpty() && orphanRegionsOnFS.isEmpty() && inconsistentRegions
          .isEmpty();
    }
  }
}
