/*
 * Empty response paired with SessionRecoverRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class SessionRecoverResponse extends AckMessage {
}
