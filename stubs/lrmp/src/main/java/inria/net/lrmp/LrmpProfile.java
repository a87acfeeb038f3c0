/*
 * Stand-in for inria.net.lrmp.LrmpProfile of the INRIA LRMP library, which no registry serves.
 * Holds the settings its caller (connection.MulticastConnection) writes; this stand-in sends plain
 * UDP multicast (or, in its loopback mode, unicast on 127.0.0.1; see Lrmp) and only uses the event
 * handler: it neither repairs, orders nor paces packets.
 */
package inria.net.lrmp;

public class LrmpProfile {
	public int reliability;
	public boolean sendRepair;
	public boolean ordered;
	public int throughput;
	public int rcvReportSelection;
	public int maxRate;
	public int minRate;
	public int sendWindowSize;
	public int rcvWindowSize;

	LrmpEventHandler handler;

	public void setEventHandler(LrmpEventHandler handler) {
		this.handler = handler;
	}
}
