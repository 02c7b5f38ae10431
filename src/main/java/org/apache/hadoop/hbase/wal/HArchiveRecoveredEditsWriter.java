package org.apache.hadoop.hbase.wal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes recovered edits held in memory as a Hadoop archive (index version 3) that HarFileSystem
 * reads: one part file with all contents, an _index with a line for every directory and file, and a
 * _masterindex over the index. Entries take the time, permission and owner of the split WAL.
 */
@InterfaceAudience.Private
class HArchiveRecoveredEditsWriter {

  private static final Logger LOG = LoggerFactory.getLogger(HArchiveRecoveredEditsWriter.class);
  private static final String VERSION = "3";
  private static final String PART_FILE = "part-0";
  private final Configuration conf;
  private final FileStatus walBeingSplit;

  HArchiveRecoveredEditsWriter(Configuration conf, FileStatus walBeingSplit) {
    this.conf = conf;
    this.walBeingSplit = walBeingSplit;
  }

  /**
   * @param harDir existing directory of the archive, its name ending in the HAR suffix
   * @param editFiles path inside the archive (e.g. /data/ns/table/region/recovered.edits/seqid) to
   *          file content
   * @param topDir archive directory that holds the files
   * @return true when the archive is written
   */
  boolean createHarFileFromMap(String harDir, Map<String, byte[]> editFiles, String topDir)
      throws IOException {
    // Owner, group and the encoded properties all go into the space-separated _index lines, so
    // every value written there is URL-encoded first.
    Path dir = new Path(harDir);
    FileSystem fs = dir.getFileSystem(conf);
    // The four properties are encoded once more as a whole so they form a single field without
    // spaces. Owner and group are encoded on their own first, so a space inside either one stays
    // distinct from the separators after the outer decode.
    String props = encode(walBeingSplit.getModificationTime() + " "
        + walBeingSplit.getPermission().toShort() + " " + encode(walBeingSplit.getOwner()) + " "
        + encode(walBeingSplit.getGroup()));
    // directory -> names of its children
    SortedMap<Path, SortedSet<String>> dirs = new TreeMap<>();
    // Registers every directory from the root down to topDir, so they are listed even when
    // editFiles is empty. For example, "/a/b" gives "/" -> {a} and "/a" -> {b}.
    addToParents(dirs, new Path(topDir));
    StringBuilder index = new StringBuilder();
    long offset = 0;
    // Overwrite is false, so an existing part file makes create throw instead of being replaced.
    try (FSDataOutputStream part = fs.create(new Path(dir, PART_FILE), false)) {
      // The files are copied into a sorted map so that the part file and the index follow the same
      // path order. With files of 10 and 5 bytes, the offsets are 0 and 10.
      for (Map.Entry<String, byte[]> file : new TreeMap<>(editFiles).entrySet()) {
        addToParents(dirs, new Path(file.getKey()));
        part.write(file.getValue());
        index.append(encode(file.getKey())).append(" file ").append(PART_FILE).append(' ')
            .append(offset).append(' ').append(file.getValue().length).append(' ').append(props)
            .append('\n');
        // After the loop, offset equals the total number of bytes in the part file, which is the
        // figure that gets logged.
        offset += file.getValue().length;
      }
    }
    // Directories are written after the files because the loop above adds their children. A
    // directory line has no part data, so its two numeric fields are 0.
    for (Map.Entry<Path, SortedSet<String>> d : dirs.entrySet()) {
      index.append(encode(d.getKey().toString())).append(" dir ").append(props).append(" 0 0");
      for (String child : d.getValue()) {
        index.append(' ').append(encode(child));
      }
      index.append('\n');
    }
    // The master index needs the UTF-8 byte length of the index, not its character count.
    byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
    try (FSDataOutputStream out = fs.create(new Path(dir, "_index"), false)) {
      out.write(indexBytes);
    }
    // One index range covering every path hash
    String masterIndex = VERSION + "\n0 " + Integer.MAX_VALUE + " 0 " + indexBytes.length + "\n";
    // The last two numbers are the byte range of _index. For a 100-byte index the line reads "0
    // 2147483647 0 100".
    try (FSDataOutputStream out = fs.create(new Path(dir, "_masterindex"), false)) {
      out.write(masterIndex.getBytes(StandardCharsets.UTF_8));
    }
    LOG.info("Wrote {} recovered edits files, {} bytes, into HAR {}", editFiles.size(), offset,
        harDir);
    // This method never returns false; any failure surfaces as an IOException.
    return true;
  }

  /**
   * Adds each ancestor -> child name pair up to the root. TreeSet drops children that several
   * paths share. For example, "/a/b/c" adds "/"={a}, "/a"={b} and "/a/b"={c}.
   */
  private static void addToParents(SortedMap<Path, SortedSet<String>> dirs, Path path) {
    for (Path p = path; p.getParent() != null; p = p.getParent()) {
      dirs.computeIfAbsent(p.getParent(), k -> new TreeSet<>()).add(p.getName());
    }
  }

  /**
   * Form encoding turns a space into '+'. UTF-8 is always supported, so the checked exception is
   * never thrown here.
   */
  private static String encode(String s) throws UnsupportedEncodingException {
    return URLEncoder.encode(s, "UTF-8");
  }
}
