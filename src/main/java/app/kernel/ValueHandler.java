/*
 * Callback receiving an Attribute2 with its old and new values.
 */
package app.kernel;

public interface ValueHandler {
    public void handle(Attribute2 p, Object oldValue, Object newValue) throws HandlerException;
}
