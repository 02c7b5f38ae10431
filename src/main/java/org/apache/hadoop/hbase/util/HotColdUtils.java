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
   * Empty string returned as the cold boundary when hot/cold support is disabled.
   */
  public static final String HOT_COLD_DISABLED_VALUE = "";
  private static final Logger LOG = LoggerFactory.getLogger(HotColdUtils.class);
  /**
   * Boundary used when the reset flag is set without a value.
   */
  public static final long DEFAULT_COLD_BOUNDARY_VALUE_WHEN_COLD_BOUNDARY_DISABLED_ATTR_EXISTS =
      Long.MAX_VALUE;
  private static final long MILLISEC = 1000l;

  public static boolean tableContainsHotColdColumnFamily(TableDescriptor tableDescriptor) {
    if(HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      // A family counts if it has a cold boundary or carries the reset flag.
      return Stream.of(tableDescriptor.getColumnFamilies()).anyMatch((cf) ->
          StringUtils.isNotEmpty(cf.getColdBoundary()) || cf.isColdBoundaryReset());
    } else {
      return false;
    }
  }

  public static boolean tableContainsHotColdColumnFamilyForGivenCfs(
      TableDescriptor tableDescriptor, byte[][] families) {
    if(HBaseFileSystemWrapper.getInstance().isHotColdEnabled()) {
      // Every given family must exist in the table, or getColumnFamily returns null and the lambda
      // throws.
      return Stream.of(families).map(tableDescriptor::getColumnFamily).anyMatch((cf) ->
          StringUtils.isNotEmpty(cf.getColdBoundary()) || cf.isColdBoundaryReset());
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

    // Paths already under the cold root are returned unchanged, so calling this twice is harmless.
    if (isChildPath(hotPathStr, coldBasePath)) {
      // path is already in cold path
      return hotPath;
    }

    String diff = StringUtils.difference(hotBasePath, hotPathStr);
    if (diff.startsWith(Path.SEPARATOR)) {
      return new Path(coldBasePath, diff.substring(Path.SEPARATOR.length()));
    } else {
      return new Path(coldBasePath, diff);
    }
  }

  public static Path toHotPath(Path coldPath, Configuration conf) {
    String hotBasePath = conf.get("hbase.rootdir");
    String coldBasePath = conf.get("hbase.cold.rootdir");

    return toHotPath(coldPath,hotBasePath,coldBasePath);
  }


  public static Path toHotPath(Path coldPath, String hotBasePath, String coldBasePath) {
    String coldPathStr = coldPath.toUri().toString();

    // Paths already under the hot root are returned unchanged.
    if (isChildPath(coldPathStr, hotBasePath)) {
      // path is already in hot path
      return coldPath;
    }

    // Same prefix stripping as toColdPath, relative to the cold root.
    String diff = StringUtils.difference(coldBasePath, coldPathStr);
    if (diff.startsWith(Path.SEPARATOR)) {
      return new Path(hotBasePath, diff.substring(Path.SEPARATOR.length()));
    } else {
      return new Path(hotBasePath, diff);
    }
  }

  /**
   * Return true if child is equal to or a subdirectory of parent.
   * @param child The child directory
   * @param basePath The candidate parent directory
   */
  public static boolean isChildPath(String child,
                              String basePath) {
    // Empty segments from leading, trailing or repeated slashes are dropped, so "/a//b/" equals
    // "a/b". Segments are compared as plain strings, so a scheme like "hdfs:" is one segment.
    String[] pathStr = Arrays.stream(child.split("/")).filter(StringUtils::isNotEmpty)
        .toArray(String[]::new);
    String[] basePathStr = Arrays.stream(basePath.split("/")).filter(StringUtils::isNotEmpty)
        .toArray(String[]::new);

    // A shorter path cannot sit under the base; an empty base always matches.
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
      String coldBoundary = cfd.getColdBoundary();
      // A reset family with no boundary reports Long.MAX_VALUE as text.
      if (StringUtils.isEmpty(coldBoundary) && cfd.isColdBoundaryReset()) {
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
      Long coldBoundaryAsLong = cfd.getColdBoundaryAsLong();
      // Same reset rule as the string form; null otherwise means no boundary.
      if(null == coldBoundaryAsLong && cfd.isColdBoundaryReset()) {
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
    // The reset flag may only be set on a family that has no boundary value.
    Preconditions.checkArgument(!oldCfd.isColdBoundaryReset() ||
        (oldCfd.isColdBoundaryReset() && StringUtils.isEmpty(
            oldCfd.getColdBoundary())));
    if (StringUtils.isNotEmpty(oldCfd.getColdBoundary())) {
      // Removing a boundary marks the family reset, so it keeps reporting Long.MAX_VALUE instead
      // of no boundary.
      if (StringUtils.isEmpty(newCfd.getColdBoundary())) {
        LOG.debug("Cold boundary is disabled for column family " + newCfd.getNameAsString());
        tableDescriptorBuilder.modifyColumnFamily(
            ColumnFamilyDescriptorBuilder.newBuilder(newCfd)
                .setColdBoundaryResetState(true)
                .build());
      }
    } else {
      // Setting a boundary again on a reset family clears the flag.
      if (oldCfd.isColdBoundaryReset() &&
          StringUtils.isNotEmpty(newCfd.getColdBoundary())) {
        LOG.debug(
            "Cold boundary is enabled for column family {} after disabling",
                newCfd.getNameAsString());
        tableDescriptorBuilder.modifyColumnFamily(
            ColumnFamilyDescriptorBuilder.newBuilder(newCfd)
                .setColdBoundaryResetState(false)
                .build());
      }
    }
  }

  /**
   * Seconds to milliseconds; e.g. 86400 becomes 86400000. On overflow it clamps to Long.MAX_VALUE
   * for positive input and Long.MIN_VALUE otherwise, instead of wrapping.
   */
  public static long getColdBoundaryInMillis(long coldBoundary) {
    try{
      return Math.multiplyExact(coldBoundary, MILLISEC);
    } catch (ArithmeticException ex) {
      return coldBoundary > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
  }

}
