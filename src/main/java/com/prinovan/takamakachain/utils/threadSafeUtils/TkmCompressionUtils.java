/*
 * Compresses bytes with zlib-format Deflate at the best compression level and inflates them back.
 * Both directions work through a 4096-byte buffer into a growing output stream.
 */
package com.prinovan.takamakachain.utils.threadSafeUtils;

import com.prinovan.takamakachain.utils.Log;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class TkmCompressionUtils {

    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        // finish marks the input as complete, so the loop runs until the whole stream, trailer
        // included, has been written out.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the native memory held by the deflater.
        deflater.end();
        return out.toByteArray();
    }

    /**
     * The bytes that deflate compressed; null for data that is not deflated.
     */
    public static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Zero output while needing more input means the data stopped before the stream
                // did. A needed dictionary cannot be supplied here. Both return null instead of
                // looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException ex) {
            Log.logStacktrace(Level.SEVERE, ex);
            return null;
        } finally {
            // Runs on every return path, including the early nulls.
            inflater.end();
        }
    }
}
