/*
 * Stand-in for inria.net.lrmp.LrmpSender of the INRIA LRMP library, which no registry serves.
 * A remote entity that sends to the group; it remembers the last sequence number seen from it.
 */
package inria.net.lrmp;

public class LrmpSender extends LrmpEntity {
	int lastSeq = -1;

	LrmpSender(int id) {
		super(id);
	}
}
