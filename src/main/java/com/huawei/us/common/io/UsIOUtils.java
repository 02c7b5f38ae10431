package com.huawei.us.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for the security utilities.
 */
public class UsIOUtils {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads the stream to its end; the stream is left open for its owner to close.
     *
     * @param input stream to read
     * @return every byte read
     * @throws IOException if reading fails
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads 4096 bytes at a time; the output grows as needed, so the whole stream must fit in
        // memory.
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // Writes only the count actually read, because the last read usually fills the buffer only
        // part way.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
