package org.apache.hadoop.hbase;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Which storage root a file-system call goes to: the hot root (hbase.rootdir), the cold root
 * (hbase.cold.rootdir) or both.
 */
@InterfaceAudience.Private
public enum StorageAccess {
  HOT,
  COLD,
  HOT_AND_COLD
}
