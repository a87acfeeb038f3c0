/*
 * Output stream built on GrowableOutputStream that tallies the bytes handed to its write methods
 * and exposes the total through ByteCounter, so a caller can read it and reset it.
 */
package connection;

import java.io.IOException;
import java.io.OutputStream;

import app.core.GrowableOutputStream;

public class CountingOutputStream extends GrowableOutputStream implements ByteCounter
{
    long written;

    public CountingOutputStream(OutputStream underlying)
    {
        super(underlying);

        written = 0;
    }

    public CountingOutputStream(OutputStream underlying, int size)
    {
        super(underlying, size);

        written = 0;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // The full requested length is added before the parent write runs, so the total counts
        // bytes submitted, even if that write then throws.
        written += len;

        super.write(b, off, len);
    }

    public void write(int b) throws IOException
    {
        // Counts one byte for each single-byte write.
        written++;

        super.write(b);
    }

    public void addCount(long increment)
    {
        written += increment;
    }

    public long getCount()
    {
        return written;
    }

    public void resetCount()
    {
        written = 0;
    }
}
