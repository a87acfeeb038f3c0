package app.jmssession;

import connection.Connection2;
import connection.ConnectionManager;
import connection.NioConnection;

import app.core.GrowableOutputStream;
import codec.EncodedMessage;
import codec.MessageCodec;

import com.evvodex.net.NetworkHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Encodes each message into a byte array, then writes it to the NioConnection.
 */
public class AsyncNetWriter extends NetworkHandler{
    static Logger log = Logger.getLogger("service.AsyncNetWriter");
    ConnectionManager errorHandler;

    AsyncNetWriter(Connection2 connection){
        super(connection);
        errorHandler=subsystem.getScheduler();
    }
    
    public void handle(Object obj){
        // After the first IOException the connection has been removed and every later message is
        // dropped.
        if(initialized)
            return;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(new GrowableOutputStream(baos));
        ByteBuffer buf=null;
        try{
            MessageCodec.encode(dos,(EncodedMessage)obj);
            dos.flush();
            buf=ByteBuffer.wrap(baos.toByteArray());
            // A write may send only part of the buffer, so the loop runs until nothing remains.
            while(buf.hasRemaining())
                ((NioConnection)context).write(buf);
        }catch(IOException e){
            if(!initialized){
                errorHandler.remove(context);
                initialized = true;
            }
        }
    }
}
