// Stand-in for the hot/cold parts of the modified HBase master and region server, reached through
// coprocessor hooks (conf/hbase-site.xml): the master schedules the project's
// ColdBoundaryStateClearanceChore and passes each table modification through
// HotColdUtils.getTableDescriptorWithColdBoundaryStateChanges; the region server reads the scan
// scope (attribute _scanscope_) and limits a hot-only or cold-only scan to the cells on that side
// of each family's cold boundary.
package org.apache.hadoop.hbase;

import java.io.IOException;
import java.util.Optional;

import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScanScope;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.coprocessor.CoreCoprocessor;
import org.apache.hadoop.hbase.coprocessor.HasMasterServices;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessor;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.MasterObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.master.chore.ColdBoundaryStateClearanceChore;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.HotColdUtils;

/**
 * Stand-in for the hot/cold parts of the modified HBase master and region server, reached
 * through coprocessor hooks (conf/hbase-site.xml): the master schedules the project's
 * ColdBoundaryStateClearanceChore and passes each table modification through
 * HotColdUtils.getTableDescriptorWithColdBoundaryStateChanges; the region server reads the
 * scan scope (attribute _scanscope_) and limits a hot-only or cold-only scan to the cells on
 * that side of each family's cold boundary.
 */
@CoreCoprocessor
public class HotColdObserver implements MasterCoprocessor, MasterObserver, RegionCoprocessor,
    RegionObserver {

  @Override
  public void start(CoprocessorEnvironment env) throws IOException {
    if (!HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      HBaseFileSystemWrapper.getInstance().reInit(env.getConfiguration());
    }
  }

  @Override
  public Optional<MasterObserver> getMasterObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<RegionObserver> getRegionObserver() {
    return Optional.of(this);
  }

  @Override
  public void postStartMaster(ObserverContext<MasterCoprocessorEnvironment> ctx) {
    MasterServices master = ((HasMasterServices) ctx.getEnvironment()).getMasterServices();
    master.getChoreService().scheduleChore(new ColdBoundaryStateClearanceChore(master));
  }

  @Override
  public TableDescriptor preModifyTable(ObserverContext<MasterCoprocessorEnvironment> ctx,
      TableName tableName, TableDescriptor currentDescriptor, TableDescriptor newDescriptor) {
    return HotColdUtils.getTableDescriptorWithColdBoundaryStateChanges(currentDescriptor,
        newDescriptor);
  }

  @Override
  public void preScannerOpen(ObserverContext<RegionCoprocessorEnvironment> ctx, Scan scan) {
    byte[] scope = scan.getAttribute("_scanscope_");
    if (scope == null || ScanScope.fromBytes(scope) == ScanScope.DEFAULT_SCAN) {
      return;
    }
    boolean hotOnly = ScanScope.fromBytes(scope) == ScanScope.HOT_ONLY_SCAN;
    long now = EnvironmentEdgeManager.currentTime();
    for (ColumnFamilyDescriptor cfd : ctx.getEnvironment().getRegion().getTableDescriptor()
        .getColumnFamilies()) {
      Long boundary = HotColdUtils.getColumnFamilyColdBoundaryAsLong(cfd);
      // A cell is cold when now - timestamp > boundary; a family without a boundary is all hot.
      long coldBefore = boundary == null ? 0 :
          Math.max(0, now - HotColdUtils.getColdBoundaryInMillis(boundary));
      if (hotOnly) {
        scan.setColumnFamilyTimeRange(cfd.getName(), coldBefore, Long.MAX_VALUE);
      } else {
        scan.setColumnFamilyTimeRange(cfd.getName(), 0, coldBefore);
      }
    }
  }
}
