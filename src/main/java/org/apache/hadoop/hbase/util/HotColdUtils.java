/*
 * Reads and updates the per-column-family cold storage settings and maps paths between the hot
 * root (hbase.rootdir) and the cold root (hbase.cold.rootdir). COLD_BOUNDARY holds a boundary in
 * seconds. COLD_BOUNDARY_DISABLED marks a family whose boundary was removed, and the
 * "ColumnFamily" getters report such a family as Long.MAX_VALUE. When a table is modified,
 * getTableDescriptorWithColdBoundaryStateChanges compares old and new families to set or clear
 * that flag. Most queries give a disabled answer unless HBaseFileSystemWrapper reports hot/cold as
 * enabled. Path mapping compares '/'-separated non-empty segments, so a scheme such as "hdfs:"
 * counts as a segment.
 */
package org.apache.hadoop.hbase.util;

import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.apache.hbase.thirdparty.com.google.common.base.Preconditions;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help with cold storage.
 */
@InterfaceAudience.Private
public class HotColdUtils {

  /**
   * getColumnFamilyColdBoundary returns this when the hot/cold feature is off.
   */
  public static final String HOT_COLD_DISABLED_VALUE = "";
  private static final Logger LOG = LoggerFactory.getLogger(HotColdUtils.class);
  public static final long DEFAULT_COLD_BOUNDARY_VALUE_WHEN_COLD_BOUNDARY_DISABLED_ATTR_EXISTS =
      Long.MAX_VALUE;
  /**
   * Converts the boundary, stored in seconds, into milliseconds in getColdBoundaryInMillis.
   */
  private static final long MILLISEC = 1000l;
  /**
   * Column family value holding the cold boundary in seconds.
   */
  public static final String COLD_BOUNDARY = "COLD_BOUNDARY";
  /**
   * Column family value set to true once the cold boundary of the family has been removed.
   */
  public static final String COLD_BOUNDARY_DISABLED = "COLD_BOUNDARY_DISABLED";

  public static String getColdBoundary(ColumnFamilyDescriptor cfd) {
    return Bytes.toString(cfd.getValue(Bytes.toBytes(COLD_BOUNDARY)));
  }

  public static Long getColdBoundaryAsLong(ColumnFamilyDescriptor cfd) {
    String coldBoundary = getColdBoundary(cfd);
    // A missing or empty value yields null. Surrounding whitespace is trimmed, and a non-numeric
    // value throws NumberFormatException.
    return StringUtils.isEmpty(coldBoundary) ? null : Long.valueOf(coldBoundary.trim());
  }

  public static boolean isColdBoundaryReset(ColumnFamilyDescriptor cfd) {
    // Only a value equal to "true" (case ignored) counts, so an absent key means not reset.
    return Boolean.parseBoolean(Bytes.toString(cfd.getValue(Bytes.toBytes(COLD_BOUNDARY_DISABLED))));
  }

  public static ColumnFamilyDescriptorBuilder setColdBoundaryResetState(
      ColumnFamilyDescriptorBuilder builder, boolean reset) {
    // A null value removes the key.
    return builder.setValue(COLD_BOUNDARY_DISABLED, reset ? "true" : null);
  }

  public static boolean hasColdBoundaryResetState(TableDescriptor tableDescriptor) {
    return Stream.of(tableDescriptor.getColumnFamilies()).anyMatch(HotColdUtils::isColdBoundaryReset);
  }

  public static boolean tableContainsHotColdColumnFamily(TableDescriptor tableDescriptor) {
    // Returns false whenever the feature is off, whatever the descriptor holds. Otherwise a family
    // counts if it has a boundary or the reset flag.
    if(HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      return Stream.of(tableDescriptor.getColumnFamilies()).anyMatch((cf) ->
          StringUtils.isNotEmpty(getColdBoundary(cf)) || isColdBoundaryReset(cf));
    } else {
      return false;
    }
  }

  public static boolean tableContainsHotColdColumnFamilyForGivenCfs(
      TableDescriptor tableDescriptor, byte[][] families) {
    if(HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      // Only the listed families are looked up by name, instead of every family in the table.
      return Stream.of(families).map(tableDescriptor::getColumnFamily).anyMatch((cf) ->
          StringUtils.isNotEmpty(getColdBoundary(cf)) || isColdBoundaryReset(cf));
    } else {
      return false;
    }
  }

  /**
   * @param hotPath the hot path, {hbase.rootdir}
   * @param conf configuration
   * @return the cold path,
   */
  public static Path toColdPath(Path hotPath, Configuration conf) {
    String hotBasePath = conf.get("hbase.rootdir");
    String coldBasePath = conf.get("hbase.cold.rootdir");

    return toColdPath(hotPath,hotBasePath,coldBasePath);
  }

  public static Path toColdPath(Path hotPath, String hotBasePath, String coldBasePath) {
    String hotPathStr = hotPath.toUri().toString();

    // A path already under the cold root is returned unchanged, so calling this twice gives the
    // same result.
    if (isChildPath(hotPathStr, coldBasePath)) {
      // path is already in cold path
      return hotPath;
    }

    return swapRoot(hotPathStr, hotBasePath, coldBasePath);
  }

  public static Path toHotPath(Path coldPath, Configuration conf) {
    String hotBasePath = conf.get("hbase.rootdir");
    String coldBasePath = conf.get("hbase.cold.rootdir");

    return toHotPath(coldPath,hotBasePath,coldBasePath);
  }


  public static Path toHotPath(Path coldPath, String hotBasePath, String coldBasePath) {
    String coldPathStr = coldPath.toUri().toString();

    if (isChildPath(coldPathStr, hotBasePath)) {
      // path is already in hot path
      return coldPath;
    }

    // Same root swap as toColdPath, relative to the cold root.
    return swapRoot(coldPathStr, coldBasePath, hotBasePath);
  }

  /**
   * Replaces the leading segments of pathStr that stand for fromBase by toBase. Segments are
   * compared as isChildPath does, so file:///x and file:/x name the same root.
   */
  private static Path swapRoot(String pathStr, String fromBase, String toBase) {
    String[] parts = segments(pathStr);
    int skip = segments(fromBase).length;
    // Only the segment count of fromBase is used here, and a path with no segments beyond it maps
    // to toBase itself.
    return skip >= parts.length ? new Path(toBase) :
        new Path(toBase, String.join(Path.SEPARATOR, Arrays.copyOfRange(parts, skip, parts.length)));
  }

  private static String[] segments(String path) {
    return Arrays.stream(path.split("/")).filter(StringUtils::isNotEmpty).toArray(String[]::new);
  }

  /**
   * Return true if child is equal to or a subdirectory of parent.
   * @param child The child directory
   * @param basePath The candidate parent directory
   */
  public static boolean isChildPath(String child,
                              String basePath) {
    String[] pathStr = segments(child);
    String[] basePathStr = segments(basePath);

    // A child with fewer segments than the base cannot lie under it. After this check, a
    // segment-by-segment prefix match decides the result.
    if (pathStr.length<basePathStr.length) {
      return false;
    }

    int cnt = 0;
    while(cnt<basePathStr.length) {
      if(!pathStr[cnt].equals(basePathStr[cnt])) {
        return false;
      }
      cnt++;
    }

    return true;
  }

  public static String getColumnFamilyColdBoundary(ColumnFamilyDescriptor cfd) {
    assert cfd != null;
    if(HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      String coldBoundary = getColdBoundary(cfd);
      // When the feature is enabled but neither key is set, the value read (null or empty) is
      // returned as is.
      if (StringUtils.isEmpty(coldBoundary) && isColdBoundaryReset(cfd)) {
        coldBoundary = String.valueOf(Long.MAX_VALUE);
      }
      return coldBoundary;
    } else {
      return HOT_COLD_DISABLED_VALUE;
    }
  }

  public static Long getColumnFamilyColdBoundaryAsLong(ColumnFamilyDescriptor cfd) {
    assert cfd != null;
    if(HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      Long coldBoundaryAsLong = getColdBoundaryAsLong(cfd);
      // Same rule as getColumnFamilyColdBoundary: a reset family without a boundary reads as
      // Long.MAX_VALUE, and a family with neither value gives null.
      if(null == coldBoundaryAsLong && isColdBoundaryReset(cfd)) {
        coldBoundaryAsLong = Long.MAX_VALUE;
      }
      return coldBoundaryAsLong;
    } else {
      return null;
    }
  }

  public static TableDescriptor getTableDescriptorWithColdBoundaryStateChanges(
      TableDescriptor oldTableDescriptor, TableDescriptor newTableDescriptor) {
    TableDescriptorBuilder newTableDescriptorBuilder =
        TableDescriptorBuilder.newBuilder(newTableDescriptor);
    // Families present only in the new descriptor are left as given, and families dropped from it
    // are ignored.
    Arrays.stream(oldTableDescriptor.getColumnFamilies()).forEach(oldCfd -> {
      ColumnFamilyDescriptor newCfd = newTableDescriptor.getColumnFamily(oldCfd.getName());
      if (newCfd != null) {
        checkAndSetColdBoundaryDisableState(newTableDescriptorBuilder, oldCfd, newCfd);
      }
    });
    return newTableDescriptorBuilder.build();
  }

  private static void checkAndSetColdBoundaryDisableState(
      TableDescriptorBuilder tableDescriptorBuilder, ColumnFamilyDescriptor oldCfd,
      ColumnFamilyDescriptor newCfd) {
    // A family flagged as reset must not also carry a boundary, otherwise IllegalArgumentException
    // is thrown. The condition reduces to "not reset, or boundary empty".
    Preconditions.checkArgument(!isColdBoundaryReset(oldCfd) ||
        (isColdBoundaryReset(oldCfd) && StringUtils.isEmpty(
            getColdBoundary(oldCfd))));
    // Removing a boundary sets the reset flag, and adding one back to a reset family clears it
    // (setValue with null removes the key). Every other case keeps the new descriptor's values.
    if (StringUtils.isNotEmpty(getColdBoundary(oldCfd))) {
      if (StringUtils.isEmpty(getColdBoundary(newCfd))) {
        LOG.debug("Cold boundary is disabled for column family " + newCfd.getNameAsString());
        tableDescriptorBuilder.modifyColumnFamily(
            setColdBoundaryResetState(ColumnFamilyDescriptorBuilder.newBuilder(newCfd), true)
                .build());
      }
    } else {
      if (isColdBoundaryReset(oldCfd) &&
          StringUtils.isNotEmpty(getColdBoundary(newCfd))) {
        LOG.debug(
            "Cold boundary is enabled for column family {} after disabling",
                newCfd.getNameAsString());
        tableDescriptorBuilder.modifyColumnFamily(
            setColdBoundaryResetState(ColumnFamilyDescriptorBuilder.newBuilder(newCfd), false)
                .build());
      }
    }
  }

  public static long getColdBoundaryInMillis(long coldBoundary) {
    try{
      // Example: 1,700,000,000 seconds gives 1,700,000,000,000 ms. Overflow clamps to the sign's
      // extreme, so the Long.MAX_VALUE used for a reset family stays Long.MAX_VALUE.
      return Math.multiplyExact(coldBoundary, MILLISEC);
    } catch (ArithmeticException ex) {
      return coldBoundary > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
  }

}
