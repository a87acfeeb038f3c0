/*
 * Empty response that SetListenerRequest.createResponse supplies; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class SetPrefetchResponse extends AckMessage {
}
