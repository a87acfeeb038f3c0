/*
 * Encodes each outgoing message into a byte array with MessageCodec and writes it to a
 * non-blocking connection. The inherited initialized flag works here as a failure latch: on an
 * IOException the connection is removed from the scheduler and the flag is set. From then on,
 * every handle call returns without writing.
 */
package routing;

import com.evvodex.net.NetworkHandler;

import connection.Connection2;
import connection.ConnectionManager;
import connection.NioConnection;

import codec.EncodedMessage;
import codec.MessageCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AsyncNetWriter extends NetworkHandler {

    static Logger log = Logger.getLogger("routing.AsyncNetWriter");

    //写入出错时，用它把连接移除
    ConnectionManager errorHandler = subsystem.getScheduler();


    AsyncNetWriter(Connection2 context) {
        super(context);
    }

    //编码消息并写到连接中

    public void handle(Object object) {

        if (initialized)

            return;


        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        Exception exception = null;


        try {
            MessageCodec.encode(out, (EncodedMessage) object);

            out.flush();

            ByteBuffer buffer = ByteBuffer.wrap(byteStream.toByteArray());

            // A non-blocking write can take only part of the buffer, so it repeats until every
            // byte has gone.
            while (buffer.hasRemaining()) {
                ((NioConnection)context).write(buffer);
            }

        } catch (IOException ioe) {
            // The check keeps the connection from being removed more than once.
            if (!initialized) {
                errorHandler.remove(context);
                initialized = true;
            }
        }
    }
}
