/*
 * Keeps a text message body as one String, possibly null. setText replaces it after
 * checkBodyWritable, clearBody resets it to null, and the body is sent and read through the
 * inherited writeString and readString helpers.
 */
package message;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class TextMessageImpl extends JmsMessage implements TextMessage {
    String text;

    protected int getMessageType() {
        return TYPE_TEXT;
    }

    public void setText(String text) throws JMSException {
        checkBodyWritable();
        this.text = text;
    }

    /**
     * Makes no readability check, so this also answers while the body is still writable.
     */
    public String getText() throws JMSException {
        return text;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        text = null;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        writeString(out, text);
    }

    protected void readBody(DataInput in) throws IOException {
        text = readString(in);
    }
}
