package queue;

import app.queue.BaseQueue;
import app.queue.QueueOperationException;

/**
 * Builds a queue for a name. QueueManager implements this from configuration.
 */
public interface QueueFactory
{
	/**
	 * create a <code>queue</code>
	 * @param id queue name
	 * @return the created queue
	 */
	BaseQueue createQueue(String id) throws QueueOperationException;
}
