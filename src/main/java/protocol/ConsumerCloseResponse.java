/*
 * Empty response type that adds no fields or behaviour to AckMessage.
 */
package protocol;

import dispatch.AckMessage;

public class ConsumerCloseResponse extends AckMessage {
}
