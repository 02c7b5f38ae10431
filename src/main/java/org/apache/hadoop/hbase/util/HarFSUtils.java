package org.apache.hadoop.hbase.util;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HarFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.wal.HarFileCacheHelper;
import org.apache.hadoop.hbase.wal.WALSplitUtil;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class HarFSUtils {

  /**
   *
   * @param conf    HBase Configuration
   * @param regionInfo region Info
   * @return List of Path store the paths with caller server name
   * @throws IOException for exception
   */
  public static List<Path> prepareGlobalPaths(Configuration conf,
      RegionInfo regionInfo) throws IOException {
    List<Path> globPaths = new ArrayList<>();
    String previousHostedServerName = null;
    ServerName lastHostedServerName = getLastHostedServerName(conf, regionInfo);
    if (null != lastHostedServerName) {
      previousHostedServerName = lastHostedServerName.getServerName();
      FileSystem harFS = getHARFileSystem(conf);
      HarFileCacheHelper cacheHelper = HarFileCacheHelper.getInstance();
      Path har_home = getHarHomePath(conf);
      if (cacheHelper.isHarHomeExist(conf, harFS, har_home)) {
        FileStatus[] deadServersList = CommonFSUtils.listStatus(harFS, har_home);
        if (deadServersList != null && deadServersList.length > 0) {
          addHARFilesToGlobPaths(globPaths, previousHostedServerName, harFS, cacheHelper,
                  deadServersList);
        }
      }
      return globPaths;
    } else {
      return globPaths;
    }
  }

  /**
   * Name suffix of the recovered-edits archives; HarFileSystem needs archive names ending in .har.
   */
  public static String getHARfileSuffix() {
    return ".har";
  }

  /**
   * The server that hosted the region before, from its location in hbase:meta, which still names
   * the dead server while the region is being reopened elsewhere.
   */
  private static ServerName getLastHostedServerName(Configuration conf, RegionInfo regionInfo)
      throws IOException {
    try (Connection connection = ConnectionFactory.createConnection(conf)) {
      HRegionLocation location = MetaTableAccessor.getRegionLocation(connection, regionInfo);
      return location == null ? null : location.getServerName();
    }
  }

  public static Path getHarHomePath(Configuration conf) throws IOException {
     return new Path(getHARRootDir(conf), "recovered_har");
  }


  private static void addHARFilesToGlobPaths(List<Path> globPaths, String previousHostedServerName,
      FileSystem harFS, HarFileCacheHelper cacheHelper, FileStatus[] deadServersList)
      throws IOException {
    for (FileStatus deadServer : deadServersList) {
      // Only the directory named exactly after the region's last hosting server is read; archives
      // of other dead servers are ignored.
      if (deadServer.getPath().getName().equals(previousHostedServerName)) {
        FileStatus[] deadServerHarFiles = cacheHelper.getFileStatusFromCache(harFS,
            deadServer.getPath());

        if (deadServerHarFiles != null) {
          for (FileStatus harFile : deadServerHarFiles) {
            // Skips any entry whose path contains ".tmp", so archives still being written never
            // reach the glob list.
            if (!harFile.getPath().toString().contains(".tmp")) {
              // har://<scheme>-<authority>/<path>, or har:/<path> on a file system without an
              // authority (a local root), which HarFileSystem reads from the default file system.
              URI harFileUri = harFS.makeQualified(harFile.getPath()).toUri();
              Path harPath = new Path("har", harFileUri.getAuthority() == null ? null :
                  harFileUri.getScheme() + "-" + harFileUri.getAuthority(), harFileUri.getPath());
              globPaths.add(harPath);
            }
          }
        }
      }
    }
  }

  public static Path getHARRootDir(final Configuration c) throws IOException {
    // Falls back to hbase.rootdir when hbase.wal.split.to.harfs.dir is unset.
    Path p = new Path(c.get("hbase.wal.split.to.harfs.dir", c.get("hbase.rootdir")));
    FileSystem fs = p.getFileSystem(c);
    // Qualifies the path against its filesystem's URI and working directory, so relative or
    // scheme-less settings resolve to a full URI.
    return p.makeQualified(fs.getUri(), fs.getWorkingDirectory());
 }

  public static FileSystem getHARFileSystem(final Configuration conf) throws IOException {
    Path p = getHARRootDir(conf);
    FileSystem fs = p.getFileSystem(conf);
    return fs;
  }

  public static boolean canSplitWalToHAR(final Configuration conf, final boolean isMetaFile) {
    // Meta WAL files are never split to HAR, even when the feature is on.
    return isWalSplitToHAR(conf) && !isMetaFile;
  }

  public static boolean isWalSplitToHAR(final Configuration conf) {
    return conf.getBoolean("hbase.wal.split.to.har", false);
  }


  public static Path relPathToRoot(Path fullPath, Path basePath) {
    Path justRoot = new Path(Path.SEPARATOR);
    if (fullPath.depth() == basePath.depth()) {
      return justRoot;
    } else if (fullPath.depth() > basePath.depth()){
      Path retPath = new Path(fullPath.getName());
      Path parent = fullPath.getParent();
      // Walks up depth difference minus one more levels, since the last name is already in
      // retPath.
      for (int i = 0; i < (fullPath.depth() - basePath.depth() - 1); i++) {
        retPath = new Path(parent.getName(), retPath);
        parent = parent.getParent();
      }
      return new Path(justRoot, retPath);
    } else {
      return null;
    }
  }

  public static NavigableSet<Path> getSplitEditFilesSorted(final Configuration conf,
      final RegionInfo regionInfo, final Path regionDir) throws IOException {
    // TreeSet keeps edit files in Path order and drops duplicates found in several archives.
    NavigableSet<Path> filesSorted = new TreeSet<>();
    FileSystem harFileSystem = HarFSUtils.getHARFileSystem(conf);
    List<Path> globPaths = HarFSUtils.prepareGlobalPaths(conf, regionInfo);
    Path editsdir = HarFSUtils.relPathToRoot(WALSplitUtil.getRegionDirRecoveredEditsDir(regionDir),
            CommonFSUtils.getRootDir(harFileSystem.getConf()));
    for (Path pathWithHAR : globPaths) {
      // Strips the HAR suffix and everything after it to get the WAL name used as the cache key.
      String walFileName = pathWithHAR.getName().split("\\" + getHARfileSuffix())[0];
      //get region and it's editFileName
      ConcurrentMap<String, String> region_EditFileNameMap = (ConcurrentMap<String, String>) HarFileCacheHelper.
              getInstance().getSplitedFilesPaths().get(walFileName);
      // Uses a cached edit file name for this region when one exists, avoiding opening the
      // archive.
      if (region_EditFileNameMap != null && region_EditFileNameMap.get(regionDir.getName()) != null) {
        filesSorted
                .add(new Path(pathWithHAR.toString() + region_EditFileNameMap.get(regionDir.getName())));
      } else {
        HarFileSystem harFS = HarFileCacheHelper.getInstance().getFSFromCache(harFileSystem, pathWithHAR);
        // Drops the leading "/" so the path is resolved relative to the archive root.
        Path relativePath = new Path(editsdir.toString().replaceFirst("[/]", ""));
        if (harFS.exists(relativePath)) {
          FileStatus[] files = harFS.listStatus(relativePath);
          if (files != null) {
            for (FileStatus harFile : files) {
              filesSorted.add(harFile.getPath());
            }
          }
        }
      }
    }
    return filesSorted;
  }
}
