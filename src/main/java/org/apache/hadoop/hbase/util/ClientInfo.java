/*
 * Immutable holder pairing a remote user name with the remote IP address, both passed to the
 * constructor and returned unchanged by the getters.
 */
package org.apache.hadoop.hbase.util;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class ClientInfo {
  private String remoteUser;
  private String remoteIp;
  public ClientInfo(String remoteUser, String remoteIp){
    this.remoteUser=remoteUser;
    this.remoteIp=remoteIp;
  }
  public String getRemoteUser() {
    return remoteUser;
  }
  public String getRemoteIp() {
    return remoteIp;
  }
}
