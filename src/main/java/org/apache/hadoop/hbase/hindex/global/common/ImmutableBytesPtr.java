package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Pointer to a byte array, used as an index or data row key.
 */
@InterfaceAudience.Private
public class ImmutableBytesPtr extends ImmutableBytesWritable {

  public ImmutableBytesPtr(byte[] bytes) {
    // Equality and hashing come from ImmutableBytesWritable and go by the bytes' content.
    super(bytes);
  }
}
