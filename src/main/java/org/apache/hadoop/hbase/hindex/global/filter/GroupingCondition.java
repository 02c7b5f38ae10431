package org.apache.hadoop.hbase.hindex.global.filter;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * specifies a pool of indexSpecifications, these index specifications can be grouped together
 * via AND, OR condition
 */
@InterfaceAudience.Private
public enum GroupingCondition {
  /**
   * AND requires every grouped index condition to hold, while OR needs any one of them.
   */
  AND, OR;
}
