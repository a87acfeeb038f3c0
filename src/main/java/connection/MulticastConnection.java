package connection;

import I18N.I18NTools;

import com.evvodex.Kernel;
import com.evvodex.admin.Configuration;
import com.evvodex.net.AbstractNetworkSubsystem;

import app.endpoint.BoundEndpointConfig;
import app.topic.MulticastReader;

import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEntity;
import inria.net.lrmp.LrmpErrorEvent;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;
import inria.net.lrmp.LrmpSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MulticastConnection extends Connection2 implements
		LrmpEventHandler {

	static Logger log = Logger.getLogger("net.multicastcon");

	// LRMP packet header flags
	private final static byte FIRST_FRAGMENT = 0;
	private final static byte MIDDLE_FRAGMENT = 1;
	private final static byte LAST_FRAGMENT = 2;
	private final static byte SINGLE_PACKET = 3;

	AbstractNetworkSubsystem kernelNetwork;

	ConnectionManager connectionManager;

	LrmpProfile profile; // LRMP protocol configuration parameters

	Lrmp lrmp; // LRMP protocol

	LrmpEntity localEntity;

	int ttl = 1; // LRMP packets time-to-live

	CountingOutputStream2 outputStream;

	CountingInputStream2 inputStream;

	// Buffers, per sender id, for fragments of messages being reassembled
	Map<Integer, ByteArrayOutputStream> fragmentBuffers = Collections
			.synchronizedMap(new HashMap<Integer, ByteArrayOutputStream>());

	/**
	 * Builds a multicast connection
	 */
	public MulticastConnection(BoundEndpointConfig config)
			throws Exception {
		kernelNetwork = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
		connectionManager = kernelNetwork.getScheduler();
		setConfig(config);

		profile = new LrmpProfile();
		profile.reliability = 3;
		profile.sendRepair = true;
		profile.ordered = true;
		profile.setEventHandler(this); // Register this event handler to receive notifications from the protocol
		configureProfile(); // loads values from configuration

		// Creates the Lrmp protocol on config's multicast group address and
		// port, with configured ttl and protocol profile
		lrmp = new Lrmp(config.getAddress(), config.getPort(), ttl, profile);
		outputStream = new CountingOutputStream2() {
			public void flush() throws IOException {
				try {
					sendData(buffer.toByteArray());
					buffer.reset();
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
			}
		};
		inputStream = new CountingInputStream2();

		config.getHandlerFactory().initialize(this);		
		connectionManager.add(this);
		lrmp.start();
		localEntity = lrmp.whoami();
	}

	/**
	 * Sends a message by splitting it into several fragments if it does not fit
	 * a single packet. Fragments are sent reliably and ordered, with a single
	 * packet header of one byte to id it
	 * 
	 * @param data
	 *            raw data
	 */
	private void sendData(byte[] data) throws Exception {

		LrmpPacket pdu = new LrmpPacket(); // initialize a new packet
		int offset = pdu.getOffset(); // start offset
		byte[] dataBuffer = pdu.getDataBuffer(); // get pkt buffer
		if ((dataBuffer.length - 1 - offset) >= data.length) { // data fits one
			// packet
			dataBuffer[offset] = SINGLE_PACKET; // mark as single
			System.arraycopy(data, 0, dataBuffer, offset + 1, data.length);
			pdu.setDataLength(data.length + 1); // do not forget header
			lrmp.send(pdu);
		} else { // need to fragment
			int i = 0;
			while (i < data.length) {
				dataBuffer[offset] = (i == 0) ? FIRST_FRAGMENT
						: MIDDLE_FRAGMENT; // first packet or not
				if ((dataBuffer.length - 1 - offset) >= (data.length - i)) { //
					// last
					// packet
					dataBuffer[offset] = LAST_FRAGMENT; // mark as last
				}
				int fragmentSize = Math.min(dataBuffer.length - 1 - offset, data.length - i);
				System.arraycopy(data, i, dataBuffer, offset + 1, fragmentSize);
				pdu.setDataLength(fragmentSize + 1); // do not forget header
				lrmp.send(pdu);
				i += fragmentSize;
				if (i < data.length) { // more fragments coming so initialize
					// next packet
					pdu = new LrmpPacket();
					offset = pdu.getOffset();
					dataBuffer = pdu.getDataBuffer();
				}
			}
		}
	}

	/**
	 * Configures internal Lrmp profile with the configured values
	 */
	private void configureProfile() throws Exception {
		// initialize protocol with configuration values
		String flowControl = Configuration.getString(
				"topics#multicast#flowcontrol", "adapted_throughput");

		if (flowControl.equals("best_effort")) {
			profile.throughput = 1;
		} else if (flowControl.equals("constant_throughput")) {
			profile.throughput = 2;
		} else if (flowControl.equals("adapted_throughput")) {
			profile.throughput = 3;
		}

		if (lrmp != null) // apply to a running protocol
			lrmp.setProfile(profile);

		String receiverFeedback = Configuration.getString(
				"topics#multicast#feedback", "no_receiver_report");

		if (receiverFeedback.equals("no_receiver_report")) {
			profile.rcvReportSelection = 1;
		} else if (receiverFeedback.equals("random_receiver_report")) {
			profile.rcvReportSelection = 2;
		} else if (receiverFeedback.equals("periodic_receiver_report")) {
			profile.rcvReportSelection = 3;
		}

		if (lrmp != null) {
			lrmp.setProfile(profile);
		}

		profile.maxRate = Configuration.getInt(
				"topics#multicast#maxrate", 512);

		if (lrmp != null) {
			lrmp.setProfile(profile);
		}

		profile.minRate = Configuration.getInt(
				"topics#multicast#minrate", 8);

		if (lrmp != null) {
			lrmp.setProfile(profile);
		}

		profile.sendWindowSize = Configuration.getInt(
				"topics#multicast#sendwindow", 128);

		if (lrmp != null) {
			lrmp.setProfile(profile);
		}

		profile.rcvWindowSize = Configuration.getInt(
				"topics#multicast#recvwindow", 128);

		if (lrmp != null) {
			lrmp.setProfile(profile);
		}

		ttl = Configuration.getInt("topics#multicast#ttl", 1);
		if (lrmp != null) {
			lrmp.setTTL(ttl);
		}
	}

	public String getHostName2() {
		return null;
	}

	public String getHostAddress2() {
		return ((BoundEndpointConfig) getConfig()).getAddress()
				.getHostAddress();
	}

	public int getPort2() {
		return ((BoundEndpointConfig) getConfig()).getPort();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public ByteCounter getInputChannel() {
		return inputStream;
	}

	public ByteCounter getOutputChannel() {
		return outputStream;
	}

	public String getTransport() {
		return MULTICAST;
	}

	/**
	 * Reassembles messages not fitting a packet using a buffer per publisher,
	 * it also checks incoming packet headers to identify its type.
	 */
	private InputStream reassemble(LrmpPacket pdu) throws IOException {
		ByteArrayInputStream result = null;
		ByteArrayOutputStream fragment = null;
		byte[] dataBuffer = pdu.getDataBuffer();
		int offset = pdu.getOffset();
		int length = pdu.getDataLength();
		byte header = dataBuffer[offset]; // the byte header

		Integer entityID = new Integer(pdu.getSource().getID());

		switch (header) {
		case FIRST_FRAGMENT:
			fragment = new ByteArrayOutputStream(length - 1);
			fragment.write(dataBuffer, offset + 1, ((length - 1)));
			fragmentBuffers.put(entityID, fragment);
			break;

		case MIDDLE_FRAGMENT:
			fragment = fragmentBuffers.get(entityID);
			if (fragment != null)
				fragment.write(dataBuffer, offset + 1, ((length - 1)));
			break;

		case LAST_FRAGMENT:
			fragment = fragmentBuffers.remove(entityID);
			if (fragment != null) {
				fragment.write(dataBuffer, offset + 1, ((length - 1)));
				result = new ByteArrayInputStream(fragment.toByteArray());
			}
			break;

		case SINGLE_PACKET:
			result = new ByteArrayInputStream(dataBuffer, offset + 1,
					((length - 1)));
			break;
		}

		return result;
	}

	/**
	 * Process packets when received from the multicast group, discards local
	 * loopback
	 */
	public void processData(LrmpPacket pkt) {
		LrmpEntity source = pkt.getSource();

		if (localEntity == null) {
			localEntity = lrmp.whoami();
		}

		if (localEntity != null && source.equals(localEntity)) {
			return; // LOOPBACK discard
		}

		MulticastReader reader = (MulticastReader) getReader();
		if (reader == null) {
			if( log.isEnabledFor( Priority.ERROR )) log.error( "connection reader cannot be NULL" );
			return;
		}

		InputStream result = null;
		try {
			result = reassemble(pkt);

			if (result != null) { // full message received
				inputStream.setInput(result);
				reader.setInput(inputStream); // set reader input
				reader.flush();  // push to listener
				result.close();
			}

		} catch (IOException e) {
			if( log.isEnabledFor( Priority.ERROR )) log.error(I18NTools.getString("com.evvodex","LOG.47") + e.toString());
			if (result != null) {
				try {
					result.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	public void processEvent(int event, Object object) {
		switch (event) { // handle events
		case 1: // unrecoverable sequence error
			LrmpSender sender = ((LrmpErrorEvent) object).source;
			if( log.isEnabledFor( Priority.ERROR )) log.error("UNRECOVERABLE_SEQUENCE_ERROR ocurred. Sender is " + sender);
			fragmentBuffers.remove(new Integer(sender.getID()));
			break;

		case 2: // end of sequence
			LrmpEntity entity = (LrmpEntity) object;
			if( log.isEnabledFor( Priority.ERROR )) log.error("END_OF_SEQUENCE ocurred.Sender is " + entity);
			fragmentBuffers.remove(new Integer(entity.getID()));
			break;

		default:
			break;
		}
	}

	public synchronized void stop() {
		if (isStopped())
			return;
		super.stop();
		lrmp.stop();
		for (Map.Entry<Integer, ByteArrayOutputStream> entry : fragmentBuffers.entrySet()) {
			ByteArrayOutputStream fragment = entry.getValue();
			try {
				fragment.close();
			} catch (Exception e) {
			}
		}
		fragmentBuffers.clear();

	}

}
