package org.apache.hadoop.hbase.wal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Lays recovered-edits contents out as a Hadoop archive (version 3) that HarFileSystem reads:
 * one part file with the contents, an _index line per directory and file, and a _masterindex
 * covering the whole index.
 */
@InterfaceAudience.Private
class HArchiveRecoveredEditsWriter {
  private final Configuration conf;
  private final FileStatus walBeingSplit;

  HArchiveRecoveredEditsWriter(Configuration conf, FileStatus walBeingSplit) {
    this.conf = conf;
    this.walBeingSplit = walBeingSplit;
  }

  /**
   * @param harDir existing directory of the archive, its name ending in .har
   * @param relPathToBytes contents by their path inside the archive, each under rootInHar
   * @return true when the archive is written
   */
  boolean createHarFileFromMap(String harDir, Map<String, byte[]> relPathToBytes, String rootInHar)
      throws IOException {
    Path dir = new Path(harDir);
    FileSystem fs = dir.getFileSystem(conf);
    String props = encode(walBeingSplit.getModificationTime() + " 420 "
        + walBeingSplit.getOwner() + " " + walBeingSplit.getGroup());
    // Directory -> names of its children, from the archive root down to every file.
    Map<String, TreeSet<String>> dirs = new TreeMap<>();
    dirs.put(Path.SEPARATOR, new TreeSet<>());
    StringBuilder index = new StringBuilder();
    long offset = 0;
    try (FSDataOutputStream part = fs.create(new Path(dir, "part-0"))) {
      for (Map.Entry<String, byte[]> file : new TreeMap<>(relPathToBytes).entrySet()) {
        if (!file.getKey().startsWith(rootInHar)) {
          continue;
        }
        part.write(file.getValue());
        index.append(encode(file.getKey())).append(" file part-0 ").append(offset).append(' ')
            .append(file.getValue().length).append(' ').append(props).append('\n');
        offset += file.getValue().length;
        for (Path p = new Path(file.getKey()); p.getParent() != null; p = p.getParent()) {
          dirs.computeIfAbsent(p.getParent().toString(), k -> new TreeSet<>()).add(p.getName());
        }
      }
    }
    for (Map.Entry<String, TreeSet<String>> d : dirs.entrySet()) {
      index.append(encode(d.getKey())).append(" dir ").append(props).append(" 0 0");
      for (String child : d.getValue()) {
        index.append(' ').append(encode(child));
      }
      index.append('\n');
    }
    byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
    try (FSDataOutputStream out = fs.create(new Path(dir, "_index"))) {
      out.write(indexBytes);
    }
    try (FSDataOutputStream out = fs.create(new Path(dir, "_masterindex"))) {
      out.write(("3\n0 " + Integer.MAX_VALUE + " 0 " + indexBytes.length + "\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    return true;
  }

  private static String encode(String s) throws UnsupportedEncodingException {
    return URLEncoder.encode(s, "UTF-8");
  }
}
