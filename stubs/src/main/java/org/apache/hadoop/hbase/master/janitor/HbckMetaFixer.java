// Stand-in for the modified host's public MetaFixer.fixHoles and fixOverlaps, which answer the ids
// of the procedures they submit.
package org.apache.hadoop.hbase.master.janitor;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.master.assignment.TransitRegionStateProcedure;
import org.apache.hadoop.hbase.procedure2.Procedure;
import org.apache.hadoop.hbase.procedure2.ProcedureExecutor;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Stand-in for the modified host's public MetaFixer.fixHoles and fixOverlaps, which answer the ids
 * of the procedures they submit. HBase 2.4.13 keeps both package-private and fixHoles answers
 * nothing, so the ids of its assign procedures are the ones that are new after it ran.
 */
@InterfaceAudience.Private
public class HbckMetaFixer {
  private final MasterServices master;
  private final MetaFixer metaFixer;

  public HbckMetaFixer(MasterServices master) {
    this.master = master;
    this.metaFixer = new MetaFixer(master);
  }

  public List<Long> fixHoles(CatalogJanitorReport report) {
    ProcedureExecutor<?> executor = master.getMasterProcedureExecutor();
    Set<Long> before = executor.getProcedures().stream().map(Procedure::getProcId)
      .collect(Collectors.toSet());
    metaFixer.fixHoles(report);
    // Assign procedures that another caller submits while fixHoles runs are counted here too.
    return executor.getProcedures().stream()
      .filter(p -> p instanceof TransitRegionStateProcedure && !before.contains(p.getProcId()))
      .map(Procedure::getProcId).sorted().collect(Collectors.toList());
  }

  public List<Long> fixOverlaps(CatalogJanitorReport report) throws IOException {
    return metaFixer.fixOverlaps(report);
  }
}
