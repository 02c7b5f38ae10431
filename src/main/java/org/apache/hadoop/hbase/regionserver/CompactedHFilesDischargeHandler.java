package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.executor.EventHandler;
import org.apache.hadoop.hbase.executor.EventType;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Event handler that handles the removal and archival of the compacted hfiles
 */
@InterfaceAudience.Private
public class CompactedHFilesDischargeHandler extends EventHandler {

  private HStore store;

  public CompactedHFilesDischargeHandler(Server server, EventType eventType, HStore store) {
    super(server, eventType);
    this.store = store;
  }

  @Override
  public void process() throws IOException {
    // One pass archives the compacted files of both storages: the store holds them in one list.
    store.closeAndArchiveCompactedFiles();
  }
}
