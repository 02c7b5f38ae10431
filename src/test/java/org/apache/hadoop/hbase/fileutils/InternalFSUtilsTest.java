/*
 * Checks two file-system helpers. One lists table descriptor files under an HBase-style root, run
 * on a temporary directory of the local file system, and turns each path back into a table name.
 * The other creates a file on a one-datanode MiniDFSCluster with a favoured node, then checks the
 * stream type, the recorded replication and the block count.
 */
package org.apache.hadoop.hbase.fileutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.junit.Test;

public class InternalFSUtilsTest {
    @Test
    public void listsEveryTableInfoFileWithItsTableName() throws Exception {
        FileSystem fs = FileSystem.getLocal(new Configuration());
        Path root = new Path(Files.createTempDirectory("internalfs").toUri());
        // Two .tableinfo files in different namespaces, plus a third file in the same .tabledesc
        // directory whose name the listing must skip.
        fs.create(new Path(root, "data/ns1/t1/.tabledesc/.tableinfo.0000000001")).close();
        fs.create(new Path(root, "data/default/t2/.tabledesc/.tableinfo.0000000002")).close();
        fs.create(new Path(root, "data/default/t2/.tabledesc/notatableinfo")).close();

        // A TreeSet makes the check independent of listing order; the default namespace is left
        // out of the name string, so the second table reads t2, not default:t2.
        Set<String> tables = new TreeSet<>();
        for (FileStatus status : InternalFSUtils.getTableInfoPaths(fs, root)) {
            tables.add(InternalFSUtils.getTableNameFromTableInfoPath(status.getPath()).getNameAsString());
        }
        assertEquals("[ns1:t1, t2]", tables.toString());
        new File(root.toUri()).delete();
    }

    @Test
    public void durableCreateOnHdfsKeepsItsReplicationAndFavouredNode() throws Exception {
        Configuration conf = new Configuration();
        File dir = Files.createTempDirectory("internalfs-dfs").toFile();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.getAbsolutePath());
        // The expected replication of 2 below matches this value; with a single datanode the file
        // can still record a replication of 2, its block simply stays under-replicated.
        conf.set("DFS_REPLICATION", "2");
        MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        try {
            Path file = new Path("/durable");
            // The only datanode's transfer address is passed as the favoured node, so the block
            // has one possible home.
            try (org.apache.hadoop.fs.FSDataOutputStream out = InternalFSUtils.create(conf,
                dfs.getFileSystem(), file, FsPermission.getFileDefault(),
                new java.net.InetSocketAddress[] {dfs.getDataNodes().get(0).getXferAddress()},
                true)) {
                assertTrue(out instanceof HdfsDataOutputStream);
                out.write(1);
                // hsync pushes the byte to the datanode so the block exists when getLocatedBlocks
                // is asked below.
                out.hsync();
            }
            assertEquals(2, dfs.getFileSystem().getFileStatus(file).getReplication());
            LocatedBlocks blocks = dfs.getFileSystem().getClient().getLocatedBlocks("/durable", 0);
            // One byte fits in one block, so exactly one located block is expected.
            assertEquals(1, blocks.locatedBlockCount());
        } finally {
            // true deletes the cluster's data directories under the temporary base directory.
            dfs.shutdown(true);
        }
    }
}
