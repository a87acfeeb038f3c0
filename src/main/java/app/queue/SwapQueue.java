package app.queue;

import I18N.I18NTools;

import app.core.MessageConverter;
import app.kernel.Entity;
import app.kernel.RootHolder;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import queue.QueueFactory;
import queue.QueueManager;
import queue.store.FileMessageStore;
import queue.store.JdbcMessageStore;
import queue.store.MessageStore;
import queue.store.StoreException;

import java.io.File;
import java.util.HashSet;

/**
 * The Swap Queue subsystem.
 * @see QueueSubsystem
 */
public class SwapQueue extends QueueSubsystem
{
	/**
	 * Persistent swap files live in this subdirectory of the swap directory; startup keeps them,
	 * apart from temporary-queue files.
	 */
	static final String persistDirName = "pstmes";
	/**
	 * Everything in this subdirectory is deleted at each file-store startup.
	 */
	static final String nonPersistDirName = "npstmes";

	/** system message queue prefix (!Don't change!) */
	public static final String TEMP_PREFIX = "temporaryq$";

	/** delimiter marking protected queue names and ending the name part of swap files (!Don't change!) */
	static final char DELIMITER = '$';

	/** the message store used by the queues */
	MessageStore swapStore = null;

	/** counter used to generate system queue name */
	long tempCounter = 0;
	/**
	 * Guards tempCounter so concurrent callers never receive the same generated name.
	 */
	Object counterLock = new Object();

	protected QueueFactory createQueueFactory()
	{
		return queueFactory;
	}

	/**
	 * Yields "temporaryq$0", "temporaryq$1" and so on. The counter restarts at zero on each run,
	 * so startup deletes leftover temporary files.
	 */
	protected String generateQueueName()
	{
		synchronized (counterLock)
		{
			return TEMP_PREFIX + tempCounter++;
		}
	}

	public boolean isSystemQueue(String queuePath)
	{
		return queuePath.startsWith(TEMP_PREFIX);
	}

	/**
	 * Generated system names contain the delimiter, so every system queue also counts as
	 * protected.
	 */
	public boolean isProtected(String queuePath)
	{
		return queuePath.indexOf(DELIMITER) != -1;
	}

	private void cleanupDirectories(String persistDir, String nonPersistDir)
	{
		if (logger.isDebugEnabled())
			logger.debug( I18NTools.getString("com.evvodex", "LOG.54"));

		File nPFile = new File(nonPersistDir);
		if (nPFile.exists())
		{
			String[] nonPersistFiles = nPFile.list();
			for (int k = 0; k < nonPersistFiles.length; k++)
			{
				String file = nonPersistDir + File.separatorChar + nonPersistFiles[k];
				(new File(file)).delete();
			}
		}

		File pFile = new File(persistDir);
		if (pFile.exists())
		{
			String[] persistFiles = pFile.list();
			for (int k = 0; k < persistFiles.length; k++)
			{
				// Only temporary-queue files are removed; other persistent swap files survive the
				// restart.
				if (persistFiles[k].startsWith(TEMP_PREFIX))
				{
					String file = persistDir + File.separatorChar + persistFiles[k];
					(new File(file)).delete();
				}
			}
		}
	}

	private HashSet collectSwapNames(String persistDir)
	{
		HashSet retval = new HashSet();
		File pFile = new File(persistDir);
		// Called only after persistDir was created, so list() is given an existing directory.
		String[] persistFiles = pFile.list();
		String name = null;
		for (int k = 0; k < persistFiles.length; k++)
		{
			if (persistFiles[k].endsWith(".swp"))
			{
				try
				{
					// Keeps the text before the first '$', e.g. "orders$3.swp" gives "orders". A
					// name without '$' throws here and is skipped.
					name = persistFiles[k].substring(0, persistFiles[k].indexOf('$'));
				}
				catch (Exception e)
				{
					continue;
				}
				if (name != null)
					retval.add(name);
			}
		}
		return retval;
	}

	public MessageStore getSwapStore()
	{
		return swapStore;
	}

	/**
	 * Initializes the required data and starts the subsystem.
	 * @param admin dependent administration
	 * @exception ServiceException
	 */
	public void start(Configuration admin) throws ServiceException
	{
		if (logger.isDebugEnabled()) logger.debug( I18NTools.getString("com.evvodex", "LOG.55"));

		String swapType = Configuration.getString(
			"queues#swaptype",
			"jdbc"
			);
		if (swapType.equalsIgnoreCase("jdbc"))
		{
			try
			{
				JdbcMessageStore jdbcStore = new JdbcMessageStore();
				// Non-persistent messages are purged before the store is used, matching the
				// file-store cleanup.
				jdbcStore.purgeNonPersistent();
				swapStore = jdbcStore;
			}
			catch (StoreException e)
			{
				throw new ServiceException(e.toString());
			}
		}
		else
		{
			String swapDir = Configuration.getString(
				"queues#file#swapdir",
				"."
				);

			// make sure the directories are in place and accessible...
			String persistDir = swapDir + File.separatorChar + persistDirName;
			try
			{
				MessageConverter.createParentDirs(persistDir);
			}
			catch (Exception e)
			{
				throw new ServiceException(e.getMessage());
			}

			// Checked after createParentDirs, so a swap path that exists as a plain file is
			// rejected.
			File pFile = new File(swapDir);
			if (!pFile.isDirectory())
				throw new ServiceException(swapDir + " is not a directory!");

			pFile = new File(persistDir);
			if (pFile.exists())
			{
				if (!pFile.isDirectory())
					throw new ServiceException(persistDir + " is not a directory!");
			}
			else
			{
				if (!pFile.mkdir())
					throw new ServiceException(
						"unable to create directory : " + persistDir
						);
			}

			String nonPersistDir = swapDir + File.separatorChar + nonPersistDirName;
			try
			{
				MessageConverter.createParentDirs(nonPersistDir);
			}
			catch (Exception e)
			{
				throw new ServiceException(e.getMessage());
			}

			File npFile = new File(nonPersistDir);
			if (npFile.exists())
			{
				if (!npFile.isDirectory())
					throw new ServiceException(nonPersistDir + " is not a directory!");
			}
			else
			{
				if (!npFile.mkdir())
					throw new ServiceException(
						"unable to create directory : " + nonPersistDir
						);
			}

			// if some directory had already existed, make sure they are
			// cleaned up before new session begins...
			cleanupDirectories(persistDir, nonPersistDir);

			// Cleanup runs first, so temporary-queue files are not collected as swap names.
			swapStore = new FileMessageStore(persistDir, nonPersistDir, collectSwapNames(persistDir));
		}

		queueStore = new Entity("queue_entity", "队列");
		RootHolder.getInstance().addChild(queueStore);
		// createQueueFactory returns this manager, so it yields null until start reaches
		// this line.
		queueFactory = new QueueManager(swapStore, queueStore);

		super.start(admin);
	}


	public void stop() throws ServiceException
	{
		// Queues are stopped before the JDBC store is shut down. The file store gets no explicit
		// shutdown here.
		super.stop();

		{
			String swapType = Configuration.getString(
				"queues#swaptype",
				"jdbc"
				);
			if (swapType.equalsIgnoreCase("jdbc"))
			{
				((JdbcMessageStore) swapStore).shutdown();
			}
		}
	}
}
