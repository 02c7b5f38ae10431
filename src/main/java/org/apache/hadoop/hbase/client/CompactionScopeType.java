/*
 * Lists the scopes a compaction can cover: hot, cold or all.
 */
package org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * 定义可选的 Compaction 范围(冷，热，全)
 */
@InterfaceAudience.Public
public enum CompactionScopeType {
  HOT(0),
  COLD(1),
  ALL(2);

  CompactionScopeType(int value) {
  }
}
