package app.queue;

/**
 * Checked exception carrying only a message, without a cause.
 */
public class SwapException extends Exception
{
	/**
	 * Creates a new instance of SwapException.
	 */
	public SwapException(String msg)
	{
		super(msg);
	}
}
