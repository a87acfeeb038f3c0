/*
 * Checked exception that carries only a message string.
 */
package app.kernel;

public class PropertyException
    extends Exception {
    public PropertyException(String s) {
        super(s);
    }
}
