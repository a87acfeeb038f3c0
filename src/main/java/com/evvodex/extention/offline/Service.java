/*
 * Runs the offline file store-and-forward server. The constructor reads the configuration and
 * builds the thread pool, the file store and the JMS channel. start launches the cleanup daemon
 * and then blocks in the channel's listen loop. Each request is handed by RequestDispatcher to the
 * pool as a RequestTask, which picks the upload, download or list handler by message type. The
 * upload and download handlers reply over JMS with the server address and the port of a
 * P2PFileChannel, then move the bytes, update the store and, on success, broadcast an IQNotify.
 */
package com.evvodex.extention.offline;

import com.evvodex.extention.offline.protocol.AckMessage;
import com.evvodex.extention.offline.protocol.ChunkMessage;
import com.evvodex.extention.offline.protocol.FileListMessage;
import com.evvodex.extention.offline.protocol.FileRequest;
import com.evvodex.extention.offline.protocol.IQNotify;
import com.evvodex.extention.offline.protocol.OfflineMessage;
import com.evvodex.extention.offline.protocol.TransferMessage;

import app.config.ConfigManager;
import app.threadpool.Pool;
import app.threadpool.RingBufferPool;
import app.threadpool.Task;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Topic;
import javax.naming.NamingException;

/**
 * This class implements the offline store/transfer service. It handles the
 * 
 *       1. Store the file that a client committed to server.
 *       
 *       2. List the files that stored for a client.  
 *       
 *       3. Transfer the files between the client and server.
 * 
 * It can deal with multiple clients and transfer a number of files cuncurrently.
 */
public class Service {
	static String poolName = "OfflinePool";
	/**
	 * Values stored in the status column; a record becomes finished only after its upload
	 * completes.
	 */
	public static byte FILE_FINISHED = 1;
	public static byte FILE_NOT_FINISHED = 0;

	private Pool threadPool;
	private FileStore fileStore;
	private JmsChannel jmsChannel;
	ConfigManager config;
	long fileReserveTime; // milli seconds of reserve interval
	/**
	 * Hour of day (0 to 23, as Calendar.HOUR_OF_DAY) during which CleanupThread purges expired
	 * files.
	 */
	int clearStartClock;
	InetAddress address; // the file transfers listen here; replies name it

	/**
	 * Constructor with a string to the config file.
	 * @param configFile
	 * @throws SQLException
	 * @throws NamingException
	 * @throws JMSException
	 */
	public Service(String configFile) throws SQLException, NamingException, JMSException {
		config = ConfigManager.getInstance(configFile);
		int minThreads, maxThreads;
		long idleTimeout;
		String controlTopic, iqServerTopic, topicFactoryName, url;
		String fileStorePath;
		try {
			// A missing or malformed entry makes parseInt or parseLong throw; the catch below
			// reports it as a JMSException.
			minThreads = Integer.parseInt(config.query("threadpool", "minthreads"));
			maxThreads = Integer.parseInt(config.query("threadpool", "maxthreads"));
			idleTimeout = Long.parseLong(config.query("threadpool", "idle"));
			controlTopic = config.query("offline", "controlTopic");
			iqServerTopic = config.query("offline", "IQServerTopic");
			topicFactoryName = config.query("offline", "topicFactoryName");
			url = config.query("offline", "url");
			fileReserveTime = Long.parseLong(config.query("offline", "fileReserveTime"));
			clearStartClock = Integer.parseInt(config.query("offline", "clearStartClock"));
			fileStorePath = config.query("offline", "fileStorePath");
			String bindAddress = config.query("offline", "bindAddress");
			// Without a bindAddress entry, transfers listen on the local host's address.
			address = bindAddress == null ? InetAddress.getLocalHost() : InetAddress.getByName(bindAddress);
		} catch (Exception e) {
			System.out.println("Config file parse error");
			throw new JMSException(e.getMessage());
		}
		threadPool = new RingBufferPool(poolName, minThreads, maxThreads, 4, idleTimeout, 1, 1);
		fileStore = new FileStore(fileStorePath);
		// The dispatcher is an inner class that submits to threadPool, so the pool must exist
		// before the channel can deliver requests.
		RequestListener listener = new RequestDispatcher();
		jmsChannel = new JmsChannel(topicFactoryName, url, controlTopic, iqServerTopic, listener);
	}

	/**
	 * Start the service.
	 * 
	 * @throws JMSException
	 */
	public void start() throws JMSException {
		// Daemon, so the endless cleanup loop does not keep the JVM alive on its own.
		CleanupThread cleanup = new CleanupThread(fileStore, clearStartClock, fileReserveTime);
		cleanup.setDaemon(true);
		cleanup.start();
		// listen blocks until the channel is closed, so start does not return while the service
		// runs.
		jmsChannel.listen();
	}

	/**
	 * Stop the service.
	 * 
	 */
	public void stop() {
		// Closing the channel ends the listen loop first; the pool stops next, and the database is
		// compacted last.
		jmsChannel.close();
		threadPool.shutdown();
		try {
			fileStore.compact();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void handleListRequest(Destination reply, OfflineMessage message) throws SQLException, JMSException {
		// A list request arrives as an AckMessage, and the reply lists the finished records
		// addressed to its receiver.
		String receiver = ((AckMessage) message).getReceiver();
		List fileList = fileStore.listByReceiver(receiver);
		FileListMessage listMessage = new FileListMessage();
		listMessage.setCode(message.getCode());
		// The finished flag is false for an empty list and true when files are attached.
		if (fileList.size() <= 0)
			listMessage.setFinished(false);
		else {
			// FileRecord extends FileItem, so the records can be copied into a FileItem array.
			FileItem itemArray[] = new FileItem[fileList.size()];
			System.arraycopy(fileList.toArray(), 0, itemArray, 0, fileList.size());
			listMessage.setFinished(true);
			listMessage.setFiles(itemArray);
		}
		jmsChannel.send((Topic) reply, listMessage);
	}

	private void handleDownloadRequest(Destination reply, OfflineMessage message) throws IOException, SQLException,
			JMSException, ChannelException {
		ChunkMessage request = (ChunkMessage) message;
		// The chunk index field carries the id of the requested file.
		int requestFileId = request.getChunkIndex();
		long offset = request.getOffset();
		TransferMessage transferMsg = new TransferMessage();
		transferMsg.setCode(request.getCode());
		List fileList = fileStore.listByReceiver(request.getReceiver());
		boolean security = false;
		// Access check: the id must belong to one of the finished records addressed to the
		// requester; otherwise the reply carries a refusal text in the file name field.
		for (Iterator iterator = fileList.iterator(); iterator.hasNext();) {
			FileItem itemValue = (FileItem) iterator.next();
			if (itemValue.getId() == requestFileId) {
				security = true;
				break;
			}

		}
		P2PFileChannel channel = null;
		FileRecord record = null;
		if (!security) {
			transferMsg.setOverwrite(false);
			transferMsg.setFileName("You have no rights to access this file or no this file in the server");
		} else {
			transferMsg.setOverwrite(true);
			// The remote path field carries the server's address, and the chunk size field carries
			// the transfer channel's local port.
			transferMsg.setRemotePath(address.getHostAddress());
			record = fileStore.getRecord(requestFileId);
			transferMsg.setLocalPath(record.getFilePath());
			channel = new P2PFileChannel(address);
			transferMsg.setChunkSize(channel.getLocalPort());
		}
		if (channel == null)
			jmsChannel.send((Topic) reply, transferMsg);
		if (channel != null) {
			try {
				jmsChannel.send((Topic) reply, transferMsg);
				// Only after a complete send are the record and the stored file removed and a
				// download notice broadcast, so a finished file is delivered once.
				if (channel.sendFileFrom(record.getStorePath(), offset)) {
					fileStore.deleteRecord(requestFileId);
					fileStore.deleteFile(record.getStorePath());
					IQNotify notify = new IQNotify(IQNotify.DOWNLOAD_NOTIFY, record.getSender(), record.getReceiver(),
							record.getFileName(), record.getFileLength());
					jmsChannel.broadcast(notify);
				}
			} finally {
				// The transfer channel is closed whether the send succeeds, fails or throws.
				channel.close();
			}

		}
	}

	private void handleUploadRequest(Destination reply, OfflineMessage message) throws IOException, JMSException,
			ChannelException, SQLException {
		FileRequest request = (FileRequest) message;
		String sender = request.getSender();
		String receiver = request.getReceiver();
		long length = request.getFileLength();
		String fileName = request.getFileName();
		String filePath = request.getFilePath();
		TransferMessage transferMsg = new TransferMessage();
		transferMsg.setCode(request.getCode());
		transferMsg.setRemotePath(address.getHostAddress());
		P2PFileChannel channel = null;
		// An upload is refused when the finished file for this sender, receiver and name already
		// exists.
		if (fileStore.fileExists(sender, receiver, fileName)) {
			transferMsg.setOverwrite(false);
			transferMsg.setFileName("The file exists on server!");
		} else {
			long startPos = 0;
			if (fileStore.partFileExists(sender, receiver, fileName))
				startPos = fileStore.partFileLength(sender, receiver, fileName);
			transferMsg.setOffset(startPos);
			channel = new P2PFileChannel(address);
			transferMsg.setOverwrite(true);
			transferMsg.setChunkSize(channel.getLocalPort());
		}
		if (channel == null)
			jmsChannel.send((Topic) reply, transferMsg);
		if (channel != null) {
			try {
				jmsChannel.send((Topic) reply, transferMsg);
				// buildStorePath throws IllegalArgumentException when the name would leave the
				// store directory; RequestTask catches it.
				String path = fileStore.buildStorePath(sender, receiver, fileName);
				// The record is inserted as not finished before receiving, so an interrupted
				// upload still has a row that cleanup uses to delete its ".TF!" file.
				int id = fileStore.addRecord(sender, receiver, fileName, length, path, filePath, FILE_NOT_FINISHED);
				// markFinished runs only on a successful receive, and listings show only finished
				// records.
				if (channel.receiveFile(path, length)) {
					fileStore.markFinished(id);
					IQNotify notify = new IQNotify(IQNotify.UPLOAD_NOTIFY, sender, receiver, fileName, length);
					jmsChannel.broadcast(notify);
				}
			} finally {
				channel.close();
			}
		}
	}

	class RequestDispatcher implements RequestListener {
		public void onRequest(Destination reply, OfflineMessage message) {
			// onRequest only queues the task, so a long transfer does not stall the listen loop.
			threadPool.submit(new RequestTask(reply, message));
		}
	}

	private class RequestTask implements Task {
		OfflineMessage request;
		Destination reply;

		RequestTask(Destination destination, OfflineMessage message) {
			request = message;
			reply = destination;
		}

		public boolean shouldRun() {
			return true;
		}

		public boolean isLongRunning() {
			return false;
		}

		public String getPoolName() {
			return poolName;
		}

		public String getDescription() {
			return poolName;
		}

		public void cancel() {

		}

		public void run() {
			try {
				// 1: upload, 2: download, 3: list
				switch (request.getType()) {
				case 1:
					handleUploadRequest(reply, request);
					break;
				case 2:
					handleDownloadRequest(reply, request);
					break;
				case 3:
					handleListRequest(reply, request);
					break;
				// Unknown types are only logged, and no reply is sent.
				default:
					System.out.println("Unknown request!");
				}
			} catch (IOException e1) {
				System.out.println("Exception occured in process IO:" + e1.getMessage());
			} catch (JMSException e1) {
				System.out.println("Exception occured in protocol interactive:" + e1.getMessage());
			} catch (ChannelException e1) {
				System.out.println("Exception occured in transfer file:" + e1.getMessage());
			} catch (SQLException e1) {
				System.out.println("Exception occured in access DB:" + e1.getMessage());
			} catch (IllegalArgumentException e1) {
				// Covers invalid store paths rejected by buildStorePath.
				System.out.println("Exception occured in process request:" + e1.getMessage());
			}
		}
	}

	/**
	 * Main entrance of the process
	 * @param args, args[0] is the path to the config file of the service.
	 */
	public static void main(String[] args) {
		// Exactly one argument, the config file path, is required.
		if (args.length != 1)
			System.out.println("Usage:java com.evvodex.extention.offline.Service <config file>");
		else {
			try {
				final Service service = new Service(args[0]);
				// start blocks in listen, so it runs on its own thread and main can print the
				// startup message.
				new Thread(new Runnable() {
					public void run() {
						try {
							service.start();
						} catch (JMSException e) {
							e.printStackTrace();
						}
					}
				}).start();
				System.out.println("Offline file server started...");
			} catch (SQLException e1) {
				e1.printStackTrace();
			} catch (NamingException e1) {
				e1.printStackTrace();
			} catch (JMSException e1) {
				e1.printStackTrace();
			}
		}
	}
}
