/*
 * Stand-in for inria.net.lrmp.LrmpEventHandler of the INRIA LRMP library, which no registry serves.
 * Receives the packets of the group and the events 1 (unrecoverable sequence error, with an
 * LrmpErrorEvent) and 2 (end of sequence, with the LrmpEntity).
 */
package inria.net.lrmp;

public interface LrmpEventHandler {
	public void processData(LrmpPacket packet);

	public void processEvent(int event, Object data);
}
