/*
 * Routes Hadoop FileSystem calls to one of several file systems chosen by a StorageAccess value: a
 * hot one from hbase.rootdir, an optional cold one from hbase.cold.rootdir, plus separate WAL and
 * snapshot file systems. init reads the configuration, resolves each URI and obtains the
 * FileSystem objects, and it turns the hot/cold mode off when no cold root is set. Most operations
 * come in pairs: one form defaults to HOT, and the other switches on StorageAccess. COLD throws
 * IllegalStateException unless the mode is enabled. HOT_AND_COLD, where it is handled, acts on hot
 * and then on cold, or on hot alone when the mode is off. A shared instance is returned by
 * getInstance, and reInit rebuilds its state in place.
 */
package org.apache.hadoop.hbase.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.Progressable;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for file System used in HBase. For the hot and cold feature it holds two file
 * Systems, one for hot files and one for cold files.
 *
 * Get HBaseFileSystemWRapper instance using getInstance.
 */
@InterfaceAudience.Private
public class HBaseFileSystemWrapper {
  private static final Logger LOG = LoggerFactory.getLogger(HBaseFileSystemWrapper.class);

  /**
   * Created when the class loads, from a fresh HBaseConfiguration. The protected constructor
   * overwrites this field, so getInstance returns the instance most recently built that way.
   * getNewInstance never touches it.
   */
  private static HBaseFileSystemWrapper hbaseFileSystemWrapper = new HBaseFileSystemWrapper();

  /**
   * Starts from hbase.fs.hot.cold.enabled, but init forces it to false when no cold root is
   * configured. Every COLD branch checks it before dereferencing coldFs.
   */
  private boolean hotColdEnabled;

  private FileSystem hotFs; //HBASE_DIR

  /**
   * Assigned by init only when hot/cold is enabled and hbase.cold.rootdir is non-empty; until then
   * it is null, which getColdFileSystem returns as is.
   */
  private FileSystem coldFs; //COLD_DIR

  private FileSystem walFs;

  private FileSystem snapshotFS;

  /**
   * The four URIs are kept exactly as configured, without qualification against their file
   * systems.
   */
  private URI hotPath;

  private URI coldPath;

  private URI walPath;

  private URI snapshotPath;

  /**
   * Read by getDirPermissions and getFilePermissions for the umask settings. Only the constructors
   * assign it, so a conf passed to reInit changes the file systems and paths but not these
   * permission lookups.
   */
  private Configuration conf;

  public static HBaseFileSystemWrapper getInstance() {
    return hbaseFileSystemWrapper;
  }

  private HBaseFileSystemWrapper() {
    // FileSystem.get caches the created FileSystem objects.
    conf = HBaseConfiguration.create();
    // init must run before logHotFs, because logHotFs dereferences hotFs, which init assigns.
    init(conf);
    logHotFs();
  }

  /**
   * Builds a wrapper from the given conf, which already has hot/cold etc configured.
   * GetInstance method returns the new instance returned by this constructor.
   */
  protected HBaseFileSystemWrapper(Configuration conf) {
    this.conf = conf;
    init(conf);
    logHotFs();
    // Publishing this only after init succeeds means that a failing init leaves the previous
    // shared instance in place.
    hbaseFileSystemWrapper = this;
  }

/**
 * Builds a wrapper from the given conf, using the given FileSystem as the hot file system.
 */
private HBaseFileSystemWrapper(Configuration conf, FileSystem fs) {
  this.conf = conf;
  // init runs first and obtains its own hot FileSystem, and the next line then replaces it with
  // the caller's. hotPath still comes from hbase.rootdir even if fs points elsewhere.
  init(conf);
  this.hotFs = fs;
}

/**
 * Returns a new HBaseFileSystemWrapper that uses an already created FileSystem as the hot
 * file system. The instance returned by getInstance is not changed.
 */
  public static HBaseFileSystemWrapper getNewInstance(Configuration conf, FileSystem fs) {
    HBaseFileSystemWrapper newWrapper = new HBaseFileSystemWrapper(conf, fs);
    newWrapper.logHotFs();
    return newWrapper;
  }

  private void init(Configuration conf) {
    hotColdEnabled = conf.getBoolean("hbase.fs.hot.cold.enabled", false);
    hotPath = new Path(conf.get("hbase.rootdir")).toUri();
    // If hbase.wal.dir is absent, WAL files share the root directory and its file system.
    walPath = new Path(conf.get("hbase.wal.dir", conf.get("hbase.rootdir"))).toUri();
    // The fallback is the .tmp directory under the root's snapshot directory, built by
    // getDefaultWorkingSnapshotDir.
    snapshotPath = new Path(conf.get("hbase.snapshot.working.dir",
        getDefaultWorkingSnapshotDir(new Path(conf.get("hbase.rootdir"))).toString()))
        .toUri();
    // IOException is wrapped as unchecked so the constructors need not declare it. For the static
    // field, a failure here surfaces as ExceptionInInitializerError when the class first loads.
    try {
      hotFs = FileSystem.get(hotPath, conf);
      walFs = FileSystem.get(walPath, conf);
      snapshotFS = FileSystem.get(snapshotPath, conf);
      if (hotColdEnabled) {
        String coldPathConf = conf.get("hbase.cold.rootdir");
        // isEmpty treats a missing key (null) and an empty value alike, and both disable the mode.
        if (!StringUtils.isEmpty(coldPathConf)) {
          coldPath = new Path(coldPathConf).toUri();
          coldFs = FileSystem.get(coldPath, conf);
          LOG.debug("Cold FS: {}", coldFs.getUri());
          LOG.debug("Cold Path: {}", coldPath);
        } else {
          LOG.warn("Disabling Hot And Cold Feature as Cold rootDir is not configured");
          // Clearing the flag makes later COLD calls throw IllegalStateException instead of
          // reaching a null coldFs.
          hotColdEnabled = false;
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reruns init on the existing object, so every holder of this instance, including getInstance
   * callers, sees the new file systems and paths.
   */
  public void reInit(Configuration conf) {
    init(conf);
    logHotFs();
  }

  public FSDataOutputStream create(Path f) throws IOException {
    return this.create(StorageAccess.HOT, f);
  }

  private void logHotFs() {
    LOG.debug("Hot FS: {}", hotFs.getUri());
    LOG.debug("Hot Path: {}", hotPath);
  }

  /**
   * Opens the file on the chosen tier. HOT_AND_COLD is not handled, because only one stream can be
   * returned, so it reaches the default case and throws.
   */
  public FSDataOutputStream create(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.create(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.create(path);
        } else {
          throw new IllegalStateException("Unexpected create call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public FSDataOutputStream create(Path path, FsPermission fsPermission, boolean overwrite,
                                   int bufferSize, short replication,
                                   long blockSize, Progressable progressable) throws IOException {
    return this.create(StorageAccess.HOT, path, fsPermission, overwrite, bufferSize, replication,
                       blockSize, progressable);
  }

  public FSDataOutputStream create(StorageAccess storageAccess, Path path, FsPermission fsPermission,
                                   boolean overwrite, int bufferSize, short replication,
                                   long blockSize, Progressable progressable) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.create(path, fsPermission, overwrite, bufferSize, replication,
            blockSize, progressable);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.create(path, fsPermission, overwrite, bufferSize, replication,
              blockSize, progressable);
        } else {
          throw new IllegalStateException("Unexpected create call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  /**
   * A umask-derived permission is used only when the chosen file system is not HDFS and
   * hbase.data.umask.enable is true; otherwise the directory default is returned. Any value other
   * than HOT, including HOT_AND_COLD, takes the cold branch.
   */
  public FsPermission getDirPermissions(StorageAccess sa) throws IOException {
    if (sa == StorageAccess.HOT) {
      return !this.isDistributedFileSystem(hotFs) && conf
          .getBoolean("hbase.data.umask.enable", false) ?
          CommonFSUtils.getFilePermissions(this.hotFs, this.conf, "hbase.data.umask") :
          FsPermission.getDefault();
    } else {
      return !this.isDistributedFileSystem(coldFs) && conf
          .getBoolean("hbase.data.umask.enable", false) ?
          CommonFSUtils.getFilePermissions(this.coldFs, this.conf, "hbase.data.umask") :
          FsPermission.getDefault();
    }
  }

  /**
   * Same choice as getDirPermissions, but it falls back to FsPermission.getFileDefault, the file
   * default, rather than the directory default.
   */
  public FsPermission getFilePermissions(StorageAccess sa) throws IOException {
    if (sa == StorageAccess.HOT) {
      return !this.isDistributedFileSystem(hotFs) && this.conf
          .getBoolean("hbase.data.umask.enable", false) ?
          CommonFSUtils.getFilePermissions(this.hotFs, this.conf, "hbase.data.umask") :
          FsPermission.getFileDefault();
    } else {
      return !this.isDistributedFileSystem(coldFs) && this.conf
          .getBoolean("hbase.data.umask.enable", false) ?
          CommonFSUtils.getFilePermissions(this.coldFs, this.conf, "hbase.data.umask") :
          FsPermission.getFileDefault();
    }
  }

  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    return this.mkdirs(StorageAccess.HOT, path, permission);
  }

  /**
   * For HOT_AND_COLD, getDirPermissions computes the permission from the cold file system, and
   * mkdirs then applies that single permission on both tiers.
   */
  public boolean mkdirs(StorageAccess storageAccess, Path path) throws IOException {
    return this.mkdirs(storageAccess, path, getDirPermissions(storageAccess));
  }

  public boolean mkdirs(StorageAccess storageAccess, Path path, FsPermission permission) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.mkdirs(path, permission);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.mkdirs(path, permission);
        } else {
          throw new IllegalStateException("Unexpected mkdirs call on File System when HOT and Cold is not enabled");
        }
      case HOT_AND_COLD:
        if (hotColdEnabled) {
          // The && short-circuits: if the hot mkdirs returns false, the cold directory is never
          // attempted. True is returned only when both succeed.
          return hotFs.mkdirs(path, permission) && coldFs.mkdirs(path, permission);
        }  else {
          return hotFs.mkdirs(path, permission);
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  /**
   * Returns the hot FileSystem.
   */
  @Deprecated
  public FileSystem getFileSystem() {
    return this.hotFs;
  }

  /**
   * There is no HOT_AND_COLD case, since a single FileSystem is returned; that value falls through
   * to the default case and throws.
   */
  public FileSystem getFileSystem(StorageAccess storageAccess) {
    switch (storageAccess) {
      case HOT:
        return this.hotFs;
      case COLD:
        if (hotColdEnabled) {
          return coldFs;
        }
        throw new IllegalStateException("Unexpected getFileSystem call on File System " +
            "when HOT and Cold is not enabled");
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  /**
   * Returns the HOT FileSystem.
   */
  public FileSystem getHotFileSystem() {
    return this.hotFs;
  }

  /**
   * Returns the COLD FileSystem, null if hot and cold is not enabled.
   */
  public FileSystem getColdFileSystem() {
    return this.coldFs;
  }

  /**
   * Get WAL FileSystem.
   */
  public FileSystem getWalFileSystem() {
    return walFs;
  }

  /**
   * Get Snapshot FileSystem.
   */
  public FileSystem getSnapshotFileSystem() {
    return snapshotFS;
  }

  public Path getColdRootDir(Configuration c) throws IOException {
    final Path p = new Path(c.get("hbase.cold.rootdir"));
    return p.makeQualified(coldFs.getUri(), coldFs.getWorkingDirectory());
  }

  /**
   * Reads the root from the argument rather than the stored conf, then qualifies it against hotFs,
   * so a relative path resolves under hotFs's working directory.
   */
  public Path getHotRootDir(Configuration c) throws IOException {
    final Path p = new Path(c.get("hbase.rootdir"));
    return p.makeQualified(hotFs.getUri(), hotFs.getWorkingDirectory());
  }

  /**
   * Returning non-qualified WAL path, as configured.
   */
  public URI getWalPath() {
    return walPath;
  }

  /**
   * Returning non-qualified snapshot path, as configured.
   */
  public URI getSnapshotPath() {
    return snapshotPath;
  }

  public boolean isHotColdEnabled() {
    return hotColdEnabled;
  }

  public RemoteIterator<LocatedFileStatus> listFiles(Path path, boolean recursive) throws IOException {
    return this.listFiles(StorageAccess.HOT, path, recursive);
  }

  /**
   * For HOT_AND_COLD with the mode on, both listings are requested before returning, and the
   * merged iterator yields every hot entry before any cold one. The same path is listed on both
   * tiers.
   */
  public RemoteIterator<LocatedFileStatus> listFiles(StorageAccess storageAccess, Path path,
                                                     boolean recursive) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.listFiles(path, recursive);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.listFiles(path, recursive);
        }
        throw new IllegalStateException("Unexpected listFiles call on File System " +
            "when HOT and Cold is not enabled");
      case HOT_AND_COLD:
        if (hotColdEnabled) {
          RemoteIterator<LocatedFileStatus> hotFiles = hotFs.listFiles(path, recursive);
          RemoteIterator<LocatedFileStatus> coldFiles = coldFs.listFiles(path, recursive);
          return new HotAndColdFileIterator(hotFiles, coldFiles);
        } else {
          return hotFs.listFiles(path, recursive);
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public FSDataOutputStream append(Path path) throws IOException {
    return this.append(StorageAccess.HOT, path);
  }

  public FSDataOutputStream append(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.append(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.append(path);
        } else {
          throw new IllegalStateException("Unexpected append call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public boolean rename(Path src, Path des) throws IOException {
    return this.rename(StorageAccess.HOT, src, des);
  }

  public boolean rename(StorageAccess storageAccess, Path src, Path des) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.rename(src, des);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.rename(src, des);
        } else {
          throw new IllegalStateException("Unexpected rename call on File System when HOT and Cold is not enabled");
        }
      case HOT_AND_COLD:
        if (hotColdEnabled) {
          // The same src and des are used on both tiers. If the hot rename returns false, the cold
          // rename is skipped and false is returned.
          return hotFs.rename(src, des) && coldFs.rename(src, des);
        }  else {
          return hotFs.rename(src, des);
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public boolean delete(Path path, boolean recursive) throws IOException {
    return this.delete(StorageAccess.HOT, path, recursive);
  }

  public boolean delete(StorageAccess storageAccess, Path path, boolean recursive) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.delete(path, recursive);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.delete(path, recursive);
        } else {
          throw new IllegalStateException("Unexpected delete call on File System when HOT and Cold is not enabled");
        }
      case HOT_AND_COLD:
        if (hotColdEnabled) {
          // As with rename, a false from the hot delete skips the cold delete, so the cold copy
          // remains.
          return hotFs.delete(path, recursive) && coldFs.delete(path, recursive);
        }  else {
          return hotFs.delete(path, recursive);
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public boolean exists(Path path) throws IOException {
    return this.exists(StorageAccess.HOT, path);
  }

  public boolean exists(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.exists(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.exists(path);
        } else {
          throw new IllegalStateException("Unexpected exists call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public boolean isDirectory(Path path) throws IOException {
    return this.isDirectory(StorageAccess.HOT, path);
  }

  public boolean isDirectory(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.isDirectory(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.isDirectory(path);
        } else {
          throw new IllegalStateException("Unexpected isDirectory call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public boolean isFile(Path path) throws IOException {
    return this.isFile(StorageAccess.HOT, path);
  }

  public boolean isFile(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.isFile(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.isFile(path);
        } else {
          throw new IllegalStateException("Unexpected isFile call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  /**
   * Passing a null filter selects the unfiltered listStatus overload in the four-argument form.
   */
  public FileStatus[] listStatus(Path path) throws FileNotFoundException, IOException {
    return this.listStatus(StorageAccess.HOT, path, null);
  }

  public FileStatus[] listStatus(Path path, PathFilter filter) throws FileNotFoundException, IOException {
    return this.listStatus(StorageAccess.HOT, path, filter);
  }

  public FileStatus[] listStatus(StorageAccess storageAccess, Path path) throws FileNotFoundException, IOException {
    return this.listStatus(storageAccess, path, null);
  }

  public FileStatus[] listStatus(StorageAccess storageAccess, Path path, PathFilter filter) throws FileNotFoundException, IOException {
    switch (storageAccess) {
      case HOT:
        return filter == null ? hotFs.listStatus(path) : hotFs.listStatus(path, filter);
      case COLD:
        if (hotColdEnabled) {
          return filter == null ? coldFs.listStatus(path) : coldFs.listStatus(path, filter);
        } else {
          throw new IllegalStateException("Unexpected listStatus call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public void copyFromLocalFile(Path src, Path dst) throws IOException {
    this.copyFromLocalFile(StorageAccess.HOT, src, dst);
  }

  public void copyFromLocalFile(StorageAccess storageAccess, Path src, Path dst) throws IOException {
    switch (storageAccess) {
      case HOT:
        // The break is required here because the method is void and nothing returns out of the
        // case.
        hotFs.copyFromLocalFile(src, dst);
        break;
      case COLD:
        if (hotColdEnabled) {
          coldFs.copyFromLocalFile(src, dst);
        } else {
          throw new IllegalStateException("Unexpected copyFromLocalFile call on File System when HOT and Cold is not enabled");
        }
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public void moveFromLocalFile(Path src, Path dst) throws IOException {
    this.moveFromLocalFile(StorageAccess.HOT, src, dst);
  }

  public void moveFromLocalFile(StorageAccess storageAccess, Path src, Path dst) throws IOException {
    switch (storageAccess) {
      case HOT:
        hotFs.moveFromLocalFile(src, dst);
        break;
      case COLD:
        if (hotColdEnabled) {
          coldFs.moveFromLocalFile(src, dst);
        } else {
          throw new IllegalStateException("Unexpected moveFromLocalFile call on File System when HOT and Cold is not enabled");
        }
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  public FSDataInputStream open(Path path) throws IOException {
    return this.open(StorageAccess.HOT, path);
  }

  public FSDataInputStream open(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.open(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.open(path);
        } else {
          throw new IllegalStateException("Unexpected open call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  /**
   * Iterates over the hot files first, then over the cold files.
   */
  private static class HotAndColdFileIterator implements RemoteIterator<LocatedFileStatus> {
    /**
     * These fields are read in a fixed order: hot until it is exhausted, then cold.
     */
    RemoteIterator<LocatedFileStatus> hotFilesIterator;
    RemoteIterator<LocatedFileStatus> coldFilesIterator;

    public HotAndColdFileIterator(RemoteIterator<LocatedFileStatus> hotFilesIterator,
                                  RemoteIterator<LocatedFileStatus> coldFilesIterator) {
      this.hotFilesIterator = hotFilesIterator;
      this.coldFilesIterator = coldFilesIterator;
    }

    @Override
    public boolean hasNext() throws IOException {
      // True while either side has entries left. The hot side is asked first, and the cold side is
      // asked only after hot reports none.
      return hotFilesIterator.hasNext() || coldFilesIterator.hasNext();
    }

    @Override
    public LocatedFileStatus next() throws IOException {
      // Once hot is drained, every call goes to the cold iterator. Calling this after hasNext is
      // false passes the call on to cold, and cold's own end-of-iteration behavior applies.
      if (hotFilesIterator.hasNext()) {
        return hotFilesIterator.next();
      }
      return coldFilesIterator.next();
    }
  }

  /**
   * instanceof is false for null and for any non-HDFS FileSystem, such as the local one. Both
   * permission methods use this as the gate for applying the umask.
   */
  private static boolean isDistributedFileSystem(FileSystem fs) throws IOException {
    if (fs instanceof DistributedFileSystem) {
      return true;
    }
    return false;
  }

  public FileStatus getFileStatus(Path path) throws IOException {
    return this.getFileStatus(StorageAccess.HOT, path);
  }

  public FileStatus getFileStatus(StorageAccess storageAccess, Path path) throws IOException {
    switch (storageAccess) {
      case HOT:
        return hotFs.getFileStatus(path);
      case COLD:
        if (hotColdEnabled) {
          return coldFs.getFileStatus(path);
        } else {
          throw new IllegalStateException("Unexpected getFileStatus call on File System when HOT and Cold is not enabled");
        }
      default:
        throw new IllegalStateException("Unexpected value: " + storageAccess);
    }
  }

  /**
   * Returns path to a temp directory in snapshot dir.
   */
  private Path getDefaultWorkingSnapshotDir(Path rootDir) {
    return new Path(getSnapshotsDir(rootDir), ".tmp");
  }

  /**
   * Returns path to snapshot dir within rootDir.
   */
  private Path getSnapshotsDir(Path rootDir) {
    return new Path(rootDir, ".hbase-snapshot");
  }
}
