package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.RawCellBuilder;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.metrics.MetricRegistry;
import org.apache.hadoop.hbase.regionserver.OnlineRegions;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionServerServices;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.yetus.audience.InterfaceStability;

/**
 * Coprocessor environment state for a region.
 */
@InterfaceAudience.LimitedPrivate("Coprocesssor")
@InterfaceStability.Evolving
public interface RegionCoprocessorEnvironment extends CoprocessorEnvironment<RegionCoprocessor> {

  /**
   * Gets the region associated with this coprocessor.
   */
  Region getRegion();

  /**
   * Returns region information for the region this coprocessor is running on
   */
  RegionInfo getRegionInfo();

  /**
   * Returns the regions online on the hosting RegionServer.
   */
  OnlineRegions getOnlineRegions();

  /**
   * Returns a concurrent map of shared data.
   */
  ConcurrentMap<String, Object> getSharedData();

  /** Returns the hosting region server's ServerName */
  ServerName getServerName();

  /** Returns the {@link Connection} instance to get access regions of other tables. */
  Connection getConnection();

  /**
   * Creates a new connection which can be used to create Table instances.
   * @param conf configuration
   * @return Connection created
   * @throws IOException if creating the connection fails
   */
  Connection createConnection(Configuration conf) throws IOException;

  /**
   * Returns a MetricRegistry that can be used to track metrics at the region server level.
   */
  MetricRegistry getMetricRegistryForRegionServer();

  /** Returns an instance of cell builder */
  RawCellBuilder getCellBuilder();

  /**
   * Gives direct access to the hosting region server's services, a wider surface than the narrower
   * accessors above such as getOnlineRegions and getConnection. HBase's own environments don't
   * declare it, so it is answered here from the core coprocessors' environment, else null.
   */
  default RegionServerServices getRSServices() {
    return this instanceof HasRegionServerServices
      ? ((HasRegionServerServices) this).getRegionServerServices() : null;
  }
}
