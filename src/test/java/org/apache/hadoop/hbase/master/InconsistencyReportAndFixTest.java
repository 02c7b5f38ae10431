/*
 * Breaks tables on purpose and then asks the running master's hbck procedure, through
 * Admin.execProcedureWithReturn, for reports and repairs. Each table gets three regions.
 * breakTable then leaves a hole, a region closed behind the master's back and a region directory
 * with no meta row. The master learns region state from region server reports, so the report calls
 * poll until the expected text appears or a deadline passes. The last test drives
 * InconsistencyFixer directly to check how concurrent calls are answered while one fix runs.
 */
package org.apache.hadoop.hbase.master;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.MD5Hash;
import org.junit.Test;

/**
 * The HBCK report and repair as a client asks for them from the running master.
 */
public class InconsistencyReportAndFixTest {
  private static final byte[] CF = Bytes.toBytes("f");
  private static final byte[] Q = Bytes.toBytes("q");
  /**
   * Fragments of the report and fix answers; the tests match them as substrings or exact answers.
   */
  private static final String UNASSIGNED = "no regionserver reported it";
  private static final String RUNNING = "Fix Inconsistencies is already running.";

  @Test
  public void reportNamesTheInconsistenciesOfTheAskedTableOnly() throws Exception {
    TableName a = TableName.valueOf("hbck_report_a");
    TableName b = TableName.valueOf("hbck_report_b");
    List<RegionInfo> regions = createTable(a);
    createTable(b);
    Path orphanA = breakTable(a, regions);
    Path orphanB = orphanDir(b);
    // Waits until the closed last region shows up, so the hole and orphan checks below see a
    // settled report.
    String report = reportOnceUnassignedShows(a, regions.get(2));

    assertTrue(report, report.contains("HOLES : 1 hole(s)"));
    // With the middle region's meta row gone, the hole runs from the first region to the last,
    // listed as their two names separated by two tabs.
    assertTrue(report, report.contains(regions.get(0).getRegionNameAsString() + "\t\t"
        + regions.get(2).getRegionNameAsString()));
    assertTrue(report, report.contains("ORPHAN REGIONS ON FILESYSTEM : 1 region(s)"));
    assertTrue(report, report.contains(orphanA.getName() + "\t\t"));
    assertTrue(report, report.contains(UNASSIGNED + "\nREGION NAME\t\tLOCATION IN META\n"
        + "----------------------------------------------------------------------\n"
        + regions.get(2).getRegionNameAsString()));
    // b's orphan directory must stay out of a report restricted to table a.
    assertFalse(report, report.contains(orphanB.getName()));

    String reportB = hbck("report", b, null);
    assertTrue(reportB, reportB.contains(orphanB.getName()));
    assertFalse(reportB, reportB.contains(orphanA.getName()));
    assertFalse(reportB, reportB.contains("HOLES"));
  }

  @Test
  public void repairFixesTheTableSoTheNextReportIsClean() throws Exception {
    TableName name = TableName.valueOf("hbck_fix");
    List<RegionInfo> regions = createTable(name);
    Path orphan = breakTable(name, regions);
    reportOnceUnassignedShows(name, regions.get(2));
    // The whole answer is just this message, so none of the valid fixes ran in that call.
    assertEquals("Invalid fix option: bogus", hbck("fix", name, "fixHoles,bogus"));

    // Fixes the hole with a new region, reassigns the closed region and reports the orphan
    // directory; a table with no meta row is only reported, with bulk-load advice.
    String answer = hbck("fix", name, "fixHoles,fixAssignments,fixOrphanRegionsOnFS");
    assertTrue(answer, answer.contains("Created 1 regions to fix holes"));
    assertTrue(answer, answer.contains("Submitted 1 region(s) for assigment"));
    assertTrue(answer, answer.contains("Region " + orphan.getName()
        + " is not available in meta. Run completebulkload"));
    // as the answer says, the orphan directory is cleaned by hand
    orphan.getFileSystem(StandaloneHBase.start()).delete(orphan, true);

    // Polls for up to 60 s; each round runs the catalog janitor and re-reads the report until no
    // "(s)" count, such as "1 hole(s)", is left.
    long deadline = System.currentTimeMillis() + 60000;
    String report;
    do {
      Thread.sleep(500);
      admin().runCatalogJanitor();
      report = hbck("report", name, null);
    } while (report.contains("(s)") && System.currentTimeMillis() < deadline);
    // split with limit -1 keeps trailing empty strings, so the number of pieces minus one counts
    // the occurrences; the clean report must hold that sentence exactly twice.
    assertEquals(report, 2, report.split("No Inconsistencies found.", -1).length - 1);
    try (Table table = connection().getTable(name)) {
      assertArrayEquals(Bytes.toBytes("a"), table.get(new Get(Bytes.toBytes("a"))).getValue(CF, Q));
      assertArrayEquals(Bytes.toBytes("c1"),
          table.get(new Get(Bytes.toBytes("c1"))).getValue(CF, Q));
      // b1 falls in [b,c), the range of the region created to fill the hole, so this put and get
      // prove the new region is served.
      table.put(new Put(Bytes.toBytes("b1")).addColumn(CF, Q, Bytes.toBytes("b1")));
      assertArrayEquals(Bytes.toBytes("b1"),
          table.get(new Get(Bytes.toBytes("b1"))).getValue(CF, Q));
    }
  }

  @Test
  public void aCallerToldThatAFixIsRunningLeavesItMarkedRunning() throws Exception {
    InconsistencyFixer fixer = new InconsistencyFixer(StandaloneHBase.master());
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // the first run holds while its options are read, until the other callers have their answer
    List<String> holding = new ArrayList<String>(Collections.singletonList("fixHoles")) {
      @Override
      public boolean isEmpty() {
        started.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return super.isEmpty();
      }
    };
    List<String> options = Collections.singletonList("fixHoles");
    List<String> tables = Collections.singletonList("hbck_no_such_table");
    // The table does not exist, so the first run has nothing to repair once released; it only has
    // to hold the running state long enough for the other calls.
    FutureTask<String> first = new FutureTask<>(() -> fixer.run(holding, tables));
    new Thread(first).start();
    started.await();
    try {
      assertEquals(RUNNING, fixer.run(options, tables));
      // A second RUNNING answer shows the first rejected call did not clear the running mark on
      // its way out.
      assertEquals(RUNNING, fixer.run(options, tables));
    } finally {
      release.countDown();
    }
    assertNotEquals(RUNNING, first.get());
    // After the first run ends the mark is cleared, so a new call runs instead of being turned
    // away.
    assertNotEquals(RUNNING, fixer.run(options, tables));
  }

  /** A table with the regions [,b) [b,c) [c,), rows "a" and "c1"; its regions in key order. */
  private static List<RegionInfo> createTable(TableName name) throws Exception {
    admin().createTable(TableDescriptorBuilder.newBuilder(name)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(CF)).build(),
        new byte[][] { Bytes.toBytes("b"), Bytes.toBytes("c") });
    try (Table table = connection().getTable(name)) {
      for (String row : new String[] { "a", "c1" }) {
        table.put(new Put(Bytes.toBytes(row)).addColumn(CF, Q, Bytes.toBytes(row)));
      }
    }
    // Sorted with RegionInfo.COMPARATOR so that indexes 0, 1 and 2 are the regions [,b), [b,c) and
    // [c,) that the other helpers rely on.
    List<RegionInfo> regions = new ArrayList<>(admin().getRegions(name));
    regions.sort(RegionInfo.COMPARATOR);
    // until the region server has reported the new regions, the master counts them unassigned
    waitForReport(name, report -> !report.contains(UNASSIGNED));
    return regions;
  }

  /**
   * A hole (the middle region unassigned and its meta row deleted), an unassigned region (the
   * last one closed on its server behind the master's back) and a region directory with no meta
   * row, which is returned.
   */
  private static Path breakTable(TableName name, List<RegionInfo> regions) throws Exception {
    // The middle region is unassigned first and its meta row deleted next, leaving no region over
    // [b,c).
    admin().unassign(regions.get(1).getRegionName(), false);
    try (Table meta = connection().getTable(TableName.META_TABLE_NAME)) {
      meta.delete(new Delete(regions.get(1).getRegionName()));
    }
    // Row c is the last region's start key, so this finds that region's server. The region is
    // closed there directly, with a 60000 ms wait, so the master still believes it is open.
    ServerManager.closeRegionSilentlyAndWait((ClusterConnection) connection(),
        connection().getRegionLocator(name).getRegionLocation(Bytes.toBytes("c")).getServerName(),
        regions.get(2), 60000);
    admin().runCatalogJanitor();
    return orphanDir(name);
  }

  private static Path orphanDir(TableName name) throws Exception {
    Path tableDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(StandaloneHBase.start()),
        name);
    // The directory name is the MD5 hex of the table name, so each table gets its own fixed orphan
    // name and the reports for a and b can be told apart.
    Path dir = new Path(tableDir, MD5Hash.getMD5AsHex(Bytes.toBytes(name.getNameAsString())));
    FileSystem.get(tableDir.toUri(), StandaloneHBase.start()).mkdirs(dir);
    return dir;
  }

  /** The region server reports its regions every few seconds; until then the master is unaware. */
  private static String reportOnceUnassignedShows(TableName name, RegionInfo closed)
      throws Exception {
    // A region counts as shown once its name appears followed by two tabs, the report's column
    // separator.
    return waitForReport(name, report -> report.contains(closed.getRegionNameAsString() + "\t\t"));
  }

  /**
   * Polls every 500 ms for up to 30 s and returns the last report even when the condition never
   * held, leaving the caller's assertions to report the failure.
   */
  private static String waitForReport(TableName name, Predicate<String> done) throws Exception {
    long deadline = System.currentTimeMillis() + 30000;
    String report = hbck("report", name, null);
    while (!done.test(report) && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
      report = hbck("report", name, null);
    }
    return report;
  }

  /**
   * The procedure takes the table and, for a fix, a comma-separated option list as properties, and
   * answers with text bytes decoded here.
   */
  private static String hbck(String request, TableName table, String options) throws Exception {
    Map<String, String> props = new HashMap<>();
    props.put("tables", table.getNameAsString());
    if (options != null) {
      props.put("options", options);
    }
    return Bytes.toString(admin().execProcedureWithReturn("hbck", request, props));
  }

  private static Connection connection() throws Exception {
    return StandaloneHBase.connection();
  }

  private static Admin admin() throws Exception {
    return connection().getAdmin();
  }
}
