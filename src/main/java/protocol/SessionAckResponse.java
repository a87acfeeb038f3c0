/*
 * Empty response type that adds no fields to AckMessage.
 */
package protocol;

import dispatch.AckMessage;

public class SessionAckResponse extends AckMessage {
}
