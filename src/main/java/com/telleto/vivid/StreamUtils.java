/*
 * Two byte-stream helpers: copy pumps one stream into another, and readAll uses copy to load a
 * whole stream into memory.
 */
package com.telleto.vivid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtils {

    /**
     * Copies the input to its end into the output. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        // At most 8192 bytes move per read. The count is a long, so inputs longer than
        // Integer.MAX_VALUE bytes are still counted correctly.
        byte[] buffer = new byte[8192];
        long count = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /**
     * Reads the input to its end and closes it.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(input, bytes);
            return bytes.toByteArray();
        } finally {
            // The input is closed in finally, so it is closed even when reading fails; an empty
            // input gives an empty array.
            input.close();
        }
    }
}
