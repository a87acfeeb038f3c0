/*
 * Stand-in for inria.net.lrmp.Lrmp of the INRIA LRMP library, which no registry serves.
 * Plain UDP multicast over java.net.MulticastSocket: send() puts one packet on the group, a daemon
 * thread hands each packet received (its own included) to the profile's event handler, and a gap
 * in a sender's sequence numbers is reported as event 1. Nothing is repaired or resent.
 */
package inria.net.lrmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Random;

public class Lrmp {
	InetAddress group;
	int port;
	LrmpProfile profile;
	MulticastSocket socket;
	LrmpEntity local = new LrmpEntity(new Random().nextInt());
	HashMap senders = new HashMap();
	int seq = 0;

	public Lrmp(InetAddress group, int port, int ttl, LrmpProfile profile) throws IOException {
		this.group = group;
		this.port = port;
		this.profile = profile;
		socket = new MulticastSocket(port);
		socket.setTimeToLive(ttl);
	}

	public void start() throws IOException {
		socket.joinGroup(group);
		Thread reader = new Thread("Lrmp " + group + ":" + port) {
			public void run() {
				receive();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void stop() {
		socket.close();
	}

	public LrmpEntity whoami() {
		return local;
	}

	public void setProfile(LrmpProfile profile) {
		this.profile = profile;
	}

	public void setTTL(int ttl) throws IOException {
		socket.setTimeToLive(ttl);
	}

	public synchronized void send(LrmpPacket packet) throws IOException {
		ByteBuffer.wrap(packet.buffer).putInt(local.getID()).putInt(seq++);
		socket.send(new DatagramPacket(packet.buffer, LrmpPacket.HEADER + packet.length, group, port));
	}

	void receive() {
		while (!socket.isClosed()) {
			LrmpPacket packet = new LrmpPacket();
			DatagramPacket datagram = new DatagramPacket(packet.buffer, packet.buffer.length);
			try {
				socket.receive(datagram);
			} catch (IOException e) {
				return;
			}
			if (datagram.getLength() < LrmpPacket.HEADER) continue;
			ByteBuffer header = ByteBuffer.wrap(packet.buffer);
			Integer id = new Integer(header.getInt());
			int number = header.getInt();
			LrmpSender sender = (LrmpSender) senders.get(id);
			if (sender == null) {
				sender = new LrmpSender(id.intValue());
				senders.put(id, sender);
			}
			packet.source = sender;
			packet.length = datagram.getLength() - LrmpPacket.HEADER;
			LrmpEventHandler handler = profile.handler;
			if (sender.lastSeq >= 0 && number != sender.lastSeq + 1 && handler != null) {
				handler.processEvent(1, new LrmpErrorEvent(sender));
			}
			sender.lastSeq = number;
			if (handler != null) handler.processData(packet);
		}
	}
}
