/*
 * Empty response that ConsumerStartRequest.createResponse supplies; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class ConsumerStartResponse extends AckMessage {
}
