package org.apache.hadoop.hbase;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * How a region was split: in two, or into several children at once. The ordinal is stored, so the
 * order of the constants is fixed.
 */
@InterfaceAudience.Private
public enum SplitType {
  /**
   * Add new constants after MULTI_SPLIT only, so stored ordinals keep their meaning.
   */
  NORMAL_SPLIT,
  MULTI_SPLIT
}
