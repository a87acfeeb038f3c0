/*
 * Thrown by RequestChannel.sendRequest when its waiting caller is interrupted.
 */
package dispatch;

import javax.jms.JMSException;

public class DispatchClosedException extends JMSException {
    public DispatchClosedException(String reason) {
        super(reason);
    }
}
