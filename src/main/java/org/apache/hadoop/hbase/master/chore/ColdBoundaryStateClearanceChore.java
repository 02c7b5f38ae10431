package org.apache.hadoop.hbase.master.chore;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.ScheduledChore;
import org.apache.hadoop.hbase.StorageAccess;
import org.apache.hadoop.hbase.TableDescriptors;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.master.assignment.AssignmentManager;
import org.apache.hadoop.hbase.util.AbstractFileStatusFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ColdBoundaryStateClearanceChore for scanning the table descriptors every X minutes
 * (configurable) for any Column Family with the ColdBoundary reset state set, and checking for any
 * remaining Data Files in Cold Storage. When none are found, the ColdBoundary State for the CF is
 * cleared so that the flag does not need to be tested again and again for the CF.
 */
@InterfaceAudience.Private
public class ColdBoundaryStateClearanceChore extends ScheduledChore {


    /** Default 10 minute period for ColdBoundaryStateClearanceChore */
    public static final int DEFAULT_HBASE_COLD_BOUNDARY_STATE_CHORE_INTERVAL =  600000;

    private static final Logger LOG =
            LoggerFactory.getLogger(ColdBoundaryStateClearanceChore.class.getName());

    /** Configuration key for the period of ColdBoundaryStateClearanceChore. */
    public static final String CONFIG_HBASE_COLDBOUNDARY_RESET_STATE_CLEAR_INTERVAL =
            "hbase.coldboundary.reset.state.clear.interval";

    private final MasterServices masterServices;

    /**
     * Flag to ensure that only one ColdBoundaryStateClearanceChore run is active at a time.
     */
    private final AtomicBoolean alreadyRunning = new AtomicBoolean(false);

    private final Configuration conf;

    private HBaseFileSystemWrapper fsWrapper;

    public ColdBoundaryStateClearanceChore(final MasterServices master) {
        super("ColdBoundaryStateClearanceChore-" + master.getServerName().toShortString(), master,
                master.getConfiguration().getInt(CONFIG_HBASE_COLDBOUNDARY_RESET_STATE_CLEAR_INTERVAL,
                        DEFAULT_HBASE_COLD_BOUNDARY_STATE_CHORE_INTERVAL));
        this.masterServices = master;
        this.conf = master.getConfiguration();
        this.fsWrapper = HBaseFileSystemWrapper.getInstance();
    }

    @Override
    protected void chore() {
        try {
            AssignmentManager am = masterServices.getAssignmentManager();
            // Skips the run while in maintenance mode, during cluster shutdown, or before meta is
            // loaded; isMetaLoaded also covers a null assignment manager.
            if (masterServices.isInMaintenanceMode()
                    || masterServices.getServerManager().isClusterShutdown()
                    || !isMetaLoaded(am)) {
                // The regions-in-transition state is logged only and does not block the run.
                LOG.warn("ColdBoundaryStateClearanceChore is maintenanceMode="
                        + masterServices.isInMaintenanceMode() + ", am=" + am
                        + ", metaLoaded=" + isMetaLoaded(am) + ", hasRIT=" + isRIT(am)
                        + " clusterShutDown=" + masterServices.getServerManager().isClusterShutdown());
                return;
            }
            doClear();
        } catch (Throwable e) {
            LOG.warn("Error During execution of ColdBoundaryStateClearanceChore", e);
        }
    }

    /**
     * Scans all table descriptors and performs clearance of the ColdBoundary reset state if data
     * files are not found in cold storage for the given ColumnFamilyDescriptor.
     *
     * @throws IOException if error
     */
    private void doClear() throws IOException {
        // Only one caller proceeds; a run that finds the flag already set returns at once without
        // scanning, and the finally block below resets it only for the run that set it.
        if (!this.alreadyRunning.compareAndSet(false, true)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ColdBoundaryStateClearanceChore already running");
            }
            return;
        }
        LOG.info("ColdBoundaryStateClearanceChore Started");
        try {
            TableDescriptors tableDescriptors = masterServices.getTableDescriptors();
            MasterFileSystem mfs = masterServices.getMasterFileSystem();
            for (Map.Entry<String, TableDescriptor> entry : tableDescriptors.getAll().entrySet()) {
                TableDescriptor tableDescriptor = entry.getValue();
                // Errors are handled per table, so a failure on one table is logged and the
                // remaining tables are still processed.
                try {
                    // Collected per table, so one modifyTable call clears every qualifying column
                    // family of that table together.
                    List<String> toModifyCfList = new ArrayList<>();
                    // Tables with no reset state set skip the file system scan entirely and leave
                    // the list empty.
                    if (HotColdUtils.hasColdBoundaryResetState(tableDescriptor)) {
                        Path tableDir = CommonFSUtils.getTableDir(mfs.getRootDir(),
                                tableDescriptor.getTableName());
                        Set<byte[]> columnFamilyNames = tableDescriptor.getColumnFamilyNames();
                        columnFamilyNames.stream()
                                .filter(cf -> HotColdUtils.isColdBoundaryReset(tableDescriptor.getColumnFamily(cf)))
                                .forEach(cf -> handleStateClear(tableDir, tableDescriptor,
                                    tableDescriptor.getColumnFamily(cf), toModifyCfList));
                    }
                    // modifyTable is called only when at least one column family has no remaining
                    // cold files; otherwise the descriptor is left unchanged.
                    if (!toModifyCfList.isEmpty()) {
                        TableDescriptorBuilder newTableDescriptorBuilder
                            = TableDescriptorBuilder.newBuilder(tableDescriptor);
                        for (String cfName : toModifyCfList) {
                            // Rebuilds each column family from the current descriptor with only
                            // the reset state turned off, keeping its other settings.
                            newTableDescriptorBuilder.modifyColumnFamily(HotColdUtils
                                .setColdBoundaryResetState(ColumnFamilyDescriptorBuilder.newBuilder(
                                    tableDescriptor.getColumnFamily(Bytes.toBytes(cfName))), false)
                                .build());
                        }
                        TableDescriptor newTableDescriptor = newTableDescriptorBuilder.build();
                        LOG.info("ColdBoundaryStateClearanceChore -- clearing COLD_BOUNDARY_DISABLED flag"
                            + " for the table descriptor:{}", newTableDescriptor);
                        // NO_NONCE is passed for both nonce values, so this modification is not
                        // tied to a client retry nonce.
                        masterServices.modifyTable(tableDescriptor.getTableName(), newTableDescriptor,
                                HConstants.NO_NONCE, HConstants.NO_NONCE);
                    }
                } catch (Exception ex) {
                    LOG.warn("Error during execution of ColdBoundaryStateClearanceChore"
                            + " for table:{}", tableDescriptor.getTableName().getNameAsString(), ex);
                }
            }
        } finally {
            // Reset in finally so that an exception from getTableDescriptors or the loop cannot
            // leave the flag set and block every later run.
            this.alreadyRunning.set(false);
            LOG.info("ColdBoundaryStateClearanceChore Finished");
        }
    }

    /**
     * For the given table and ColumnFamily with the ColdBoundary reset state set, checks whether
     * any data files remain in cold storage; if none do, the ColumnFamily is added to the list.
     *
     * @param tabledir path of the current working HBase table directory
     * @param tableDescriptor table descriptor for the working table to be scanned
     * @param columnFamily ColumnFamilyDescriptor under scan
     * @param toModifyCfList list of ColumnFamily to clear the state flag
     */
    private void handleStateClear(Path tabledir, TableDescriptor tableDescriptor,
                                  ColumnFamilyDescriptor columnFamily,
                                  List<String> toModifyCfList) {
        // The cold-storage counterpart of the table directory is derived from the table directory
        // and the configuration.
        Path coldTableDir = HotColdUtils.toColdPath(tabledir, conf);
        FileSystem coldFs = fsWrapper.getColdFileSystem();
        boolean coldFilesExists = false;
        try {
            // A missing cold table directory leaves coldFilesExists false, so the column family is
            // cleared.
            if (fsWrapper.exists(StorageAccess.COLD, coldTableDir)) {
                List<FileStatus> regionDirs = FSUtils.listStatusWithStatusFilter(coldFs, coldTableDir,
                        new FSUtils.RegionDirFilter(coldFs));
                // Null results from the listings are treated like empty ones and count as no
                // files.
                if (null != regionDirs) {
                    for (FileStatus rdFs : regionDirs) {
                        Path regionDir = rdFs.getPath();
                        // Only the subdirectory named after this column family is listed in each
                        // region directory.
                        FileStatus[] cfDirs = coldFs.listStatus(regionDir,
                            new ColdBoundaryStateClearanceChore.FamilyDirFilter(coldFs, columnFamily.getName()));
                        if (null != cfDirs) {
                            for (FileStatus cfFs : cfDirs) {
                                Path cfDir = cfFs.getPath();
                                FileStatus[] cfHfiles = coldFs.listStatus(cfDir,
                                    new ColdBoundaryStateClearanceChore.FileFilter(coldFs));
                                // A single regular file in any region's family directory is enough
                                // to keep the flag; the loops continue but cannot reset it to
                                // false.
                                if (null != cfHfiles && cfHfiles.length > 0) {
                                    coldFilesExists = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("Error while listing files for the table directory in cold path, "
                + "coldTableDir:{}", coldTableDir, e);
            // A listing failure counts as files still present, so the flag is kept and the column
            // family is checked again on the next run rather than cleared on incomplete evidence.
            coldFilesExists = true;
        }
        if (!coldFilesExists) {
            toModifyCfList.add(columnFamily.getNameAsString());
        }
    }

    /**
     * Null-tolerant, since the assignment manager may not exist yet when the chore fires.
     */
    private static boolean isMetaLoaded(AssignmentManager am) {
        return am != null && am.isMetaLoaded();
    }

    /**
     * Used only for logging; it is false whenever meta is not loaded.
     */
    private static boolean isRIT(AssignmentManager am) {
        return isMetaLoaded(am) && am.hasRegionsInTransition();
    }

    /**
     * Filter which allows only directories that match the family to be returned.
     */
    static class FamilyDirFilter extends AbstractFileStatusFilter {
        final FileSystem fs;
        final byte[] familyName;

        public FamilyDirFilter(FileSystem fs, byte[] familyName) {
            this.fs = fs;
            this.familyName = familyName;
        }

        @Override
        protected boolean accept(Path p, @CheckForNull Boolean isDir) {
            // Names that are not legal family names are rejected before any directory check is
            // made.
            try {
                // throws IAE if invalid
                HColumnDescriptor.isLegalFamilyName(Bytes.toBytes(p.getName()));
            } catch (IllegalArgumentException iae) {
                // return false if not a legal family name
                return false;
            }

            try {
                // The directory check comes first, and the name must match the wanted family byte
                // for byte.
                return isDirectory(fs, isDir, p)
                        && Bytes.equals(Bytes.toBytes(p.getName()), this.familyName);
            } catch (IOException ioe) {
                // Maybe the file was moved or the fs was disconnected.
                LOG.warn("Skipping file {} due to IOException", p, ioe);
                // A path that cannot be checked is skipped rather than failing the whole listing.
                return false;
            }
        }
    }

    /**
     * Accepts only regular files, so nested directories inside a family directory do not count as
     * remaining data.
     */
    private static class FileFilter extends AbstractFileStatusFilter {
        final FileSystem fs;

        public FileFilter(FileSystem fs) {
            this.fs = fs;
        }

        @Override
        protected boolean accept(Path p, @CheckForNull Boolean isDir) {
            try {
                return isFile(fs, isDir, p);
            } catch (IOException ioe) {
                // Maybe the file was moved or the fs was disconnected.
                LOG.warn("Skipping file {} due to IOException", p, ioe);
                // An unreadable entry is left out of the result and is not counted as a remaining
                // file.
                return false;
            }
        }
    }
}
