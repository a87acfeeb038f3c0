/*
 * Connection2 backed by a non-blocking SocketChannel. Reads and writes go straight to the channel
 * as ByteBuffers, and the byte counts they return feed two SimpleByteCounter instances, which a
 * connection manager reads and resets as the input and output channels. No stream views exist, so
 * both stream getters return null, and stop closes the channel after the base stop.
 */
package connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import app.endpoint.EndpointConfig;

public class NioConnection extends Connection2
{
    SocketChannel channel;
    /**
     * Totals since the last reset; read adds to readCounter and write adds to writeCounter.
     */
    SimpleByteCounter readCounter, writeCounter;

    /**
     * 基于NIO的连接
     * @param channel
     */
    public NioConnection(SocketChannel channel)
    {
        this.channel = channel;

        this.readCounter = new SimpleByteCounter();
        this.writeCounter = new SimpleByteCounter();
    }

    public void setConfig(EndpointConfig config) {
        super.setConfig(config);
    }

    public Socket getSocket()
    {
        return channel.socket();
    }

    public String getHostName2() {
        // Resolves the peer's host name, which may involve a reverse lookup.
        return channel.socket().getInetAddress().getHostName();
    }

    public String getHostAddress2() {
        return channel.socket().getInetAddress().getHostAddress();
    }

    public int getPort2() {
        return channel.socket().getPort();
    }

    /**
     * 读取缓冲字节
     * @param buf
     * @return
     * @throws IOException
     */
    public int read(ByteBuffer buf) throws IOException
    {
        int numBytesRead;

        // In non-blocking mode this can return 0 when no data is ready and -1 at end of stream.
        numBytesRead = channel.read(buf);

        // -1 adds nothing, and 0 adds zero.
        if (numBytesRead != -1)
            readCounter.addCount(numBytesRead);

        return numBytesRead;
    }

    /**
     * 写入缓冲区
     * @param buf
     * @return
     * @throws IOException
     */
    public int write(ByteBuffer buf) throws IOException
    {
        int numBytesWritten;

        // A non-blocking write may accept part of the buffer or none of it; the buffer's position
        // moves by the returned count.
        numBytesWritten = channel.write(buf);

        // Only positive counts are added.
        if (numBytesWritten > 0)
            writeCounter.addCount(numBytesWritten);

        return numBytesWritten;
    }

    public InputStream getInputStream()
    {
        // Null, because this connection works through read and write on buffers.
        return null;
    }

    public OutputStream getOutputStream()
    {
        return null;
    }

    public ByteCounter getInputChannel()
    {
        return readCounter;
    }

    public ByteCounter getOutputChannel()
    {
        return writeCounter;
    }

    public String getTransport()
    {
        return "nonblocking";
    }

    public SocketChannel getChannel()
    {
        return channel;
    }

    public void stop()
    {
        // A second stop returns here, so the channel is closed once.
        if (isStopped())
            return;

        // The base stop runs first, then the channel is closed, and any close failure is ignored.
        super.stop();

        try
        {
            channel.close();
        }
        catch (Exception e1)
        {
        }
    }
}
