package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.StorageAccess;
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
	// Archives compacted files of the HOT storage first, then COLD; an IOException from the HOT
	// pass skips the COLD pass.
	store.closeAndArchiveCompactedFiles(StorageAccess.HOT);
    store.closeAndArchiveCompactedFiles(StorageAccess.COLD);
  }
}
