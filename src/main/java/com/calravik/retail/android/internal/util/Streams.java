/*
 * Reads an input stream to its end into a single string.
 */
package com.calravik.retail.android.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {
    private Streams() {
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at the end of the stream; any other count, even 0, is copied
            // and the loop goes on.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding the whole byte buffer at once keeps a multi-byte character that spans two
            // reads intact.
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading fails, so the stream is closed in every case.
            in.close();
        }
    }
}
