/*
 * Holds nothing of its own beyond what AckMessage already carries.
 */
package protocol;

import dispatch.AckMessage;

public class AuthResponse extends AckMessage {
}
