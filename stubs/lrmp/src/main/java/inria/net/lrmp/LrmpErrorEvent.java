/*
 * Stand-in for inria.net.lrmp.LrmpErrorEvent of the INRIA LRMP library, which no registry serves.
 * Passed with event 1 (unrecoverable sequence error): packets from source were lost.
 */
package inria.net.lrmp;

public class LrmpErrorEvent {
	public LrmpSender source;

	LrmpErrorEvent(LrmpSender source) {
		this.source = source;
	}
}
