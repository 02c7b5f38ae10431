package org.apache.hadoop.hbase.fileutils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HFileSystem;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class InternalFSUtils {
  private static boolean isGlobLocatedStatusWarnLogged = false;
  private static Method globLocatedStatus;
  private static final Logger LOG = LoggerFactory.getLogger(InternalFSUtils.class);

  /**
   * Expects a path shaped like data/ns1/table1/.tabledesc/.tableinfo.0000000001, so two getParent
   * calls reach table1 and one more reaches ns1; a shallower path fails on a null parent.
   */
  static public TableName getTableNameFromTableInfoPath(Path tableInfoPath) {
    // Get the table name from tableInfoPath like below
    // data/ns1/table1/.tabledesc/.tableinfo.0000000001
    Path tableNamePath = tableInfoPath.getParent().getParent();
    return TableName.valueOf(tableNamePath.getParent().getName(), tableNamePath.getName());
  }

  static public FileStatus[] getTableInfoPaths(FileSystem fs, Path rootdir) throws IOException {
    // The reflective lookup runs again on every call until it has failed once; after the first
    // NoSuchMethodException the flag stops both the retry and repeated warnings.
    if (!isGlobLocatedStatusWarnLogged) {
      // Look up globLocatedStatus reflectively; fall back to globStatus if it is unavailable.
      try {
        globLocatedStatus = FileSystem.class.getDeclaredMethod("globLocatedStatus",
            Path.class, PathFilter.class, boolean.class);
      } catch (NoSuchMethodException e) {
        LOG.warn("Failed to invoke org.apache.hadoop.fs.FileSystem#globLocatedStatus"
                + "(Path.class, PathFilter.class, boolean.class). Thus using org.apache.hadoop.fs."
                + "FileSystem#globStatus(Path.class) API.", e);
        isGlobLocatedStatusWarnLogged = true;
      }
    }
    FileStatus[] status = null;
    // The glob matches every namespace and table under rootdir/data, e.g.
    // rootdir/data/default/t1/.tabledesc/.tableinfo.0000000001.
    Path tableInfoPath = new Path(rootdir, new Path("data", "*/*/.tabledesc/.tableinfo*"));
    if (globLocatedStatus != null) {
      try {
        // The null filter and true argument are passed straight to globLocatedStatus; any
        // reflective failure falls back to plain globStatus, so callers get the same result type
        // either way.
        status = (FileStatus[]) globLocatedStatus.invoke(fs, tableInfoPath, null, true);
      } catch (IllegalAccessException | InvocationTargetException e) {
        status = fs.globStatus(tableInfoPath);
      }
    } else {
      status = fs.globStatus(tableInfoPath);
    }
    // May be null when globStatus finds nothing to match and the pattern has no wildcards; callers
    // should check before iterating.
    return status;
  }

  /*
   * Create the specified file on the filesystem, overwriting it if it exists.
   * If durableSync is set and the backing filesystem is a DistributedFileSystem, the file is
   * created with the SYNC_BLOCK flag and the given favored nodes.
   * @param conf configurations
   * @param fs {@link FileSystem} on which to write the file
   * @param path {@link Path} to the file to write
   * @param perm permissions
   * @param favoredNodes favored data nodes
   * @return output stream to the created file
   * @throws IOException if the file cannot be created
   */
  static public FSDataOutputStream create(Configuration conf, FileSystem fs, Path path,
      FsPermission perm, InetSocketAddress[] favoredNodes, boolean durableSync) throws IOException {
    if (!durableSync) {
      return FSUtils.create(conf, fs, path, perm, favoredNodes);
    }
    FileSystem fsTemp = fs;
    // HFileSystem wraps another filesystem, so it is unwrapped to see whether the real backing
    // store is HDFS.
    if (fs instanceof HFileSystem) {
      fsTemp = ((HFileSystem)fs).getBackingFs();
    }
    if (fsTemp instanceof DistributedFileSystem) {
      // A missing or zero DFS_REPLICATION key means the filesystem's default replication for path
      // is used instead; a non-numeric value throws NumberFormatException.
      short replication = Short.parseShort(conf.get(ColumnFamilyDescriptorBuilder.DFS_REPLICATION,
          String.valueOf(ColumnFamilyDescriptorBuilder.DEFAULT_DFS_REPLICATION)));

      // SYNC_BLOCK is only requested on the durable path; an existing file at path is replaced.
      DistributedFileSystem.HdfsDataOutputStreamBuilder builder =
          ((DistributedFileSystem) fsTemp).createFile(path).permission(perm).overwrite(true)
              .syncBlock().bufferSize(CommonFSUtils.getDefaultBufferSize(fsTemp))
              .replication(
                replication > 0 ? replication : CommonFSUtils.getDefaultReplication(fsTemp, path))
              .blockSize(CommonFSUtils.getDefaultBlockSize(fsTemp, path));
      return (favoredNodes == null ? builder : builder.favoredNodes(favoredNodes)).build();
    }
    // Reached when the backing filesystem is not HDFS; this create does not carry the SYNC_BLOCK
    // flag or the favored nodes.
    return CommonFSUtils.create(fs, path, perm, true);
  }
}
