package org.apache.hadoop.hbase.fileutils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

public class InternalFSUtilsTest {
    @Test
    public void listsEveryTableInfoFileWithItsTableName() throws Exception {
        FileSystem fs = FileSystem.getLocal(new Configuration());
        Path root = new Path(Files.createTempDirectory("internalfs").toUri());
        fs.create(new Path(root, "data/ns1/t1/.tabledesc/.tableinfo.0000000001")).close();
        fs.create(new Path(root, "data/default/t2/.tabledesc/.tableinfo.0000000002")).close();
        fs.create(new Path(root, "data/default/t2/.tabledesc/notatableinfo")).close();

        Set<String> tables = new TreeSet<>();
        for (FileStatus status : InternalFSUtils.getTableInfoPaths(fs, root)) {
            tables.add(InternalFSUtils.getTableNameFromTableInfoPath(status.getPath()).getNameAsString());
        }
        assertEquals("[ns1:t1, t2]", tables.toString());
        new File(root.toUri()).delete();
    }
}
