/*
 * Encodes each outgoing message straight onto the connection's output stream with MessageCodec. It
 * synchronises on that stream so that concurrent handle calls do not interleave bytes. Any
 * exception during encoding or flushing removes the connection from the scheduler and sets the
 * inherited initialized flag, after which handle drops every message.
 */
package routing;

import com.evvodex.net.NetworkHandler;

import connection.Connection2;

import codec.EncodedMessage;
import codec.MessageCodec;

import java.io.DataOutputStream;

import org.apache.log4j.Logger;

public class SyncNetWriter extends NetworkHandler {

		    static Logger log = Logger.getLogger("routing.SyncNetWriter");

		        DataOutputStream dataOut;

	        SyncNetWriter(Connection2 context) {

			        super(context);

				
                            
                                // The stream is wrapped once here and shared by every handle call,
                                // which is why handle locks on it.
                                dataOut = new DataOutputStream(context.getOutputStream());

		}

		//编码消息并写到连接中

		public void handle(Object object) {

			
                            if(initialized)

				return;

			
                            try {

                                synchronized(dataOut) {

					
                                    MessageCodec.encode(dataOut, (EncodedMessage)object);

					
                                    // Flushing each message sends it at once instead of leaving it
                                    // in the stream's buffer.
                                    dataOut.flush();

				}

			} catch(Exception ex) {
			                            
                        subsystem.getScheduler().remove(context);
			                            
                        initialized = true;
			        }
		}
    	}
