/*
 * Empty response paired with CloseProducerRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class CloseProducerResponse extends AckMessage {
}
