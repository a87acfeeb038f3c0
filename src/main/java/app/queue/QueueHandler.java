package app.queue;

import app.event.NamedEvent;
import app.event.NamedEventAdapter;
import com.evvodex.Kernel;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * QueueHandler gives access to the queue of a QueueExpiryTimer
 * until it is closed.
 */
public class QueueHandler extends NamedEventAdapter
{
	/** the log to be used */
	static Logger LOG = Logger.getLogger("queue.QHandler");

	/** the queue instance which owns this handler */
	protected QueueExpiryTimer queue;

	/** indicates whether this handler has been closed */
	boolean closed;

	/** kernel reference */
	QueueSubsystem kernel;

    /**
     * Display path cached at construction; close uses it to deregister this listener.
     */
    String queueName;

	/**
	 * Constructs a new QueueHandler instance.
	 * @param _queue the QueueExpiryTimer instance which is the "owner" of this
	 *				 QueueHandler instance.
	 */
	protected QueueHandler(QueueExpiryTimer _queue)
	{
		queue = _queue;
		queueName = queue.getQueue().getName();
		closed = false;
		// Looked up by the component name "kernel$queue".
		kernel = (QueueSubsystem) Kernel.getInstance().getService("kernel$queue");
	}

	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * Returns the size of the queue which this
	 * QueueHandler instance represents.
	 * @throws QueueOperationException
	 * @throws QueueStateException
	 * @return long the queue size.
	 */
	public long getSize() throws QueueOperationException, QueueStateException
	{
		checkOpen();
		return queue.getQueue().getMessageCount();
	}

	/**
	 * Determines whether this Q Handler has been closed.
	 * @return true if this QueueHander has been closed, false otherwise.
	 */
	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Closes this QueueHandler instance.
	 * @throws QueueOperationException
	 * @throws QueueStateException
	 */
	public void close() throws QueueOperationException, QueueStateException
	{
		if (LOG.isDebugEnabled()) LOG.debug("QHandler being closed");

		// A second close fails with QueueStateException instead of being a no-op.
		checkOpen();
		try
		{
			// Deregistration failures are swallowed so the handler is still marked closed.
			kernel.removeQueueListener(queueName, this);
		}
		catch (Exception ignore) {}

		closed = true;
	}


	/**
	 * Any update event on the queue closes this handler. Errors, including an already-closed
	 * handler, are ignored.
	 */
	public void onUpdated(NamedEvent e)
	{
		try
		{
			close();
		}
		catch (Exception ignore)
		{}
	}

	/**
	 * Checks that the QueueHandler is still open.
	 * @exception QueueStateException.
	 */
	protected void checkOpen() throws QueueStateException
	{
		if (isClosed())
		{
			if (LOG.isEnabledFor(Priority.WARN))
				LOG.warn("queue handler had been closed!");
			throw new QueueStateException("queue handler had been closed!");
		}
	}
}
