package org.apache.hadoop.hbase.wal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.HarFileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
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
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.io.IOUtils;
import org.junit.Test;

public class HarRecoveredEditsTest {
    private static final byte[] F = Bytes.toBytes("f");

    @Test
    public void walSplitsIntoOneArchivePerWalAndReadsBack() throws Exception {
        Configuration conf = StandaloneHBase.start();
        Admin admin = StandaloneHBase.connection().getAdmin();
        TableName name = TableName.valueOf("har_t");
        admin.createTable(TableDescriptorBuilder.newBuilder(name)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of(F)).build(), new byte[][] {Bytes.toBytes("m")});
        try (Table table = StandaloneHBase.connection().getTable(name)) {
            for (String row : new String[] {"a1", "a2", "n1"}) {
                table.put(new Put(Bytes.toBytes(row)).addColumn(F, F, Bytes.toBytes(row)));
            }
        }
        ServerName server = admin.getRegionServers().iterator().next();
        admin.rollWALWriter(server);
        // The live server's WALs, copied to a dir named as a dead server's split dir.
        FileSystem fs = CommonFSUtils.getRootDirFileSystem(conf);
        Path walDir = new Path(CommonFSUtils.getWALRootDir(conf), "WALs/" + server.getServerName());
        Path splitting = new Path(Files.createTempDirectory("wals").toUri().toString(), server.getServerName() + "-splitting");
        WALFactory factory = new WALFactory(conf, "har-test");
        for (FileStatus wal : fs.listStatus(walDir)) {
            if (!AbstractFSWALProvider.isMetaFile(wal.getPath())) {
                FileUtil.copy(fs, wal.getPath(), fs, new Path(splitting, wal.getPath().getName()), false, conf);
                assertTrue(HarWALSplitter.splitLogFile(fs.getFileStatus(new Path(splitting, wal.getPath().getName())),
                    conf, factory, null));
            }
        }
        Path harDir = new Path(HarFSUtils.getHarHomePath(conf), server.getServerName());
        Map<String, List<String>> rowsByRegion = new TreeMap<>();
        for (FileStatus har : fs.listStatus(harDir, p -> p.getName().endsWith(".har"))) {
            HarFileSystem harFs = new HarFileSystem(fs);
            harFs.initialize(new Path("har://" + har.getPath().toUri().getPath()).toUri(), conf);
            for (RemoteIterator<LocatedFileStatus> it = harFs.listFiles(new Path("data/default/har_t"), true); it.hasNext();) {
                Path edits = it.next().getPath();
                try (WAL.Reader reader = WALFactory.createReader(harFs, edits, conf)) {
                    for (WAL.Entry e = reader.next(); e != null; e = reader.next()) {
                        for (Cell c : e.getEdit().getCells()) {
                            rowsByRegion.computeIfAbsent(edits.getParent().getParent().getName(), k -> new ArrayList<>())
                                .add(Bytes.toString(CellUtil.cloneRow(c)));
                        }
                    }
                }
            }
        }
        List<RegionInfo> regions = admin.getRegions(name);
        assertEquals("[a1, a2]", rowsByRegion.get(regions.get(0).getEncodedName()).toString());
        assertEquals("[n1]", rowsByRegion.get(regions.get(1).getEncodedName()).toString());

        Path regionDir = new Path(CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), name), regions.get(0).getEncodedName());
        NavigableSet<Path> sorted = HarFSUtils.getSplitEditFilesSorted(conf, regions.get(0), regionDir);
        assertEquals(1, sorted.size());
        String edits = sorted.first().toString();
        int cut = edits.indexOf(HarFSUtils.getHARfileSuffix()) + HarFSUtils.getHARfileSuffix().length();
        byte[] expected;
        HarFileSystem harFs = new HarFileSystem(fs);
        harFs.initialize(new Path(edits.substring(0, cut)).toUri(), conf);
        try (FSDataInputStream in = harFs.open(sorted.first())) {
            expected = IOUtils.readFullyToByteArray(in);
        }
        try (FSDataInputStream in = HarFileCacheHelper.getInstance().getFileStreamFromCache(conf,
            edits.substring(0, cut), edits.substring(cut))) {
            byte[] served = new byte[expected.length];
            in.readFully(served);
            assertArrayEquals(expected, served);
        }
    }

    @Test
    public void cleanUpDeletesOrArchives() throws Exception {
        Configuration conf = new Configuration();
        File root = Files.createTempDirectory("har").toFile();
        conf.set("hbase.rootdir", root.toURI().toString());
        ServerName dead = ServerName.valueOf("host1,16020,1");
        Path harDir = new Path(HarFSUtils.getHarHomePath(conf), dead.getServerName());
        FileSystem fs = harDir.getFileSystem(conf);
        fs.mkdirs(new Path(harDir, "wal.1.har"));
        HarFileCacheHelper.getInstance().deleteRecoveredHARFile(conf, dead);
        assertFalse(fs.exists(harDir));

        fs.mkdirs(new Path(harDir, "wal.1.har"));
        conf.setBoolean("hbase.dead.server.archive.recovered.edits", true);
        HarFileCacheHelper.getInstance().deleteRecoveredHARFile(conf, dead);
        assertFalse(fs.exists(harDir));
        assertTrue(fs.exists(new Path(root.getPath(), "archive/recovered_har/" + dead.getServerName() + "/wal.1.har")));
    }
}
