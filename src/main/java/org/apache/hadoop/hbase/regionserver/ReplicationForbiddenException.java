/*
 * Defines a checked HBase I/O exception for forbidden replication, carrying only the given
 * message.
 */
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.hbase.HBaseIOException;
import org.apache.yetus.audience.InterfaceAudience;

/// 不允许复制异常
@InterfaceAudience.Public
public class ReplicationForbiddenException extends HBaseIOException {

  public ReplicationForbiddenException(String message) {
    super(message);
  }
}
