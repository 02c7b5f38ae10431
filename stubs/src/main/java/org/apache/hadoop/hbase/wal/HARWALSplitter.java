// Stand-in for the modified HBase's WAL splitter (stock 2.4 has no key to pick another output
// sink): with hbase.wal.split.to.har on, a non-meta WAL is split through RecoveredHARsOutputSink,
// its entries all kept in memory and its recovered edits written into in-memory WAL writers.
package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.regionserver.RegionServerServices;
import org.apache.hadoop.hbase.regionserver.wal.ProtobufLogWriter;
import org.apache.hadoop.hbase.util.CancelableProgressable;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HarFSUtils;

/**
 * Stand-in for the modified HBase's WAL splitter (stock 2.4 has no key to pick another output
 * sink): with hbase.wal.split.to.har on, a non-meta WAL is split through RecoveredHARsOutputSink,
 * its entries all kept in memory and its recovered edits written into in-memory WAL writers.
 * Called like WALSplitter.splitLogFile by the split worker.
 */
public class HARWALSplitter extends WALSplitter {

  HARWALSplitter(WALFactory factory, Configuration conf, Path walRootDir, FileSystem walFS,
      Path rootDir, FileSystem rootFS, RegionServerServices rsServices) {
    super(factory, keepAllInMemory(conf), walRootDir, walFS, rootDir, rootFS, null, null,
        rsServices);
  }

  /** @return true when the WAL is split completely */
  public static boolean splitLogFile(Path walDir, FileStatus logfile, FileSystem walFS,
      Configuration conf, CancelableProgressable reporter, WALFactory factory,
      RegionServerServices rsServices) throws IOException {
    Path rootDir = CommonFSUtils.getRootDir(conf);
    return new HARWALSplitter(factory, conf, walDir, walFS, rootDir,
        rootDir.getFileSystem(conf), rsServices).splitWAL(logfile, reporter).isFinished();
  }

  // Bounded entry buffers with no bound never hand entries to writer threads: the HAR sink
  // writes them all when it closes.
  private static Configuration keepAllInMemory(Configuration conf) {
    Configuration c = HBaseConfiguration.create(conf);
    if (HarFSUtils.isWalSplitToHAR(c)) {
      c.setBoolean(SPLIT_WRITER_CREATION_BOUNDED, true);
      c.setLong(SPLIT_WAL_BUFFER_SIZE, Long.MAX_VALUE);
    }
    return c;
  }

  @Override
  protected WAL.Reader getReader(FileStatus file, boolean skipErrors,
      CancelableProgressable reporter) throws IOException, CorruptedLogFileException {
    // called after the stock sink is made and before its writer threads start
    if (HarFSUtils.canSplitWalToHAR(conf, AbstractFSWALProvider.isMetaFile(file.getPath()))) {
      outputSink = new RecoveredHARsOutputSink(this, new PipelineController(),
          outputSink.entryBuffers, 1);
    }
    return super.getReader(file, skipErrors, reporter);
  }

  @Override
  SplitWALResult splitWAL(FileStatus wal, CancelableProgressable reporter) throws IOException {
    try {
      return super.splitWAL(wal, reporter);
    } finally {
      if (outputSink instanceof RecoveredHARsOutputSink) {
        outputSink.finishWriterThreads(false);
      }
    }
  }

  @Override
  protected WALProvider.Writer createWriter(Path logfile) throws IOException {
    if (!(outputSink instanceof RecoveredHARsOutputSink)) {
      return super.createWriter(logfile);
    }
    ProtobufLogWriter writer = new ProtobufLogWriter() {
      @Override
      protected void initOutput(FileSystem fs, Path path, boolean overwritable, int bufferSize,
          short replication, long blockSize) {
        // Recovered edits go into a byte buffer that is never read or flushed to a file, so
        // nothing reaches walFS. Stock WALSplitter instead creates each recovered edits file on
        // the file system.
        this.output = new FSDataOutputStream(new ByteArrayOutputStream(), null);
      }

      @Override
      protected String getWriterClassName() {
        return ProtobufLogWriter.class.getSimpleName();
      }
    };
    try {
      writer.init(walFS, logfile, conf, true, CommonFSUtils.getDefaultBlockSize(walFS, logfile));
    } catch (CommonFSUtils.StreamLacksCapabilityException e) {
      throw new IOException(e);
    }
    return writer;
  }
}
