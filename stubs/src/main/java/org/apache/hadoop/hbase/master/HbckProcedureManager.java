// Stand-in for the modified master's request handler for the HBCK report and repair, which this
// project does not hold.
package org.apache.hadoop.hbase.master;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.NameStringPair;
import org.apache.hadoop.hbase.shaded.protobuf.generated.HBaseProtos.ProcedureDescription;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Stand-in for the modified master's request handler for the HBCK report and repair, which this
 * project does not hold. It is a master procedure manager (hbase.procedure.master.classes), so a
 * client asks through Admin.execProcedureWithReturn("hbck", "report" or "fix", props) with the
 * props "tables" (comma separated, none means all) and, for "fix", "options" (comma separated
 * InconsistencyFixerOptions names, none means all), and gets the text back.
 */
@InterfaceAudience.Private
public class HbckProcedureManager extends RequestProcedureManager {
  public static final String SIGNATURE = "hbck";

  private HMaster master;
  private InconsistencyFixer fixer;

  @Override
  public void initialize(MasterServices master, MetricsMaster metricsMaster) {
    this.master = (HMaster) master;
    this.fixer = new InconsistencyFixer(this.master);
  }

  @Override
  public String getProcedureSignature() {
    return SIGNATURE;
  }

  @Override
  public byte[] execProcedureWithRet(ProcedureDescription desc) throws IOException {
    Map<String, String> props = desc.getConfigurationList().stream()
      .collect(Collectors.toMap(NameStringPair::getName, NameStringPair::getValue));
    List<TableName> tables = split(props.get("tables")).stream().map(TableName::valueOf)
      .collect(Collectors.toList());
    switch (desc.getInstance()) {
      case "report":
        return Bytes.toBytes(InconsistencyReporter.report(tables.stream()
          .map(ProtobufUtil::toProtoTableName).collect(Collectors.toList()), master.getHbckChore(),
          master));
      case "fix":
        return Bytes.toBytes(fixer.run(split(props.get("options")), tables.stream()
          .map(TableName::getNameWithNamespaceInclAsString).collect(Collectors.toList())));
      default:
        throw new DoNotRetryIOException("Unknown hbck request " + desc.getInstance());
    }
  }

  private static List<String> split(String list) {
    return list == null || list.isEmpty() ? Collections.emptyList() : Arrays.asList(list.split(","));
  }
}
