/*
 * Reads one encoded message per flush call from a connection's input stream and dispatches it.
 * Acknowledgements go to handleRequest, ack messages go to the request channel as responses, and
 * keep-alives only raise a counter. A timer calls onTimer, which lowers the same counter; once
 * timer ticks outnumber keep-alives by five, the connection is logged and removed from the network
 * scheduler. The counter is changed atomically because the timer and the reader update it from
 * separate calls.
 */
package routing;

import I18N.I18NTools;

import codec.EncodedMessage;
import codec.MessageCodec;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.NetworkTask;

import connection.Connection2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import net.zenbevex.TimerEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.RequestChannel;

public class SyncNetReader extends NetworkTask {
	static Logger logger = Logger.getLogger(SyncNetReader.class);

	AbstractNetworkSubsystem networkService;
	InputStream inputStream;

	volatile int remainingAcks;

	private static final AtomicIntegerFieldUpdater<SyncNetReader> REMAINING_ACKS =
			AtomicIntegerFieldUpdater.newUpdater(SyncNetReader.class, "remainingAcks");
	
	SyncNetReader(RequestChannel handler, Connection2 context) {
		super(handler, context);
		this.inputStream = this.context.getInputStream();
		this.networkService = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
		// The starting budget: five more ticks than keep-alives before removal.
		this.remainingAcks = 5;
	}

	public void onTimer(TimerEvent e) {
		// Only the tick that lands exactly on zero acts; further ticks make the counter negative
		// and do nothing more.
		if (REMAINING_ACKS.decrementAndGet(this) == 0) {
			if (logger.isEnabledFor(Priority.WARN))
				logger.warn(context.getHostName2() + I18NTools.getString("com.evvodex", "LOG.6"));
			networkService.getScheduler().remove(context);
		}
	}

	public void flush() throws IOException {
		EncodedMessage em = MessageCodec.decode(new DataInputStream(inputStream), defaultCodec);
		if (em.getType() != 0x3F) { // not a KEEPALIVE
			if (em instanceof Acknowledgement) {
				handleRequest((Acknowledgement)em);
			} else {
				// Anything that is neither type ends the read with an IOException.
				if (!(em instanceof AckMessage))
					throw new IOException("Unknown object received!");
				handler.deliverResponse((AckMessage)em);
			}
		} else {
			// a keep-alive was received
			REMAINING_ACKS.incrementAndGet(this);
		}
	}

}
