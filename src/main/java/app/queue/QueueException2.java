/*
 * Checked exception that only passes its message to Exception.
 */
package app.queue;

public class QueueException2 extends Exception
{
	public QueueException2(String msg)
	{
		super(msg);
	}
}
