/*
 * Compresses and decompresses whole byte arrays in gzip format, entirely in memory.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    public static byte[] compress(byte[] buf) throws IOException {
        // buffer sizes must be positive, also for inputs shorter than two bytes
        int length = Math.max(1, buf.length / 2);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Both the deflater buffer and the output buffer get half the input's size, so a 10-byte
        // input gets 5-byte buffers.
        GZIPOutputStream gz = new GZIPOutputStream(bos, length);
        BufferedOutputStream out = new BufferedOutputStream(gz, length);
        out.write(buf, 0, buf.length);
        // Closing flushes the buffer and writes the gzip trailer into bos; reading bos before this
        // would give an incomplete stream.
        out.close();
        return bos.toByteArray();
    }

    public static byte[] decompress(byte[] buf) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        GZIPInputStream gz = new GZIPInputStream(bis);
        BufferedInputStream in = new BufferedInputStream(gz);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        // The read buffer is as long as the compressed input and bounds only each chunk; the
        // output grows in out until the stream ends.
        byte[] btmp = new byte[buf.length];

        try {
          while ((len = in.read(btmp, 0, buf.length)) != -1) {
            out.write(btmp, 0, len);
          }
        } finally {
          in.close();
        }
        out.close();

        return out.toByteArray();
    }
}
