package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.NavigableMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 可复制区域切分策略
@InterfaceAudience.Private
public class ReplicationRegionSplitPolicy extends RegionSplitPolicy {

  private static final Logger LOG = LoggerFactory.getLogger(ReplicationRegionSplitPolicy.class);

  // 区域切分策略代理
  private RegionSplitPolicy delegate;

  private TableDescriptor htd;

  /**
   * Splitting happens only when a delegate exists and replication is active for this region;
   * otherwise the delegate's own decision is ignored.
   */
  @Override
  protected boolean shouldSplit() {
    // 代理、region、复制可用
    if (delegate == null || region == null || !isReplicationEnabled()) {
      return false;
    }
    // 使用代理判断
    return delegate.shouldSplit();
  }

  @Override
  protected void configureForRegion(HRegion region) {
    this.region = region;
    setTableDescriptor(region.getTableDescriptor());
    try {
      // 初始化代理
      if (this.delegate == null) {
        initDelegate();
      }
      delegate.configureForRegion(region);
    } catch (IOException ioe) {
      // A failed delegate load is logged, not thrown, so delegate stays null and every split check
      // below returns false or null.
      LOG.error("ConfigureForRegion failed because of initDelegate failed.", ioe);
    }
  }

  @Override
  protected boolean canSplit() {
    return this.delegate != null && this.delegate.canSplit();
  }

  @Override
  protected byte[] getSplitPoint() {
    return this.delegate == null ? null : this.delegate.getSplitPoint();
  }

  // 判断是否跳过 storeFile 范围检查
  @Override
  protected boolean skipStoreFileRangeCheck(String familyName) {
    return this.delegate != null && this.delegate.skipStoreFileRangeCheck(familyName);
  }

  public void setTableDescriptor(TableDescriptor htd) {
    this.htd = htd;
  }

  // 复制是否可用
  private boolean isReplicationEnabled() {

    // The casts assume the region is hosted by an HRegionServer; other RegionServerServices
    // implementations fail with ClassCastException here.
    HRegionServer rs = (HRegionServer) region.getRegionServerServices();
    NavigableMap<byte[], Integer> replicationScope = region.getReplicationScope();

    // If sources size > 0 ,it means replication peer exists.
    // If the one column that belongs to the current region has the replication scope 1 , we should
    // return true.
    // If we have replication peer,but the replication scope for all the region column is 0,we
    // should also return false.
    return rs.getReplicationSourceService().getReplicationManager().getSources().size() > 0
        && replicationScope.containsValue(HConstants.REPLICATION_SCOPE_GLOBAL);
  }

  private void initDelegate() throws IOException {

    Configuration conf = getConf();
    // Falls back to ConstantSizeRegionSplitPolicy when no policy class is configured.
    String className = conf.get(HConstants.HBASE_REGION_SPLIT_POLICY_KEY,
      ConstantSizeRegionSplitPolicy.class.getName());
    // Set as the global policy, it must not delegate to itself.
    if (className.equals(ReplicationRegionSplitPolicy.class.getName())) {
      className = ConstantSizeRegionSplitPolicy.class.getName();
    }
    try {
      Class<? extends RegionSplitPolicy> clazz =
          Class.forName(className).asSubclass(RegionSplitPolicy.class);
      delegate = ReflectionUtils.newInstance(clazz, getConf());
    } catch (ClassCastException | ClassNotFoundException e) {
      // The message reads the table name from htd, which configureForRegion sets first.
      throw new IOException("Unable to load configured region delegate split policy '" + className +
          "' for table '" + htd.getTableName() + "'", e);
    }
  }
}
