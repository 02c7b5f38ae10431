/*
 * Splits one empty region into several child regions at a set of split keys, as a master procedure
 * that steps through the SplitTableRegionState machine. The constructor checks the keys and scans
 * the region for rows, then builds the child RegionInfo array once; that array, with the parent,
 * is what gets locked, written to the procedure store and finally written to hbase:meta.
 * executeFromState prepares the parent, runs coprocessor hooks, closes the parent, checks again on
 * store files that it is empty, creates the child directories, updates meta and opens the
 * children. rollbackState undoes the steps before the meta update. On replay the children and
 * split points are rebuilt only from the serialized message, so the constructor's checks do not
 * run again.
 */
package org.apache.hadoop.hbase.master.assignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.MasterSwitchType;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionInfoBuilder;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.master.MasterCoprocessorHost;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.master.RegionState;
import org.apache.hadoop.hbase.master.normalizer.NormalizationPlan;
import org.apache.hadoop.hbase.master.procedure.AbstractStateMachineRegionProcedure;
import org.apache.hadoop.hbase.master.procedure.MasterProcedureEnv;
import org.apache.hadoop.hbase.master.procedure.MasterProcedureUtil;
import org.apache.hadoop.hbase.procedure2.Procedure;
import org.apache.hadoop.hbase.procedure2.ProcedureStateSerializer;
import org.apache.hadoop.hbase.procedure2.StateMachineProcedure;
import org.apache.hadoop.hbase.quotas.QuotaExceededException;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.shaded.protobuf.generated.MasterProcedureProtos;
import org.apache.hadoop.hbase.shaded.protobuf.generated.MasterProcedureProtos.SplitTableRegionState;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The procedure to split a region in a table.
 */
@InterfaceAudience.Private
public class MultiSplitTableRegionProcedure
        extends AbstractStateMachineRegionProcedure<SplitTableRegionState> {

    private static final Logger LOG =
            LoggerFactory.getLogger(MultiSplitTableRegionProcedure.class);

    /**
     * Configuration key for the size of the pool that commits child directories in
     * createDaughterRegions; when it is unset the pool has 10 threads.
     */
    private static final String HBASE_MASTER_REGION_MULTISPLIT_THREADS =
            "hbase.master.region.multisplit.threads";

    /**
     * Child regions in key order, one more than there are split points; null until the constructor
     * or deserializeStateData fills it, and locking, serialization and toString all read it.
     */
    private RegionInfo [] children = null;

    /**
     * Holds the caller's own array, not a copy, so the in-place sort in checkSplittable also
     * reorders the caller's array.
     */
    private byte[][] splitPoints;

    public MultiSplitTableRegionProcedure() {
        // Required by the Procedure framework to create the procedure on replay
    }

    /**
     * Returns the field itself, already sorted, so the coprocessor hooks see the split points in
     * ascending key order.
     */
    public byte[][] getSplitPoints() {
        return splitPoints;
    }

    /**
     * Validates the parent and the keys before building anything, so a failing check throws from
     * the constructor and no procedure exists to run or roll back.
     */
    public MultiSplitTableRegionProcedure(final MasterProcedureEnv env,
                                          final RegionInfo regionToSplit, byte[][] splitRows) throws IOException {
        super(env, regionToSplit);
        preflightChecks(env, true);
        checkOnline(env, regionToSplit);

        // Must be assigned before checkSplittable, which reads and sorts this field rather than
        // only its parameter.
        splitPoints = splitRows;
        checkSplittable(env,regionToSplit,splitPoints);

        // One more child than split points: for example 2 keys give 3 children.
        this.children = new RegionInfo[splitPoints.length+1];

        byte[] startKey = regionToSplit.getStartKey();
        byte[] endKey = regionToSplit.getEndKey();
        TableName table = regionToSplit.getTable();
        // Every child gets the same region id, computed once from the parent.
        long rid = getDaughterRegionIdTimestamp(regionToSplit);
        // Child i runs from the previous split point (or the parent's start) to split point i (or
        // the parent's end); for a parent [a, z) with keys {g, m} this gives [a, g), [g, m) and
        // [m, z), and an empty parent end key stays empty on the last child.
        for (int i=0; i<=splitPoints.length; ++i) {
            this.children[i] = RegionInfoBuilder.newBuilder(table)
                    .setStartKey(i==0?startKey:splitPoints[i-1])
                    .setEndKey(i==splitPoints.length?endKey:splitPoints[i])
                    .setSplit(false)
                    .setRegionId(rid)
                    .build();
        }
    }

    /**
     * Takes the region locks of all children and the parent in one waitRegions call; a true result
     * means the locks are not held yet, so the procedure reports that it must wait for a lock
     * event.
     */
    @Override
    protected LockState acquireLock(final MasterProcedureEnv env) {
        // Children first, then the parent; releaseLock builds the same set so exactly the locked
        // regions are woken.
        RegionInfo[] regions = new RegionInfo[children.length+1];
        for (int i = 0; i <= children.length - 1; ++i) {
            regions[i] = children[i];
        }
        regions[children.length] = getParentRegion();

        if (env.getProcedureScheduler().waitRegions(this, getTableName(), regions)) {
            try {
                // dumpLocks only feeds this debug line, so its IOException is dropped and does not
                // change the returned state.
                LOG.debug(LockState.LOCK_EVENT_WAIT + " " + env.getProcedureScheduler().dumpLocks());
            } catch (IOException e) {
                // ignore, just for logging
            }
            return LockState.LOCK_EVENT_WAIT;
        }
        return LockState.LOCK_ACQUIRED;
    }

    @Override
    protected void releaseLock(final MasterProcedureEnv env) {
        RegionInfo[] regions = new RegionInfo[children.length+1];
        for (int i = 0; i <= children.length - 1; ++i) {
            regions[i] = children[i];
        }
        regions[children.length] = getParentRegion();

        // Must name the same regions as acquireLock, built the same way from children and the
        // parent.
        env.getProcedureScheduler().wakeRegions(this, getTableName(), regions);
    }

    /**
     * Rejects replica regions with IllegalArgumentException and every other failure with
     * DoNotRetryIOException, and sorts the split points as a side effect.
     */
    private void checkSplittable(final MasterProcedureEnv env, final RegionInfo regionToSplit, final byte[][] splits)
            throws IOException {
        if (regionToSplit.getReplicaId() != RegionInfo.DEFAULT_REPLICA_ID) {
            throw new IllegalArgumentException ("Can't invoke split on non-default regions directly");
        }
        // keys is set inside the condition below, so it holds the key count only once the null
        // test has passed.
        int keys = -1;
        // The constructor passes the field itself as splits, so testing the field here covers the
        // parameter too.
        if (((splitPoints == null) || ((keys = splitPoints.length) == 0))) {
            throw new DoNotRetryIOException("Region will not split because splitKeys = null ");
        }

        boolean splittable = true;
        // Sorting happens in place before the boundary check and before the constructor builds
        // children, so children come out in key order whatever order the caller passed; only the
        // first and last keys need checking against the bounds after this.
        Arrays.sort(splitPoints, Bytes.BYTES_COMPARATOR);

        // Check the split keys fall within the known boundaries of regionToSplit.
        byte [] startKey = regionToSplit.getStartKey();
        byte [] endKey = regionToSplit.getEndKey();
        // The first key must lie strictly above the start key, or the first child would be empty;
        // the last key must lie strictly below the end key unless the end key is empty, which
        // leaves the parent open to the end of the table. For a parent [b, k), keys {b} and {c, k}
        // both fail, while {c, f} passes.
        if (Bytes.compareTo(splits[0], startKey) <= 0 || !Bytes.equals(endKey, HConstants.EMPTY_BYTE_ARRAY) && Bytes.compareTo(splits[keys - 1], endKey) >= 0) {
            splittable = false;
            LOG.error("Splitkeys are not inside parent region boundary. Aborting multisplit");
        }
        // A key given twice would give a child whose start and end keys are equal.
        for (int i = 1; splittable && i < keys; ++i) {
            // After sorting, equal keys sit next to each other, so comparing neighbours finds
            // every duplicate.
            if (Bytes.equals(splits[i - 1], splits[i])) {
                splittable = false;
                LOG.error("Splitkeys hold a duplicate. Aborting multisplit");
            }
        }

        // The table scan runs only when the keys have already passed, so bad keys fail without
        // reading any data.
        if (splittable) {
            // check if the region is really empty
            splittable = checkRegionEmptyByScanning(env, regionToSplit);
        }

        if (!splittable) {
            throw new DoNotRetryIOException(regionToSplit.getShortNameToLog() + " NOT splittable");
        }
    }

    /**
     * Returns true only when a scan from the region's start key to its end key finds no row; an
     * empty end key leaves the stop row open, so the scan runs to the table's end.
     */
    private boolean checkRegionEmptyByScanning(final MasterProcedureEnv env, RegionInfo regionToSplit) throws IOException {
        Connection conn = env.getMasterServices().getConnection();

        Scan scan = new Scan();
        scan.withStartRow(regionToSplit.getStartKey());
        scan.withStopRow(regionToSplit.getEndKey());
        // One row is enough to prove the region holds data, so the scan asks for no more.
        scan.setLimit(1);
        try (Table table = conn.getTable(regionToSplit.getTable());
             ResultScanner scanner = table.getScanner(scan)) {
            Result next = scanner.next();
            if (next == null) {
                return true;
            } else {
                LOG.error("REGION:" + regionToSplit.getRegionNameAsString() + " is not empty! Aborting multisplit without spawning the MultiSplit Procedure.");
                return false;
            }
        }
    }

    /**
     * Each case runs one step and sets the next state; HAS_MORE_STATE hands control back so the
     * framework can persist progress and call again. When a step throws IOException, setNextState
     * is never reached, so the same state runs again unless handleError marks the procedure
     * failed.
     */
    @Override
    protected Flow executeFromState(final MasterProcedureEnv env, final SplitTableRegionState state)
            throws InterruptedException {
        if (LOG.isTraceEnabled()) {
            LOG.trace(this + " execute state=" + state);
        }
        try {
            switch (state) {
                case SPLIT_TABLE_REGION_PREPARE:
                    // A false result means prepareSplitRegion has already set the failure, so the
                    // procedure ends here without going further.
                    boolean ret = prepareSplitRegion(env);
                    if (!ret) {
                        return Flow.NO_MORE_STATE;
                    }
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_PRE_OPERATION);
                    break;
                case SPLIT_TABLE_REGION_PRE_OPERATION:
                    preSplitRegion(env);
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_CLOSE_PARENT_REGION);
                    break;
                case SPLIT_TABLE_REGION_CLOSE_PARENT_REGION:
                    // The parent is closed by child procedures; the next state runs only after
                    // they finish.
                    addChildProcedure(createUnassignProcedures(env));
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGIONS_CHECK_CLOSED_REGIONS);
                    break;
                case SPLIT_TABLE_REGIONS_CHECK_CLOSED_REGIONS:
                    // Rows could have been written between the constructor's scan and the close,
                    // so the closed parent is checked again, this time on its store files, cold
                    // files included.
                    validateRegionEmpty(env);
                    checkClosedRegions(env);
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_CREATE_DAUGHTER_REGIONS);
                    break;
                case SPLIT_TABLE_REGION_CREATE_DAUGHTER_REGIONS:
                    // Replicas of the parent are removed before the child directories are created.
                    removeNonDefaultReplicas(env);
                    createDaughterRegions(env);
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_WRITE_MAX_SEQUENCE_ID_FILE);
                    break;
                case SPLIT_TABLE_REGION_WRITE_MAX_SEQUENCE_ID_FILE:
                    // the source region holds no data, so there is no max sequence id to record
                    LOG.debug("For multisplit maxSequenceId is not applicable as region is empty");
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_PRE_OPERATION_BEFORE_META);
                    break;
                case SPLIT_TABLE_REGION_PRE_OPERATION_BEFORE_META:
                    preSplitRegionBeforeMETA(env);
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_UPDATE_META);
                    break;
                case SPLIT_TABLE_REGION_UPDATE_META:
                    // This is the point of no return; the states from here on cannot be rolled back.
                    updateMeta(env);
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META);
                    break;
                case SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META:
                    preSplitRegionAfterMETA(env);
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS);
                    break;
                case SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS:
                    // The children are opened with the table's replication on the server that held
                    // the parent.
                    addChildProcedure(createAssignProcedures(env));
                    setNextState(SplitTableRegionState.SPLIT_TABLE_REGION_POST_OPERATION);
                    break;
                case SPLIT_TABLE_REGION_POST_OPERATION:
                    postSplitRegion(env);
                    return Flow.NO_MORE_STATE;
                default:
                    throw new UnsupportedOperationException(this + " unhandled state=" + state);
            }
        } catch (IOException e) {
            // Failures in the states before the meta update fail the procedure and start a
            // rollback; from the meta update on they are only logged and the state is retried.
            handleError(state, e);
        }

        return Flow.HAS_MORE_STATE;
    }

    /**
     * The message names the parent's encoded name so both the warning and the failure point to the
     * region being split.
     */
    private void handleError(SplitTableRegionState state, IOException e) {
        String msg = "Splitting " + getParentRegion().getEncodedName() + ", " + this;
        if (!isRollbackSupported(state)) {
            // We reach a state that cannot be rolled back. We just need to keep retry.
            LOG.warn(msg, e);
        } else {
            LOG.error(msg, e);
            // Setting the failure makes the framework roll back the states already run through
            // rollbackState.
            setFailure("master-split-regions", e);
        }
    }

    /**
     * A parent found holding store files stops the split with DoNotRetryIOException; since this
     * runs in a state that can be rolled back, handleError fails the procedure.
     */
    private void validateRegionEmpty(final MasterProcedureEnv env) throws IOException {
        if (!checkRegionEmpty(env, getParentRegion())) {
            throw new DoNotRetryIOException("REGION:" + getParentRegion().getRegionNameAsString() + " is not empty! " +
                    "Aborting multisplit .");
        }
    }

    /**
     * Called for the states already run, latest first; each case undoes only what its own state
     * did.
     */
    @Override
    protected void rollbackState(MasterProcedureEnv env, SplitTableRegionState state)
            throws IOException, InterruptedException {
        if (LOG.isTraceEnabled()) {
            LOG.trace(this + " rollback state=" + state);
        }

        try {
            switch (state) {
                case SPLIT_TABLE_REGION_PREPARE:
                case SPLIT_TABLE_REGIONS_CHECK_CLOSED_REGIONS:
                case SPLIT_TABLE_REGION_PRE_OPERATION_BEFORE_META:
                    // These states change nothing that needs undoing.
                    break;
                // The children's directories are removed again.
                case SPLIT_TABLE_REGION_CREATE_DAUGHTER_REGIONS:
                // Deleting each child's region directory also covers the case where the failure
                // came before any directory was made.
                case SPLIT_TABLE_REGION_WRITE_MAX_SEQUENCE_ID_FILE:
                    deleteDaughterRegions(env);
                    break;
                case SPLIT_TABLE_REGION_PRE_OPERATION:
                    // Lets coprocessors know the split that passed preSplitRegion has been rolled
                    // back.
                    postRollBackSplitRegion(env);
                    break;
                case SPLIT_TABLE_REGION_CLOSE_PARENT_REGION:
                    // Reopens the closed parent on the server it was on before.
                    openParentRegion(env);
                    break;
                case SPLIT_TABLE_REGION_UPDATE_META:
                case SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META:
                case SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS:
                case SPLIT_TABLE_REGION_POST_OPERATION:
                    // These states report no rollback support in isRollbackSupported, so being
                    // asked to roll one back is an error.
                    throw new UnsupportedOperationException(this + " unhandled state=" + state);
                default:
                    throw new UnsupportedOperationException(this + " unhandled state=" + state);
            }
        } catch (IOException e) {
            // This will be retried. Unless there is a bug in the code,
            // this should be just a "temporary error" (e.g. network down)
            LOG.warn("pid=" + getProcId() + " failed rollback attempt step " + state +
                    " for splitting the region " + getParentRegion().getEncodedName() +
                    " in table " + getTableName(), e);
            // Rethrown so the rollback step is tried again instead of being skipped.
            throw e;
        }
    }

    @Override
    protected void serializeStateData(final ProcedureStateSerializer serializer)
            throws IOException {
        // The base class state is written first; deserializeStateData must read in the same order.
        super.serializeStateData(serializer);

        final MasterProcedureProtos.SplitTableRegionStateData.Builder splitTableRegionMsg =
                MasterProcedureProtos.SplitTableRegionStateData.newBuilder()
                        .setUserInfo(MasterProcedureUtil.toProtoUserInfo(this.getUser()))
                        .setParentRegionInfo(ProtobufUtil.toRegionInfo(getRegion()));
        // Children are stored in array order; the split points are not stored because they can be
        // rebuilt from the children's start keys.
        for (RegionInfo child : children) {
            splitTableRegionMsg.addChildRegionInfo(ProtobufUtil.toRegionInfo(child));
        }

        serializer.serialize(splitTableRegionMsg.build());
    }

    @Override
    protected void deserializeStateData(final ProcedureStateSerializer serializer)
            throws IOException {
        super.deserializeStateData(serializer);

        final MasterProcedureProtos.SplitTableRegionStateData splitTableRegionsMsg =
                serializer.deserialize(MasterProcedureProtos.SplitTableRegionStateData.class);
        setUser(MasterProcedureUtil.toUserInfo(splitTableRegionsMsg.getUserInfo()));
        setRegion(ProtobufUtil.toRegionInfo(splitTableRegionsMsg.getParentRegionInfo()));

        // On replay children come only from this message; the split points are the start keys of
        // all children but the first.
        children = new RegionInfo[splitTableRegionsMsg.getChildRegionInfoCount()];
        // For example 3 children give 2 split points, the start keys of children[1] and
        // children[2].
        splitPoints = new byte[children.length - 1][];
        for (int i = 0; i < splitTableRegionsMsg.getChildRegionInfoCount(); ++i) {
            children[i] = ProtobufUtil.toRegionInfo(splitTableRegionsMsg.getChildRegionInfo(i));
            if (i > 0) {
                splitPoints[i - 1] = children[i].getStartKey();
            }
        }
    }

    /**
     * Lists the table, the parent and each child numbered from 1, in key order.
     */
    @Override
    public void toStringClassDetails(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        sb.append(" table=");
        sb.append(getTableName());
        sb.append(", parent=");
        sb.append(getParentRegion().getShortNameToLog());

        int i = 1;
        for (RegionInfo child : children) {
            sb.append(", child");
            sb.append(i++);
            sb.append("=");
            sb.append(child.getShortNameToLog());
        }
    }

    /**
     * Action before any real action of splitting region happens.
     * @param env MasterProcedureEnv
     * @throws IOException
     * @throws InterruptedException
     */
    private void preSplitRegion(final MasterProcedureEnv env)
            throws IOException, InterruptedException {
        // The coprocessor hook runs once per split point, in sorted key order.
        final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
        if (cpHost != null) {
            for (byte[] splitPoint : getSplitPoints()) {
                cpHost.preSplitRegionAction(getTableName(), splitPoint, getUser());
            }
        }

        // Notify the QuotaManager; it may throw if the quota would be exceeded.
        try {
            // If the quota is exceeded, the normalizer is told its split plan was skipped and the
            // exception is rethrown; this state can be rolled back, so the procedure fails and
            // postRollBackSplitRegion runs.
            env.getMasterServices().getMasterQuotaManager().onRegionSplit(this.getParentRegion());
        } catch (QuotaExceededException e) {
            env.getMasterServices().getRegionNormalizerManager().planSkipped(NormalizationPlan.PlanType.SPLIT);
            throw e;
        }
    }

    /**
     * Action after rollback a split table region action.
     * @param env MasterProcedureEnv
     * @throws IOException
     */
    private void postRollBackSplitRegion(final MasterProcedureEnv env)
            throws IOException {
        final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
        if (cpHost != null) {
            cpHost.postRollBackSplitRegionAction(getUser());
        }
    }

    /**
     * Create daughter regions
     * @param env MasterProcedureEnv
     * @throws IOException
     */
    public void createDaughterRegions(final MasterProcedureEnv env)
            throws IOException {
        // Opens the parent's region file system under the table directory; the children's split
        // directories are resolved through it.
        final MasterFileSystem mfs = env.getMasterServices().getMasterFileSystem();
        final Path tabledir = CommonFSUtils.getTableDir(mfs.getRootDir(), getTableName());
        final FileSystem fs = mfs.getFileSystem();
        HRegionFileSystem regionFs = HRegionFileSystem.openRegionFromFileSystem(
                env.getMasterConfiguration(), fs, tabledir, getParentRegion(), false);
        final TableDescriptor htd = env.getMasterServices().getTableDescriptors().get(getTableName());

        for (RegionInfo child : children) {
            // A splits directory is created for every child before any child is committed.
            fs.mkdirs(regionFs.getSplitsDir(child));
        }

        ThreadPoolExecutor threadPool = null;
        int poolSize = env.getMasterConfiguration().getInt(HBASE_MASTER_REGION_MULTISPLIT_THREADS, 10);
        try {
            // Core and maximum size are equal, so the pool stays at poolSize threads, with up to
            // 10000 waiting tasks; idle threads, core ones included, end after 60 seconds and are
            // daemons, so they do not keep the JVM alive.
            threadPool = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(10000),
                    new ThreadFactoryBuilder()
                            .setDaemon(true)
                            .setNameFormat("multi-split-region-thread-%d")
                            .setUncaughtExceptionHandler(Threads.LOGGING_EXCEPTION_HANDLER).build());
            threadPool.allowCoreThreadTimeOut(true);
            List<Future<Path>> futures=new ArrayList<>(children.length);
            for (RegionInfo hri : children) {
                // Each child is committed in parallel on its own task, and the futures keep the
                // same order as children.
                Future<Path> future =threadPool
                        .submit(()-> regionFs.commitDaughterRegion(hri));
                futures.add(future);
            }
            // Waits for each commit in turn; the first one that failed raises ExecutionException
            // and ends the wait.
            for(Future<Path> future : futures){
                future.get();
            }
        } catch (InterruptedException|ExecutionException e) {
            LOG.warn("Commit all daughter regions failed.", e);
            // Wrapping the failure as IOException sends it to handleError, and since this state
            // can be rolled back, the children's directories are later deleted.
            throw new IOException("Commit all daughter regions failed.", e);
        } finally {
            if (threadPool != null) {
                // shutdown lets tasks already submitted finish but takes no new ones, so it runs
                // whether the commits worked or not.
                threadPool.shutdown();
            }
        }

        LOG.info("Daughter regions are committed to FS successfully.");
    }

    private void preSplitRegionBeforeMETA(final MasterProcedureEnv env)
            throws IOException, InterruptedException {
        // Filled by the coprocessors below; every mutation they add must be for a row of
        // hbase:meta.
        final List<Mutation> metaEntries = new ArrayList<>();
        final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
        if (cpHost != null) {
            for (byte[] splitPoint : getSplitPoints()) {
                // The hook runs once per split point, in sorted order, all adding to the same
                // list.
                cpHost.preSplitBeforeMETAAction(splitPoint, metaEntries, getUser());
            }
            try {
                for (Mutation p : metaEntries) {
                    // A row that does not parse as a region name throws IOException, which is
                    // logged and rethrown so the procedure fails before meta is touched.
                    RegionInfo.parseRegionName(p.getRow());
                }
            } catch (IOException e) {
                LOG.error("pid=" + getProcId() + " row key of mutation from coprocessor not parsable as region " +
                        "name.Mutations from coprocessor should only for hbase:meta table.");
                throw e;
            }
        }
    }

    /**
     * Add daughter regions to META
     * @param env MasterProcedureEnv
     * @throws IOException
     */
    private void updateMeta(final MasterProcedureEnv env) throws IOException {
        // Writes the parent and all children to hbase:meta together, recording the server that
        // held the parent.
        markRegionAsMultiSplit(env, getParentRegion(), getParentRegionServerName(env),
                this.children);
    }

    private void preSplitRegionAfterMETA(final MasterProcedureEnv env)
            throws IOException, InterruptedException {
        final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
        if (cpHost != null) {
            // Called once for the whole split, not once per split point.
            cpHost.preSplitAfterMETAAction(getUser());
        }
    }

    private void postSplitRegion(final MasterProcedureEnv env) throws IOException {
        final MasterCoprocessorHost cpHost = env.getMasterCoprocessorHost();
        if (cpHost != null) {
            // Neighbouring children are passed as pairs: with 3 children the hook gets
            // (children[0], children[1]) and then (children[1], children[2]).
            for (int i = 1; i < children.length; i++) {
                cpHost.postCompletedSplitRegionAction(children[i - 1], children[i], getUser());
            }
        }
    }


    /**
     * Create assign procedures
     * @param env MasterProcedureEnv
     * @return TransitRegionStateProcedure[] procedures opening the daughter regions
     * @throws IOException
     */
    private TransitRegionStateProcedure[] createAssignProcedures(MasterProcedureEnv env)
            throws IOException {
        // Every child is opened, with the table's region replication, on the server that held the
        // parent.
        List<RegionInfo> daughterRegions = new ArrayList<>(children.length);
        daughterRegions.addAll(Arrays.asList(children));
        return AssignmentManagerUtil.createAssignProceduresForOpeningNewRegions(env, daughterRegions,
                getRegionReplication(env), getParentRegionServerName(env));
    }

    /**
     * Checks that the parent region has no store files, including cold store files.
     */
    private boolean checkRegionEmpty(final MasterProcedureEnv env, RegionInfo regionInfo) throws IOException {
        final TableName tableName = getTableName();
        final MasterFileSystem mfs = env.getMasterServices().getMasterFileSystem();
        final Path tabledir = CommonFSUtils.getTableDir(mfs.getRootDir(), tableName);
        HRegionFileSystem regionFs = HRegionFileSystem.openRegionFromFileSystem(
                env.getMasterConfiguration(), mfs.getFileSystem(), tabledir, getParentRegion(), false);
        final TableDescriptor htd = env.getMasterServices().getTableDescriptors().get(tableName);

        for (ColumnFamilyDescriptor cfd : htd.getColumnFamilies()) {
            Collection<StoreFileInfo> sfis = regionFs.getStoreFiles(cfd.getNameAsString());
            // A null result and an empty collection both count as no files.
            if (null != sfis && !sfis.isEmpty()) {
                return false;
            }
            // for cold store file
            if(HotColdUtils.getColumnFamilyColdBoundaryAsLong(cfd)!=null) {
                Collection<StoreFileInfo> sfisCold = getColdStoreFiles(env, regionFs, cfd.getNameAsString());
                if (null != sfisCold && !sfisCold.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected SplitTableRegionState getInitialState() {
        // Every run starts with the checks and state change in prepareSplitRegion.
        return SplitTableRegionState.SPLIT_TABLE_REGION_PREPARE;
    }

    @Override
    protected SplitTableRegionState getState(final int stateId) {
        // Maps the stored state number back to the protobuf state; getStateId does the reverse.
        return SplitTableRegionState.forNumber(stateId);
    }

    @Override
    protected int getStateId(final SplitTableRegionState state) {
        return state.getNumber();
    }

    @Override
    public TableOperationType getTableOperationType() {
        return TableOperationType.REGION_SPLIT;
    }

    /**
     * Only the states before hbase:meta is updated can be rolled back.
     */
    @Override
    protected boolean isRollbackSupported(final SplitTableRegionState state) {
        switch (state) {
            case SPLIT_TABLE_REGION_UPDATE_META:
            case SPLIT_TABLE_REGION_PRE_OPERATION_AFTER_META:
            case SPLIT_TABLE_REGION_OPEN_CHILD_REGIONS:
            case SPLIT_TABLE_REGION_POST_OPERATION:
                // The meta update and every state after it cannot be undone, so failures there are
                // retried.
                return false;
            default:
                return true;
        }
    }

    /**
     * The parent must be an open region that is not split, and splits must be switched on for the
     * cluster and the table; it is then marked SPLITTING. Otherwise the procedure fails.
     */
    private boolean prepareSplitRegion(final MasterProcedureEnv env) throws IOException {
        RegionStateNode node =
                env.getAssignmentManager().getRegionStates().getRegionStateNode(getParentRegion());
        // A parent unknown to the assignment manager throws; prepare can be rolled back, so
        // handleError fails the procedure.
        if (node == null) {
            throw new UnknownRegionException(getParentRegion().getRegionNameAsString());
        }
        String refused = null;
        // A region already split, or not OPEN, cannot be split again.
        if (node.getRegionInfo().isSplit() || !node.isInState(RegionState.State.OPEN)) {
            refused = " is not an open region";
        } else if (!env.getMasterServices().isSplitOrMergeEnabled(MasterSwitchType.SPLIT)
                || !env.getMasterServices().getTableDescriptors().get(getTableName()).isSplitEnabled()) {
            refused = ": split is switched off";
        }
        if (refused != null) {
            // The failure is set here and false is returned, so executeFromState ends the
            // procedure without throwing.
            setFailure(new DoNotRetryIOException("Multisplit refused, " + node + refused));
            return false;
        }
        // The parent is marked SPLITTING only after every check has passed.
        node.setState(RegionState.State.SPLITTING);
        return true;
    }

    private RegionInfo getParentRegion() {
        return getRegion();
    }

    /**
     * Children get an id above the parent's, normally the current time.
     */
    private static long getDaughterRegionIdTimestamp(final RegionInfo parent) {
        // The id is kept strictly above the parent's even when the clock is behind: with a parent
        // id of 1000 and a time of 900 the children get 1001.
        return Math.max(EnvironmentEdgeManager.currentTime(), parent.getRegionId() + 1);
    }

    private TransitRegionStateProcedure[] createUnassignProcedures(final MasterProcedureEnv env)
            throws IOException {
        // Closes the parent together with its replicas, as many as the table's replication.
        return AssignmentManagerUtil.createUnassignProceduresForSplitOrMerge(env,
                Stream.of(getParentRegion()), getRegionReplication(env));
    }

    private void checkClosedRegions(final MasterProcedureEnv env) throws IOException {
        // Checks that the parent really is closed before the child directories are created.
        AssignmentManagerUtil.checkClosedRegion(env, getParentRegion());
    }

    private void removeNonDefaultReplicas(final MasterProcedureEnv env) throws IOException {
        // Drops the parent's non-default replicas so that only the default replica takes part in
        // the split.
        AssignmentManagerUtil.removeNonDefaultReplicas(env, Stream.of(getParentRegion()),
                getRegionReplication(env));
    }

    private void openParentRegion(final MasterProcedureEnv env) throws IOException {
        // Reopens the parent and its replicas on the server that held it, for rollback of the
        // close.
        AssignmentManagerUtil.reopenRegionsForRollback(env,
                Collections.singletonList(getParentRegion()), getRegionReplication(env),
                getParentRegionServerName(env));
    }

    private ServerName getParentRegionServerName(final MasterProcedureEnv env) {
        // Looks the server up in the in-memory region states, so it reflects what the assignment
        // manager knows now.
        return env.getAssignmentManager().getRegionStates().getRegionServerOfRegion(getParentRegion());
    }

    private int getRegionReplication(final MasterProcedureEnv env) throws IOException {
        // Read from the table descriptor each time it is needed, not cached in the procedure.
        return env.getMasterServices().getTableDescriptors().get(getTableName())
                .getRegionReplication();
    }

    private void deleteDaughterRegions(final MasterProcedureEnv env) throws IOException {
        final MasterFileSystem mfs = env.getMasterServices().getMasterFileSystem();
        final Path tabledir = CommonFSUtils.getTableDir(mfs.getRootDir(), getTableName());
        for (RegionInfo child : children) {
            // Removes each child's region directory under the table directory; rollback uses this
            // to undo createDaughterRegions.
            HRegionFileSystem.deleteRegionFromFileSystem(env.getMasterConfiguration(),
                    mfs.getFileSystem(), tabledir, child);
        }
    }

    /**
     * Marks the parent split and the children new, in memory and in hbase:meta: the parent's row
     * offline and split, a row per child.
     */
    private static void markRegionAsMultiSplit(final MasterProcedureEnv env, final RegionInfo parent,
            final ServerName serverName, final RegionInfo[] children) throws IOException {
        RegionStates regionStates = env.getAssignmentManager().getRegionStates();
        // The in-memory states change first: the parent becomes SPLIT and each child
        // SPLITTING_NEW.
        regionStates.getOrCreateRegionStateNode(parent).setState(RegionState.State.SPLIT);
        // One timestamp is used for every row written, so the parent and all children carry the
        // same time.
        long now = EnvironmentEdgeManager.currentTime();
        List<Put> puts = new ArrayList<>(children.length + 1);
        puts.add(MetaTableAccessor.makePutFromRegionInfo(
                RegionInfoBuilder.newBuilder(parent).setOffline(true).setSplit(true).build(), now));
        for (RegionInfo child : children) {
            regionStates.getOrCreateRegionStateNode(child).setState(RegionState.State.SPLITTING_NEW);
            puts.add(MetaTableAccessor.makePutFromRegionInfo(child, now));
        }
        // All rows go to hbase:meta in a single call, one for the parent and one per child.
        MetaTableAccessor.putsToMetaTable(env.getMasterServices().getConnection(), puts);
        LOG.info("Multisplit of {} on {} into {} regions written to hbase:meta",
                parent.getShortNameToLog(), serverName, children.length);
    }

    /**
     * The family's files under the cold root, which mirrors the hot region directories.
     */
    private static Collection<StoreFileInfo> getColdStoreFiles(final MasterProcedureEnv env,
            final HRegionFileSystem regionFs, final String family) throws IOException {
        final Configuration conf = env.getMasterConfiguration();
        // The cold directory is derived from the hot family directory under the parent's region
        // directory.
        final Path coldDir = HotColdUtils.toColdPath(new Path(regionFs.getRegionDir(), family), conf);
        final FileSystem coldFs = coldDir.getFileSystem(conf);
        final List<StoreFileInfo> files = new ArrayList<>();
        // A missing cold directory gives an empty list, which checkRegionEmpty counts as no files.
        if (coldFs.exists(coldDir)) {
            for (FileStatus status : coldFs.listStatus(coldDir)) {
                files.add(new StoreFileInfo(conf, coldFs, status));
            }
        }
        return files;
    }
}
