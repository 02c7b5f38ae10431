/*
 * Static helpers split "host:port" strings, either bracketed IPv6 or split at the last colon, and
 * wrap colon-containing RMI host names in brackets. They also get a SecureRandom from
 * UsSecureRandom and mask the middle third of a string with '*'. No state is kept between calls.
 */
package org.apache.hadoop.hbase;

import com.huawei.us.common.random.UsSecureRandom;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.hadoop.hbase.shaded.org.apache.commons.lang3.StringUtils;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class CommonUtils {
  /**
   * 解析"[ipv6]"或"[ipv6]:port"格式的地址
   *
   * @param hostPort 地址字符串
   * @return host或host与port组成的数组，不以[开头时返回null
   */
  public static String[] getIPV6HostAndPort(String hostPort) {
    // A null argument throws NullPointerException. The last ']' ends the host, so "[::1]:8080"
    // gives ["::1", "8080"], "[::1]" gives ["::1"], and "[]" throws.
    if (hostPort.startsWith("[")) {
      int i = hostPort.lastIndexOf("]");
      if (i < 0) {
        throw new IllegalArgumentException(hostPort
            + " starts with '[' but has no matching ']'");
      }
      String host = hostPort.substring(1, i);
      if(host.isEmpty()){
        throw new IllegalArgumentException(host+" is empty.");
      }
      if(hostPort.length()>i+1){
        return getHostPort(hostPort,i,host);
      }else{
        return new String[] {host};
      }
    }else{
      return null;
    }
  }

  private static final int THREE_PART = 3;

  private static String[] getHostPort(String hostPort, int indexOfClosingBracket, String host) {
    // The char after ']' must be ':' and at least one char must follow it. The port is not checked
    // to be numeric, so "[::1]x" and "[::1]:" both throw.
    if (hostPort.charAt(indexOfClosingBracket + 1) != ':') {
      throw new IllegalArgumentException(hostPort
          + " does not have : after ]");
    }
    if (indexOfClosingBracket + 2 == hostPort.length()) {
      throw new IllegalArgumentException(hostPort
          + " doesn't have a port after colon.");
    }
    String port = hostPort.substring(indexOfClosingBracket + 2);
    return new String[] {host,port};
  }

  /**
   * 按最后一个冒号拆分出host和port
   *
   * @param hostPort 地址字符串
   * @return 长度为2的数组，缺失部分为null
   */
  public static String[]  getIPPort(String hostPort){
    String []hostPortArray = new String[2];
    if(hostPort == null || hostPort.length() == 0){
      return hostPortArray;
    }
    // The split is at the last colon, so "h:80" gives ["h", "80"] and "h:" gives ["h", null].
    // ":80" gives ["", "80"], and an unbracketed "fe80::1" gives ["fe80:", "1"]. Null or "" gives
    // [null, null].
    int idx = hostPort.lastIndexOf(":");
    if(idx >= 0){
      hostPortArray[0] = hostPort.substring(0,idx);
      if(idx != hostPort.length()-1){
        hostPortArray[1] = hostPort.substring(idx+1);
      }
    }else{
      hostPortArray[0] = hostPort;
    }
    return hostPortArray;
  }

  /**
   * 格式化RMI主机名，IPv6地址补齐方括号，为null时返回localhost
   *
   * @param rmiHostname 主机名
   * @return 格式化后的主机名
   */
  public static String formatRmiHost(String rmiHostname){
    if(rmiHostname == null){
      return "localhost";
    }
    // Any colon counts as IPv6. Each bracket is added on its own, so "::1" and "[::1" both become
    // "[::1]", and "host" is unchanged.
    boolean isIPV6 = rmiHostname.contains(":");
    if(isIPV6){
      if(!rmiHostname.startsWith("[")){
        rmiHostname = "["+rmiHostname;
      }
      if(!rmiHostname.endsWith("]")){
        rmiHostname = rmiHostname+"]";
      }
    }
    return rmiHostname;
  }

  /**
   * 获取一个SecureRandom类
   *
   * @throws RuntimeException 无此算法的异常
   * @return SecureRandom实例
   */
  public static SecureRandom getSecureRandom() {
    try {
      return UsSecureRandom.getInstance();
    } catch (NoSuchAlgorithmException e) {
      // The checked exception is wrapped so callers need not declare it.
      throw new RuntimeException("Could not find algorithm: ", e);
    }
  }

  /**
   * 给字符串打马赛克，将中间三分之一替换为*
   *
   * @param srcStr 待处理的字符串
   * @return 打完马赛克的字符串
   */
  public static String mosaicsString(String srcStr) {
    if (StringUtils.isEmpty(srcStr)) {
      return srcStr;
    }
    // For length 7, start is 2 and end is 4, so "abcdefg" becomes "ab**efg". Strings shorter than
    // 3 get start 0 and are returned unmasked.
    int startIndex = srcStr.length() / THREE_PART;
    int endIndex = startIndex * 2;
    StringBuilder builder = new StringBuilder();
    builder.append(srcStr.substring(0, startIndex));
    for (int i = startIndex; i < endIndex; i++) {
      builder.append("*");
    }
    builder.append(srcStr.substring(endIndex));
    return builder.toString();
  }
}
