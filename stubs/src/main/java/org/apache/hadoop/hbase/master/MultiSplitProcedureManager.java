// Stand-in for the modified master's admin call that splits one empty region at several keys, which
// this project does not hold.
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.master.assignment.MultiSplitTableRegionProcedure;
import org.apache.hadoop.hbase.master.procedure.MasterProcedureEnv;
import org.apache.hadoop.hbase.master.procedure.ProcedureSyncWait;
import org.apache.hadoop.hbase.procedure2.ProcedureExecutor;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.NameStringPair;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.ProcedureDescription;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Stand-in for the modified master's admin call that splits one empty region at several keys,
 * which this project does not hold. It is a master procedure manager
 * (hbase.procedure.master.classes): a client asks through
 * Admin.execProcedureWithReturn("multiSplit", regionName, {"splitKeys": "k1,k2,k3"}) (names and
 * keys as Bytes.toStringBinary writes them); it submits a MultiSplitTableRegionProcedure, waits
 * for it and answers its procedure id.
 */
@InterfaceAudience.Private
public class MultiSplitProcedureManager extends RequestProcedureManager {
  public static final String SIGNATURE = "multiSplit";

  private HMaster master;

  @Override
  public void initialize(MasterServices master, MetricsMaster metricsMaster) {
    this.master = (HMaster) master;
  }

  @Override
  public String getProcedureSignature() {
    return SIGNATURE;
  }

  @Override
  public byte[] execProcedureWithRet(ProcedureDescription desc) throws IOException {
    RegionInfo region =
      master.getAssignmentManager().getRegionInfo(Bytes.toBytesBinary(desc.getInstance()));
    if (region == null) {
      throw new UnknownRegionException(desc.getInstance());
    }
    byte[][] splitKeys = desc.getConfigurationList().stream()
      .filter(pair -> "splitKeys".equals(pair.getName())).map(NameStringPair::getValue)
      .flatMap(keys -> Arrays.stream(keys.split(","))).map(Bytes::toBytesBinary)
      .toArray(byte[][]::new);
    ProcedureExecutor<MasterProcedureEnv> executor = master.getMasterProcedureExecutor();
    MultiSplitTableRegionProcedure procedure =
      new MultiSplitTableRegionProcedure(executor.getEnvironment(), region, splitKeys);
    long pid = executor.submitProcedure(procedure);
    ProcedureSyncWait.waitForProcedureToCompleteIOE(executor, procedure, Long.MAX_VALUE);
    return Bytes.toBytes(Long.toString(pid));
  }
}
