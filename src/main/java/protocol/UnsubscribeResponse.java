package protocol;

import dispatch.AckMessage;

/**
 * Empty response paired with UnsubscribeRequest; it adds no fields.
 */
public class UnsubscribeResponse extends AckMessage {
}
