/*
 * Stand-in for inria.net.lrmp.LrmpPacket of the INRIA LRMP library, which no registry serves.
 * One datagram: the caller writes its data into getDataBuffer() from getOffset() on; the bytes
 * before the offset carry the sender id and sequence number.
 */
package inria.net.lrmp;

public class LrmpPacket {
	static final int HEADER = 8;
	static final int SIZE = 1400;

	byte[] buffer;
	int length;
	LrmpEntity source;

	public LrmpPacket() {
		buffer = new byte[SIZE];
	}

	public int getOffset() {
		return HEADER;
	}

	public byte[] getDataBuffer() {
		return buffer;
	}

	public void setDataLength(int length) {
		this.length = length;
	}

	public int getDataLength() {
		return length;
	}

	public LrmpEntity getSource() {
		return source;
	}
}
