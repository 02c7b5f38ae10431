/*
 * Finds the Hadoop archive (HAR) files that hold split WAL edits and lists the recovered edit
 * files a region should replay from them. prepareGlobPaths reads the HAR home (a configured
 * directory or hbase.rootdir, plus "recovered_har"). There it keeps only the subdirectory named
 * after the server that last hosted the region and turns its archives into har: paths.
 * getSplitEditFilesSorted then checks each archive. It either uses a cached WAL-to-region edit
 * file name or lists the region's recovered edits directory inside the archive, and it gathers
 * every result into one sorted set. Two configuration keys decide whether WAL splitting writes to
 * HAR at all and where the archives live.
 */
package org.apache.hadoop.hbase.util;

import java.io.IOException;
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
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.wal.HarFileCacheHelper;
import org.apache.hadoop.hbase.wal.WALSplitUtil;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class HarFSUtils {

  /**
   *
   * @param conf    HBase Configuration
   * @param lastHostedServerName server that hosted the region before it was opened here
   * @return List of Path store the paths with caller server name
   * @throws IOException for exception
   */
  public static List<Path> prepareGlobPaths(Configuration conf,
      ServerName lastHostedServerName) throws IOException {
    // A null lastHostedServerName returns this list empty, so callers must handle an empty result
    // rather than null.
    List<Path> globPaths = new ArrayList<>();
    String previousHostedServerName = null;
    if (null != lastHostedServerName) {
      previousHostedServerName = lastHostedServerName.getServerName();
      FileSystem harFS = getHARFileSystem(conf);
      HarFileCacheHelper cacheHelper = HarFileCacheHelper.getInstance();
      Path harHome = getHarHomePath(conf);
      // When the HAR home does not exist, or the listing at 62 is null or empty, the empty list is
      // returned.
      if (cacheHelper.isHarHomeExist(conf, harFS, harHome)) {
        FileStatus[] deadServersList = CommonFSUtils.listStatus(harFS, harHome);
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
   * Suffix of the archive written for each split WAL; HarFileSystem needs archive names to end in
   * ".har".
   */
  public static String getHARfileSuffix() {
    return ".har";
  }

  public static Path getHarHomePath(Configuration conf) throws IOException {
     return new Path(getHARRootDir(conf), "recovered_har");
  }


  private static void addHARFilesToGlobPaths(List<Path> globPaths, String previousHostedServerName,
      FileSystem harFS, HarFileCacheHelper cacheHelper, FileStatus[] deadServersList)
      throws IOException {
    for (FileStatus deadServer : deadServersList) {
      // Only the dead-server directory whose name equals the full server name string is used;
      // every other directory is skipped.
      if (deadServer.getPath().getName().equals(previousHostedServerName)) {
        FileStatus[] deadServerHarFiles = cacheHelper.getFileStatusFromCache(harFS,
            deadServer.getPath());

        if (deadServerHarFiles != null) {
          for (FileStatus harFile : deadServerHarFiles) {
            // The check applies to the whole path string, so ".tmp" anywhere in it, including a
            // parent directory name, excludes the entry.
            if (!harFile.getPath().toString().contains(".tmp")) {
              // Qualifying fills in the scheme and authority of the underlying file system, which
              // the har URI built below has to carry.
              Path harFilePath = harFS.makeQualified(harFile.getPath());
              String scheme = harFilePath.toUri().getScheme();
              // har://<scheme>-<authority>/path, or har:/path on the default file system when the
              // path has no authority (local file system)
              String authority = harFilePath.toUri().getAuthority();
              Path harPath = new Path("har", authority == null ? null : scheme + "-" + authority,
                  harFilePath.toUri().getPath());
              globPaths.add(harPath);
            }
          }
        }
      }
    }
  }

  public static Path getHARRootDir(final Configuration c) throws IOException {
    // hbase.wal.split.to.harfs.dir takes priority, and hbase.rootdir is used only when it is
    // unset.
    Path p = new Path(c.get("hbase.wal.split.to.harfs.dir", c.get("hbase.rootdir")));
    FileSystem fs = p.getFileSystem(c);
    // Qualifying gives a relative setting the file system's scheme, authority and working
    // directory, so later makeQualified and har URIs agree.
    return p.makeQualified(fs.getUri(), fs.getWorkingDirectory());
 }

  public static FileSystem getHARFileSystem(final Configuration conf) throws IOException {
    Path p = getHARRootDir(conf);
    return p.getFileSystem(conf);
  }

  public static boolean canSplitWalToHAR(final Configuration conf, final boolean isMetaFile) {
    // Meta WALs are never split to HAR, even when the feature is on.
    return isWalSplitToHAR(conf) && !isMetaFile;
  }

  public static boolean isWalSplitToHAR(final Configuration conf) {
    return conf.getBoolean("hbase.wal.split.to.har", false);
  }


  /**
   * Only depths are compared, and the last (depth difference) names of fullPath are returned under
   * "/". Equal depth gives "/", and a shallower fullPath gives null.
   */
  public static Path relPathToRoot(Path fullPath, Path basePath) {
    Path justRoot = new Path(Path.SEPARATOR);
    if (fullPath.depth() == basePath.depth()) {
      return justRoot;
    } else if (fullPath.depth() > basePath.depth()){
      Path retPath = new Path(fullPath.getName());
      Path parent = fullPath.getParent();
      // Example: fullPath /hbase/data/ns/t/r/recovered.edits has depth 6 and basePath /hbase has
      // depth 1. retPath starts as recovered.edits, and 6-1-1=4 passes prepend r, t, ns and data,
      // giving /data/ns/t/r/recovered.edits.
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
      final ServerName lastHostedServerName, final Path regionDir) throws IOException {
    // TreeSet orders paths by Path's natural ordering and drops duplicates when several archives
    // yield the same path.
    NavigableSet<Path> filesSorted = new TreeSet<>();
    FileSystem harFileSystem = HarFSUtils.getHARFileSystem(conf);
    List<Path> globPaths = HarFSUtils.prepareGlobPaths(conf, lastHostedServerName);
    Path editsdir = HarFSUtils.relPathToRoot(WALSplitUtil.getRegionDirRecoveredEditsDir(regionDir),
            CommonFSUtils.getRootDir(harFileSystem.getConf()));
    for (Path pathWithHAR : globPaths) {
      // The split regex is "\.har", a literal ".har", and the text before its first occurrence is
      // the WAL name. For example, w1.har gives w1, which is the key of the cached split map.
      String walFileName = pathWithHAR.getName().split("\\" + getHARfileSuffix())[0];
      //get region and it's editFileName
      ConcurrentMap<String, String> region_EditFileNameMap = HarFileCacheHelper.
              getInstance().getSplitedFilesPaths().get(walFileName);
      // The cached edit file name is appended to the archive URI string as-is, with no separator
      // added here.
      if (region_EditFileNameMap != null && region_EditFileNameMap.get(regionDir.getName()) != null) {
        filesSorted
                .add(new Path(pathWithHAR.toString() + region_EditFileNameMap.get(regionDir.getName())));
      } else {
        HarFileSystem harFS = HarFileCacheHelper.getInstance().getFSFromCache(harFileSystem, pathWithHAR);
        // Dropping the first "/" makes the path relative, e.g. /data/ns/t/r/recovered.edits
        // becomes data/ns/t/r/recovered.edits, so it resolves through the archive file system.
        Path relativePath = new Path(editsdir.toString().replaceFirst("[/]", ""));
        // An archive without this region's edits directory adds nothing to the set.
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
