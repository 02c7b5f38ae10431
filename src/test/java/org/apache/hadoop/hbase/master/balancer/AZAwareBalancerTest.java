/*
 * Exercises AZAwareBalancer and its AZManager on the shared test cluster, where the one AZ, AZ1,
 * holds the host of its single region server. Tests reach the balancer through the master's
 * getLoadBalancer and change its state directly: cluster metrics, region finder, AZ health and
 * configuration. Each change is restored in a finally block so later tests see the cluster as
 * configured. The tests cover placement on create and enable, locality after a server restart,
 * reloading the AZ expression, the health chore and its RIT-queue flag, and placing a primary on
 * its replica's server. The last test covers the static arithmetic that spreads replicas over AZs
 * by weight.
 */
package org.apache.hadoop.hbase.master.balancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AZStatus;
import org.apache.hadoop.hbase.ClusterMetricsBuilder;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.ServerMetricsBuilder;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.StandaloneHBase;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionReplicaUtil;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.master.AZInfo;
import org.apache.hadoop.hbase.master.AZManager;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class AZAwareBalancerTest {

    /** The master of the shared test cluster, whose balancer is AZAwareBalancer (conf/hbase-site.xml). */
    private static HMaster master() throws Exception {
        return StandaloneHBase.master();
    }

    @Test
    public void preSplitTableIsPlacedInTheScriptsAZAndBalancedAndReported() throws Exception {
        Connection connection = StandaloneHBase.connection();
        Admin admin = connection.getAdmin();
        TableName table = TableName.valueOf("az_balancer_table");
        // Three split keys give four regions.
        admin.createTable(TableDescriptorBuilder.newBuilder(table)
                .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build(),
            new byte[][] {Bytes.toBytes("b"), Bytes.toBytes("d"), Bytes.toBytes("f")});
        // Enabling again retains the regions on their last server, through the AZ of that server.
        admin.disableTable(table);
        admin.enableTable(table);
        List<HRegionLocation> locations = connection.getRegionLocator(table).getAllRegionLocations();
        assertEquals(4, locations.size());
        for (HRegionLocation location : locations) {
            assertNotNull(location.getServerName());
        }
        // All four regions must sit on the first region's server.
        assertEquals(4, admin.getRegions(locations.get(0).getServerName()).stream()
            .filter(region -> region.getTable().equals(table)).count());
        // Admin.balance returns true when the balancer actually ran.
        assertTrue(admin.balance());

        AZManager azManager = ((AZAwareBalancer) master().getLoadBalancer()).getAzManager();
        String host = locations.get(0).getServerName().getHostname();
        // AZ1 is expected to map to exactly this one host, and the reverse lookup to name AZ1.
        assertEquals(Collections.singletonMap("AZ1", Collections.singletonList(host)), azManager.getAzToNodeMapping());
        assertEquals("AZ1", azManager.getAZName(host));
        List<AZStatus> status = azManager.getAzStatus(master().getServerManager(), "AZ1", true);
        assertEquals(1, status.size());
        assertEquals("HEALTHY", status.get(0).getAzHealthStatus());
        assertEquals(1, status.get(0).getLiveNodeCount());
        AZStatus.AZServerDetail server = status.get(0).getServerDetails().get(0);
        assertEquals(locations.get(0).getServerName(), server.getServerName());
        assertTrue(server.isServerOnline());
        // The reported region count must equal the number of region metrics in the server's own
        // load report.
        assertEquals(master().getServerManager().getLoad(server.getServerName()).getRegionMetrics().size(),
            server.getRegionCount());
    }

    @Test
    public void localityPlacesARegionOnTheOnlineServerNotOnADeadOneAtItsAddress() throws Exception {
        HMaster master = master();
        Admin admin = StandaloneHBase.connection().getAdmin();
        TableName table = TableName.valueOf("az_locality_table");
        admin.createTable(TableDescriptorBuilder.newBuilder(table)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build());
        try (Table t = StandaloneHBase.connection().getTable(table)) {
            t.put(new Put(Bytes.toBytes("r")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("q"), Bytes.toBytes("v")));
        }
        admin.flush(table); // a store file on this host gives the region its locality
        AZAwareBalancer balancer = (AZAwareBalancer) master.getLoadBalancer();
        ServerName live = master.getServerManager().getOnlineServersList().get(0);
        // as after a restart, the balancer's cluster view still names the dead server of that address
        ServerName dead = ServerName.valueOf(live.getHostname(), live.getPort(), live.getStartcode() - 1);
        // The balancer now sees only the dead server as live, while the region's store file sits
        // at that same address.
        balancer.setClusterMetrics(ClusterMetricsBuilder.newBuilder()
            .setLiveServerMetrics(Collections.singletonMap(dead, ServerMetricsBuilder.of(dead))).build());
        try {
            List<RegionInfo> regions = new ArrayList<>(admin.getRegions(table));
            balancer.regionFinder.refreshAndWait(regions); // its locality was taken before the flush
            Map<ServerName, List<RegionInfo>> plan =
                balancer.roundRobinAssignment(regions, Collections.singletonList(live));
            // All regions go to the one offered live server and none to the dead one that shares
            // its address and its locality.
            assertEquals(regions, plan.get(live));
            assertFalse(plan.containsKey(dead));
        } finally {
            // Puts back the master's current cluster view for the tests that follow.
            balancer.setClusterMetrics(master.getClusterMetrics());
        }
    }

    @Test
    public void configurationChangeTakesANewAZExpressionAndKeepsTheOldOnAMistake() throws Exception {
        AZAwareBalancer balancer = (AZAwareBalancer) master().getLoadBalancer();
        Configuration conf = new Configuration(master().getConfiguration());
        try {
            // This expression is expected to be refused, leaving the current AZ1[1.0] in place.
            conf.set(AZManager.HBASE_AZ_EXPRESSION, "AZ1[0.5],AZ2[0.5]");
            balancer.onConfigurationChange(conf);
            assertEquals("AZ1[1.0]", balancer.getAzManager().getAzExpression());
            // This form is taken as it stands, and its map parses to AZ1 with weight 1.0.
            conf.set(AZManager.HBASE_AZ_EXPRESSION, "HBASE_AZ_EXPRESSION:AZ1[1]");
            balancer.onConfigurationChange(conf);
            assertEquals("HBASE_AZ_EXPRESSION:AZ1[1]", balancer.getAzManager().getAzExpression());
            assertEquals(Collections.singletonMap("AZ1", 1.0), balancer.getAzManager().getAzExpressionMap());
        } finally {
            // Reloads the master's own configuration to undo the expressions set above.
            balancer.onConfigurationChange(master().getConfiguration());
        }
    }

    @Test
    public void azTurnsUnhealthyBelowTheLiveShareThresholdAndBackUnlessSetByHand() throws Exception {
        HMaster master = master();
        AZInfo az = ((AZAwareBalancer) master.getLoadBalancer()).getAzManager().getAZInfo("AZ1");
        try {
            // A live share can be at most 1, so a threshold of 1.5 must make AZ1 unhealthy; each
            // assertion below relies on constructing the chore being enough to reevaluate health.
            master.getConfiguration().setDouble(AZHealthMonitorChore.HBASE_AZ_HEALTH_THRESHOLD, 1.5);
            new AZHealthMonitorChore(master);
            assertFalse(az.isHealthy());
            // With the threshold unset its default applies, and AZ1, whose one server is live, is
            // healthy again.
            master.getConfiguration().unset(AZHealthMonitorChore.HBASE_AZ_HEALTH_THRESHOLD);
            new AZHealthMonitorChore(master);
            assertTrue(az.isHealthy());
            // A status set this way is expected to survive the next chore even though AZ1's server
            // is live.
            az.setHealthStatus(false, true);
            new AZHealthMonitorChore(master);
            assertFalse(az.isHealthy());
        } finally {
            // The threshold was set on the master's shared configuration, so it must be unset for
            // later tests.
            master.getConfiguration().unset(AZHealthMonitorChore.HBASE_AZ_HEALTH_THRESHOLD);
            az.setHealthStatus(true, true);
        }
    }

    @Test
    public void azRitQueueIsRebuiltOnlyOnceTheMasterIsInitialized() throws Exception {
        HMaster master = master();
        AZManager azManager = ((AZAwareBalancer) master.getLoadBalancer()).getAzManager();
        AZHealthMonitorChore chore = new AZHealthMonitorChore(master);
        // The chore must leave this flag set while the master reports itself uninitialized and
        // clear it once it is initialized.
        azManager.setPopulateRitQueueFlag(true);
        master.setInitialized(false); // as while the master is still starting up
        try {
            chore.chore();
            assertTrue(azManager.isPopulateRitQueueFlag());
        } finally {
            // Restored before the second run so that run can clear the flag.
            master.setInitialized(true);
        }
        chore.chore();
        assertFalse(azManager.isPopulateRitQueueFlag());
    }

    @Test
    public void aPrimaryWithNoAZTakesTheServerOfTheSecondaryItReplaces() throws Exception {
        HMaster master = master();
        Admin admin = StandaloneHBase.connection().getAdmin();
        TableName table = TableName.valueOf("az_replica_table");
        admin.createTable(TableDescriptorBuilder.newBuilder(table).setRegionReplication(2)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build());
        RegionInfo primary = admin.getRegions(table).stream().filter(RegionReplicaUtil::isDefaultReplica)
            .findFirst().get();
        RegionInfo secondary = RegionReplicaUtil.getRegionInfoForReplica(primary, 1);
        // Polls every 200 ms for up to 30 s until the secondary replica has a server.
        long deadline = System.currentTimeMillis() + 30000;
        ServerName secondaryServer;
        while ((secondaryServer = master.getAssignmentManager().getRegionStates()
            .getRegionServerOfRegion(secondary)) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertNotNull(secondaryServer);
        AZAwareBalancer balancer = (AZAwareBalancer) master.getLoadBalancer();
        AZInfo az = balancer.getAzManager().getAZInfo("AZ1");
        RegionLocationFinder finder = balancer.regionFinder;
        az.setHealthStatus(false, true); // no AZ can take the primary
        balancer.regionFinder = null; // as with hbase.master.balancer.uselocality=false
        try {
            // With no healthy AZ and no locality data, the primary is expected on the server
            // already holding its secondary.
            assertEquals(secondaryServer,
                balancer.randomAssignment(primary, master.getServerManager().getOnlineServersList()));
        } finally {
            // Both the finder and AZ1's health are restored for later tests.
            balancer.regionFinder = finder;
            az.setHealthStatus(true, true);
        }
    }

    @Test
    public void replicasArePlacedByWeightAndLoadAndSpreadOverHealthyAZs() {
        double[] weights = {0.5, 0.3, 0.2};
        // Five replicas times the weights give 2.5, 1.5 and 1.0; the expected base of 2, 1 and 1
        // leaves one of the five still to place.
        assertArrayEquals(new int[] {2, 1, 1}, AZAwareBalancer.calculateBasePlacements(weights, 5));
        // All three AZs are healthy; in the next check the loads 10, 6 and 1 over the weights 0.5,
        // 0.3 and 0.2 give 20, 20 and 5, so AZ 2 is least loaded for its weight.
        List<Integer> all = Arrays.asList(0, 1, 2);
        // All base slots filled, one replica left: the AZ least loaded for its weight takes it.
        assertEquals(2, AZAwareBalancer.identifyNextAZForRegionPlacement(weights, new int[] {2, 1, 1}, 5,
            new int[] {10, 6, 1}, new int[] {2, 1, 1}, all));
        // The next replica goes to the AZ that has none yet, not to the one holding the first.
        double[] even = {0.5, 0.5};
        // AZ 1 is chosen though its load of 5 exceeds AZ 0's load of 1, so spreading comes before
        // load; in the call after this, -1 means no AZ, and AZ 0 is not reused even though it is
        // healthy.
        assertEquals(1, AZAwareBalancer.identifyNextAZForRegionPlacement(even, new int[] {1, 0}, 2,
            new int[] {1, 5}, new int[] {1, 1}, Arrays.asList(0, 1)));
        // With that AZ unhealthy no AZ takes it.
        assertEquals(-1, AZAwareBalancer.identifyNextAZForRegionPlacement(even, new int[] {1, 0}, 2,
            new int[] {1, 5}, new int[] {1, 1}, Collections.singletonList(0)));
    }
}
