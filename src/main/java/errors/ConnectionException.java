/*
 * Checked exception that carries only a message string as its cause.
 */
package errors;

public class ConnectionException extends Exception
{
    public ConnectionException( String cause )
    {
        super( cause );
    }    
    
}
