/*
 * A JMSException that callers can tell apart from other failures by type.
 */
package dispatch;

import javax.jms.JMSException;

public class DispatchTimeoutException extends JMSException {
    public DispatchTimeoutException(String reason) {
        super(reason);
    }
}
