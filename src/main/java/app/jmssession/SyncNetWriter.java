/*
 * Writes each message straight to the connection's output stream, encoding and flushing under a
 * lock on that stream so concurrent callers never interleave bytes. Any failure removes the
 * connection through the scheduler, and every later call returns at once.
 */
package app.jmssession;

import connection.Connection2;

import codec.EncodedMessage;
import codec.MessageCodec;

import com.evvodex.net.NetworkHandler;

import java.io.DataOutputStream;

import org.apache.log4j.Logger;

public class SyncNetWriter extends NetworkHandler{    
	static Logger log = Logger.getLogger("service.SyncNetWriter");
      DataOutputStream output;
      
      SyncNetWriter(Connection2 conn){
		super(conn);
		output=new DataOutputStream(conn.getOutputStream());
      }
	  
      public void handle(Object msg){
            if(initialized)
                  return;
            try{
                  synchronized(output){
                        MessageCodec.encode(output,(EncodedMessage)msg);
                        output.flush();
				}
            }catch(Exception ex){
				subsystem.getScheduler().remove(context);
				initialized = true;
			}
      }
}
