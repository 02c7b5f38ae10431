package org.apache.hadoop.hbase.wal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
  private static Path walCopy;

  /** Puts edits into two regions and copies the WAL holding them into a "-splitting" dir. */
  @BeforeClass
  public static void writeWal() throws Exception {
    Configuration clusterConf = StandaloneHBase.start();
    Admin admin = StandaloneHBase.connection().getAdmin();
    admin.createTable(TableDescriptorBuilder.newBuilder(TABLE)
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of(CF)).build(),
        new byte[][] { Bytes.toBytes("m") });
    try (Table table = StandaloneHBase.connection().getTable(TABLE)) {
      for (String row : concat(ROWS_LOW, ROWS_HIGH)) {
        table.put(new Put(Bytes.toBytes(row)).addColumn(CF, CF, Bytes.toBytes("v-" + row)));
      }
    }
    server = admin.getRegionServers().iterator().next();
    Path walDir = new Path(CommonFSUtils.getWALRootDir(clusterConf), "WALs/" + server);
    FileSystem fs = walDir.getFileSystem(clusterConf);
    FileStatus current = null;
    for (FileStatus wal : fs.listStatus(walDir)) {
      if (!AbstractFSWALProvider.isMetaFile(wal.getPath())
          && (current == null || wal.getPath().getName().compareTo(current.getPath().getName()) > 0)) {
        current = wal;
      }
    }
    admin.rollWALWriter(server);
    java.io.File tmp = Files.createTempDirectory("har-split").toFile();
    conf = new Configuration(clusterConf);
    conf.setBoolean("hbase.wal.split.to.har", true);
    conf.set("hbase.wal.split.to.harfs.dir", tmp.toURI().toString());
    walCopy = new Path(tmp.toURI().toString(), "WALs/" + server + "-splitting/"
        + current.getPath().getName());
    FileUtil.copy(fs, current.getPath(), fs, walCopy, false, conf);
  }

  private static String[] concat(String[] a, String[] b) {
    String[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  @Test
  public void splitsWalIntoOneArchiveAndReadsEditsBack() throws Exception {
    FileSystem fs = walCopy.getFileSystem(conf);
    WALFactory factory = new WALFactory(conf, "har-split-test");
    try {
      assertTrue(HARWALSplitter.splitLogFile(walCopy.getParent().getParent(),
          fs.getFileStatus(walCopy), fs, conf, null, factory, null));
    } finally {
      factory.close();
    }
    List<Path> archives = HarFSUtils.prepareGlobalPaths(conf, server);
    assertEquals(1, archives.size());
    assertEquals(walCopy.getName() + ".har", archives.get(0).getName());
    HarFileCacheHelper helper = HarFileCacheHelper.getInstance();
    HarFileSystem harFs = helper.getFSFromCache(HarFSUtils.getHARFileSystem(conf), archives.get(0));
    assertTrue(harFs.getFileStatus(new Path(archives.get(0), "data")).isDirectory());

    List<RegionInfo> regions = StandaloneHBase.connection().getAdmin().getRegions(TABLE);
    Path tableDir = CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), TABLE);
    for (RegionInfo region : regions) {
      NavigableSet<Path> edits = HarFSUtils.getSplitEditFilesSorted(conf, server,
          new Path(tableDir, region.getEncodedName()));
      assertEquals(1, edits.size());
      String archive = archives.get(0).toString();
      String editFile = edits.first().toString().substring(archive.length());
      ProtobufLogReader reader = new ProtobufLogReader();
      FSDataInputStream in = helper.getFileStreamFromCache(conf, archive, editFile);
      in.seek(ProtobufLogReader.PB_WAL_MAGIC.length); // the reader takes a stream past the magic
      reader.init(harFs, edits.first(), conf, in);
      List<String> rows = new ArrayList<>();
      for (WAL.Entry e = reader.next(); e != null; e = reader.next()) {
        for (Cell cell : e.getEdit().getCells()) {
          rows.add(Bytes.toString(CellUtil.cloneRow(cell)));
          assertEquals("v-" + rows.get(rows.size() - 1), Bytes.toString(CellUtil.cloneValue(cell)));
        }
      }
      reader.close();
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
    assertTrue(fs.exists(new Path(archived, walCopy.getName() + ".har/_index")));
    FileUtil.copy(fs, archived, fs, serverHars, true, conf);
    helper.deleteRecoveredHARFile(conf, server);
    assertFalse(fs.exists(serverHars));
  }
}
