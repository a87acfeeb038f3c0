/*
 * Stand-in for inria.net.lrmp.Lrmp of the INRIA LRMP library, which no registry serves.
 * Plain UDP multicast over java.net.MulticastSocket: send() puts one packet on the group, a daemon
 * thread hands each packet received (its own included) to the profile's event handler, and a gap
 * in a sender's sequence numbers is reported as event 1. Nothing is repaired or resent.
 * Loopback mode, for tests: with the system property inria.net.lrmp.loopback set to a comma list of
 * ports, no group is joined; each member binds the first free one of those ports on 127.0.0.1 and
 * send() puts the packet to every port of the list (its own included), on 127.0.0.1 alone.
 */
package inria.net.lrmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Random;

public class Lrmp {
	InetAddress group;
	int port;
	LrmpProfile profile;
	DatagramSocket socket;
	int[] loopback;
	LrmpEntity local = new LrmpEntity(new Random().nextInt());
	HashMap senders = new HashMap();
	int seq = 0;

	public Lrmp(InetAddress group, int port, int ttl, LrmpProfile profile) throws IOException {
		this.group = group;
		this.port = port;
		this.profile = profile;
		String ports = System.getProperty("inria.net.lrmp.loopback");
		if (ports == null) {
			socket = new MulticastSocket(port);
			setTTL(ttl);
			return;
		}
		String[] list = ports.split(",");
		loopback = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			loopback[i] = Integer.parseInt(list[i].trim());
			if (socket == null) {
				try {
					socket = new DatagramSocket(loopback[i], InetAddress.getLoopbackAddress());
				} catch (IOException taken) {
				}
			}
		}
		if (socket == null) throw new IOException("no free port in " + ports);
	}

	public void start() throws IOException {
		if (loopback == null) ((MulticastSocket) socket).joinGroup(group);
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
		if (loopback == null) ((MulticastSocket) socket).setTimeToLive(ttl);
	}

	public synchronized void send(LrmpPacket packet) throws IOException {
		ByteBuffer.wrap(packet.buffer).putInt(local.getID()).putInt(seq++);
		if (loopback == null) {
			socket.send(new DatagramPacket(packet.buffer, LrmpPacket.HEADER + packet.length, group, port));
			return;
		}
		for (int i = 0; i < loopback.length; i++)
			socket.send(new DatagramPacket(packet.buffer, LrmpPacket.HEADER + packet.length,
					InetAddress.getLoopbackAddress(), loopback[i]));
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
