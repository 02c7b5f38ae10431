/*
 * Wraps a logback Compressor so that, after the wrapped one compresses an archive, UsLogPermUtils
 * changes the permissions of the archive file and its directory. Status reporting, context and
 * toString are forwarded to the wrapped compressor. asyncCompress runs the same
 * compress-then-change-permissions sequence on the context's scheduled executor. The compression
 * mode is kept here to work out the archive's final file name.
 */
package com.huawei.us.common.log.logback.rollingpolicy;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.helper.CompressionMode;
import ch.qos.logback.core.rolling.helper.Compressor;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;

import com.huawei.us.common.log.UsLogPermUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 用于包装Compressor对象，压缩归档日志后追加修改归档日志文件的权限以及归档目录的权限的功能
 * 使用场景：FixedWindowRollingPolicy、TimeBasedRollingPolicy、SizeAndTimeBasedRollingPolicy
 */
public class UsCompressor extends Compressor {
    /**
     * The real compressor, to which every delegated call goes; it must be non-null and must
     * already have a context when asyncCompress is called.
     */
    private final Compressor compressor;
    private final CompressionMode compressionMode;

    /**
     * Inner and non-static so run() can call the enclosing UsCompressor's compress, which keeps
     * the permission changes in the asynchronous path too.
     */
    class CompressionRunnable implements Runnable {
        final String nameOfFile2Compress;
        final String nameOfCompressedFile;
        final String innerEntryName;

        public CompressionRunnable(String nameOfFile2Compress, String nameOfCompressedFile, String innerEntryName) {
            this.nameOfFile2Compress = nameOfFile2Compress;
            this.nameOfCompressedFile = nameOfCompressedFile;
            this.innerEntryName = innerEntryName;
        }

        @Override
        public void run() {
            UsCompressor.this.compress(nameOfFile2Compress, nameOfCompressedFile, innerEntryName);
        }
    }

    public UsCompressor(CompressionMode compressionMode, Compressor compressor) {
        super(compressionMode);
        this.compressionMode = compressionMode;
        this.compressor = compressor;
    }

    /**
     * 执行压缩逻辑
     */
    @Override
    public void compress(String nameOfFile2Compress, String nameOfCompressedFile, String innerEntryName) {
        compressor.compress(nameOfFile2Compress, nameOfCompressedFile, innerEntryName);
        // Permissions must target the file actually written: with GZ, "app-1.log" becomes
        // "app-1.log.gz", while "app-1.log.gz" is kept as is.
        String archiveLogFilename = addExtensionIfNecessary(nameOfCompressedFile);
        // 更改归档文件的权限
        UsLogPermUtils.changeArchiveFilePerms(archiveLogFilename);
        // 更改归档文件目录的权限
        UsLogPermUtils.changeLogDirPerms(archiveLogFilename);
    }

    /**
     * 原始压缩后的日志文件名添加后缀名
     *
     * @param nameOfCompressedFile 原始压缩后的日志文件名
     */
    private String addExtensionIfNecessary(String nameOfCompressedFile) {
        // NONE and any other mode throw UnsupportedOperationException, so compress in those modes
        // fails after the wrapped compressor returns and before any permission change.
        switch (compressionMode) {
            case GZ:
                if (!nameOfCompressedFile.endsWith(".gz"))
                    return nameOfCompressedFile + ".gz";
                else
                    break;
            case ZIP:
                if (!nameOfCompressedFile.endsWith(".zip"))
                    return nameOfCompressedFile + ".zip";
                else
                    break;
            case NONE:
                throw new UnsupportedOperationException("compress method called in NONE compression mode");
            default:
                throw new UnsupportedOperationException("unknown error");
        }
        return nameOfCompressedFile;
    }

    @Override
    public String toString() {
        return compressor.toString();
    }

    public Future<?> asyncCompress(String nameOfFile2Compress, String nameOfCompressedFile, String innerEntryName) throws RolloverFailure {
        CompressionRunnable runnable = new CompressionRunnable(nameOfFile2Compress, nameOfCompressedFile, innerEntryName);
        // The executor comes from the wrapped compressor's context, which must therefore be set;
        // the returned Future lets the caller wait for both compression and the permission
        // changes.
        ExecutorService executorService = compressor.getContext().getScheduledExecutorService();
        return executorService.submit(runnable);
    }

    /**
     * Context methods delegate instead of using the superclass's own state, so setContext on this
     * wrapper configures the wrapped compressor.
     */
    @Override
    public Context getContext() {
        return compressor.getContext();
    }

    @Override
    public void setContext(Context context) {
        compressor.setContext(context);
    }

    @Override
    public StatusManager getStatusManager() {
        return compressor.getStatusManager();
    }

    @Override
    public void addStatus(Status status) {
        compressor.addStatus(status);
    }

    @Override
    public void addInfo(String msg) {
        compressor.addInfo(msg);
    }

    @Override
    public void addInfo(String msg, Throwable ex) {
        compressor.addInfo(msg, ex);
    }

    @Override
    public void addWarn(String msg) {
        compressor.addWarn(msg);
    }

    @Override
    public void addWarn(String msg, Throwable ex) {
        compressor.addWarn(msg, ex);
    }

    @Override
    public void addError(String msg) {
        compressor.addError(msg);
    }

    @Override
    public void addError(String msg, Throwable ex) {
        compressor.addError(msg, ex);
    }
}
