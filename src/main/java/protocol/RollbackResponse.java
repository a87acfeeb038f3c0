/*
 * Empty response paired with RollbackRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class RollbackResponse extends AckMessage {
}
