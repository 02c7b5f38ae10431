package org.apache.hadoop.hbase.master.balancer;

import org.apache.hadoop.hbase.master.LoadBalancer;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public interface AZGroupableBalancer extends LoadBalancer {
  /**
   * Configuration key naming the balancer class used for grouping regions by availability zone.
   */
  String HBASE_AZ_GROUPLOADBALANCER_CLASS = "hbase.az.grouploadbalancer.class";

  /**
   * @return the balancer that balances the regions inside each availability zone
   */
  LoadBalancer getInternalBalancer();
}
