/*
 * Empty response paired with HandshakeRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class HandshakeResponse extends AckMessage {
}
