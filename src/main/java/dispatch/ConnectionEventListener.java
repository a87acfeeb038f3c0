package dispatch;

import javax.jms.JMSException;

/**
 * Writes a request to the peer; RequestChannel sends through it.
 */
public interface ConnectionEventListener {
    public void sendSyncPacket(Acknowledgement request) throws JMSException;
}
