/*
 * Tests WAL splitting into Hadoop archives, and recovered-edits reading through the archive cache.
 * The first test starts a two-server cluster with splitting to HAR, HARRecoveredEditsRegion and
 * archiving of recovered edits turned on. It moves both regions of a table to the server that does
 * not carry hbase:meta, writes rows there, and aborts that server. It then reads every row back
 * and checks the archive moved aside for the dead server. The second test writes a HAR of two edit
 * files to local disk and seeds the HarFileCacheHelper singleton as though that WAL had been split
 * here. It then reads the edits through the cache, one of them twice.
 */
package org.apache.hadoop.hbase.wal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.HARRecoveredEditsRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.hbase.util.JVMClusterUtil;
import org.apache.hadoop.io.IOUtils;
import org.junit.Test;

/**
 * A region server's crash with hbase.wal.split.to.har on, in a cluster of its own with two region
 * servers: its WAL is split into an archive, its regions replay their edits from it, and the
 * archives are moved aside once its crash procedure has finished.
 */
public class RecoveredHARsOutputSinkTest {
  private static final TableName TABLE = TableName.valueOf("har_split");
  private static final byte[] CF = Bytes.toBytes("f");
  /**
   * a1 and b2 fall below the split key m, while n1, p2 and x3 fall above it, so both regions
   * receive edits.
   */
  private static final String[] ROWS = { "a1", "b2", "n1", "p2", "x3" };

  @Test
  public void unflushedRowsOfACrashedServerComeBackThroughArchives() throws Exception {
    // Extra settings are passed as alternating key and value strings.
    LocalHBaseCluster cluster = StandaloneHBase.startCluster(2, "hbase.wal.split.to.har", "true",
        HConstants.REGION_IMPL, HARRecoveredEditsRegion.class.getName(),
        "hbase.dead.server.archive.recovered.edits", "true");
    Configuration conf = cluster.getConfiguration();
    try (Connection conn = ConnectionFactory.createConnection(conf);
        Admin admin = conn.getAdmin()) {
      // Waits until both region servers have registered, so that one of them can be chosen as the
      // victim.
      while (admin.getRegionServers().size() < 2) {
        Thread.sleep(100);
      }
      admin.createTable(TableDescriptorBuilder.newBuilder(TABLE)
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of(CF)).build(),
          new byte[][] { Bytes.toBytes("m") });
      // the victim carries the table's two regions and not hbase:meta
      ServerName meta = conn.getRegionLocator(TableName.META_TABLE_NAME)
          .getRegionLocation(HConstants.EMPTY_START_ROW).getServerName();
      // With two servers, exactly one does not carry hbase:meta, and it becomes the victim.
      // Aborting it leaves meta reachable.
      HRegionServer victim = null;
      for (JVMClusterUtil.RegionServerThread rs : cluster.getRegionServers()) {
        if (!rs.getRegionServer().getServerName().equals(meta)) {
          victim = rs.getRegionServer();
        }
      }
      ServerName dead = victim.getServerName();
      for (RegionInfo region : admin.getRegions(TABLE)) {
        admin.move(region.getEncodedNameAsBytes(), dead);
      }
      // Waits until both regions are open on the victim.
      while (admin.getRegions(dead).size() < 2) {
        Thread.sleep(100);
      }
      try (Table table = conn.getTable(TABLE)) {
        for (String row : ROWS) {
          table.put(new Put(Bytes.toBytes(row)).addColumn(CF, CF, Bytes.toBytes("v-" + row)));
        }
        // The server aborts right after the puts. These rows were never flushed, so only its WAL
        // holds them.
        victim.abort("crash test");
        // A get returns the value only after the region has reopened on the other server and
        // replayed the edits split from the archive.
        for (String row : ROWS) {
          assertEquals("v-" + row,
              Bytes.toString(table.get(new Get(Bytes.toBytes(row))).getValue(CF, CF)));
        }
      }

      // The archives of the dead server are expected under recovered_har/<server name> in the
      // HFile archive root.
      Path archived = new Path(HFileArchiveUtil.getArchivePath(conf), "recovered_har/" + dead);
      FileSystem fs = archived.getFileSystem(conf);
      // Waits up to 600 × 100 ms = 60 s for the crash procedure to finish and move the archives.
      for (int i = 0; i < 600 && !fs.exists(archived); i++) {
        Thread.sleep(100);
      }
      // The dead server's directory under the HAR home is expected to be gone once its archives
      // are moved.
      assertFalse(fs.exists(new Path(HarFSUtils.getHarHomePath(conf), dead.getServerName())));
      FileStatus[] archives =
          fs.listStatus(archived, path -> path.getName().endsWith(HarFSUtils.getHARfileSuffix()));
      // Exactly one archive is expected, one for each WAL the dead server wrote.
      assertEquals(1, archives.length); // the one WAL of the dead server
      // An archive's name starts with the URL-encoded server name.
      assertTrue(archives[0].getPath().getName()
          .startsWith(URLEncoder.encode(dead.toString(), "UTF-8")));
      // A Hadoop archive keeps its file listing in _index, so that file marks a complete HAR.
      assertTrue(fs.exists(new Path(archives[0].getPath(), "_index")));
    }
  }

  @Test
  public void anEditFileServedFromMemoryIsReadFromTheArchiveWhenAskedAgain() throws Exception {
    Configuration conf = HBaseConfiguration.create();
    FileSystem fs = FileSystem.getLocal(conf);
    Path dir = new Path(Files.createTempDirectory("har-cache").toString());
    Path wal = new Path(dir, "wal-cache-test");
    // An empty WAL is enough, since only its FileStatus is passed to the writer.
    fs.create(wal).close();
    // The archive is named after the WAL plus the HAR suffix.
    Path har = new Path(dir, wal.getName() + HarFSUtils.getHARfileSuffix());
    fs.mkdirs(har);
    String a = "/data/default/t/aaa/recovered.edits/0000000000000000005";
    String b = "/data/default/t/bbb/recovered.edits/0000000000000000007";
    Map<String, byte[]> edits = new HashMap<>();
    edits.put(a, Bytes.toBytes("edits of aaa"));
    edits.put(b, Bytes.toBytes("edits of bbb"));
    new HArchiveRecoveredEditsWriter(conf, fs.getFileStatus(wal))
        .createHarFileFromMap(har.toString(), edits, "/data");
    // the WAL was split on this server, so its edit files are held in memory
    ConcurrentMap<String, String> regions = new ConcurrentHashMap<>();
    // Maps each region's encoded name to the path of its edit file inside the archive.
    regions.put("aaa", a);
    regions.put("bbb", b);
    HarFileCacheHelper cache = HarFileCacheHelper.getInstance();
    // The split result is keyed by WAL name, and the edit contents are keyed by edit path.
    cache.getSplitedFilesPaths().put(wal.getName(), regions);
    cache.getEditsPathAndContent().putAll(edits);
    // Reading a again checks that a second request for the same edit file still returns its full
    // content.
    for (String edit : new String[] { a, a, b }) { // region aaa opens twice
      try (FSDataInputStream in = cache.getFileStreamFromCache(conf, har.toString(), edit)) {
        assertEquals(Bytes.toString(edits.get(edit)),
            Bytes.toString(IOUtils.readFullyToByteArray(in)));
      }
    }
  }
}
