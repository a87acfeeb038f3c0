package app.topic;

/**
 * This exception is thrown when errors occur in managing the TopicManager
 */
public class TopicException extends java.lang.Exception
{
	/**
	 * Create an exception
	 * 
	 * @param detail
	 *            the exception description
	 */
	public TopicException(String detail)
	{
		// Detail names the duplicate or unknown topic, or the storage failure.
		super(detail);
	}
}
