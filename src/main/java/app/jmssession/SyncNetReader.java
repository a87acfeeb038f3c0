/*
 * Reads one encoded message from the connection per flush call and routes it: requests go to
 * handleRequest, responses to the channel's deliverResponse, type 63 is dropped, and anything else
 * fails with an IOException.
 */
package app.jmssession;

import codec.EncodedMessage;
import codec.MessageCodec;

import connection.Connection2;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.RequestChannel;

public class SyncNetReader extends com.evvodex.net.NetworkTask {
	static Logger log = Logger.getLogger("service.SyncNetReader");

	/**
	 * Field initializers run after the superclass constructor, so context is already set here.
	 */
	InputStream input = context.getInputStream();

	SyncNetReader(RequestChannel handler, Connection2 context) {
		super(handler, context);
	}

	public void flush() throws IOException {
		EncodedMessage msg = MessageCodec.decode((DataInput) input, defaultCodec);
		// messages of type 63 are skipped
		if (msg.getType() == 63) {
			return;
		}
		// Checked before AckMessage, so an object of both types is handled as a request.
		if (msg instanceof Acknowledgement) {
			handleRequest((Acknowledgement) msg);
			return;
		}
		if (msg instanceof AckMessage) {
			handler.deliverResponse((AckMessage) msg);
			return;
		}
		throw new IOException("Unknown object received!");
	}
}
