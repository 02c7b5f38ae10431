// Stand-in for the public FavoredNodesPlan.removeFavoredNodes(RegionInfo) of the modified HBase
// that AZManager calls: HBase 2.4.13 keeps that method package-private, so this class in the same
// package hands the call on.
package org.apache.hadoop.hbase.favored;

import java.util.List;

import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.RegionInfo;

/**
 * Stand-in for the public FavoredNodesPlan.removeFavoredNodes(RegionInfo) of the modified HBase
 * that AZManager calls: HBase 2.4.13 keeps that method package-private, so this class in the same
 * package hands the call on.
 */
public final class FavoredNodesPlanAccess {
  private FavoredNodesPlanAccess() {
  }

  public static List<ServerName> removeFavoredNodes(FavoredNodesPlan plan, RegionInfo region) {
    return plan.removeFavoredNodes(region);
  }
}
