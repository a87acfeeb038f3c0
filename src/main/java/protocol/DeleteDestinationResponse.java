/*
 * Empty response paired with DeleteDestinationRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class DeleteDestinationResponse extends AckMessage {
}
