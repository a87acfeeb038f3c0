package com.evvodex.extention.offline;

import com.evvodex.extention.offline.protocol.AckMessage;
import com.evvodex.extention.offline.protocol.ChunkMessage;
import com.evvodex.extention.offline.protocol.FileListMessage;
import com.evvodex.extention.offline.protocol.TransferMessage;
import com.evvodex.extention.p2pfile.FileSocketFactory;
import com.evvodex.extention.p2pfile.P2PFile;
import com.evvodex.extention.p2pfile.P2PFileException;
import com.evvodex.extention.p2pfile.P2PFileFactory;
import com.evvodex.extention.p2pfile.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Downloads files held for a named receiver. query lists them, and receive fetches one, resuming
 * from any partial local copy.
 */
public class FileReceiver extends FileClient {
	/**
	 * Kept in a field so cancelTransfer can stop a running receive from another thread. It is null
	 * whenever no receive is in progress.
	 */
	volatile P2PFile transfer = null;

	/**
	 * Constructor of FileReceiver, initilaize the member variables,on
	 * production environment,you'd better use JNDI to query the connection
	 * factory and destination objects
	 * 
	 * @param connection
	 * @param destination
	 * @throws JMSException
	 */
	public FileReceiver(TopicConnection connection, Topic destination)
			throws JMSException {
		super(connection, destination);
	}

	/**
	 * Returns the files list of the server stored Files or null when the user
	 * has no files
	 * 
	 * @param receiver
	 *            the name of the receiver which will obtain the offline file
	 * @return Files owned by the the receder
	 * @throws JMSException
	 * @throws ChannelException
	 */
	public FileItem[] query(String receiver) throws JMSException,
			ChannelException {
		AckMessage message = new AckMessage();
		message.setReceiver(receiver);
		int requestId = nextId();
		message.setCode(requestId);
		channel.send(message);
		FileListMessage response = null;
		// Replies to other requests on the shared topic are discarded; only the one carrying this
		// requestId is used. A null receive ends the wait with ChannelException.
		while (true) {
			response = (FileListMessage) channel.receive();
			if (response == null) {
				throw new ChannelException("Server has no response");
			}
			if (response.getCode() == requestId)
				break;
		}
		// An unfinished list is reported as null, the same as having no files.
		if (!response.isFinished()) {
			return null;
		}
		return response.getFiles();
	}

	/**
	 * Receive a file from chunk server
	 * 
	 * @param receiver
	 *            the name of the receiver.This should be equal to the receiver
	 *            used to query the offline file list
	 * @param file
	 *            description of the target file
	 * @param localFileWithPath
	 *            local directory to save the downloaded file in
	 * @return file transfer result,receive failed or succeed
	 * @throws JMSException
	 * @throws ChannelException
	 * @throws FileAccessException
	 */
	public boolean receive(String receiver, FileItem file,
			String localFileWithPath) throws JMSException, ChannelException,
			FileAccessException {
		// Send request
		ChunkMessage chunk = new ChunkMessage();
		int requestId = nextId();
		chunk.setCode(requestId);
		chunk.setChunkIndex(file.getId());
		chunk.setReceiver(receiver);
		// Set the offset
		chunk.setOffset(partialFileLength(localFileWithPath, file.getFileName(),
				file.getFilePath()));
		// The offset is the size of an existing partial file, so the server can resume from it. It
		// is 0 when no partial file exists.
		channel.send(chunk);

		// Receive response
		TransferMessage response = null;
		while (true) {
			response = (TransferMessage) channel.receive();
			if (response == null) {
				throw new ChannelException("Server has no response");
			}
			if (response.getCode() == requestId)
				break;
		}
		// Start to receive the file contents
		if (false == response.isOverwrite()) {
			// The server refused the request; the exception carries the file name from its reply.
			throw new FileAccessException(response.getFileName());
		}

		boolean result;
		try {
			transfer = P2PFileFactory.createFileReceiver(FileSocketFactory
					.createFileSocketActive(response.getRemotePath(), response
							.getChunkSize()), 30000);
			if (listener != null) {
				transfer.setMonitor(listener);
			}
			if (localFileWithPath == null) {
				result = transfer.receive(file.getFileName(), file
						.getFileLength(), file.getFilePath());
			} else {
				result = transfer.receive(localFileWithPath + File.separator
						+ file.getFileName(), file.getFileLength(), file
						.getFilePath());
			}
		} catch (P2PFileException e) {
			throw new ChannelException(e.getMessage());
		} catch (IOException e) {
			throw new ChannelException(e.getMessage());
		} finally {
			// Always closed and cleared, whether the transfer succeeded or threw, so a later
			// cancelTransfer does nothing.
			if (transfer != null) {
				try {
					transfer.close();
				} catch (P2PFileException e) {
					e.printStackTrace();
				}
				transfer = null;
			}
		}
		return result;
	}

	/**
	 * Returns the length of the file which has been downloaded before
	 * 
	 * @param localPath
	 * @param fileName
	 * @param filePath
	 * @return the length of the partial file
	 */
	private long partialFileLength(String localPath, String fileName,
			String filePath) throws FileAccessException {
		// A null localPath means no base directory. An empty one means the file system root.
		File localDir = null;
		if (localPath != null) {
			if (localPath.equals("")) {
				localDir = new File(File.separator);
			} else {
				localDir = new File(localPath);
			}
			if (!localDir.isDirectory()) {
				throw new FileAccessException(
						"The localFileWithPath contains invalid path");
			}
		}
		File saveDir = null;
		// E.g. localPath /data with filePath in/x gives /data/in/x. A null filePath saves straight
		// into localDir.
		if ((filePath != null) && (localDir != null)) {
			saveDir = new File(localDir, filePath);
		} else if (filePath != null) {
			saveDir = new File(filePath);
		} else {
			saveDir = localDir;
		}
		// Every derived path must stay under baseDir, which is the working directory when
		// localPath is null. Names that climb out with "..", e.g. filePath ../etc, are rejected.
		File baseDir = (localDir != null) ? localDir : new File(".");
		if (fileName != null) {
			checkInside(baseDir, new File(baseDir, fileName));
			checkInside(baseDir, new File(saveDir, fileName));
		}
		// A partial download is kept as fileName plus ".TF!", and its length becomes the resume
		// offset. The offset is 0 when that file is absent or is a directory.
		File tempFile = new File(saveDir,
				fileName + ".TF!");
		checkInside(baseDir, tempFile);
		long length = 0;
		if (tempFile.exists() && tempFile.isFile()) {
			length = tempFile.length();
		}
		return length;
	}

	/**
	 * Ensures that the target file lies within the base directory
	 * 
	 * @param base
	 * @param target
	 */
	private static void checkInside(File base, File target)
			throws FileAccessException {
		// Canonical paths resolve ".." and symbolic links before comparing. The added separator
		// keeps /data2 from passing as inside /data, and the base itself also fails. Any
		// IOException counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!targetPath.startsWith(basePath)) {
				throw new FileAccessException(target.getPath());
			}
		} catch (IOException e) {
			throw new FileAccessException(target.getPath());
		}
	}

	public boolean receive(String receiver, FileItem file)
			throws JMSException, FileAccessException, ChannelException {
		return receive(receiver, file, null);
	}

	/**
	 * Cancel the current tranfer
	 */
	public void cancelTransfer() {
		P2PFile current = transfer;
		if (current != null) {
			current.cancel();
		}
	}

	public static void main(String[] args) {
		Properties env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY,
				"com.evvodex.naming.ILINKContextFactoryImpl");
		env.setProperty(Context.PROVIDER_URL, "jmp://localhost:1111");
		TopicConnection connection = null;
		FileReceiver receiver = null;
		try {
			InitialContext jndi = new InitialContext(env);
			// Get connection factory to create connection
			TopicConnectionFactory factory = (TopicConnectionFactory) jndi
					.lookup("TopicConnectionFactory");
			connection = factory.createTopicConnection();
			// Getthe destination
			Topic queue = (Topic) jndi.lookup("offline");
			jndi.close();

			// Create FileReceiver
			receiver = new FileReceiver(connection, queue);
			FileItem[] fileItems = receiver.query("bob");
			if (fileItems != null) {
				for (int i = 0; i < fileItems.length; i++) {
					System.out.println("downloading: " + fileItems[i].toString());
					ReceiveProgressMonitor monitor = new FileReceiver.ReceiveProgressMonitor(
							fileItems[i].getFileLength());
					receiver.setListener(monitor);
					receiver.receive("bob", fileItems[i]);
				}
			} else {
				System.out.println("no files to be download");
			}

		} catch (NamingException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (ChannelException e) {
			e.printStackTrace();
		} catch (FileAccessException e) {
			e.printStackTrace();
		} finally {
			if (receiver != null) {
				receiver.close();
			}
			// Close a connection
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e) {
				}
			}
		}

	}

	/**
	 * Inner progress monitor
	 * 
	 */
	private static class ReceiveProgressMonitor implements ProgressMonitor {

		/**
		 * Length of the file who is being transfered
		 */
		private long totalLength;

		/**
		 * Constructor of ReceiveProgressMonitor
		 * 
		 * @param totalLength
		 *            length of the file
		 */
		public ReceiveProgressMonitor(long totalLength) {
			this.totalLength = totalLength;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.evvodex.extention.p2pfile.ProgressMonitor#bytesTransferred(long)
		 */
		public void bytesTransferred(long amount) {
			// Long arithmetic, multiplied before dividing; 300 of 1200 bytes prints 25.
			System.out.println(amount * 100 / totalLength);
		}
	}
}
