/*
 * Empty response paired with CloseBrowserRequest; it adds no fields.
 */
package protocol;

import dispatch.AckMessage;

public class CloseBrowserResponse extends AckMessage {
}
