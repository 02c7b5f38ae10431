/*
 * Writes log events to a file and, once the file reaches a size limit, rolls it into numbered gzip
 * archives compressed on a background thread. subAppend reads the byte count kept by the
 * CountingQuietWriter and calls rollOver. rollOver shifts older archives up, writeGzip renames the
 * live file to a temp name, and a fresh empty file is then opened. LogCompressCallable gzips the
 * temp file into the .1.gz slot and deletes it. compressLogResult links the writing path and the
 * compressor: no new rollover starts until the previous compression is done, and close waits for
 * it.
 */
package com.huawei.us.common.log.appender;

import com.huawei.us.common.log.UsLogUtils;
import com.huawei.us.common.regexfuzzer.executor.DaemonThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class UsRollingZipFileAppender extends FileAppender {
    /**
     * gzip log file suffix
     */
    private static final String SUFFIX_GZIP = ".gz";

    /**
     * gzip buffer
     */
    private static final int BUFFER_GZIP = 1024 * 1024 * 2;

    /**
     * Rollover size limit in bytes, 10 MiB (10485760) unless changed through setMaximumFileSize or
     * setMaxFileSize.
     */
    protected long maxFileSize = 10 * 1024 * 1024;

    /**
     * Highest archive number kept: with 1 only name.1.gz exists, and zero or below keeps no
     * archive.
     */
    protected int maxBackupIndex = 1;

    /**
     * Byte count the file must reach before another rollover. It is 0 after a successful reopen.
     * Otherwise it is count plus maxFileSize, so a failed rollover is not retried on every event:
     * a failure at 10 MiB defers the retry until 20 MiB.
     */
    private long nextRollover = 0;

    /**
     * Daemon thread, so a pending or idle compressor never keeps the JVM alive.
     */
    private ExecutorService logCompressThreadPool = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    /**
     * Result of the latest compression task; null until the first rollover.
     */
    private Future<Boolean> compressLogResult = null;

    public UsRollingZipFileAppender() {
        super();
    }

    public UsRollingZipFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
    }

    public UsRollingZipFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename);
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    public long getMaximumFileSize() {
        return maxFileSize;
    }

    public void setMaximumFileSize(long initMaxFileSize) {
        this.maxFileSize = initMaxFileSize;
    }

    /**
     * With maxBackupIndex 3: name.3.gz is deleted, name.2.gz becomes name.3.gz, name.1.gz becomes
     * name.2.gz, and the live file is then handed to the compressor as name.1.gz.
     */
    public void rollOver() {
        // Sets nextRollover before any step can fail, so a rollover that does not complete is
        // deferred by maxFileSize bytes.
        getSizeFromQuietWriter();

        boolean renameSucceeded = true;
        if (maxBackupIndex > 0) {
            File file = new File(fileName + '.' + maxBackupIndex + SUFFIX_GZIP);
            // A missing oldest archive counts as success; a failed delete stops the whole
            // rollover.
            renameSucceeded = !file.exists() || file.delete();

            // Shifts from the top down so no archive is overwritten. A missing number is skipped,
            // and the loop stops at the first failed rename.
            for (int index = maxBackupIndex - 1; index >= 1 && renameSucceeded; index--) {
                file = new File(fileName + "." + index + SUFFIX_GZIP);
                if (file.exists()) {
                    File target = new File(fileName + '.' + (index + 1) + SUFFIX_GZIP);
                    LogLog.debug("Renaming file " + file + " to " + target);
                    renameSucceeded = file.renameTo(target);
                }
            }
            if (renameSucceeded) {
                File target = new File(fileName + "." + 1 + SUFFIX_GZIP);
                // Flushes and releases the writer before writeGzip renames the file.
                this.closeFile();
                LogLog.debug("writeGzip " + fileName + " to " + target);
                renameSucceeded = writeGzip(target);
                // If the live file could not be renamed, it is reopened in append mode so logging
                // continues into it, and the truncating reopen below is skipped.
                if (!renameSucceeded) {
                    try {
                        this.setFile(fileName, true, this.bufferedIO, this.bufferSize);
                    } catch (IOException ioException) {
                        if (ioException instanceof InterruptedIOException) {
                            Thread.currentThread().interrupt();
                        }
                        LogLog.error("setFile(" + fileName + ", true) call failed.", ioException);
                    }
                }
            }
        }

        // Also reached with maxBackupIndex zero or below, where reopening with append false
        // truncates the live file and no archive is kept.
        if (renameSucceeded) {
            try {
                this.setFile(fileName, false, this.bufferedIO, this.bufferSize);
                nextRollover = 0;
            } catch (IOException ioException) {
                if (ioException instanceof InterruptedIOException) {
                    Thread.currentThread().interrupt();
                }
                LogLog.error("setFile(" + fileName + ", false) call failed.", ioException);
            }
        }
    }

    private void getSizeFromQuietWriter() {
        // Without a writer, nextRollover keeps its value. A writer that does not count gives size
        // 0, so the threshold becomes just maxFileSize.
        if (this.qw != null) {
            long size = 0;
            if (this.qw instanceof CountingQuietWriter) {
                size = ((CountingQuietWriter) this.qw).getCount();
            }
            LogLog.debug("rolling over count=" + size);
            nextRollover = size + maxFileSize;
        }
        LogLog.debug("maxBackupIndex=" + maxBackupIndex);
    }

    @Override
    public synchronized void setFile(String fileName, boolean append,
                                     boolean bufferedIO, int bufferSize) throws IOException {
        // Reopens with the appender's own bufferedIO and bufferSize fields. FileAppender.setFile
        // installs the writer through setQWForFiles, so qw is a CountingQuietWriter when cast
        // below.
        super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
        // In append mode the counter starts at the existing file length, for example 4 MiB already
        // on disk, so the rollover check includes bytes written before the reopen.
        if (append) {
            File file = new File(fileName);
            ((CountingQuietWriter) this.qw).setCount(file.length());
        }
    }

    public void setMaxFileSize(String value) {
        // Parses sizes such as "5MB" (5242880 bytes) with OptionConverter.toFileSize; a null or
        // unparsable value yields the current limit plus one.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
    }

    protected void setQWForFiles(Writer writer) {
        // Wraps the file writer in a byte-counting writer; subAppend and setFile depend on this
        // type for their casts.
        this.qw = new CountingQuietWriter(writer, this.errorHandler);
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(UsLogUtils.buildUsLoggingEvent(event, true));
        // Rollover needs the size at or above both maxFileSize and nextRollover, and no
        // compression still running. While one runs, the file keeps growing past the limit until
        // an event arrives after it finishes.
        if ((this.fileName != null) && (this.qw != null)) {
            long size = ((CountingQuietWriter) this.qw).getCount();
            if ((size >= maxFileSize) && (size >= nextRollover) &&
                    (compressLogResult == null || compressLogResult.isDone())) {
                rollOver();
            }
        }
    }

    @Override
    public void append(LoggingEvent event) {
        super.append(UsLogUtils.buildUsLoggingEvent(event, true));
    }

    /**
     * Closing (as LogManager.shutdown() does) lets the compression in flight finish, so the last
     * archive is whole and its temp file removed.
     */
    @Override
    public synchronized void close() {
        super.close();
        logCompressThreadPool.shutdown();
        try {
            // Waits Long.MAX_VALUE milliseconds, so close blocks for as long as compression takes;
            // an interrupt ends the wait early and the interrupt flag is restored.
            logCompressThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true once the live file is renamed and compression is submitted, before compression
     * has run. Returns false when the file is missing or the rename fails, leaving the file in
     * place.
     */
    private boolean writeGzip(File target) {
        File oldLogFile = new File(fileName);
        if (oldLogFile.exists()) {
            // A random UUID keeps the temp name apart from the live file and from any earlier temp
            // file that was kept.
            File tmpFile = new File(fileName + "-" + UUID.randomUUID().toString() + ".tmp");
            LogLog.debug("Renaming file " + oldLogFile + " to " + tmpFile);
            boolean renameSucceeded = oldLogFile.renameTo(tmpFile);
            if (renameSucceeded) {
                compressLogResult = logCompressThreadPool.submit(new LogCompressCallable(tmpFile, target));
                return true;
            }
        }

        return false;
    }

    /**
     * Compresses the renamed log file into the gzip target, then deletes the source file.
     */
    private static final class LogCompressCallable implements Callable<Boolean> {
        private final File sourceFile;

        private final File targetFile;

        public LogCompressCallable(File sourceFile, File targetFile) {
            this.sourceFile = sourceFile;
            this.targetFile = targetFile;
        }

        /**
         * Returns true only if the temp file was fully compressed and then deleted. A false result
         * still makes the future done, so subAppend allows later rollovers.
         */
        @Override
        public Boolean call() {
            boolean sourceFileDel;
            boolean compressFailed = false;
            // Closing the gzip stream through try-with-resources writes its trailer. Failures in
            // opening, reading, writing or closing all land in the catch.
            try (FileInputStream fis = new FileInputStream(sourceFile);
                 GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(targetFile))) {
                // Copies in 2 MiB (2097152-byte) chunks until read returns -1 at end of file.
                byte[] data = new byte[BUFFER_GZIP];
                int count;
                while ((count = fis.read(data, 0, BUFFER_GZIP)) != -1) {
                    out.write(data, 0, count);
                }
            } catch (IOException compressEx) {
                LogLog.error("writeGzip(" + targetFile.getPath() + ") call failed.", compressEx);
                compressFailed = true;
            } finally {
                // The temp file is kept if compression failed, so a failed gzip loses no content.
                sourceFileDel = !compressFailed && sourceFile.delete();
            }

            // Logged both when deletion fails and when the temp file is kept after a compression
            // failure.
            if (!sourceFileDel) {
                LogLog.error("Delete tmp file" + sourceFile.getPath() + " after compress failed.");
            }

            return sourceFileDel;
        }
    }
}
