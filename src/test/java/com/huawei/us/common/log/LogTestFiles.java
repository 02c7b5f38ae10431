package com.huawei.us.common.log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Test helper for the log file tests of each SLF4J binding.
 */
public final class LogTestFiles {
    private LogTestFiles() {
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Works only on POSIX file systems; on others Files throws UnsupportedOperationException.
     */
    public static String perms(File file) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    /**
     * Opens the log file and its directory to everyone, runs UsLogPermUtils.doRestriction() and
     * returns the file's and the directory's permissions after it.
     */
    public static String restrict(File file) throws IOException {
        // The files are opened up first, so the result shows what doRestriction set rather than
        // what was there before.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));
        Files.setPosixFilePermissions(file.getParentFile().toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
        UsLogPermUtils.doRestriction();
        // For example, "rw-r----- rwxr-x---".
        return perms(file) + " " + perms(file.getParentFile());
    }
}
