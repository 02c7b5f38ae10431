package org.apache.hadoop.hbase.hindex.global.common;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * State of a global index, stored as one byte in the index meta table.
 */
@InterfaceAudience.Private
public enum IndexState {
  /**
   * These bytes are stored. Keep them fixed and distinct, since get returns the first match.
   */
  ACTIVE((byte) 0),
  UNUSABLE((byte) 1);

  private final byte state;

  IndexState(byte state) {
    this.state = state;
  }

  public byte getState() {
    return state;
  }

  /**
   * @return the state stored as the given byte, or null for an unknown byte
   */
  public static IndexState get(byte state) {
    for (IndexState indexState : values()) {
      if (indexState.state == state) {
        return indexState;
      }
    }
    return null;
  }
}
