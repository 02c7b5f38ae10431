/*
 * Compacts an HBase store whose column family has a cold boundary, sending output through a hot
 * writer and a cold writer wrapped in a HotColdMultiFileWriter. Each public compact variant builds
 * one pair of writer factories (single file, stripe boundaries or stripe size), then
 * compactWithoutCommitImpl runs compactWithoutCommit. For major or all-files requests, that step
 * first sorts the request's files by filesystem root and by timestamp range, narrows the request
 * to the files that need merging, and runs a throwaway compactor that captures the writer instead
 * of committing it. The captured writer is then committed against the merged files only, and its
 * commit paths are returned with the files left out. Scanner creation and progress reporting go
 * through the wrapped delegate compactor.
 */
package org.apache.hadoop.hbase.regionserver.compactions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.fs.HFileWriterReaderUtils;
import org.apache.hadoop.hbase.regionserver.AbstractMultiFileWriter;
import org.apache.hadoop.hbase.regionserver.DefaultSingleFileWriter;
import org.apache.hadoop.hbase.regionserver.HStore;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.regionserver.HotColdMultiFileWriter;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.ScanInfo;
import org.apache.hadoop.hbase.regionserver.ScanType;
import org.apache.hadoop.hbase.regionserver.StoreFileReader;
import org.apache.hadoop.hbase.regionserver.StoreFileScanner;
import org.apache.hadoop.hbase.regionserver.StripeMultiFileWriter;
import org.apache.hadoop.hbase.regionserver.TimeRangeTracker;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class HotColdCompactor extends AbstractMultiOutputCompactor<HotColdMultiFileWriter> {
  private static final Logger LOG = LoggerFactory.getLogger(HotColdCompactor.class);

  /**
   * Age in milliseconds past which data counts as cold, set in the constructor from the column
   * family's boundary; isColdFile and isHotFile compare it with the current time minus a file's
   * max or min timestamp.
   */
  private final long coldBoundaryTS;
  /**
   * Engine compactor that builds every scanner; compactWithoutCommit copies each run's progress
   * into it, so readers of its progress see this compactor's work.
   */
  private final Compactor<? extends AbstractMultiFileWriter> delegate;

  // This flag indicates whether direct movement of files from hot to cold and vice versa is allowed
  // or not.
  private final boolean isDirectMoveEnabled;
  /**
   * Read from hbase.hstore.compaction.skip.single.file, default false; when set and no file spans
   * both tiers in a major or all-files compaction, a tier holding one plain HFile is left out of
   * the merge.
   */
  private final boolean isSkipSingleFileCompaction;

  // scanner factory which force using COMPACT_RETAIN_DELETES
  private final InternalScannerFactory scannerFactory = new InternalScannerFactory() {
    @Override
    public ScanType getScanType(CompactionRequestImpl request) {
      // Used by the single-file compact variant, so even a major request keeps delete markers in
      // its output.
      return ScanType.COMPACT_RETAIN_DELETES;
    }

    @Override
    public InternalScanner createScanner(ScanInfo scanInfo, List<StoreFileScanner> scanners,
                                         ScanType scanType, FileDetails fd, long smallestReadPoint) throws IOException {
      return delegate.createScanner(store, scanInfo, scanners, scanType, smallestReadPoint,
          fd.earliestPutTs);
    }
  };

  /**
   * The cold boundary must be set on the column family; the assert checks this only when
   * assertions are enabled, and the value is turned into milliseconds by
   * HotColdUtils.getColdBoundaryInMillis. Direct moves between tiers are fixed off here.
   */
  public HotColdCompactor(Configuration conf, HStore store, Compactor<? extends
      AbstractMultiFileWriter> compactor) {
    super(conf, store);
    assert HotColdUtils.getColumnFamilyColdBoundaryAsLong(store.getColumnFamilyDescriptor()) !=
        null;
    this.coldBoundaryTS =
        HotColdUtils.getColdBoundaryInMillis(HotColdUtils.getColumnFamilyColdBoundaryAsLong(store
                .getColumnFamilyDescriptor()));
    delegate = compactor;
    isDirectMoveEnabled = false;
    isSkipSingleFileCompaction = conf.getBoolean("hbase.hstore.compaction.skip.single.file", false);
  }

  /**
   * Stripe compaction by explicit row boundaries: each tier gets its own BoundaryMultiWriter built
   * from the same boundaries and major range, and the same major range picks the scanner. Returns
   * the writer's commit paths from getCommitFilePaths together with the request files left
   * uncompacted.
   */
  public Pair<Pair<List<Path>, List<Path>>, Collection<HStoreFile>> compact(final CompactionRequestImpl request,
                                                                             List<byte[]> targetBoundaries, byte[] majorRangeFromRow,
                                                                             byte[] majorRangeToRow,
                                                                             ThroughputController throughputController, User user) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing compaction with cold boundary: " + this.coldBoundaryTS);
    }
    CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory =
        getBoundaryMultiWriterFactory(request, StorageAccess.HOT, targetBoundaries,
            majorRangeFromRow, majorRangeToRow);
    CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory =
        getBoundaryMultiWriterFactory(request, StorageAccess.COLD, targetBoundaries,
            majorRangeFromRow, majorRangeToRow);
    return compactWithoutCommitImpl(request, throughputController, user, hotWriterFactory,
        coldWriterFactory, getScannerFactory(majorRangeFromRow, majorRangeToRow));
  }

  /**
   * Stripe compaction by size: each tier gets a SizeMultiWriter with the same targetCount,
   * targetSize and left/right rows. Scanner choice and the returned pair work as in the boundary
   * variant.
   */
  public Pair<Pair<List<Path>, List<Path>>, Collection<HStoreFile>> compact(final CompactionRequestImpl request,
                                                                             int targetCount, long targetSize, byte[] left, byte[] right, byte[] majorRangeFromRow,
                                                                             byte[] majorRangeToRow, ThroughputController throughputController, User user) throws
      IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing compaction with cold boundary: " + this.coldBoundaryTS);
    }
    CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory =
        getSizeMultiWriterFactory(request, StorageAccess.HOT, targetCount, targetSize,
            left, right);
    CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory =
        getSizeMultiWriterFactory(request, StorageAccess.COLD, targetCount,
            targetSize, left, right);
    return compactWithoutCommitImpl(request, throughputController, user, hotWriterFactory,
        coldWriterFactory, getScannerFactory(majorRangeFromRow, majorRangeToRow));
  }

  /**
   * One output file per tier, scanned through the scannerFactory field, so delete markers are
   * retained whether or not the request is major.
   */
  public Pair<Pair<List<Path>, List<Path>>, Collection<HStoreFile>> compact(CompactionRequestImpl
                                                                                        request, ThroughputController throughputController, User user) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Executing compaction with cold boundary: " + this.coldBoundaryTS);
    }
    CellSinkFactory<? extends AbstractMultiFileWriter> hotWriterFactory =
        getWriterFactory(request, StorageAccess.HOT);
    CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory =
        getWriterFactory(request, StorageAccess.COLD);
    return compactWithoutCommitImpl(request, throughputController, user, hotWriterFactory,
        coldWriterFactory, this.scannerFactory);
  }

  /**
   * Shared tail of the compact variants: wraps the two factories in a HotColdSinkFactory, runs the
   * compaction without committing, then commits the writer against the request files minus those
   * left out.
   */
  private Pair<Pair<List<Path>, List<Path>>, Collection<HStoreFile>> compactWithoutCommitImpl(
      CompactionRequestImpl request, ThroughputController throughputController, User user, CellSinkFactory<? extends
      AbstractMultiFileWriter> hotWriterFactory, CellSinkFactory<? extends AbstractMultiFileWriter> coldWriterFactory,
      InternalScannerFactory scannerFactory) throws IOException {

    //Executing compaction with two writers
    Pair<Pair<HotColdMultiFileWriter, FileDetails>, Collection<HStoreFile>> result = compactWithoutCommit(request,
        scannerFactory, new HotColdSinkFactory<HotColdMultiFileWriter>() {
          @Override
          public HotColdMultiFileWriter createWriter(InternalScanner scanner, FileDetails fd,
                                                     boolean shouldDropBehind) throws IOException {
            // Both tier writers come from the same scanner and file details, so they draw on one
            // stream of cells; the pair is handed to HotColdMultiFileWriter together with
            // coldBoundaryTS.
            AbstractMultiFileWriter hotWriter = hotWriterFactory.createWriter(scanner, fd,
                shouldDropBehind);
            AbstractMultiFileWriter coldWriter = coldWriterFactory.createWriter(scanner, fd,
                shouldDropBehind);
            return new HotColdMultiFileWriter(hotWriter, coldWriter, coldBoundaryTS);
          }

          @Override
          public CompactingFiles segregateHotAndColdFiles(CompactionRequestImpl request) throws IOException {
            // Only major or all-files requests are split by tier; other requests fall through to
            // the interface default, which merges every request file and moves nothing.
            if (request.isMajor() || request.isAllFiles()) {
              // This call will segregate files into mergeFiles, filesMoveDirectlyToCold,
              // filesMoveDirectlyToHot and unCompactedFiles
              SegregatedFiles segregatedFiles = segregateFiles(request.getFiles(), coldBoundaryTS);
              // The hot temp dir is the parent of a fresh temp name from the region filesystem,
              // followed by the column family name.
              Path hotTempDirectory = new Path(
                  store.getRegionFileSystem().createTempName().getParent(),
                  store.getColumnFamilyName());
              // The cold temp dir mirrors the region's temp dir under the cold root.
              Path coldTempDirectory = HotColdUtils.toColdPath(hotTempDirectory, conf);
              // Whole files that belong to the other tier are moved into these temp dirs under new
              // names before any scanner opens; the new paths travel in CompactingFiles.
              List<Path> hotTempFiles = moveFiles(StorageAccess.HOT, hotTempDirectory,
                  segregatedFiles.getFilesMoveDirectlyToHot());
              List<Path> coldTempFiles = moveFiles(StorageAccess.COLD, coldTempDirectory,
                  segregatedFiles.getFilesMoveDirectlyToCold());
              // A copy of the merge list becomes the file set the request is narrowed to.
              List<HStoreFile> unQualifiedFilesForDirectMovement = new ArrayList<>(segregatedFiles.getMergeFiles());
              if (LOG.isDebugEnabled()) {
                LOG.debug("Files directly being qualified to cold: " +
                    coldTempFiles.stream().map(file -> file.toUri().getPath()).collect(Collectors.toSet()));
                LOG.debug("Files directly being qualified to hot: " +
                    hotTempFiles.stream().map(file -> file.toUri().getPath()).collect(Collectors.toSet()));
                LOG.debug("Files not qualified for direct movement: " + unQualifiedFilesForDirectMovement.stream().
                    map(file -> file.getPath().toUri().getPath()).collect(Collectors.toSet()));
              }
              // The constructor takes the hot temp paths before the cold ones.
              return new CompactingFiles(unQualifiedFilesForDirectMovement, hotTempFiles, coldTempFiles,
                  segregatedFiles.getUnCompactedFiles());
            }
            return HotColdSinkFactory.super.segregateHotAndColdFiles(request);
          }
        }, throughputController, user);
    // The writer comes back uncommitted. Committing here, with the uncompacted files filtered out,
    // keeps those files out of the set the writer is told was compacted.
    HotColdMultiFileWriter writer = result.getFirst().getFirst();
    commitWriter(writer, result.getFirst().getSecond(), request, result.getSecond());
    return Pair.newPair(writer.getCommitFilePaths(), result.getSecond());
  }

  @Override
  protected List<Path> commitWriter(HotColdMultiFileWriter writer, FileDetails fd,
                                    CompactionRequestImpl request) throws IOException {
    // Commits against every request file. The hot/cold path does not go through this override; it
    // uses the private overload below, which drops the files left out of the merge.
    return writer.commitWriters(fd.maxSeqId, request.isAllFiles(), request.getFiles());
  }

  private List<Path> commitWriter(HotColdMultiFileWriter writer, FileDetails fd,
                                  CompactionRequestImpl request, Collection<HStoreFile> unCompactedFiles)
      throws IOException {
    // Example: request files A, B and C with C uncompacted commits against A and B only; the check
    // relies on HStoreFile equality through contains.
    return writer.commitWriters(fd.maxSeqId, request.isAllFiles(),
        request.getFiles().stream().filter(sf -> !unCompactedFiles.contains(sf)).
            collect(Collectors.toList()));
  }

  @Override
  protected void abortWriter(HotColdMultiFileWriter writer) throws IOException {
    // Each writer's leftovers are deleted on its own filesystem, hot then cold.
    // Both tiers write into the region's temp dir; cold output is moved under the cold root only
    // when the store commits it.
    deleteLeftOverFiles(store.getFileSystem(), writer.abortHotWriter());
    deleteLeftOverFiles(store.getFileSystem(), writer.abortColdWriter());
  }

  /**
   * Each file gets a non-recursive delete. A failure is logged and the loop moves on, so one stuck
   * file does not stop the rest of the cleanup or the abort.
   */
  private void deleteLeftOverFiles(FileSystem fs, List<Path> files) throws IOException {
    for (Path leftoverFile : files) {
      try {
        fs.delete(leftoverFile, false);
      } catch (IOException e) {
        LOG.warn("Failed to delete the leftover file " + leftoverFile +
            " after an unfinished compaction.", e);
      }
    }
  }

  @Override
  protected InternalScanner createScanner(HStore store, ScanInfo scanInfo,
                                          List<StoreFileScanner> scanners, ScanType scanType, long smallestReadPoint,
                                          long earliestPutTs) throws IOException {
    // Both scanner overloads pass straight through to the delegate, so scanning behaves as in the
    // engine's own compactor.
    return this.delegate.createScanner(store, scanInfo, scanners, scanType, smallestReadPoint,
        earliestPutTs);
  }

  @Override
  protected InternalScanner createScanner(HStore store, ScanInfo scanInfo,
                                          List<StoreFileScanner> scanners, long smallestReadPoint, long earliestPutTs,
                                          byte[] dropDeletesFromRow, byte[] dropDeletesToRow) throws IOException {
    return this.delegate.createScanner(store, scanInfo, scanners, smallestReadPoint, earliestPutTs,
        dropDeletesFromRow, dropDeletesToRow);
  }

  /**
   * A file is cold only if its newest cell is older than the boundary. Example: a 7 day boundary
   * and a max timestamp 8 days ago give 8 > 7, so the file is cold; a max exactly 7 days ago is
   * not, because the comparison is strict. A missing reader, a missing time range or an
   * IOException while reading file info all give false.
   */
  public static boolean isColdFile(final HStoreFile file, final long coldBoundary) {
    StoreFileReader r = file.getReader();
    if (r == null) {
      LOG.warn("Null reader for " + file.getPath());
      return false;
    }

    try {
      Map<byte[], byte[]> fileInfo = r.loadFileInfo();
      // TIMERANGE_KEY holds the serialized TimeRangeTracker of the file's cell timestamps; without
      // it, the file's age can't be judged.
      byte[] timeRangeKey = fileInfo.get(HStoreFile.TIMERANGE_KEY);
      if (timeRangeKey == null) {
        return false;
      }
    /* Return true if the complete file belongs to cold store, i.e. even its newest cell
    (max timestamp) is older than the cold boundary:
    timeNow - maxTimestamp > coldBoundary
     */

      return EnvironmentEdgeManager.currentTime() - TimeRangeTracker.parseFrom(timeRangeKey).getMax
          () > coldBoundary;
    } catch (IOException e) {
      LOG.error("Exception in identifying a file as hot or cold file", e);
    }
    return false;
  }

  /**
   * A file is hot only if its oldest cell is newer than the boundary. With a 7 day boundary, a
   * file whose cells run from 10 days ago to 2 days ago is neither hot (10 is not below 7) nor
   * cold (2 is not above 7). A missing reader, time range or an IOException also give false, so
   * such a file is neither hot nor cold.
   */
  public static boolean isHotFile(final HStoreFile file, final long coldBoundary) {
    StoreFileReader r = file.getReader();
    if (r == null) {
      LOG.warn("Null reader for " + file.getPath());
      return false;
    }

    try {
      Map<byte[], byte[]> fileInfo = r.loadFileInfo();
      byte[] timeRangeKey = fileInfo.get(HStoreFile.TIMERANGE_KEY);
      if (timeRangeKey == null) {
        return false;
      }
    /**
     * Return true if the complete file belongs to hot store
     * Consider a case where boundary is 7 days.
     * So data written less than 7 days ago should come in hot store.
     * timeNow - timeEntryWasInserted < 7 days.
     */

      return EnvironmentEdgeManager.currentTime() - TimeRangeTracker.parseFrom(timeRangeKey).getMin
          () < coldBoundary;
    } catch (IOException e) {
      LOG.error("Exception in identifying a file as hot or cold file", e);
    }
    return false;
  }

  /**
   * Two-way split: any file not proven cold lands in the hot list, including files that span the
   * boundary or can't be read.
   */
  private Pair<List<HStoreFile>, List<HStoreFile>> getHotAndColdFiles(
      Collection<HStoreFile> files, long coldBoundary) throws IOException {
    List<HStoreFile> hotFiles = new ArrayList<>();
    List<HStoreFile> coldFiles = new ArrayList<>();

    for (HStoreFile file : files) {
      if (isColdFile(file, coldBoundary)) {
        coldFiles.add(file);
      } else {
        hotFiles.add(file);
      }
    }

    return Pair.newPair(hotFiles, coldFiles);
  }

  /**
   * If the Compaction is major/ all files, then segregate the files into 4 segments.
   * 1. mergeFiles: This segregates the files which needs merge.
   * 2. filesMoveDirectlyToCold: These files be moved as it is from hot to cold, as the complete
   * file
   * needs to go in cold.
   * 3. filesMoveDirectlyToHot: These files be moved as it is from cold to hot, as the complete file
   * needs to go in hot.
   * 4. uncompactedFiles: These files cannot belong to any of above 3 categories. Thus no need to
   * act upon.
   */
  private SegregatedFiles segregateFiles(Collection<HStoreFile> files, long coldBoundary) {
    // Tier membership comes only from the path: a file under hbase.rootdir counts as on the hot
    // filesystem, and one under hbase.cold.rootdir counts as on the cold one.
    List<HStoreFile> filesInHotFs =
        files.stream().filter(this::isFilePresentInHotFs).collect(Collectors.toList());
    List<HStoreFile> filesInColdFs =
        files.stream().filter(this::isFilePresentInColdFs).collect(Collectors.toList());
    // Checks that the two filtered lists add up to the input, and runs only when assertions are
    // enabled.
    assert files.size() == filesInHotFs.size() + filesInColdFs.size();

    List<HStoreFile> hotFiles = new ArrayList<>();
    List<HStoreFile> filesMoveDirectlyToCold = new ArrayList<>();
    List<HStoreFile> partialQualifiedFiles = new ArrayList<>();

    List<HStoreFile> coldFiles = new ArrayList<>();
    List<HStoreFile> filesMoveDirectlyToHot = new ArrayList<>();

    // A hot-filesystem file stays hot if it is fully hot, goes whole to cold only when direct
    // moves are on and it is fully cold, and otherwise has to be merged.
    for (HStoreFile hotFsFile : filesInHotFs) {
      if (isHotFile(hotFsFile, coldBoundary)) {
        hotFiles.add(hotFsFile);
      } else if (isDirectMoveEnabled && isColdFile(hotFsFile, coldBoundary)) {
        filesMoveDirectlyToCold.add(hotFsFile);
      } else {
        partialQualifiedFiles.add(hotFsFile);
      }
    }

    // Mirror of the hot loop: a fully cold file stays, a fully hot one moves whole only with
    // direct moves on, and anything else is merged.
    for (HStoreFile coldFsFile : filesInColdFs) {
      if (isColdFile(coldFsFile, coldBoundary)) {
        coldFiles.add(coldFsFile);
      } else if (isDirectMoveEnabled && isHotFile(coldFsFile, coldBoundary)) {
        filesMoveDirectlyToHot.add(coldFsFile);
      } else {
        partialQualifiedFiles.add(coldFsFile);
      }
    }

    List<HStoreFile> mergeFiles = new ArrayList<>();
    // Example with the flag on and no spanning file: hot holds one HFile and cold holds three, so
    // only the three cold files are merged and the hot file ends up in unCompactedFiles.
    if (partialQualifiedFiles.isEmpty() && isSkipSingleFileCompaction) {
      // No file spans both tiers, so a tier is only compacted when it holds more than one file
      // or a file that is not a plain HFile; otherwise its files are left uncompacted.
      if (hotFiles.size() > 1 ||
          (hotFiles.stream().anyMatch(file -> !file.isHFile()))) {
        mergeFiles.addAll(hotFiles);
      }
      if (coldFiles.size() > 1 ||
          (coldFiles.stream().anyMatch(file -> !file.isHFile()))) {
        mergeFiles.addAll(coldFiles);
      }
    } else {
      // Otherwise every file found under a root is merged, except the files moved whole.
      mergeFiles.addAll(hotFiles);
      mergeFiles.addAll(coldFiles);
      mergeFiles.addAll(partialQualifiedFiles);
    }

    // Whatever is neither merged nor moved whole is reported as uncompacted. In the else branch
    // above, this list holds only files found under neither root.
    List<HStoreFile> unCompactedFiles = files.stream()
        .filter(file -> !mergeFiles.contains(file) && !filesMoveDirectlyToCold.contains(file) &&
            !filesMoveDirectlyToHot.contains(file))
        .collect(Collectors.toList());

    return new SegregatedFiles(mergeFiles, filesMoveDirectlyToCold, filesMoveDirectlyToHot,
        unCompactedFiles);
  }

  @SuppressWarnings("PMD.SimplifyBooleanReturns")
  private boolean isFilePresentInHotFs(HStoreFile file) {
    // The file's URI string is tested against the hbase.rootdir setting through
    // HotColdUtils.isChildPath.
    if (HotColdUtils.isChildPath(file.getPath().toUri().toString(), conf.get("hbase.rootdir"))) {
      return true;
    } else {
      return false;
    }
  }

  @SuppressWarnings("PMD.SimplifyBooleanReturns")
  private boolean isFilePresentInColdFs(HStoreFile file) {
    // Same test as isFilePresentInHotFs, against the hbase.cold.rootdir setting.
    if (HotColdUtils.isChildPath(file.getPath().toUri().toString(), conf.get("hbase.cold.rootdir"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Moves each file across tiers into tempDirectory. HOT reads from the cold filesystem and writes
   * to the hot one, and COLD does the reverse; both use HFileWriterReaderUtils.moveFile with the
   * shared HBaseFileSystemWrapper. Returned paths follow the input order.
   */
  private List<Path> moveFiles(StorageAccess sa, Path tempDirectory,
                               List<HStoreFile> files) throws IOException {
    switch (sa) {
      case HOT:
        List<Path> hotTempPaths = new ArrayList<>();
        for (HStoreFile hotFile : files) {
          Path hotTempPath = tempDirectory;
          // A parent directory whose name starts with storage_policy_ is kept under the temp dir.
          // Example: .../cf/storage_policy_X/f1 goes to <temp>/storage_policy_X/ followed by a
          // 32-character UUID with its dashes removed.
          if (hotFile.getPath().getParent().getName().startsWith("storage_policy_")) {
            hotTempPath = new Path(hotTempPath, hotFile.getPath().getParent().getName());
          }
          // Generate a temporary path so that file does not exists yet in final CF path
          hotTempPath = new Path(hotTempPath, UUID.randomUUID().toString().replaceAll("-", ""));
          HFileWriterReaderUtils.moveFile(hotFile.getPath(), StorageAccess.COLD, hotTempPath,
              StorageAccess.HOT, HBaseFileSystemWrapper.getInstance());
          hotTempPaths.add(hotTempPath);
        }
        return hotTempPaths;
      case COLD:
        List<Path> coldTempPaths = new ArrayList<>();
        for (HStoreFile coldFile : files) {
          Path coldTempPath = tempDirectory;
          if (coldFile.getPath().getParent().getName().startsWith("storage_policy_")) {
            coldTempPath = new Path(coldTempPath, coldFile.getPath().getParent().getName());
          }
          // Generate a temporary path so that file does not exists yet in final CF path
          coldTempPath = new Path(coldTempPath, UUID.randomUUID().toString().replaceAll("-", ""));
          HFileWriterReaderUtils.moveFile(coldFile.getPath(), StorageAccess.HOT, coldTempPath,
              StorageAccess.COLD, HBaseFileSystemWrapper.getInstance());
          coldTempPaths.add(coldTempPath);
        }
        return coldTempPaths;
      default:
        // Any other StorageAccess value fails the compaction with UnsupportedFileSystemException.
        throw new UnsupportedFileSystemException("move files is not supported for: " + sa);
    }
  }

  /**
   * Result of segregateFiles. The four lists do not overlap when each file sits under exactly one
   * root.
   */
  private static class SegregatedFiles {
    private List<HStoreFile> mergeFiles;
    private List<HStoreFile> filesMoveDirectlyToCold;
    private List<HStoreFile> filesMoveDirectlyToHot;
    private List<HStoreFile> unCompactedFiles;

    public SegregatedFiles(List<HStoreFile> mergeFiles,
                           List<HStoreFile> filesMoveDirectlyToCold,
                           List<HStoreFile> filesMoveDirectlyToHot,
                           List<HStoreFile> unCompactedFiles) {
      this.mergeFiles = mergeFiles;
      this.filesMoveDirectlyToCold = filesMoveDirectlyToCold;
      this.filesMoveDirectlyToHot = filesMoveDirectlyToHot;
      this.unCompactedFiles = unCompactedFiles;
    }

    public List<HStoreFile> getMergeFiles() {
      return mergeFiles;
    }

    public List<HStoreFile> getFilesMoveDirectlyToCold() {
      return filesMoveDirectlyToCold;
    }

    public List<HStoreFile> getFilesMoveDirectlyToHot() {
      return filesMoveDirectlyToHot;
    }

    public List<HStoreFile> getUnCompactedFiles() {
      return unCompactedFiles;
    }
  }

  /**
   * Output of segregateHotAndColdFiles, read by compactWithoutCommit: the first collection becomes
   * the request's file set, and filesNotCompacted is passed back to the caller.
   */
  protected static class CompactingFiles {
    /**
     * Files which are not moved directly to the other FS and go through the compaction.
     */
    private Collection<HStoreFile> unQualifiedFilesForDirectMovement;
    private List<Path> coldTempFiles;
    private List<Path> hotTempFiles;

    /**
     * Files which are left out of this compaction.
     */
    private List<HStoreFile> filesNotCompacted;

    public CompactingFiles(Collection<HStoreFile> unQualifiedFilesForDirectMovement,
                           List<Path> hotTempFiles, List<Path> coldTempFiles, List<HStoreFile> filesNotCompacted) {
      this.unQualifiedFilesForDirectMovement = unQualifiedFilesForDirectMovement;
      this.coldTempFiles = coldTempFiles;
      this.hotTempFiles = hotTempFiles;
      this.filesNotCompacted = filesNotCompacted;
    }

    public Collection<HStoreFile> getUnQualifiedFilesForDirectMovement() {
      return unQualifiedFilesForDirectMovement;
    }

    public List<Path> getColdTempFiles() {
      return coldTempFiles;
    }

    public List<Path> getHotTempFiles() {
      return hotTempFiles;
    }

    public List<HStoreFile> getFilesNotCompacted() {
      return filesNotCompacted;
    }
  }

  /**
   * Sink factory of a hot/cold compaction, which also picks the request's files to merge.
   */
  interface HotColdSinkFactory<S> extends CellSinkFactory<S> {
    /**
     * Default for requests that are not split by tier: every request file is merged, there are no
     * temp files, and nothing is left out.
     */
    default CompactingFiles segregateHotAndColdFiles(CompactionRequestImpl request)
        throws IOException {
      return new CompactingFiles(request.getFiles(), Collections.emptyList(),
          Collections.emptyList(), Collections.emptyList());
    }
  }

  /**
   * Runs the compaction of the files the sink factory picks, and hands back the writer with the
   * file details uncommitted, plus the files left out.
   */
  private <T extends AbstractMultiFileWriter> Pair<Pair<T, FileDetails>, Collection<HStoreFile>>
      compactWithoutCommit(CompactionRequestImpl request, InternalScannerFactory scannerFactory,
      HotColdSinkFactory<T> sinkFactory, ThroughputController throughputController, User user)
      throws IOException {
    // Segregation can move files, so it has to run before the request is narrowed and before any
    // scanner is opened.
    CompactingFiles files = sinkFactory.segregateHotAndColdFiles(request);
    // Replaces the request's file set with the files picked for merging.
    request.updateFiles(files.getUnQualifiedFilesForDirectMovement());
    List<Pair<T, FileDetails>> written = new ArrayList<>(1);
    // Throwaway compactor whose commitWriter only records the writer and file details and returns
    // no paths, so compact leaves the real commit to the caller.
    Compactor<T> compactor = new AbstractMultiOutputCompactor<T>(conf, store) {
      @Override
      protected List<Path> commitWriter(T writer, FileDetails fd, CompactionRequestImpl r) {
        written.add(Pair.newPair(writer, fd));
        return Collections.emptyList();
      }
    };
    compactor.compact(request, scannerFactory, sinkFactory, throughputController, user);
    // The store reads the progress of its engine's compactor, the delegate.
    delegate.progress = compactor.getProgress();
    // get(0) requires that compact reached commitWriter; the writer and details recorded there are
    // returned together with the files left out.
    return Pair.newPair(written.get(0), files.getFilesNotCompacted());
  }

  /**
   * One file per tier. Both tiers write into the region's temp dir (the only place
   * Compactor.createTmpWriter writes); the store moves the cold files under the cold root.
   */
  private CellSinkFactory<DefaultSingleFileWriter> getWriterFactory(
      CompactionRequestImpl request, StorageAccess sa) {
    // Each call creates a new DefaultSingleFileWriter and initialises it through initMultiWriter
    // with the scanner and file details.
    return (scanner, fd, shouldDropBehind) -> {
      DefaultSingleFileWriter writer = new DefaultSingleFileWriter();
      initMultiWriter(writer, scanner, fd, shouldDropBehind);
      return writer;
    };
  }

  private CellSinkFactory<StripeMultiFileWriter> getBoundaryMultiWriterFactory(
      CompactionRequestImpl request, StorageAccess sa, List<byte[]> targetBoundaries,
      byte[] majorRangeFromRow, byte[] majorRangeToRow) {
    return (scanner, fd, shouldDropBehind) -> {
      // A new BoundaryMultiWriter per call, using the store comparator with targetBoundaries and
      // the major row range.
      StripeMultiFileWriter writer = new StripeMultiFileWriter.BoundaryMultiWriter(
          store.getComparator(), targetBoundaries, majorRangeFromRow, majorRangeToRow);
      initMultiWriter(writer, scanner, fd, shouldDropBehind);
      return writer;
    };
  }

  private CellSinkFactory<StripeMultiFileWriter> getSizeMultiWriterFactory(
      CompactionRequestImpl request, StorageAccess sa, int targetCount, long targetSize,
      byte[] left, byte[] right) {
    return (scanner, fd, shouldDropBehind) -> {
      // A new SizeMultiWriter per call, using the store comparator with the target count, target
      // size and left/right rows.
      StripeMultiFileWriter writer = new StripeMultiFileWriter.SizeMultiWriter(
          store.getComparator(), targetCount, targetSize, left, right);
      initMultiWriter(writer, scanner, fd, shouldDropBehind);
      return writer;
    };
  }

  /**
   * Deletes are kept when only a row range of the store is compacted.
   */
  private InternalScannerFactory getScannerFactory(byte[] majorRangeFromRow,
      byte[] majorRangeToRow) {
    return new InternalScannerFactory() {
      @Override
      public ScanType getScanType(CompactionRequestImpl request) {
        // With no major range, the whole store is compacted and deletes can be dropped.
        return majorRangeFromRow == null ? ScanType.COMPACT_DROP_DELETES :
            ScanType.COMPACT_RETAIN_DELETES;
      }

      @Override
      public InternalScanner createScanner(ScanInfo scanInfo, List<StoreFileScanner> scanners,
          ScanType scanType, FileDetails fd, long smallestReadPoint) throws IOException {
        // With a range, the range-aware delegate overload is used, which takes no scanType; the
        // two rows are handed to it as dropDeletesFromRow and dropDeletesToRow.
        return majorRangeFromRow == null ?
            delegate.createScanner(store, scanInfo, scanners, scanType, smallestReadPoint,
                fd.earliestPutTs) :
            delegate.createScanner(store, scanInfo, scanners, smallestReadPoint,
                fd.earliestPutTs, majorRangeFromRow, majorRangeToRow);
      }
    };
  }

  /**
   * Reads the delegate's progress, which compactWithoutCommit overwrites with the progress of each
   * finished run.
   */
  public CompactionProgress getDelegateProgress() {
    return this.delegate.getProgress();
  }
}
