/*
 * Copies a file's bytes from one storage tier to another through HBaseFileSystemWrapper, checking
 * that the source exists and then streaming its data into a newly created destination in
 * fixed-size chunks.
 */
package org.apache.hadoop.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class HFileWriterReaderUtils {
  private static final int BUFFER_SIZE = 4096;

  /**
   * Copies the content of inputFile to outputFile; the input file itself is not removed.
   */
  public static void moveFile(Path inputFile, StorageAccess inputFileSa, Path outputFile,
                              StorageAccess outputFileSa, HBaseFileSystemWrapper wrapper)
      throws IOException {
    // The check runs on the source tier, so a COLD argument on a wrapper without hot/cold throws
    // IllegalStateException before any stream opens.
    if (!wrapper.exists(inputFileSa, inputFile)) {
      throw new IOException("input file: " + inputFile + " doesn't exists");
    }
    byte[] buffer = new byte[BUFFER_SIZE];
    try (FSDataOutputStream outputStream = wrapper.create(outputFileSa, outputFile)) {
      try (FSDataInputStream inputStream = wrapper.open(inputFileSa, inputFile)) {
        int bytesLength = 0;
        // The loop stops when read returns -1 at end of stream. Each pass writes only the bytes
        // just read, so a 4196-byte file is copied as one 4096-byte chunk and one 100-byte chunk.
        while ((bytesLength = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, bytesLength);
        }
      }
    }
  }
}
