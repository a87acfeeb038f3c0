/*
 * Wraps a DataInputStream and implements DataInput by delegating each read while adding the bytes
 * consumed to bytesRead, which the ByteCounter methods expose, add to and reset. Fixed-size reads
 * add their width (1, 2, 4 or 8), and variable-size reads add a length measured from the result.
 * readInt decodes from a scratch buffer instead of delegating.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import connection.ByteCounter;

public class CountingDataInput extends FilterInputStream implements DataInput, ByteCounter {

    private DataInputStream in;
    /**
     * Scratch space reused by every readInt call, sized to exactly one int.
     */
    private byte[] buffer = new byte[4];
    /**
     * Package-visible running total that grows with each read and addCount, and returns to 0 only
     * through the constructor or resetCount.
     */
    long bytesRead;

    public CountingDataInput(DataInputStream in) {
        super(in);
        this.in = in;
        bytesRead = 0;
    }

    public void readFully(byte[] buf) throws IOException {
        in.readFully(buf);
        bytesRead += buf.length;
    }

    public void readFully(byte[] buf, int off, int len) throws IOException {
        in.readFully(buf, off, len);
        bytesRead += len;
    }

    public int skipBytes(int n) throws IOException {
        // Adds the count actually skipped, which can be less than n at end of stream.
        int skipped = in.skipBytes(n);
        bytesRead += skipped;
        return skipped;
    }

    public boolean readBoolean() throws IOException {
        bytesRead++;
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        bytesRead++;
        return in.readByte();
    }

    public int readUnsignedByte() throws IOException {
        bytesRead++;
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        bytesRead += 2;
        return in.readShort();
    }

    public int readUnsignedShort() throws IOException {
        bytesRead += 2;
        return in.readUnsignedShort();
    }

    public char readChar() throws IOException {
        bytesRead += 2;
        return in.readChar();
    }

    public int readInt() throws IOException {
        bytesRead += 4;
        // Assembles the int big-endian, as DataInputStream does: bytes 0x00 0x00 0x01 0x02 give (1
        // << 8) + 2 = 258.
        in.readFully(buffer, 0, 4);
        return ((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16) + ((buffer[2] & 255) << 8) + ((buffer[3] & 255) << 0);
    }

    public long readLong() throws IOException {
        bytesRead += 8;
        return in.readLong();
    }

    public float readFloat() throws IOException {
        bytesRead += 4;
        return in.readFloat();
    }

    public double readDouble() throws IOException {
        bytesRead += 8;
        return in.readDouble();
    }

    public String readLine() throws IOException {
        String  s = in.readLine();
        if (s != null) {
            bytesRead += s.length();
        }
        return s;
    }

    public String readUTF() throws IOException {
        String  s = in.readUTF();
        // readUTF does not report how many bytes it consumed, so the count is recomputed from the
        // decoded string.
        bytesRead += utfLength(s);
        return s;
    }

    /**
     * Computes the modified UTF-8 size DataInput uses: a 2-byte length prefix, plus 1 byte for
     * chars 0x0001 to 0x007F, 3 for chars above 0x07FF, and 2 for the rest, including char 0. For
     * example, 'a' followed by U+00E9 gives 2 + 1 + 2 = 5.
     */
    private static int utfLength(String s) {
        int len = 2;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                len++;
            } else if (c > 0x07FF) {
                len += 3;
            } else {
                len += 2;
            }
        }
        return len;
    }

    public static void runBenchmark(String[] argv) throws IOException {
        // Writes n ints to memory (n * 4 = 12,000,000 bytes), then times reading them back through
        // readInt, printing each value.
        int n = 3000000;
        ByteArrayOutputStream bytearr = new ByteArrayOutputStream(n*4);
        DataOutputStream  dataos = new DataOutputStream(bytearr);
        for (int i = 0; i < n; i++) {
            dataos.writeInt(i);
        }

        byte[] bdata = bytearr.toByteArray();
        DataInputStream din1 = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bdata)));
        DataInputStream din2 = new DataInputStream(new ByteArrayInputStream(bdata));
        long topTime = System.currentTimeMillis();
        CountingDataInput in = new CountingDataInput(din2);
        for (int i = 0; i < n; i++) {
            System.out.println(in.readInt());
        }
        System.out.println("spent time: " + (System.currentTimeMillis() - topTime));
    }

    public void addCount(long count) {
        bytesRead += count;
    }

    public long getCount() {
        return  bytesRead;
    }

    public void resetCount() {
        bytesRead = 0;
    }
}
