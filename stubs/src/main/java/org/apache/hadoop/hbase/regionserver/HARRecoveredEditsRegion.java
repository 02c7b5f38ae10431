// Stand-in for the modified HBase's region-open step that replays recovered edits from the Hadoop
// archives of a WAL split (stock 2.4 replays recovered.edits files only); set as
// hbase.hregion.impl.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.monitoring.MonitoredTask;
import org.apache.hadoop.hbase.util.CancelableProgressable;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.hbase.wal.HarFileCacheHelper;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.wal.WALSplitUtil;
import org.apache.hadoop.io.IOUtils;

/**
 * Stand-in for the modified HBase's region-open step that replays recovered edits from the Hadoop
 * archives of a WAL split (stock 2.4 replays recovered.edits files only); set as
 * hbase.hregion.impl. With hbase.wal.split.to.har on, the region's edits files in the archives of
 * the server that last hosted it (its hbase:meta location, still the old server while the region
 * opens) are put into its recovered.edits dir, where the stock replay applies and removes them.
 */
public class HARRecoveredEditsRegion extends HRegion {

  public HARRecoveredEditsRegion(Path tableDir, WAL wal, FileSystem fs, Configuration conf,
      RegionInfo regionInfo, TableDescriptor htd, RegionServerServices rsServices) {
    super(tableDir, wal, fs, conf, regionInfo, htd, rsServices);
  }

  @Override
  long replayRecoveredEditsIfAny(Map<byte[], Long> maxSeqIdInStores,
      CancelableProgressable reporter, MonitoredTask status) throws IOException {
    RegionServerServices rs = getRegionServerServices();
    if (HarFSUtils.isWalSplitToHAR(conf) && rs != null && !getRegionInfo().isMetaRegion()) {
      HRegionLocation last = MetaTableAccessor.getRegionLocation(rs.getConnection(), getRegionInfo());
      Path editsDir = WALSplitUtil.getRegionDirRecoveredEditsDir(getWALRegionDir());
      String suffix = HarFSUtils.getHARfileSuffix() + Path.SEPARATOR;
      for (Path edits : HarFSUtils.getSplitEditFilesSorted(conf,
          last == null ? null : last.getServerName(), getRegionFileSystem().getRegionDir())) {
        String path = edits.toString();
        int archiveEnd = path.indexOf(suffix) + suffix.length() - 1;
        try (FSDataInputStream in = HarFileCacheHelper.getInstance().getFileStreamFromCache(conf,
            path.substring(0, archiveEnd), path.substring(archiveEnd));
            FSDataOutputStream out = getWalFileSystem().create(new Path(editsDir, edits.getName()))) {
          IOUtils.copyBytes(in, out, 4096);
        }
      }
    }
    return super.replayRecoveredEditsIfAny(maxSeqIdInStores, reporter, status);
  }
}
