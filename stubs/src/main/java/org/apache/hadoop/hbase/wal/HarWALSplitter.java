package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.regionserver.wal.ProtobufLogWriter;
import org.apache.hadoop.hbase.util.CancelableProgressable;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HarFSUtils;

/**
 * Stand-in for the WAL splitter of the modified HBase, which stock HBase 2.4 cannot be told to
 * use: with hbase.wal.split.to.har on and a WAL that is not a meta WAL, it splits through the
 * project's RecoveredHARsOutputSink, keeps every entry buffered until the sink closes, and gives
 * the sink in-memory recovered-edits writers. Other WALs split as in stock HBase.
 */
public class HarWALSplitter extends WALSplitter {
  private boolean toHar;

  HarWALSplitter(WALFactory factory, Configuration conf, Path walRootDir, FileSystem walFS,
      Path rootDir, FileSystem rootFS) {
    super(factory, bounded(conf), walRootDir, walFS, rootDir, rootFS);
  }

  /**
   * Splits one WAL of a dead server (a file under its "-splitting" WAL dir).
   */
  public static boolean splitLogFile(FileStatus wal, Configuration conf, WALFactory factory,
      CancelableProgressable reporter) throws IOException {
    return new HarWALSplitter(factory, conf, CommonFSUtils.getWALRootDir(conf),
        CommonFSUtils.getWALFileSystem(conf), CommonFSUtils.getRootDir(conf),
        CommonFSUtils.getRootDirFileSystem(conf)).splitWAL(wal, reporter).isFinished();
  }

  /**
   * Splits the WAL files given as arguments, with the HBase configuration on the classpath.
   */
  public static void main(String[] args) throws IOException {
    Configuration conf = HBaseConfiguration.create();
    WALFactory factory = new WALFactory(conf, HarWALSplitter.class.getSimpleName());
    for (String wal : args) {
      Path path = new Path(wal);
      System.out.println(wal + " split: " + splitLogFile(
          path.getFileSystem(conf).getFileStatus(path), conf, factory, null));
    }
  }

  /**
   * Entries must stay in the buffers until the HAR sink closes.
   */
  private static Configuration bounded(Configuration conf) {
    Configuration c = new Configuration(conf);
    c.setBoolean(SPLIT_WRITER_CREATION_BOUNDED, true);
    return c;
  }

  /**
   * Called after the splitter made its sink and before it starts the sink's writers.
   */
  @Override
  protected WAL.Reader getReader(FileStatus file, boolean skipErrors,
      CancelableProgressable reporter) throws IOException, CorruptedLogFileException {
    toHar = HarFSUtils.canSplitWalToHAR(conf, AbstractFSWALProvider.isMetaFile(file.getPath()));
    if (toHar) {
      outputSink = new RecoveredHARsOutputSink(this, new PipelineController(),
          outputSink.entryBuffers, outputSink.numThreads);
    }
    return super.getReader(file, skipErrors, reporter);
  }

  @Override
  protected WALProvider.Writer createWriter(Path logfile) throws IOException {
    if (!toHar) {
      return super.createWriter(logfile);
    }
    ProtobufLogWriter writer = new ProtobufLogWriter() {
      @Override
      protected void initOutput(FileSystem fs, Path path, boolean overwritable, int bufferSize,
          short replication, long blockSize) {
        this.output = new FSDataOutputStream(new ByteArrayOutputStream(), null);
      }

      @Override
      protected String getWriterClassName() {
        return ProtobufLogWriter.class.getSimpleName();
      }
    };
    try {
      writer.init(rootFS, logfile, conf, true, CommonFSUtils.getDefaultBlockSize(rootFS, logfile));
    } catch (CommonFSUtils.StreamLacksCapabilityException e) {
      throw new IOException(e);
    }
    return writer;
  }
}
