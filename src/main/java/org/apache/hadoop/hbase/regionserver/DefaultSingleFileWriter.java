/*
 * Routes every appended cell to a single store file writer created from the factory during init.
 * It reports that writer through writers() as a list of at most one element, so init must run
 * before append.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

import org.apache.hadoop.hbase.Cell;
import org.apache.hbase.thirdparty.com.google.common.collect.ImmutableList;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link AbstractMultiFileWriter}.
 */
@InterfaceAudience.Private
public class DefaultSingleFileWriter extends AbstractMultiFileWriter {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultSingleFileWriter.class);

  private StoreFileWriter writer = null;

  @Override
  public void init(StoreScanner sourceScanner, AbstractMultiFileWriter.WriterFactory factory) {
    super.init(sourceScanner, factory);
    try {
      // A repeated init keeps the existing writer instead of opening a second file.
      if (this.writer == null) {
        this.writer = writerFactory.createWriter();
      }
    } catch (IOException io) {
      // init cannot throw IOException, so a creation failure ends the caller's write with its
      // cause instead of leaving the writer null.
      LOG.error("Failed to create storeFile writer", io);
      throw new UncheckedIOException(io);
    }
  }

  @Override
  protected Collection<StoreFileWriter> writers() {
    // Before init, or if creation failed, this yields an empty list.
    if (writer != null)
      return ImmutableList.of(writer);
    else
      return ImmutableList.of();
  }

  @Override
  public void append(Cell cell) throws IOException {
    // Requires a successful init, since writer is only assigned there.
    writer.append(cell);
  }
}
