package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.wal.ProtobufLogWriter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hbase.thirdparty.com.google.common.collect.Lists;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages the recovered.edits HAR output sink during replay. It keeps the region edit
 * file contents in memory and writes them to a HAR file when the WAL file replay (Split Log) is
 * completed.
 */
@InterfaceAudience.Private
class RecoveredHARsOutputSink extends RecoveredEditsOutputSink {

  private static final Logger LOG = LoggerFactory.getLogger(RecoveredHARsOutputSink.class);
  private final WALSplitter walSplitter;
  private final HarFileCacheHelper harFileCacheHelper;
  // <"regionEditsfile",Data content>
  private ConcurrentMap<String, byte[]> regionEditFile_FileContentCache =
      new ConcurrentHashMap<String, byte[]>();
  // <RegionID,"regionEditsfile"> Splitted files details.
  private ConcurrentMap<String, String> region_regionEditFile = new ConcurrentHashMap<String, String>();
  private int recoveredRegionCount = 0;
  // <RegionID, highest sequence id written>, names the completed edits file of each region.
  private final ConcurrentMap<String, Long> regionMaximumEditLogSeqNum = new ConcurrentHashMap<>();

  public RecoveredHARsOutputSink(WALSplitter walSplitter,
      WALSplitter.PipelineController controller, EntryBuffers entryBuffers, int numWriters) {
    super(walSplitter, controller, entryBuffers, numWriters);
    this.walSplitter = walSplitter;
    this.harFileCacheHelper = HarFileCacheHelper.getInstance();
  }

  /**
   * @return null if closing the writers failed
   */
  @Override
  public List<Path> close() throws IOException {
    boolean isSuccessful = closeWriters();
    // Generate HAR file for all the regions of the WAL File and store the detils
    String walFileName = walSplitter.getFileBeingSplit().getPath().getName();
    if (isSuccessful && !regionEditFile_FileContentCache.isEmpty()) {
      long startTime = EnvironmentEdgeManager.currentTime();
      String msg = "Creating recovered HAR file for WAL=" + walFileName;
      LOG.info(msg);
      updateStatusWithMsg(msg);
      createHARFile();
      // HAR file is created update the in-memory map, create the cache only if the split is
      // executing on same RegionServer
      String hostAndPort = null;
      if (null != walSplitter.rsServices) {
        hostAndPort = walSplitter.rsServices.getServerName().getAddress().toString();
      }
      // Decoded WAL names begin with "host,port,...", so the first two fields give host:port to
      // compare with this server's address.
      String[] walFileParts = URLDecoder.decode(walFileName, "UTF-8").split(",");
      String walFilehostAndPort = walFileParts[0].trim() + ":" + walFileParts[1].trim();
      // Contents are only cached when the dead server's WAL is split on the same host and port,
      // since only that server reads from the shared cache.
      if (null != hostAndPort && hostAndPort.equalsIgnoreCase(walFilehostAndPort)) {
        // The maps are handed over by reference, so this sink's maps become the shared cache
        // entries.
        harFileCacheHelper.getSplitedFilesPaths().put(walFileName, region_regionEditFile);
        harFileCacheHelper.getEditsPathAndContent().putAll(regionEditFile_FileContentCache);
      }
      long time = EnvironmentEdgeManager.currentTime() - startTime;
      LOG.info("HAR file is finished for WAL File={} in {} ms", walFileName, time);
    } else {
      LOG.warn("HAR file not written as there is no recovered edits for WAL File={}", walFileName);
    }
    // A null result signals failure to the caller.
    return isSuccessful ? splits : null;
  }

  /**
   * Close all of the output streams.
   * @return true when there is no error.
   */
  public boolean closeWriters() throws IOException {
    long start = EnvironmentEdgeManager.currentTime();
    List<IOException> thrown = Lists.newArrayList();
    // Writers are created and closed one region at a time, so each region's content is captured
    // right after its writer finishes.
    for (Map.Entry<byte[], EntryBuffers.RegionEntryBuffer> entry : entryBuffers.buffers.entrySet()) {
      EntryBuffers.RegionEntryBuffer buffer = entry.getValue();
      // key : region name, value : list of entries
      List<WAL.Entry> entries = buffer.entries;
      // there should be atleast one entry
      if (entries.isEmpty()) {
        LOG.warn("got an empty buffer, skipping");
        continue;
      }
      RecoveredEditsWriter writer = createRecoveredEditsWriter(buffer.tableName,
          buffer.encodedRegionName, entries.get(0).getKey().getSequenceId());
      writer.writeRegionEntries(entries);
      Path dst = closeRecoveredEditsWriter(writer, thrown);
      splits.add(dst);
    }
    LOG.info("Processed region entry buffers for WAL {}, took time {}",
        walSplitter.getFileBeingSplit().getPath(), (EnvironmentEdgeManager.currentTime() - start));
    // Counted before clearing, because the buffers map is emptied next.
    recoveredRegionCount = entryBuffers.buffers.size();
    entryBuffers.buffers.clear();
    return thrown.isEmpty();
  }

  /**
   * @return a writer that writes to the region edits path
   */
  @Override
  protected RecoveredEditsWriter createRecoveredEditsWriter(TableName tableName, byte[] region,
      long seqId) throws IOException {
    Path regionEditsPath = WALSplitUtil.getRegionSplitEditsPath(tableName, region, seqId,
        walSplitter.getFileBeingSplit().getPath().getName(), walSplitter.getTmpDirName(),
        walSplitter.conf);
    WALProvider.Writer w = walSplitter.createWriter(regionEditsPath);
    String msg = "Creating recovered edits writer path=" + regionEditsPath;
    updateStatusWithMsg(msg);
    return new RecoveredEditsWriter(region, regionEditsPath, w, seqId);
  }

  /**
   * Create HAR file for the region edits files which were handles during splitting
   */
  private void createHARFile() throws IOException {
    Path path = walSplitter.getFileBeingSplit().getPath();
    String walFileName = path.getName();
    // The parent directory is "<deadRS>-splitting"; stripping the suffix gives the dead server's
    // directory under the HAR home.
    String deadRS = path.getParent().getName().split("-splitting")[0];
    String harFolder = HarFSUtils.getHarHomePath(walSplitter.conf).toString();
    Path harDir = new Path(harFolder, deadRS);
    // create the temp direcctory for creating the har file as follows
    // <harHome>/<deadRS>/.tmp/<walfile><harSuffix>
    // then move it to <harHome>/<deadRS>/<walfile><harSuffix>
    Path walFileTempHar = new Path(new Path(harDir, ".tmp"), walFileName
        + HarFSUtils.getHARfileSuffix());
    Path walFileHar = new Path(harDir, walFileName + HarFSUtils.getHARfileSuffix());
    FileSystem harFileSystem = HarFSUtils.getHARFileSystem(walSplitter.conf);
    // A leftover temp archive from an earlier failed attempt is removed so the new archive starts
    // empty.
    if (harFileSystem.exists(walFileTempHar)) {
      harFileSystem.delete(walFileTempHar, true);
    }
    boolean isSecurityEnabled =
        "kerberos".equalsIgnoreCase(walSplitter.conf.get("hbase.security.authentication"));
    FsPermission secureHARSubDirPerms =
        new FsPermission(walSplitter.conf.get("hbase.har.dir.perms", "700"));
    // With Kerberos the temp directory gets the restricted permissions, default 700; the following
    // unsecured mkdirs then finds it already present.
    if (isSecurityEnabled && !harFileSystem.exists(walFileTempHar)
        && !(harFileSystem.mkdirs(walFileTempHar, secureHARSubDirPerms))) {
      throw new IOException("HBase directory '" + walFileTempHar
          + "' creation failure.");
    }
    if (!harFileSystem.exists(walFileTempHar)
        && !(harFileSystem.mkdirs(walFileTempHar))) {
      throw new IOException("HBase directory '" + walFileTempHar
          + "' creation failure.");
    }
    HArchiveRecoveredEditsWriter har =
        new HArchiveRecoveredEditsWriter(walSplitter.conf, walSplitter.getFileBeingSplit());
    // The files are created under "<hbaseroot>/data/" folder
    boolean isHarFileCreated = har.createHarFileFromMap(walFileTempHar.toString(),
        regionEditFile_FileContentCache, "/data");
    if (isHarFileCreated) {
      // An existing final archive is replaced, so re-splitting the same WAL overwrites earlier
      // output.
      if (harFileSystem.exists(walFileHar)) {
        harFileSystem.delete(walFileHar, true);
      }
      // Building in .tmp and renaming means readers only ever see a complete archive at the final
      // path.
      isHarFileCreated = harFileSystem.rename(walFileTempHar, walFileHar);
      LOG.info("HAR file is created successful and moved HAR file from {} to {}", walFileTempHar,
          walFileHar);
    }
    if (!isHarFileCreated) {
      throw new IOException("HAR file creation failed");
    }
  }

  /**
   * Close a single recovered edits writer and keep its content in memory.
   * @return Path to the recovered edits file written.
   */
  @Override
  public Path closeRecoveredEditsWriter(RecoveredEditsWriter editsWriter, List<IOException> thrown)
      throws IOException {
    FSDataOutputStream nextHdfsOut = null;
    byte[] walcontent = null;
    try {
      if (editsWriter.writer instanceof ProtobufLogWriter) {
        nextHdfsOut = ((ProtobufLogWriter) editsWriter.writer).getStream();
        nextHdfsOut.flush();
        // The cast assumes the writer was created over an in-memory byte stream; any other wrapped
        // stream fails with ClassCastException.
        ByteArrayOutputStream wrappedStream = (ByteArrayOutputStream) nextHdfsOut.getWrappedStream();
        walcontent = wrappedStream.toByteArray();
      }
    } catch (IOException ioe) {
      LOG.error("Could not close recovered edits at {}", editsWriter.path, ioe);
      thrown.add(ioe);
      return null;
    } finally {
      if (nextHdfsOut != null) {
        nextHdfsOut.close();
      }
    }
    LOG.info("Closed recovered edits writer path={}, wrote {} edits, skipped {} edits in {} ms",
        editsWriter.path, editsWriter.editsWritten, editsWriter.editsSkipped,
        editsWriter.nanosSpent / 1000 / 1000);
    Path dst = null;
    // Regions with no written edits or no captured bytes are left out of both maps and return a
    // null path.
    if (editsWriter.editsWritten != 0 && walcontent != null && walcontent.length > 0) {
      String encodedName = Bytes.toString(editsWriter.encodedRegionName);
      dst = WALSplitUtil.getCompletedRecoveredEditsFilePath(
          editsWriter.path, regionMaximumEditLogSeqNum.get(encodedName));
      // In-memory map will have only relative path name
      Path filePath = new Path(dst.toUri().getPath());
      Path relPathToRoot = HarFSUtils.relPathToRoot(filePath, CommonFSUtils.getRootDir(walSplitter.conf));
      // Keys here must equal the relative paths stored in the archive index, since
      // HarFileCacheHelper looks content up by those names.
      region_regionEditFile.put(encodedName, relPathToRoot.toString());
      regionEditFile_FileContentCache.put(relPathToRoot.toString(), walcontent);
    }
    try {
      if (editsWriter.writer != null) {
        editsWriter.writer.close();
      }
    } catch (IOException ioe) {
      LOG.error("Could not close recovered edits at {}", editsWriter.path, ioe);
      thrown.add(ioe);

      return null;
    }
    return dst;
  }

  @Override
  void updateRegionMaximumEditLogSeqNum(WAL.Entry entry) {
    super.updateRegionMaximumEditLogSeqNum(entry);
    regionMaximumEditLogSeqNum.merge(Bytes.toString(entry.getKey().getEncodedRegionName()),
        entry.getKey().getSequenceId(), Math::max);
  }

  @Override
  public int getNumberOfRecoveredRegions() {
    return recoveredRegionCount;
  }
}
