// Stand-in for the cold-aware store of the modified HBase (its HStore, StoreEngine and
// HRegionFileSystem members for cold files), which stock HBase 2.4 lacks.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.fs.HFileWriterReaderUtils;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionContext;
import org.apache.hadoop.hbase.regionserver.compactions.Compactor;
import org.apache.hadoop.hbase.regionserver.compactions.HotColdCompactor;
import org.apache.hadoop.hbase.regionserver.throttle.ThroughputController;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for the cold-aware store of the modified HBase (its HStore, StoreEngine and
 * HRegionFileSystem members for cold files), which stock HBase 2.4 lacks. A column family with a
 * cold boundary names it through its descriptor value hbase.hstore.engine.class. It runs the
 * project's HotColdCompactor for the family's compactions, moves the cold output under the cold
 * root (the store dir mirrored by HotColdUtils.toColdPath), and loads the family's cold files
 * when the store opens, so reads see both tiers.
 */
public class HotColdStoreEngine extends DefaultStoreEngine {
  private HotColdCompactor hotColdCompactor;
  private HStore store;
  private Configuration conf;

  @Override
  protected void createComponents(Configuration conf, HStore store, CellComparator comparator)
      throws IOException {
    super.createComponents(conf, store, comparator);
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    if (!wrapper.isHotColdEnabled()) {
      wrapper.reInit(conf);
    }
    this.store = store;
    this.conf = conf;
    if (HotColdUtils.getColumnFamilyColdBoundaryAsLong(store.getColumnFamilyDescriptor()) != null) {
      hotColdCompactor = new HotColdCompactor(conf, store, (Compactor) compactor);
      storeFileManager = new ColdFileManager(comparator, conf, compactionPolicy);
    }
  }

  @Override
  public CompactionContext createCompaction() {
    return hotColdCompactor == null ? super.createCompaction() : new HotColdCompactionContext();
  }

  private Path coldStoreDir() {
    return HotColdUtils.toColdPath(
        store.getRegionFileSystem().getStoreDir(store.getColumnFamilyName()), conf);
  }

  private HStoreFile openColdFile(Path path) throws IOException {
    FileSystem coldFs = HBaseFileSystemWrapper.getInstance().getColdFileSystem();
    HStoreFile file = new HStoreFile(new StoreFileInfo(conf, coldFs, path, true),
        store.getColumnFamilyDescriptor().getBloomFilterType(), store.getCacheConfig());
    file.initReader();
    return file;
  }

  /**
   * Moves the cold output of a compaction from the region's temp dir under the cold root and
   * opens it; an empty cold file is dropped.
   */
  private List<HStoreFile> commitColdFiles(List<Path> tmpPaths) throws IOException {
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    List<HStoreFile> files = new ArrayList<>();
    for (Path tmp : tmpPaths) {
      Path dst = new Path(coldStoreDir(), tmp.getName());
      HFileWriterReaderUtils.moveFile(tmp, StorageAccess.HOT, dst, StorageAccess.COLD, wrapper);
      wrapper.delete(StorageAccess.HOT, tmp, false);
      HStoreFile file = openColdFile(dst);
      if (file.getReader().getEntries() > 0) {
        files.add(file);
      } else {
        file.closeStoreFile(true);
        wrapper.delete(StorageAccess.COLD, dst, false);
      }
    }
    return files;
  }

  private class HotColdCompactionContext extends CompactionContext {
    @Override
    public List<HStoreFile> preSelect(List<HStoreFile> filesCompacting) {
      return compactionPolicy.preSelectCompactionForCoprocessor(
          storeFileManager.getStorefiles(), filesCompacting);
    }

    @Override
    public boolean select(List<HStoreFile> filesCompacting, boolean isUserCompaction,
        boolean mayUseOffPeak, boolean forceMajor) throws IOException {
      request = compactionPolicy.selectCompaction(storeFileManager.getStorefiles(),
          filesCompacting, isUserCompaction, mayUseOffPeak, forceMajor);
      return request != null;
    }

    /**
     * Returns the hot files for the store to commit; the cold ones wait in the file manager for
     * the store's replacement of the compacted files.
     */
    @Override
    public List<Path> compact(ThroughputController throughputController, User user)
        throws IOException {
      Collection<HStoreFile> compacted = request.getFiles();
      Pair<Pair<List<Path>, List<Path>>, Collection<HStoreFile>> result =
          hotColdCompactor.compact(request, throughputController, user);
      ((ColdFileManager) storeFileManager).pending.put(new HashSet<>(compacted),
          Pair.newPair(commitColdFiles(result.getFirst().getSecond()), result.getSecond()));
      return result.getFirst().getFirst();
    }
  }

  private class ColdFileManager extends DefaultStoreFileManager {
    private final Map<Set<HStoreFile>, Pair<List<HStoreFile>, Collection<HStoreFile>>>
        pending = new ConcurrentHashMap<>();

    ColdFileManager(CellComparator comparator, Configuration conf,
        org.apache.hadoop.hbase.regionserver.compactions.RatioBasedCompactionPolicy policy) {
      super(comparator, StoreFileComparators.SEQ_ID, conf, policy.getConf());
    }

    @Override
    public void loadFiles(List<HStoreFile> storeFiles) {
      List<HStoreFile> files = new ArrayList<>(storeFiles);
      try {
        FileSystem coldFs = HBaseFileSystemWrapper.getInstance().getColdFileSystem();
        if (coldFs.exists(coldStoreDir())) {
          for (FileStatus status : coldFs.listStatus(coldStoreDir())) {
            if (status.isFile()) {
              files.add(openColdFile(status.getPath()));
            }
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      super.loadFiles(files);
    }

    @Override
    public void addCompactionResults(Collection<HStoreFile> compacted,
        Collection<HStoreFile> results) {
      Pair<List<HStoreFile>, Collection<HStoreFile>> cold = pending.remove(new HashSet<>(compacted));
      if (cold == null) {
        super.addCompactionResults(compacted, results);
        return;
      }
      List<HStoreFile> all = new ArrayList<>(results);
      all.addAll(cold.getFirst());
      super.addCompactionResults(compacted.stream().filter(f -> !cold.getSecond().contains(f))
          .collect(Collectors.toList()), all);
    }
  }
}
