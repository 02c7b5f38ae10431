package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HarFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.LineReader;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to read and write the HAR files cache details
 */
@InterfaceAudience.Private
public final class HarFileCacheHelper {

  private static final Logger LOG = LoggerFactory.getLogger(HarFileCacheHelper.class);
  private static boolean harHomeExist = false;
  private static HarFileCacheHelper INSTANCE = new HarFileCacheHelper();
  // For all walFIles in the split process store the regionEdits file and its content
  private ConcurrentMap<String, byte[]> regionEditFile_FileContentCache = new ConcurrentHashMap<>();
  private ConcurrentMap<String, HarFileSystem> harFile_HARFScache = new ConcurrentHashMap<>();
  private ConcurrentMap<String, FileStatus[]> deadServers_fileStatusCache = new ConcurrentHashMap<>();
  // For all walFIles in the split process store the regionEdits and its correspong regioneditfile name
  private ConcurrentMap<String, ConcurrentMap<String, String>> walFiles_SplitedFilesPaths =
      new ConcurrentHashMap<>();
  public static HarFileCacheHelper getInstance() {
    return INSTANCE;
  }

  private HarFileCacheHelper() {
  }

  // Clean up the cache data for a particular dead server.
  public void clearCache(ServerName serverName) throws IOException {
    String deadServer = serverName.getServerName();
    LOG.info("Cache status before clean up \"{}\"", cacheCount());
    // Server names can be substrings of each other, so a contains() match may also drop entries of
    // another server whose name has this one as a prefix or infix.
    harFile_HARFScache.keySet().removeIf(harFile -> harFile.contains(deadServer));
    deadServers_fileStatusCache.keySet().removeIf(deadRS -> deadRS.contains(deadServer));

    // WAL file names carry the server name in URL-encoded form, so the keys of
    // walFiles_SplitedFilesPaths are matched against the encoded name.
    String walFile = URLEncoder.encode(deadServer, "UTF8");
    Set<Map.Entry<String, ConcurrentMap<String, String>>> entrySet =
        walFiles_SplitedFilesPaths.entrySet();
    // Edit contents must be removed before the WAL entries below, since the WAL entries are the
    // only record of which edit files belong to this server.
    for (Map.Entry<String, ConcurrentMap<String, String>> walFile_editFiles : entrySet) {
      if (walFile_editFiles.getKey().startsWith(walFile)) {
        for (String editFileName : walFile_editFiles.getValue().values()) {
          regionEditFile_FileContentCache.keySet().removeIf(regionEditFile -> regionEditFile
              .equals(editFileName));
        }
      }
    }
    walFiles_SplitedFilesPaths.keySet().removeIf(walFileName -> walFileName.contains(walFile));
    LOG.info("Cleared the cache of {}, current cache status \"{}\"", deadServer, cacheCount());
  }

  private String cacheCount() {
    StringBuilder sb = new StringBuilder();
    sb.append("harFile_HARFScache=");
    sb.append(harFile_HARFScache.size()).append(", ");
    sb.append("deadServers_fileStatusCache=");
    sb.append(deadServers_fileStatusCache.size()).append(", ");
    sb.append("walFiles_SplitedFilesPaths=");
    sb.append(walFiles_SplitedFilesPaths.size()).append(", ");
    sb.append("regionEditFile_FileContentCache=");
    sb.append(regionEditFile_FileContentCache.size());
    return sb.toString();
  }

  // Delete/archive the HAR files of the recovered node.
  public void deleteRecoveredHARFile(Configuration conf, ServerName serverName) throws IOException {
    Path harDir = new Path(HarFSUtils.getHarHomePath(conf), serverName.getServerName());
    FileSystem fileSystem = HarFSUtils.getHARFileSystem(conf);
    if (conf.getBoolean("hbase.dead.server.archive.recovered.edits", false)) {
      // This is a sub directory in the archive directory
      Path archivePath = new Path(HFileArchiveUtil.getArchivePath(conf), "recovered_har");
      // Create the har archive path directory if it does not exist
      if (!fileSystem.exists(archivePath) && !fileSystem.mkdirs(archivePath)) {
        throw new IOException("Could not make archive directory (" + archivePath + ") ");
      }
      if (fileSystem.exists(harDir)) {
        Path archiveDeadServer = new Path(archivePath, serverName.getServerName());
        LOG.info("Archiving the dead server HAR files, path={}", archiveDeadServer);
        if (!fileSystem.rename(harDir, archiveDeadServer)) {
          throw new IOException("Could not archive " + harDir + " to " + archiveDeadServer);
        }
      } else {
        LOG.warn("Dead server HAR files not exist to archive {}", harDir);
      }
    } else {
      if (!fileSystem.delete(harDir, true)) {
        LOG.warn("Failed to delete the DeadRS {}  path={}", serverName, harDir.toString());
      } else {
        LOG.info("Deleted the HAR files for finished recovered edits to process"
                + " from HAR files for crashed server {} and path={}",
            serverName, harDir.toString());
      }
    }
  }

  public boolean isHarHomeExist(Configuration conf, FileSystem harFS, Path harHomePath)
      throws IOException {
    // Only a positive result is remembered: once the HAR home is seen it is never checked again,
    // while a missing home is checked on every call. The flag is static and shared by all callers
    // whatever path is passed.
    if (!harHomeExist) {
      harHomeExist = harFS.exists(harHomePath);
    }
    return harHomeExist;
  }

  /**
   * Stores the WAL file name and the map of region ID to edit file name
   */
  public ConcurrentMap<String, ConcurrentMap<String, String>> getSplitedFilesPaths() {
    return walFiles_SplitedFilesPaths;
  }

  /**
   * Stores the edit file names and their content
   */
  public ConcurrentMap<String, byte[]> getEditsPathAndContent() {
    return regionEditFile_FileContentCache;
  }

  /**
   * Stores the HAR file path and HarFileSystem to get easy access
   */
  public ConcurrentMap<String, HarFileSystem> getharFileAndHarFs() {
    return harFile_HARFScache;
  }

  /**
   * Stores the Dead server folder path and fileStatus
   */
  public ConcurrentMap<String, FileStatus[]> getDeadServerAndFileStatus() {
    return deadServers_fileStatusCache;
  }

  // Search in the cache for harfilepath(dead server HAR dir) filesystem in HARFS fileSystem cache
  public HarFileSystem getFSFromCache(FileSystem fs, Path harFilePath) throws IOException {
    // Double-checked lookup: the lock-free get serves the common case, and the second get under
    // the lock stops two threads from each initializing a HarFileSystem for the same archive.
    HarFileSystem harFileSystem = harFile_HARFScache.get(harFilePath.toString());
    if (null != harFileSystem) {
      return harFileSystem;
    }
    synchronized (harFile_HARFScache) {
      harFileSystem = harFile_HARFScache.get(harFilePath.toString());
      if (null == harFileSystem) {
        harFileSystem = new HarFileSystem(fs);
        harFileSystem.initialize(harFilePath.toUri(), fs.getConf());
        harFile_HARFScache.put(harFilePath.toString(), harFileSystem);
      }
    }
    return harFileSystem;
  }

  // Search in the cache for deadRSpath(dead server log directory) filestatus structure which
  // has list of log file names in the dead RS.
  public FileStatus[] getFileStatusFromCache(FileSystem fs, Path deadServersPath)
      throws IOException {
    FileStatus[] fileStatus = deadServers_fileStatusCache.get(deadServersPath.toString());
    if (null != fileStatus) {
      return fileStatus;
    }
    synchronized (deadServers_fileStatusCache) {
      fileStatus = deadServers_fileStatusCache.get(deadServersPath.toString());
      if (null == fileStatus) {
        fileStatus = CommonFSUtils.listStatus(fs, deadServersPath);
        // A null listing is cached as an empty array, so a missing directory is not listed again
        // and callers never receive null from the cache. The null itself is still returned on this
        // first call.
        if (fileStatus == null) {
          deadServers_fileStatusCache.put(deadServersPath.toString(), new FileStatus[0]);
        } else {
          deadServers_fileStatusCache.put(deadServersPath.toString(), fileStatus);
        }
      }
    }
    return fileStatus;
  }

  // Search in the cace for regionEdit file name and feed the FSDataInputStream of that content.
  public synchronized FSDataInputStream getFileStreamFromCache(Configuration conf, String harFilePath,
      String editFileName) throws IOException {
    // Strips the HAR suffix and keeps the last path element, which is the WAL file name that
    // close() in the output sink used as the key.
    String harName = new Path(harFilePath.split("\\" + HarFSUtils.getHARfileSuffix())[0]).getName();
    Map<String, String> region_EditFileNameMap = getSplitedFilesPaths().get(harName);
    // Edits written on this server during the split are served from memory while the WAL's map
    // still holds this edit file; otherwise the archive is read from the file system.
    if (region_EditFileNameMap != null && region_EditFileNameMap.containsValue(editFileName)) {
      return getDataFromWalWriteCache(harFilePath, editFileName, harName, region_EditFileNameMap);
    } else {
      LOG.info("Loaded HAR file data from HArchiveFile part data path={}",
          new Path(harFilePath + editFileName));
      // One archive read caches every edit file in it, so later edit files of the same archive hit
      // the cache.
      if (!regionEditFile_FileContentCache.containsKey(editFileName)) {
        readHarFileAndCacheAllRegionEdits(conf, harFilePath);
      }
      return new FSDataInputStream(
          new ByteArrayFSInputStream(regionEditFile_FileContentCache.get(editFileName)));
    }
  }

  /**
   * Read the HAR FIles content. <br>
   * 1) Read the _INDEX_ file and get the region Ids, and its file name. <br>
   * 2) Get the Data from the _part_ file for each region. OLNY if that region edits files is
   * present in the list available in the INDEX file. <br>
   * 3) To reduce the number to part file open, read complete part file data into memory and cache
   * all the region edits files
   */
  private void readHarFileAndCacheAllRegionEdits(Configuration conf, String harFile)
      throws IOException {
    FSDataInputStream indexStream = null;
    FSDataInputStream partStream = null;
    LineReader lineReader = null;
    // _part_file in the HAR File and its Content
    ConcurrentMap<String, byte[]> harsPartFile_PartDataCache = new ConcurrentHashMap<>();
    try {
      LOG.info("HArchive is started loading into cache for HAR File={}", harFile);
      long startTime = EnvironmentEdgeManager.currentTime();
      FileSystem harFileSystem = HarFSUtils.getHARFileSystem(conf);
      Path harPath = new Path(harFile);
      URI uri = harPath.toUri();
      // har://<scheme>-<authority>/path is <scheme>://<authority>/path; har:/path is on the HAR
      // file system itself
      String harFilePath = (uri.getRawAuthority() == null ? ""
          : uri.getRawAuthority().replaceFirst("-", "://")) + uri.getPath();
      Path indexPath = new Path(harFilePath + "/_index");
      FileStatus indexStatus = harFileSystem.getFileStatus(indexPath);
      long indexSize = indexStatus.getLen();
      indexStream = harFileSystem.open(indexStatus.getPath());
      long read = 0L;
      String walFileName = harPath.getName().split("\\" + HarFSUtils.getHARfileSuffix())[0];
      ConcurrentHashMap<String, String> rID_editFile = new ConcurrentHashMap<>();
      // Registering the region map keyed by WAL name lets getFileStreamFromCache take the
      // in-memory path for later edit files of this archive.
      walFiles_SplitedFilesPaths.put(walFileName, rID_editFile);
      lineReader = new LineReader(indexStream);
      Text line = new Text();
      // Stops at the index length or at end of stream, whichever comes first, since readLine
      // returns 0 at end of input.
      while (read < indexSize) {
        // Read the INDEX FILE and get the Region Files and its offset,lenght for each Region
        read = lineReader.readLine(line);
        if (read == 0L) {
          break;
        }
        String[] contents = line.toString().split(" ");
        // Only for file entries. The 0th entry has the name, the 1st entry has the dir or file
        // type, the 2nd entry has the partName, 3rd has the offset, 4th has file lenght
        if (contents.length > 4 && "file".equals(contents[1])) {
          String partName = contents[2].trim();
          String relativeToHarFilePAth = decodeString(contents[0].trim());
          // Offsets and lengths are parsed as int, so a part file or entry larger than
          // Integer.MAX_VALUE cannot be addressed here.
          int offset = Integer.parseInt(contents[3]);
          int size = Integer.parseInt(contents[4]);
          String partKey = harFilePath + "/" + partName;
          // Get the content from part file
          if (null == harsPartFile_PartDataCache.get(partKey)) {
            FileStatus partStatus = harFileSystem.getFileStatus(new Path(partKey));
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream((int) partStatus.getLen());
            partStream = harFileSystem.open(partStatus.getPath());
            IOUtils.copyBytes(partStream, byteArrayOut, 10 * 1024);
            partStream.close();
            harsPartFile_PartDataCache.put(partKey, byteArrayOut.toByteArray());
          }
          // Load the regionEdits file contents into byte stream
          byte[] partCache = harsPartFile_PartDataCache.get(partKey);
          ByteArrayFSInputStream byteArrayInputStream = new ByteArrayFSInputStream(partCache);
          byte[] fileContent = new byte[size];
          byteArrayInputStream.readFully(offset, fileContent);
          // Cache the regionEdit content as in the  later uses the regionEdit name to get the content
          regionEditFile_FileContentCache.put(relativeToHarFilePAth, fileContent);
          rID_editFile.put(new Path(relativeToHarFilePAth).getParent().getParent().getName(),
              relativeToHarFilePAth);
        }
      }
      // Free the part file name and its content
      harsPartFile_PartDataCache
          .keySet()
          .removeIf(
              harsPartFile -> {
              return harsPartFile.startsWith(harFilePath);
              });

      long time = EnvironmentEdgeManager.currentTime() - startTime;
      LOG.info("HArchive is Finished loading into cache for HAR File={} in {} ms", harFilePath,
          time);
    } catch (IOException e) {
      throw new IOException("Failed to read the HAR content " + harFile, e);
    } finally {
      IOUtils.closeStreams(indexStream, partStream, lineReader);
    }
  }

  /**
   * Check in splited_files Cache for region file content
   */
  private FSDataInputStream getDataFromWalWriteCache(String harFilePath, String editFileName,
      String harName, Map<String, String> region_EditFileNameMap) {
    // Both removals make the cached content single-use: a second request for the same region finds
    // no map entry and reads the archive.
    String regionID = new Path(editFileName).getParent().getParent().getName();
    byte[] bs = getEditsPathAndContent().remove(region_EditFileNameMap.remove(regionID));
    // Dropping the empty WAL entry sends later requests for this archive to the file system path.
    if (region_EditFileNameMap.isEmpty()) {
      getSplitedFilesPaths().remove(harName);
    }
    LOG.info("Loaded HAR file data from local cache path={}",
        new Path(harFilePath + editFileName));
    return new FSDataInputStream(new ByteArrayFSInputStream(bs));
  }

  /**
   * Decode the path name
   */
  private static String decodeString(final String str) throws UnsupportedEncodingException {
    return URLDecoder.decode(str, "UTF-8");
  }

  /**
   * ByteArrayInputStream has methods to Read but putting it as FSInputStream to access by
   * SequenceFile.Reader
   */
  public class ByteArrayFSInputStream extends ByteArrayInputStream implements Seekable,
      PositionedReadable {
    ByteArrayFSInputStream(byte[] bytes) {
      super(bytes);
    }

    public int getSize() {
      return super.count;
    }

    @Override
    public int read(long position, byte[] buffer, int offset, int length) throws IOException {
      // Positional reads rewind to mark, which is 0 unless mark() was called, and then skip, so
      // they also move the stream's current position.
      super.reset();
      super.skip(position);
      return super.read(buffer, offset, length);
    }

    @Override
    public void readFully(long position, byte[] buffer, int offset, int length) throws IOException {
      // A fresh stream over the whole buffer leaves this stream's position untouched, but ignores
      // count and returns fewer bytes silently near the end.
      ByteArrayInputStream copy = new ByteArrayInputStream(super.buf);
      copy.skip(position);
      copy.read(buffer, offset, length);
    }

    @Override
    public void readFully(long position, byte[] buffer) throws IOException {
      ByteArrayInputStream copy = new ByteArrayInputStream(super.buf);
      copy.skip(position);
      copy.read(buffer);
    }

    @Override
    public void seek(long pos) throws IOException {
      super.reset();
      super.skip(pos);
    }

    @Override
    public long getPos() throws IOException {
      return super.pos;
    }

    @Override
    public boolean seekToNewSource(long targetPos) throws IOException {
      seek(targetPos);
      return true;
    }
  }
}
