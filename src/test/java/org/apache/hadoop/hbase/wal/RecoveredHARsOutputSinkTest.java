package org.apache.hadoop.hbase.wal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.HarFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.wal.ProtobufLogReader;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WAL split into a HAR (through the stand-in splitter, as the split worker runs it), reading the
 * recovered edits back, and clean-up.
 */
public class RecoveredHARsOutputSinkTest {
  private static final TableName TABLE = TableName.valueOf("har_split");
  private static final byte[] CF = Bytes.toBytes("f");
  private static final String[] ROWS_LOW = { "a1", "b2" };
  private static final String[] ROWS_HIGH = { "n1", "p2", "x3" };
  private static Configuration conf;
  private static ServerName server;
  private static Path splitting;

  /**
   * Puts edits into two regions in two rounds, rolling the WAL after each, and copies both WALs into
   * a "-splitting" dir.
   */
  @BeforeClass
  public static void writeWals() throws Exception {
    Configuration clusterConf = StandaloneHBase.start();
    Admin admin = StandaloneHBase.connection().getAdmin();
    admin.createTable(TableDescriptorBuilder.newBuilder(TABLE)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(CF)).build(),
        new byte[][] { Bytes.toBytes("m") });
    server = admin.getRegionServers().iterator().next();
    Path walDir = new Path(CommonFSUtils.getWALRootDir(clusterConf), "WALs/" + server);
    FileSystem fs = walDir.getFileSystem(clusterConf);
    java.io.File tmp = Files.createTempDirectory("har-split").toFile();
    conf = new Configuration(clusterConf);
    conf.setBoolean("hbase.wal.split.to.har", true);
    conf.set("hbase.wal.split.to.harfs.dir", tmp.toURI().toString());
    splitting = new Path(tmp.toURI().toString(), "WALs/" + server + "-splitting");
    String[][] rounds = { { ROWS_LOW[0], ROWS_HIGH[0] }, { ROWS_LOW[1], ROWS_HIGH[1], ROWS_HIGH[2] } };
    for (String[] round : rounds) {
      try (Table table = StandaloneHBase.connection().getTable(TABLE)) {
        for (String row : round) {
          table.put(new Put(Bytes.toBytes(row)).addColumn(CF, CF, Bytes.toBytes("v-" + row)));
        }
      }
      Path current = newestWal(fs, walDir);
      // a roll request can be passed over while another is under way: ask until the WAL changes
      for (int i = 0; i < 100 && current.equals(newestWal(fs, walDir)); i++) {
        admin.rollWALWriter(server);
        Thread.sleep(100);
      }
      FileUtil.copy(fs, current, fs, new Path(splitting, current.getName()), false, conf);
    }
  }

  private static Path newestWal(FileSystem fs, Path walDir) throws Exception {
    Path newest = null;
    for (FileStatus wal : fs.listStatus(walDir)) {
      if (!AbstractFSWALProvider.isMetaFile(wal.getPath())
          && (newest == null || wal.getPath().getName().compareTo(newest.getName()) > 0)) {
        newest = wal.getPath();
      }
    }
    return newest;
  }

  @Test
  public void splitsWalsIntoArchivesAndReadsEditsBackInOrder() throws Exception {
    assertFalse(HarFSUtils.canSplitWalToHAR(conf, true)); // meta WALs are never packed
    FileSystem fs = splitting.getFileSystem(conf);
    WALFactory factory = new WALFactory(conf, "har-split-test");
    FileStatus[] wals = fs.listStatus(splitting);
    try {
      for (FileStatus wal : wals) {
        assertTrue(HARWALSplitter.splitLogFile(splitting.getParent(), wal, fs, conf, null, factory,
            null));
      }
    } finally {
      factory.close();
    }
    List<Path> archives = HarFSUtils.prepareGlobalPaths(conf, server);
    List<String> names = new ArrayList<>();
    for (Path archive : archives) {
      names.add(archive.getName());
    }
    Collections.sort(names);
    Arrays.sort(wals);
    assertEquals(Arrays.asList(wals[0].getPath().getName() + ".har",
        wals[1].getPath().getName() + ".har"), names);
    HarFileCacheHelper helper = HarFileCacheHelper.getInstance();
    assertTrue(helper.getFSFromCache(HarFSUtils.getHARFileSystem(conf), archives.get(0))
        .getFileStatus(new Path(archives.get(0), "data")).isDirectory());

    List<RegionInfo> regions = StandaloneHBase.connection().getAdmin().getRegions(TABLE);
    Path tableDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), TABLE);
    for (RegionInfo region : regions) {
      Path regionDir = new Path(tableDir, region.getEncodedName());
      assertTrue(HarFSUtils.getSplitEditFilesSorted(conf, ServerName.valueOf("other,1,1"), regionDir)
          .isEmpty());
      NavigableSet<Path> edits = HarFSUtils.getSplitEditFilesSorted(conf, server, regionDir);
      assertEquals(2, edits.size()); // one per WAL, in sequence order
      List<String> rows = new ArrayList<>();
      for (Path edit : edits) {
        String archive = edit.toString().substring(0, edit.toString().indexOf(".har/") + 4);
        HarFileSystem harFs = helper.getFSFromCache(HarFSUtils.getHARFileSystem(conf),
            new Path(archive));
        FSDataInputStream in = helper.getFileStreamFromCache(conf, archive,
            edit.toString().substring(archive.length()));
        in.seek(ProtobufLogReader.PB_WAL_MAGIC.length); // the reader takes a stream past the magic
        ProtobufLogReader reader = new ProtobufLogReader();
        reader.init(harFs, edit, conf, in);
        for (WAL.Entry e = reader.next(); e != null; e = reader.next()) {
          for (Cell cell : e.getEdit().getCells()) {
            rows.add(Bytes.toString(CellUtil.cloneRow(cell)));
            assertEquals("v-" + rows.get(rows.size() - 1),
                Bytes.toString(CellUtil.cloneValue(cell)));
          }
        }
        reader.close();
      }
      assertArrayEquals(region.getStartKey().length == 0 ? ROWS_LOW : ROWS_HIGH, rows.toArray());
    }

    // clean-up: archived when so configured, else deleted
    Path serverHars = new Path(HarFSUtils.getHarHomePath(conf), server.getServerName());
    Configuration archiving = new Configuration(conf);
    archiving.setBoolean("hbase.dead.server.archive.recovered.edits", true);
    helper.clearCache(server);
    helper.deleteRecoveredHARFile(archiving, server);
    assertFalse(fs.exists(serverHars));
    Path archived = new Path(HFileArchiveUtil.getArchivePath(conf), "recovered_har/" + server);
    assertTrue(fs.exists(new Path(archived, wals[1].getPath().getName() + ".har/_index")));
    FileUtil.copy(fs, archived, fs, serverHars, true, conf);
    helper.deleteRecoveredHARFile(conf, server);
    assertFalse(fs.exists(serverHars));
  }
}
