package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Writer of a tiered compaction: one writer per tier, each cell routed by its age. A cell older
 * than the cold boundary (now - timestamp > boundary) goes to the cold writer, any other to the
 * hot writer.
 */
@InterfaceAudience.Private
public class HotColdMultiFileWriter extends AbstractMultiFileWriter {
  private final AbstractMultiFileWriter hotWriter;
  private final AbstractMultiFileWriter coldWriter;
  private final long coldBoundary;
  /**
   * Fixed when the writer is created, so no cell changes tier during a long compaction.
   */
  private final long now = EnvironmentEdgeManager.currentTime();

  public HotColdMultiFileWriter(AbstractMultiFileWriter hotWriter,
      AbstractMultiFileWriter coldWriter, long coldBoundary) {
    this.hotWriter = hotWriter;
    this.coldWriter = coldWriter;
    this.coldBoundary = coldBoundary;
  }

  @Override
  public void append(Cell cell) throws IOException {
    // Example: now 1000, boundary 300. Timestamp 600 (age 400) goes cold; 700 (age exactly 300)
    // stays hot. Future timestamps have negative age and stay hot.
    if (now - cell.getTimestamp() > coldBoundary) {
      coldWriter.append(cell);
    } else {
      hotWriter.append(cell);
    }
  }

  @Override
  protected Collection<StoreFileWriter> writers() {
    // Hot writers come first, then cold.
    List<StoreFileWriter> writers = new ArrayList<>(hotWriter.writers());
    writers.addAll(coldWriter.writers());
    return writers;
  }

  @Override
  public void beforeShipped() throws IOException {
    hotWriter.beforeShipped();
    coldWriter.beforeShipped();
  }

  /**
   * Paths of the hot files and of the cold files, after commitWriters.
   */
  public Pair<List<Path>, List<Path>> getCommitFilePaths() {
    return Pair.newPair(paths(hotWriter), paths(coldWriter));
  }

  private static List<Path> paths(AbstractMultiFileWriter writer) {
    return writer.writers().stream().map(StoreFileWriter::getPath).collect(Collectors.toList());
  }

  public List<Path> abortHotWriter() {
    return hotWriter.abortWriters();
  }

  public List<Path> abortColdWriter() {
    return coldWriter.abortWriters();
  }
}
