/*
 * Reads length-prefixed frames from a non-blocking connection, decodes each frame into a message
 * and dispatches it. A timer-driven counter drops the connection when type 63 messages stop
 * arriving. readFrame is called repeatedly: it fills a 4-byte header, then a payload buffer that
 * already holds the length, and returns the whole frame once it is full. flush decodes that frame
 * with MessageCodec and routes it to handleRequest, handler.deliverResponse or the counter.
 * onTimer decrements the counter and removes the connection from the scheduler when it reaches
 * zero.
 */
package routing;

import I18N.I18NTools;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.RequestChannel;

import net.zenbevex.TimerEvent;

import codec.EncodedMessage;
import codec.MessageCodec;

import com.evvodex.net.NetworkTask;

import connection.Connection2;
import connection.NioConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class AsyncNetReader extends NetworkTask {

    static Logger log = Logger.getLogger("routing.AsyncNetReader");

    private boolean headerRead;
    private int messageLength;
    private ByteBuffer payloadBuffer;
    private ByteBuffer headerBuffer;

    com.evvodex.net.AbstractNetworkSubsystem kernelNetwork;

    /**
     * Starts at 5 and is changed only under the lock on this. With no type 63 message, the fifth
     * timer tick brings it to 0 and removes the connection; each type 63 message buys one more
     * tick.
     */
    volatile int retryCount;

    AsyncNetReader(RequestChannel channel, Connection2 context) {
        super(channel, context);

        messageLength = -1;

        headerRead = false;

        headerBuffer = ByteBuffer.allocateDirect(4);

        kernelNetwork = (com.evvodex.net.AbstractNetworkSubsystem) com.evvodex.Kernel.getInstance().getService("kernel$network");

        retryCount = 5;
    }


    //计时器每触发一次减一，收到类型为63的消息时加一，减到零时移除连接
    public void onTimer(TimerEvent timer) {
        int remaining;
        synchronized (this) {
            remaining = --retryCount;
        }

        // Only the tick that lands exactly on zero removes the connection; later ticks go negative
        // without a second removal.
        if (remaining == 0) {

            if (log.isEnabledFor(Priority.WARN))

                log.warn(context.getHostName2()
                        + I18NTools.getString("com.evvodex", "LOG.6"));

            kernelNetwork.getScheduler().remove(context);
        }
    }

    //从网络中读取数据组成一个消息


    public void flush() throws IOException {
        InputStream is = readFrame();

        // Null means the frame is still incomplete; the bytes read so far stay in the buffers for
        // the next call.
        if (is == null)
            return;

        EncodedMessage message;

        message = MessageCodec.decode(new DataInputStream(is), defaultCodec);


        // Type 63 messages never reach the instanceof checks; they only raise the counter.
        if (message.getType() != 63) {

            if (message instanceof Acknowledgement) {

                handleRequest((Acknowledgement) message);

            } else if (message instanceof AckMessage)

                handler.deliverResponse((AckMessage) message);

            else
                throw new IOException("Unknown object received!");

        } else {
            synchronized (this) {
                retryCount++;
            }

        }
    }


    //从通道中读取长度头和消息体，读满一个完整的帧后返回，否则返回null
    public InputStream readFrame() throws IOException {

        if (!headerRead) {

            // A read result of -1 means the peer closed the channel.
            if (((NioConnection)context).read(headerBuffer) == -1)

                throw new IOException("Error on read - the channel has been closed.");

            // The header can arrive over several calls; it is flipped and parsed only once all 4
            // bytes are in.
            if (headerBuffer.remaining() == 0) {

                headerBuffer.flip();

                readHeader();
            }
        }


        // Once the header is parsed in this same call, a payload read is tried at once, without
        // waiting for another call.
        if (messageLength != -1) {
            if (((NioConnection)context).read(payloadBuffer) == -1)

                throw new IOException("Error on read - the channel has been closed.");

            if (payloadBuffer.remaining() == 0) {

                payloadBuffer.flip();

                // The array includes the 4-byte length prefix, so the decoder sees the whole
                // frame; for example, length 10 gives 14 bytes.
                byte b[] = new byte[messageLength+4];
                payloadBuffer.get(b);

                InputStream is = new ByteArrayInputStream(b);

                // State is reset before returning, so the next call starts on a fresh header.
                reset();

                return is;
            }
        }

        return null;
    }

    //从头部缓冲区中读取头部信息

    private void readHeader() throws IOException {

        // After a flip of a full header buffer, 4 bytes remain, which is the only case parsed
        // here.
        if (headerBuffer.remaining() == 4) {

            headerRead = true;

            try {

                messageLength = headerBuffer.getInt();

            } catch (BufferUnderflowException e) {
                throw new IOException("reading protocol length error!");
            }

            // Rejects zero and negative lengths, and any length whose +4 would overflow an int;
            // for example, Integer.MAX_VALUE - 3 is refused.
            if (messageLength <= 0 || messageLength > Integer.MAX_VALUE - 4) {

                throw new IOException("Found message of improper number of bytes - " + messageLength + " bytes");
            }

            payloadBuffer = ByteBuffer.allocateDirect(messageLength+4);
            // Writing the length back puts the prefix in the frame; later reads then fill only the
            // remaining messageLength bytes.
            payloadBuffer.putInt(messageLength);
        }
    }

    //清空读取状态，准备读取下一帧

    public void reset() {

        headerRead = false;

        messageLength = -1;

        payloadBuffer = null;

        // clear sets position 0 and limit 4, ready for the next header.
        headerBuffer.clear();
    }
}
