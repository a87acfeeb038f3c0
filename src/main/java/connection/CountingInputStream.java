/*
 * Wraps an input stream and keeps a running total of the bytes its reads actually return, which
 * the ByteCounter methods can also raise, read or zero.
 */
package connection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream implements ByteCounter
{
    long bytesRead;

    public CountingInputStream(InputStream in)
    {
        super(in);

        bytesRead = 0;
    }

    public int read() throws IOException
    {
        int b = super.read();

        // A return of -1 marks end of stream and carries no byte, so it is not counted.
        if (b != -1)
            bytesRead++;

        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int bytes = super.read(b, off, len);

        // Adds the count the read returned, which may be less than len, and nothing at end of
        // stream.
        if (bytes != -1)
            bytesRead += bytes;

        return bytes;
    }

    public void addCount(long increment)
    {
        bytesRead += increment;
    }

    public long getCount()
    {
        return bytesRead;
    }

    public void resetCount()
    {
        bytesRead = 0;
    }
}
