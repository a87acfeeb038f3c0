package dispatch;

/**
 * Writes a response back to the peer that sent the request.
 */
public interface PacketHandler {
    public void sendResponse(AckMessage response);
}
