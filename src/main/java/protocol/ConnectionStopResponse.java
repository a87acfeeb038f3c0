/*
 * Empty response paired with ConnectionStopRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class ConnectionStopResponse extends AckMessage {
}
