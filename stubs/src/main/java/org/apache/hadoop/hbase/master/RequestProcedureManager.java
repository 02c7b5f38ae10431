// Stand-in part shared by the master procedure managers that stand in for the modified master's
// admin calls (HbckProcedureManager, MultiSplitProcedureManager): a request answered at once.
package org.apache.hadoop.hbase.master;

import org.apache.hadoop.hbase.procedure.MasterProcedureManager;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.security.access.AccessChecker;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.ProcedureDescription;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A master procedure manager whose requests are answered by execProcedureWithRet before it
 * returns, so each is done once answered.
 */
@InterfaceAudience.Private
public abstract class RequestProcedureManager extends MasterProcedureManager {
  private boolean stopped;

  @Override
  public void checkPermissions(ProcedureDescription desc, AccessChecker accessChecker, User user) {
  }

  @Override
  public boolean isProcedureDone(ProcedureDescription desc) {
    return true;
  }

  @Override
  public void stop(String why) {
    stopped = true;
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }
}
