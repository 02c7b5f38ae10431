// Stand-in for the modified HBase master's clean-up after a WAL split to Hadoop archives (stock 2.4
// has none): once a dead server's crash procedure has finished, its cached archive handles are
// cleared and its archives deleted or archived; a master coprocessor (conf/hbase-site.xml).
package org.apache.hadoop.hbase.master;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.coprocessor.CoreCoprocessor;
import org.apache.hadoop.hbase.coprocessor.HasMasterServices;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessor;
import org.apache.hadoop.hbase.master.procedure.MasterProcedureEnv;
import org.apache.hadoop.hbase.master.procedure.ServerCrashProcedure;
import org.apache.hadoop.hbase.procedure2.Procedure;
import org.apache.hadoop.hbase.procedure2.ProcedureExecutor;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.hbase.wal.HarFileCacheHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the modified HBase master's clean-up after a WAL split to Hadoop archives: with
 * hbase.wal.split.to.har on, once a ServerCrashProcedure has finished, the archives of its server
 * are dropped from HarFileCacheHelper's cache and deleted, or moved under archive/recovered_har/
 * when hbase.dead.server.archive.recovered.edits is set. Coprocessors start before the master's
 * procedure executor runs, so no crash procedure finishes unseen.
 */
@CoreCoprocessor
public class RecoveredHARCleaner
    implements MasterCoprocessor, ProcedureExecutor.ProcedureExecutorListener {
  private static final Logger LOG = LoggerFactory.getLogger(RecoveredHARCleaner.class);
  private Configuration conf;
  private ProcedureExecutor<MasterProcedureEnv> executor;

  @Override
  public void start(CoprocessorEnvironment env) {
    conf = env.getConfiguration();
    if (HarFSUtils.isWalSplitToHAR(conf)) {
      executor = ((HasMasterServices) env).getMasterServices().getMasterProcedureExecutor();
      executor.registerListener(this);
    }
  }

  @Override
  public void procedureLoaded(long procId) {
  }

  @Override
  public void procedureAdded(long procId) {
  }

  @Override
  public void procedureFinished(long procId) {
    Procedure<MasterProcedureEnv> procedure = executor.getResult(procId);
    if (procedure instanceof ServerCrashProcedure) {
      ServerName deadServer = ((ServerCrashProcedure) procedure).getServerName();
      try {
        HarFileCacheHelper.getInstance().clearCache(deadServer);
        HarFileCacheHelper.getInstance().deleteRecoveredHARFile(conf, deadServer);
      } catch (IOException e) {
        LOG.warn("Clean-up of the recovered edits archives of {} failed", deadServer, e);
      }
    }
  }
}
