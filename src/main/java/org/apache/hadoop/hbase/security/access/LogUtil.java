/*
 * Maps an authorization request to a log level and tells whether a given logger would emit at that
 * level. getRequestLogLevel takes the first word of the request text of an AuthResult and looks it
 * up in a fixed static table, falling back to trace for any name it does not hold.
 * isLogLevelEnabled then turns that level into the matching level check on the slf4j logger. The
 * two methods compose: the level returned by the first is the input to the second.
 */
package org.apache.hadoop.hbase.security.access;

import java.util.HashMap;

import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;

/**
 * Utility class to contain the mapping of requests with the logging levels associated with them.
 */
@InterfaceAudience.Private
public class LogUtil {

  /** The available logging levels */
  public enum LogLevel {
    trace,
    debug,
    info,
    warn,
    error
  }

  /**
   * A map of request to Log level
   */
  protected static final HashMap<String, LogLevel> REQUESTLOGLEVEL =
      new HashMap<String, LogLevel>() {
        {
          // Keys are matched exactly and case-sensitively against the request's first word;
          // shutdown and stopMaster are the only entries at warn, and no entry uses error.
          put("shutdown", LogLevel.warn);
          put("stopMaster", LogLevel.warn);
          put("createTable", LogLevel.info);
          put("modifyTable", LogLevel.info);
          put("enableTable", LogLevel.info);
          put("disableTable", LogLevel.info);
          put("deleteTable", LogLevel.info);
          put("snapshot", LogLevel.info);
          put("cloneSnapshot", LogLevel.info);
          put("restoreSnapshot", LogLevel.info);
          put("listSnapshot", LogLevel.info);
          put("deleteSnapshot", LogLevel.info);
          put("incrementColumnValue", LogLevel.info);
          put("append", LogLevel.info);
          put("increment", LogLevel.info);
          put("preBulkLoadHFile", LogLevel.info);
          put("grant", LogLevel.info);
          put("revoke", LogLevel.info);
          put("createNamespace", LogLevel.info);
          put("deleteNamespace", LogLevel.info);
          put("modifyNamespace", LogLevel.info);
          put("balanceSwitch", LogLevel.info);
          put("mergeRegions", LogLevel.info);
          put("hasPermission", LogLevel.info);
          put("setClusterState", LogLevel.info);
          put("abortProcedure", LogLevel.info);
          put("setSplitOrMergeEnabled", LogLevel.info);
          put("clearDeadServers", LogLevel.info);
          put("decommissionRegionServers", LogLevel.info);
          put("recommissionRegionServers", LogLevel.info);
          put("preRollLogWriterRequest", LogLevel.info);
          put("setUserQuota", LogLevel.info);
          put("setUserTableQuota", LogLevel.info);
          put("setTableQuota", LogLevel.info);
          put("setNamespaceQuota", LogLevel.info);
          put("preClearCompactionQueues", LogLevel.info);
          put("addReplicationPeer", LogLevel.info);
          put("removeReplicationPeer", LogLevel.info);
          put("enableReplicationPeer", LogLevel.info);
          put("disableReplicationPeer", LogLevel.info);
          put("updateReplicationPeerConfig", LogLevel.info);
          put("getTableDescriptors", LogLevel.debug);
          put("preClose", LogLevel.debug);
          put("getClusterState", LogLevel.debug);
          put("getReplicationPeerConfig", LogLevel.debug);
          put("getProcedure", LogLevel.debug);
          put("getNamespaceDescriptor", LogLevel.debug);
          // These trace entries give the same result as the fallback for unlisted names, so
          // removing one would not change the level returned.
          put("exists", LogLevel.trace);
          put("get", LogLevel.trace);
          put("scan", LogLevel.trace);
          put("put", LogLevel.trace);
          put("delete", LogLevel.trace);
          put("checkAndPut", LogLevel.trace);
          put("checkAndDelete", LogLevel.trace);
          put("move", LogLevel.trace);
          put("assign", LogLevel.trace);
          put("unassign", LogLevel.trace);
          put("balance", LogLevel.trace);
          put("flush", LogLevel.trace);
          put("split", LogLevel.trace);
          put("compact", LogLevel.trace);
          put("userPermissions", LogLevel.trace);
          put("checkPermissions", LogLevel.trace);
          put("regionOffline", LogLevel.trace);
          put("preOpen", LogLevel.trace);
          put("preStopRegionServer", LogLevel.trace);
        }
      };


  /**
   * Method to map the request of the given result to the corresponding log level enum value
   */
  static LogLevel getRequestLogLevel(AuthResult result) {
    String request = result.getRequest();
    // Only the first space-separated word is the key, so a request text of "createTable t1" looks
    // up createTable and gets info.
    request = request.split(" ")[0];
    LogLevel logLevel = REQUESTLOGLEVEL.get(request);
    // Unknown request names are treated as trace, the lowest level, so they show up only when the
    // logger has trace enabled.
    if (logLevel == null) {
      return LogLevel.trace;
    }
    return logLevel;
  }

  /**
   * Method to check given a logger, whether the level is enabled for logging.
   */
  static boolean isLogLevelEnabled(Logger log, LogLevel logLevel) {
    boolean enabled = false;
    // A null logLevel makes this switch throw NullPointerException; for every enum value exactly
    // one case runs, so the default branch is never reached and the result is false only when the
    // logger has that level off.
    switch (logLevel) {
      case trace:
        enabled = log.isTraceEnabled();
        break;

      case debug:
        enabled = log.isDebugEnabled();
        break;

      case info:
        enabled = log.isInfoEnabled();
        break;

      case warn:
        enabled = log.isWarnEnabled();
        break;

      case error:
        enabled = log.isErrorEnabled();
        break;

      default:
        break;
    }
    return enabled;
  }
}
