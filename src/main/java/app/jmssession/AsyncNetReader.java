/*
 * Reads length-prefixed frames from a non-blocking connection and decodes them into messages. Each
 * flush does at most one header read and one payload read. readFrame keeps partial progress in its
 * buffers between calls and returns null until a frame is complete. A finished frame is decoded
 * with MessageCodec. Acknowledgements go to handleRequest, AckMessage replies go to the handler,
 * messages of type 63 are dropped, and anything else raises an IOException.
 */
package app.jmssession;

import codec.EncodedMessage;
import codec.MessageCodec;

import com.evvodex.net.NetworkTask;

import connection.NioConnection;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.RequestChannel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AsyncNetReader extends NetworkTask
{
  static Logger logger = Logger.getLogger("service.AsyncNetReader");

  private boolean headerRead = false;

  private int messageLength = -1;

  private ByteBuffer payloadBuffer;

  /**
   * Direct buffer sized for the int length prefix; reset clears it after each frame.
   */
  private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(4);

  AsyncNetReader(RequestChannel channel, NioConnection connection) {
    super(channel, connection);
  }

  public void flush()
    throws IOException
  {
    InputStream input = readFrame();
    if (input == null) {
      return;
    }
    EncodedMessage message = MessageCodec.decode(new DataInputStream(new BufferedInputStream(input)), this.defaultCodec);

    if (message.getType() == 63) {
      return;
    }
    if ((message instanceof Acknowledgement)) {
      handleRequest((Acknowledgement)message);
    }
    else if ((message instanceof AckMessage))
      this.handler.deliverResponse((AckMessage)message);
    else
      throw new IOException("Unknown object received!");
  }

  // returns a complete frame (length prefix included) once fully read, otherwise null
  public InputStream readFrame()
    throws IOException
  {
    InputStream frame = null;

    if (!this.headerRead)
    {
      if (((NioConnection)this.context).read(this.headerBuffer) == -1) {
        throw new IOException("Error on read - the channel has been closed.");
      }

      // The header can arrive over several calls, so it is parsed only once all four bytes are in.
      if (this.headerBuffer.remaining() == 0) {
        this.headerBuffer.flip();
        readHeader();
      }
    }

    // This is also reached in the same call right after the header is parsed, so a small frame can
    // complete in a single flush.
    if (this.messageLength != -1)
    {
      if (((NioConnection)this.context).read(this.payloadBuffer) == -1) {
        throw new IOException("Error on read - the channel has been closed.");
      }

      if (this.payloadBuffer.remaining() == 0) {
        this.payloadBuffer.flip();

        // The copy includes the prefix. For example, a 10-byte body gives a 14-byte array, and the
        // returned stream starts with the same int 10 that was received.
        byte[] bytes = new byte[this.messageLength + 4];
        this.payloadBuffer.get(bytes);
        frame = new ByteArrayInputStream(bytes);

        reset();
      }
    }

    return frame;
  }

  private void readHeader()
    throws IOException
  {
    if (this.headerBuffer.remaining() == 4) {
      this.headerRead = true;
      try {
        this.messageLength = this.headerBuffer.getInt();
      }
      catch (BufferUnderflowException e) {
        throw new IOException("reading protocol length error!");
      }

      // Zero and negative lengths are refused. The upper bound keeps messageLength + 4 from
      // overflowing int, so Integer.MAX_VALUE itself is rejected.
      if (this.messageLength > 0 && this.messageLength <= Integer.MAX_VALUE - 4) {
        try {
          this.payloadBuffer = ByteBuffer.allocateDirect(this.messageLength + 4);
        }
        catch (OutOfMemoryError e) {
          throw new IOException(new StringBuffer().append("Unable to allocate message of ").append(this.messageLength).append(" bytes").toString());
        }

        // Writing the prefix back leaves the buffer's position at 4, so only messageLength more
        // bytes are read from the channel.
        this.payloadBuffer.putInt(this.messageLength);
      }
      else
      {
        throw new IOException(new StringBuffer().append("Found message of improper number of bytes - ").append(this.messageLength).append(" bytes").toString());
      }
    }
  }

  public void reset()
  {
    this.headerRead = false;
    this.messageLength = -1;
    this.payloadBuffer = null;
    this.headerBuffer.clear();
  }
}
