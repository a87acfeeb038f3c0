/*
 * Checked exception that carries only a message string.
 */
package app.kernel;

public class EntityException
    extends Exception
{
    public EntityException(String s) {
        super(s);
    }
}
