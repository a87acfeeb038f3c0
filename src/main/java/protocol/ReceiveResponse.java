/*
 * Response to ReceiveRequest that carries one JmsMessage, which stays null until setMessage is
 * called.
 */
package protocol;

import dispatch.AckMessage;

import message.JmsMessage;

public class ReceiveResponse extends AckMessage {
    JmsMessage message;

    public JmsMessage getMessage() {
        return message;
    }

    public void setMessage(JmsMessage message) {
        this.message = message;
    }
}
