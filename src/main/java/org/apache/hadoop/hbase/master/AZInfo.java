package org.apache.hadoop.hbase.master;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Used to keep track how many Region Servers are there in an availability-zone and 
 * the health status of the availability-zone
 */
@InterfaceAudience.Private
public class AZInfo {

  private final String name;
  private final SortedSet<String> servers;
  /**
   * Zone name used when no zone is given.
   */
  public static final String DEFAULT_AZ = "default";
  private boolean isManualHealthUpdate = false;
  private boolean healthy = true;

  public AZInfo(String name) {
    this(name, new TreeSet<>());
  }

  AZInfo(String name, SortedSet<String> servers){
    this.name = name;
    // The given set is copied into a new TreeSet, so later changes to the caller's set do not show
    // here; a null set yields an empty one.
    this.servers = servers == null ? new TreeSet<>() : new TreeSet<>(servers);
  }

  public boolean isHealthy(){
    return healthy;
  }

  /**
   *
   * @return Health status of az in String format
   */
  public String getHealthStatusString(){
    if (healthy){
      return AZManager.HEALTHY;
    }
    return AZManager.UNHEALTHY;
  }

  /**
   *
   * @return if the health of the az is updated manually by the admin
   */
  public boolean isManualHealthUpdate(){
    return isManualHealthUpdate;
  }

  /**
   * @param healthStatus Health of the az
   * @param force if it is an manual update
   */
  public void setHealthStatus(boolean healthStatus, boolean force){
    if (force){
      if (healthStatus) {
        isManualHealthUpdate = false;
      }
      else{
        isManualHealthUpdate = true;
      }
    }
    this.healthy = healthStatus;
  }

  public String getName(){
    return name;
  }

  public void addServer(String hostName){
    servers.add(hostName);
  }

  /**
   * Returns the live sorted set, not a copy, so callers that change it change this zone's servers.
   */
  public Set<String> getServers(){
    return this.servers;
  }

  @Override
  public String toString(){
     StringBuilder sb = new StringBuilder();
    sb.append("Name:");
    sb.append(name);
    sb.append(", ");
    sb.append("Health Status:");
    sb.append(getHealthStatusString());
    sb.append(", ");
    sb.append(" Servers:");
    sb.append(servers.toString());
    return sb.toString();
  }
}
