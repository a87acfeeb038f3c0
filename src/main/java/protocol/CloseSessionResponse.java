/*
 * Empty response paired with CloseSessionRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class CloseSessionResponse extends AckMessage {
}
