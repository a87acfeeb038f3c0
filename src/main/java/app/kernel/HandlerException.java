/*
 * Checked exception with a message, declared by ValueHandler.handle.
 */
package app.kernel;

public class HandlerException
    extends Exception {
    public HandlerException(String s) {
        super(s);
    }
}
