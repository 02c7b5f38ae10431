/*
 * String names of scan modes: default, hot-only and cold-hot merge, each equal to its constant's
 * name.
 */
package org.apache.hadoop.hbase.client;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * HBaseApi中静态变量的定义
 */
@InterfaceAudience.Public
public final class HBaseConstants {

  public static final String DEFAULT = "DEFAULT";
  public static final String HOT_ONLY = "HOT_ONLY";
  public static final String COLD_HOT_MERGE = "COLD_HOT_MERGE";
}
