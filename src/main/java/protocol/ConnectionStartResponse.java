/*
 * Empty response paired with ConnectionStartRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class ConnectionStartResponse extends AckMessage {
}
