/*
 * Empty response paired with CreateConsumerRequest; it carries no consumer id.
 */
package protocol;

import dispatch.AckMessage;

public class CreateConsumerResponse extends AckMessage {
}
