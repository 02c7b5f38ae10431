/*
 * Builds a plain-text inconsistency report for the master from two sources: the catalog janitor's
 * last stored report and the HBCK chore, which is run again on each call. report reads the janitor
 * report first, then runs the HBCK check, and joins the two sections with their generation times
 * and running status. Each section is first narrowed to the requested tables and then rendered by
 * a chain of per-category formatters. Most formatters share one scratch StringBuilder that each
 * must leave empty, so the call order in the two toFormattedString methods fixes the order of the
 * categories in the output.
 */
package org.apache.hadoop.hbase.master;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.master.hbck.HbckChore;
import org.apache.hadoop.hbase.master.janitor.CatalogJanitor;
import org.apache.hadoop.hbase.master.janitor.CatalogJanitorReport;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Utility class for HMaster
 */
@InterfaceAudience.Private
public final class InconsistencyReporter {

  /**
   * Private so the class, which holds only static helpers, cannot be instantiated.
   */
  private InconsistencyReporter() {

  }

  /**
   * Assembles the full report text, or returns EMPTY_STRING when the HBCK chore still has no
   * report after being run. Any reflection failure in isRunning surfaces here as an
   * IllegalStateException.
   */
  static String report(List<HBaseProtos.TableName> tableNames, HbckChore hbckChore,
      HMaster master) {
    CatalogJanitor catalogJanitor = master.getCatalogJanitor();
    // A master without a catalog janitor, or a janitor that has not produced a report yet, yields
    // a null report; the janitor section then reads "report not generated" and has an empty body.
    CatalogJanitorReport cjReport = null == catalogJanitor ? null : catalogJanitor.getLastReport();
    String cjStartTime = null == cjReport ? MINUS_ONE : getChoreTime(cjReport.getCreateTime());
    // The HBCK check is triggered here, before its report is read, so the HBCK section reflects
    // this call, while the janitor section reuses whatever report the janitor last stored.
    hbckChore.runChore();
    if (hbckChore.getLastReport() == null) {
      return EMPTY_STRING;
    }

    // The end of the HBCK check, not its start, is shown as the generation time; an epoch value of
    // zero comes back as MINUS_ONE.
    String hbckEndTime = getChoreTime(hbckChore.getLastReport().getCheckingEndTimestamp().toEpochMilli());

    // Both sections are framed by lines of '=' characters; each header shows the time or "report
    // not generated", followed by whether that chore is running at this moment.
    return "======================================================================" +
      System.lineSeparator() +
      "Catalog Janitor Report : " +
      (MINUS_ONE.equals(cjStartTime)
        ? "report not generated"
        : "report generated at " + cjStartTime) +
      (null != catalogJanitor && isRunning(catalogJanitor)
        ? " (current status - running)"
        : " (current status - not running)") +
      System.lineSeparator() +
      toFormattedString(tableNames, cjReport) +
      System.lineSeparator() +
      "======================================================================" +
      System.lineSeparator() +
      "HBCK Chore Report : " +
      (MINUS_ONE.equals(hbckEndTime) ? "report not generated" :
        " report generated at " + hbckEndTime) +
      (hbckChore.isRunning() ? " (current status - running)" : " (current status - not running)") +
      System.lineSeparator() +
      toFormattedString(tableNames, hbckChore) +
      System.lineSeparator() +
      "======================================================================";
  }


  /**
   * Sentinel that getChoreTime returns for a zero timestamp, which the header code compares
   * against to print "report not generated".
   */
  public static final String MINUS_ONE = "-1";
  /**
   * Returned instead of report text when there is no report to render.
   */
  public static final String EMPTY_STRING = "";
  /**
   * Converts epoch milliseconds to an ISO-8601 string with offset in the JVM's default time zone.
   * A zero input maps to MINUS_ONE and is never formatted.
   */
  private static String getChoreTime(long createTime) {
    ZonedDateTime cjZdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(createTime),
      ZoneId.systemDefault());

    return createTime == 0 ? MINUS_ONE : cjZdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

  /**
   * Renders the janitor findings for the requested tables in the order holes, overlaps, empty
   * region info, regions on unknown servers. A null report gives EMPTY_STRING.
   */
  private static String toFormattedString(List<HBaseProtos.TableName> tableNames,
                                          CatalogJanitorReport cjReport) {
    if (null == cjReport) {
      return EMPTY_STRING;
    }

    List<String> tables = convertTableNames(tableNames);
    CatalogJanitorReport subReport = createSubReport(cjReport, tables);

    StringBuilder outputStringBuffer = new StringBuilder();
    StringBuilder temp = new StringBuilder();

    // These four formatters share temp: each fills it with rows, writes its header to the output
    // only when rows exist, then appendMsgToOutput moves the rows out and clears temp. Without
    // that clearing, a later formatter would see leftover rows and print its header over another
    // category's data.
    formatHolesInfo(subReport, outputStringBuffer, temp);
    formatOverlapInfo(subReport, outputStringBuffer, temp);
    formatEmptyRegionInfo(subReport, outputStringBuffer, temp);
    formatRegionsOnUnknownServerInfo(subReport, outputStringBuffer, temp);

    // When no category produced rows, a fixed message replaces the empty text, so an empty result
    // only ever means there was no report.
    return outputStringBuffer.length() > 0 ? outputStringBuffer.toString() : "No Inconsistencies found.";

  }

  /**
   * Whether the catalog janitor is scanning now; 2.4.13 keeps that flag private.
   */
  private static boolean isRunning(CatalogJanitor catalogJanitor) {
    try {
      // Reads the janitor's private "alreadyRunning" flag by reflection. If that field is absent
      // or cannot be read, the ReflectiveOperationException is wrapped in an IllegalStateException
      // rather than treated as not running.
      Field alreadyRunning = CatalogJanitor.class.getDeclaredField("alreadyRunning");
      alreadyRunning.setAccessible(true);
      return ((AtomicBoolean) alreadyRunning.get(catalogJanitor)).get();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The findings of the report that concern the given "namespace:qualifier" tables: a hole or an
   * overlap when either of its regions belongs to one. An empty list keeps the whole report.
   */
  static CatalogJanitorReport createSubReport(CatalogJanitorReport report, List<String> tables) {
    if (tables.isEmpty()) {
      // The same report instance is returned, not a copy.
      return report;
    }
    // Table names are matched as exact strings from convertTableNames, so a table in the default
    // namespace has to be requested with namespace "default" to match.
    Predicate<RegionInfo> asked =
      region -> tables.contains(region.getTable().getNameWithNamespaceInclAsString());
    CatalogJanitorReport subReport = new CatalogJanitorReport();
    report.getHoles().stream().filter(p -> asked.test(p.getFirst()) || asked.test(p.getSecond()))
      .forEach(subReport.getHoles()::add);
    report.getOverlaps().stream().filter(p -> asked.test(p.getFirst()) || asked.test(p.getSecond()))
      .forEach(subReport.getOverlaps()::add);
    // An unknown-server finding is matched only by its region; the server in the pair plays no
    // part.
    report.getUnknownServers().stream().filter(p -> asked.test(p.getFirst()))
      .forEach(subReport.getUnknownServers()::add);
    // Empty-info entries carry only a catalog row key, so the table is parsed from that row rather
    // than from a RegionInfo.
    report.getEmptyRegionInfo().stream()
      .filter(row -> tables.contains(RegionInfo.getTable(row).getNameWithNamespaceInclAsString()))
      .forEach(subReport.getEmptyRegionInfo()::add);
    return subReport;
  }

  /**
   * Joins each protobuf name as namespace, colon, qualifier from their UTF-8 bytes, for example
   * namespace "ns" and qualifier "t1" become "ns:t1". Order and duplicates of the input are kept.
   */
  private static List<String> convertTableNames(List<HBaseProtos.TableName> tableNames) {
    List<String> tables = new ArrayList<>();
    for (HBaseProtos.TableName tableName : tableNames) {
      tables.add(tableName.getNamespace().toStringUtf8() + ':' + tableName.getQualifier().toStringUtf8());
    }
    return tables;
  }

  /**
   * One row per region and the server it was found on. Unlike the other janitor sections, this
   * header is followed by an extra blank line.
   */
  private static void formatRegionsOnUnknownServerInfo(CatalogJanitorReport cjReport,
                                                       StringBuilder outputStringBuffer,
                                                       StringBuilder temp) {

    List<Pair<RegionInfo, ServerName>> unknownServers = cjReport.getUnknownServers();
    for (Pair<RegionInfo, ServerName> p : unknownServers) {
      temp.append(p.getFirst().getRegionNameAsString())
        .append("\t\t")
        .append(p.getSecond())
        .append(System.lineSeparator());
    }
    if (temp.length() > 0)
      outputStringBuffer.append("REGIONS ON UNKNOWN SERVER : ")
        .append(unknownServers.size() + " unknown servers(s)")
        .append(System.lineSeparator())
        .append("REGIONINFO\t\tSERVERNAME")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator())
        .append(System.lineSeparator());

    appendMsgToOutput(outputStringBuffer, temp);
  }

  /**
   * Rows are the raw catalog row keys, printed with Bytes.toStringBinary so that non-printable
   * bytes show as escapes rather than raw characters.
   */
  private static void formatEmptyRegionInfo(CatalogJanitorReport cjReport,
                                            StringBuilder outputStringBuffer,
                                            StringBuilder temp) {

    List<byte[]> emptyRegionInfo = cjReport.getEmptyRegionInfo();
    for (byte[] r : emptyRegionInfo) {
      temp.append(Bytes.toStringBinary(r))
        .append(System.lineSeparator());
    }
    if (temp.length() > 0)
      outputStringBuffer.append("EMPTY INFO:REGIONINFO : ")
        .append(emptyRegionInfo.size() + " emptyRegionInfo(s)")
        .append(System.lineSeparator())
        .append("ROW")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator());

    appendMsgToOutput(outputStringBuffer, temp);
  }

  /**
   * One row per overlapping pair, with the two region names separated by two tabs.
   */
  private static void formatOverlapInfo(CatalogJanitorReport cjReport,
                                        StringBuilder outputStringBuffer,
                                        StringBuilder temp) {

    List<Pair<RegionInfo, RegionInfo>> overlaps = cjReport.getOverlaps();
    for (Pair<RegionInfo, RegionInfo> p : overlaps) {
      temp.append(p.getFirst().getRegionNameAsString())
        .append("\t\t")
        .append(p.getSecond().getRegionNameAsString())
        .append(System.lineSeparator());
    }

    if (temp.length() > 0)
      outputStringBuffer.append("OVERLAPS : ").append(overlaps.size() + " overlap(s)")
        .append(System.lineSeparator())
        .append("REGIOINFO\t\tOTHER REGIONINFO")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator());

    appendMsgToOutput(outputStringBuffer, temp);
  }

  /**
   * One row per hole, giving the regions on either side of the gap.
   */
  private static void formatHolesInfo(CatalogJanitorReport cjReport,
                                      StringBuilder outputStringBuffer,
                                      StringBuilder temp) {
    List<Pair<RegionInfo, RegionInfo>> holes = cjReport.getHoles();
    for (Pair<RegionInfo, RegionInfo> p : holes) {
      temp.append(p.getFirst().getRegionNameAsString())
        .append("\t\t")
        .append(p.getSecond().getRegionNameAsString())
        .append(System.lineSeparator());
    }

    if (temp.length() > 0) {
      outputStringBuffer.append("HOLES : ").append(holes.size() + " hole(s)")
        .append(System.lineSeparator())
        .append("REGIOINFO\t\tREGIONINFO")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator());
    }

    appendMsgToOutput(outputStringBuffer, temp);
  }

  /**
   * Moves any accumulated rows into the output, followed by a blank line, then empties the scratch
   * buffer for the next formatter; nothing is written when there are no rows.
   */
  private static void appendMsgToOutput(StringBuilder sb, StringBuilder temp) {
    if (temp.length() > 0) {
      sb.append(temp).append(System.lineSeparator());
      temp.delete(0, temp.length());
    }
  }

  /**
   * Renders the HBCK findings for the requested tables in the order orphans on region servers,
   * orphans on the filesystem, inconsistent regions. Returns EMPTY_STRING when the chore has no
   * report.
   */
  public static String toFormattedString(List<HBaseProtos.TableName> tableNames,
                                         HbckChore hbckChore) {
    if (hbckChore.getLastReport() == null)
      return EMPTY_STRING;

    StringBuilder outputStringBuffer = new StringBuilder();
    StringBuilder temp = new StringBuilder();

    List<String> tables = convertTableNames(tableNames);
    // The narrowing for HBCK findings is done by HbckChoreUtil, using the same
    // "namespace:qualifier" strings.
    HbckChoreUtil.Report subReport = HbckChoreUtil.createSubReport(hbckChore, tables);

    formatOrphanRegionsOnRSInfo(subReport, outputStringBuffer, temp);
    formatOrphanRegionsOnFSInfo(subReport, outputStringBuffer, temp);
    formatInconsistentRegionInfo(subReport, outputStringBuffer);

    return outputStringBuffer.length() > 0 ? outputStringBuffer.toString() : "No Inconsistencies found.";

  }

  /**
   * Rows pair a region's encoded name with the region server that reported it online. This
   * formatter clears temp itself instead of calling appendMsgToOutput, with the same effect.
   */
  private static void formatOrphanRegionsOnRSInfo(HbckChoreUtil.Report report,
                                                  StringBuilder outputStringBuffer,
                                                  StringBuilder temp) {
    Map<String, ServerName> orphanRegionsOnRS = report.getOrphanRegionsOnRS();
    orphanRegionsOnRS.forEach(
      (key, value) -> temp
        .append(key)
        .append("\t\t")
        .append(value)
        .append(System.lineSeparator())
    );

    if (temp.length() != 0) {
      outputStringBuffer.append("ORPHAN REGIONS ON REGIONSERVER : " +
        orphanRegionsOnRS.size() + " region(s) in set." + System.lineSeparator() +
        "REGION ENCODED NAME\t\tREPORTED ONLINE REGIONSERVER")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator())
        .append(temp)
        .append(System.lineSeparator());
      temp.delete(0, temp.length());
    }
  }

  /**
   * Rows pair a region name with its directory path on the filesystem. This formatter also clears
   * the shared buffer after copying it.
   */
  private static void formatOrphanRegionsOnFSInfo(HbckChoreUtil.Report report,
                                                  StringBuilder outputStringBuffer,
                                                  StringBuilder temp) {
    Map<String, Path> orphanRegionsOnFS = report.getOrphanRegionsOnFS();
    orphanRegionsOnFS.forEach(
      (key, value) -> temp
        .append(key)
        .append("\t\t")
        .append(value)
        .append(System.lineSeparator())
    );

    if (temp.length() != 0) {
      outputStringBuffer.append("ORPHAN REGIONS ON FILESYSTEM : " +
        orphanRegionsOnFS.size() + " region(s) in set." + System.lineSeparator() +
        "REGIONNAME\t\tFILESYSTEM PATH")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator())
        .append(temp)
        .append(System.lineSeparator());
      temp.delete(0, temp.length());
    }
  }

  /**
   * Buckets each inconsistent region by how many servers reported it: none, exactly one, or
   * several. Each bucket becomes its own category block, and only buckets with rows are printed.
   * It uses local buffers and does not touch the shared scratch buffer.
   */
  private static void formatInconsistentRegionInfo(HbckChoreUtil.Report report,
                                                   StringBuilder outputStringBuffer) {

    Map<String, Pair<ServerName,List<ServerName>>> inconsistentRegions = report.getInconsistentRegions();

    if (!inconsistentRegions.isEmpty())
      outputStringBuffer.append("INCONSISTENT REGIONS : " + inconsistentRegions.size() + " region(s) in set.");

    StringBuilder noRSTempBuffer = new StringBuilder();
    StringBuilder wrongRSTempBuffer = new StringBuilder();
    StringBuilder multipleRSTempBuffer = new StringBuilder();

    inconsistentRegions.forEach((key, value) -> {
      // A null server list is treated the same as an empty one, so such a region lands in the "no
      // regionserver reported it" category.
      if (null == value.getSecond() || value.getSecond().isEmpty()) {
        noRSTempBuffer
          .append(key)
          .append("\t\t")
          .append(value.getFirst())
          .append(System.lineSeparator());
      } else if (value.getSecond().size() == 1) {
        wrongRSTempBuffer
          .append(key)
          .append("\t\t")
          .append(value.getFirst())
          .append("\t\t")
          .append(value.getSecond().get(0))
          .append(System.lineSeparator());
      } else {
        multipleRSTempBuffer
          .append(key)
          .append("\t\t")
          .append(value.getFirst())
          .append("\t\t")
          .append("[");
        // Servers are joined with " / ", and the trailing separator is then cut off. For servers a
        // and b the row ends "[a / b / " before the cut and "[a / b]" after it.
        value.getSecond().forEach(
          s -> multipleRSTempBuffer
            .append(s.toString())
            .append(" / ")
        );
        // This branch is only reached with two or more servers, so at least one " / " was appended
        // and removing the last three characters drops exactly that separator.
        if (multipleRSTempBuffer.length() > 0) {
          multipleRSTempBuffer.delete(multipleRSTempBuffer.length() - 3, multipleRSTempBuffer.length());
        }
        multipleRSTempBuffer.append("]")
          .append(System.lineSeparator());
      }
    });

    if (noRSTempBuffer.length() > 0) {
      outputStringBuffer.append(System.lineSeparator())
        .append("Category: Master thought this region opened, but no regionserver reported it")
        .append(System.lineSeparator())
        .append("REGION NAME\t\tLOCATION IN META")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator())
        .append(noRSTempBuffer)
        .append(System.lineSeparator());
      noRSTempBuffer.delete(0, noRSTempBuffer.length());
    }

    if (wrongRSTempBuffer.length() > 0) {
      outputStringBuffer.append(System.lineSeparator())
        .append("Category: Master thought this region opened on Server1, but regionserver reported Server2")
        .append(System.lineSeparator())
        .append("REGION NAME\t\tLOCATION IN META\t\tREPORTED ONLINE REGIONSERVER(S)")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator())
        .append(wrongRSTempBuffer)
        .append(System.lineSeparator());
      wrongRSTempBuffer.delete(0, wrongRSTempBuffer.length());
    }

    if (multipleRSTempBuffer.length() > 0) {
      outputStringBuffer.append(System.lineSeparator())
        .append("Category: More than one regionserver reports opened this region")
        .append(System.lineSeparator())
        .append("REGION NAME\t\tLOCATION IN META\t\tREPORTED ONLINE REGIONSERVER(S)")
        .append(System.lineSeparator())
        .append("----------------------------------------------------------------------")
        .append(System.lineSeparator())
        .append(multipleRSTempBuffer)
        .append(System.lineSeparator());
      multipleRSTempBuffer.delete(0, multipleRSTempBuffer.length());
    }
  }

}
