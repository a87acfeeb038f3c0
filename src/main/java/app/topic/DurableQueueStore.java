/*
 * Stores durable subscription records either through the JDBC swap store or as one serialized file
 * per subscription in a configured directory, choosing between them by the configured swap type.
 * start must run before the load, save and delete methods, because it sets swapType and they read
 * it to pick a branch. In file mode each record is written to name plus ".dur", and loading strips
 * that extension to get the map key back. Store failures in JDBC mode are rethrown as IOException,
 * so callers handle a single exception type.
 */
package app.topic;

import I18N.I18NTools;

import app.core.GrowableOutputStream;
import app.queue.SwapQueue;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import queue.store.JdbcMessageStore;
import queue.store.StoreException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class DurableQueueStore extends TopicManager {

	static final String DUR_EXTENSION = ".dur"; // durable extension

	Configuration config = null;
	String swapType = null;


	private File getDurableDir() throws IOException {

		// Uses the same setting and default as start, so this is the directory start creates.
		String dir = Configuration.getString("topics#durablestoredir", "./dur");
		return new File(dir);


	}


	/*
	 * Returns the persistent durable records
	 */
	protected HashMap loadDurableSubscriptions() throws IOException {

		HashMap records = new HashMap();

		if (swapType.equalsIgnoreCase("jdbc")) {
			try {
				// The swap store is reached by casting the queue manager, so JDBC mode needs a
				// SwapQueue whose store is a JdbcMessageStore.
				JdbcMessageStore sw = (JdbcMessageStore) ((SwapQueue)queueManager).getSwapStore();
				sw.loadDurableSubscriptions(records);
			} catch (StoreException e) {
				throw new IOException(e.toString());
			}
		} else {

			// read the record files - the file name without extension is the key
			File[] files = getDurableDir().listFiles();
			if (files!=null) {
				Serializable objRec;
				ObjectInputStream mis;
				for (int ix=0;ix<files.length;ix++) {
					String name = files[ix].getName();
					if (name.endsWith(DUR_EXTENSION)) {
						FileInputStream fis = new FileInputStream(files[ix]);
						objRec = null;
						try {
							mis = new ObjectInputStream(fis);
							objRec = (Serializable)mis.readObject();
						} catch (ClassNotFoundException e) {
						} finally {
							// The stream is closed even when reading fails; an IOException from
							// readObject still escapes and stops the whole load.
							fis.close();
						}
						// a record whose class cannot be found is stored as null
						records.put(name.substring(0,name.length()-DUR_EXTENSION.length()), objRec);
					}
				}
			}
		}

		return records;
	}

	protected void saveDurableSubscription(String name, Serializable record) throws IOException {

		if (swapType.equalsIgnoreCase("jdbc")) {
			ByteArrayOutputStream bts = new ByteArrayOutputStream();
			// The record is serialized in memory so the store receives a plain byte array.
			ObjectOutputStream ms = new ObjectOutputStream(new GrowableOutputStream(bts));
			ms.writeObject(record);
			ms.flush();
			ms.close();
			// The bytes are taken after close, so everything the object stream buffered is
			// included.
			byte[] bytes = bts.toByteArray();
			try {
				JdbcMessageStore sw = (JdbcMessageStore) ((SwapQueue)queueManager).getSwapStore();
				sw.saveDurableSubscription(name, bytes);
			} catch (StoreException e) {
				throw new IOException(e.toString());
			}
		} else {
			File group = new File(getDurableDir(),name+DUR_EXTENSION);
			FileOutputStream fos = new FileOutputStream(group);
			// The flag stays false if serialization throws, and the finally block then deletes the
			// partial file so a later load does not read it.
			boolean done = false;
			try {
				ObjectOutputStream ms = new ObjectOutputStream(fos);
				ms.writeObject(record);
				ms.close();
				done = true;
			} finally {
				fos.close();
				if (!done) group.delete();
			}
		}
	}

	protected void deleteDurableSubscription(String name) throws IOException {

		if (swapType.equalsIgnoreCase("jdbc")) {
			try {
				JdbcMessageStore sw = (JdbcMessageStore) ((SwapQueue)queueManager).getSwapStore();
				sw.deleteDurableSubscription(name);
			} catch (StoreException e) {
				throw new IOException(e.toString());
			}
		} else {
			// The result of delete is ignored, so deleting a subscription that has no file does
			// nothing.
			new File(getDurableDir(),name+DUR_EXTENSION).delete();
		}
	}


	protected void start(Configuration conf) throws ServiceException {

		if (log.isDebugEnabled()) log.debug(I18NTools.getString("com.evvodex","LOG.98"));
		config = conf;

		// create the topic store if necessary
		swapType = Configuration.getString("queues#swaptype", "jdbc");

		// The directory is only needed in file mode; JDBC mode keeps records in the database.
		if (!swapType.equalsIgnoreCase("jdbc")) {
			// check if the output dir exists
			try {
				File dir = new File(Configuration.getString("topics#durablestoredir", "./dur"));
				if (!dir.exists()) dir.mkdirs();
			} catch (Exception e) {
				throw new ServiceException(e.getMessage());
			}
		}


		// The base start runs only after swapType is set and the directory exists.
		super.start(conf);

	}



}
