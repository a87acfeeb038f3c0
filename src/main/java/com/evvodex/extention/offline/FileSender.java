package com.evvodex.extention.offline;

import com.evvodex.extention.offline.protocol.FileRequest;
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
 * Uploads a local file to the server for a named receiver, starting at the offset the server
 * reports.
 */
public class FileSender extends FileClient {

	volatile P2PFile transfer = null;
	
	/**
	 * Constructor of FileSender, initilaize the member variables,on production
	 * environment,you'd better use JNDI to query the connection factory and
	 * destination objects
	 * 
	 * @param connection
	 * @param destination
	 * @throws JMSException
	 */
	public FileSender(TopicConnection connection, Topic destination)
			throws JMSException {
		super(connection, destination);
	}

	/**
	 * Send a file to remoter file server
	 * 
	 * @param receiver
	 *            name of the remote file receiver,this will be the destination
	 *            of the message
	 * @param fileName
	 *            full name of the file which can contains path
	 * @param fileTag
	 *            differentiate the file whose has the same name but different
	 *            contents
	 * @return file transfer result
	 * @throws ChannelException
	 * @throws JMSException
	 * @throws FileAccessException
	 *             if the server rejects the request
	 */
	public boolean send(String receiver, String sender, String fileName,
			String fileTag) throws ChannelException, JMSException,
			FileAccessException {
		// Only regular files are sent. A missing path or a directory fails before any message goes
		// out.
		File file = new File(fileName);
		if (!file.exists()) {
			throw new ChannelException("The file does not exist");
		}
		if (!file.isFile()) {
			throw new ChannelException("Directory cannot be transfered");
		}
		// The name without directories, e.g. experiment.rar from D:\temp\experiment.rar. It goes
		// in the file-name field, while fileTag goes in the file-path field.
		String fileFullName = file.getName();
		// Send request
		FileRequest request = new FileRequest();
		int requestId = nextId();
		request.setCode(requestId);
		request.setReceiver(receiver);// who will receive the file
		request.setSender(sender);
		request.setFileName(fileFullName);
		request.setFileLength(file.length());
		request.setFilePath(fileTag);
		channel.send(request);

		// Receive response
		TransferMessage response = null;
		// Same reply matching as in FileReceiver: other codes are skipped, and a null receive ends
		// with ChannelException.
		while (true) {
			response = (TransferMessage) channel.receive();
			if (response == null) {
				throw new ChannelException("Server has no response");
			}
			if (response.getCode() == requestId)
				break;
		}
		// Start to transfer the file contents
		if (false == response.isOverwrite()) {
			throw new FileAccessException(response.getFileName());
		}
		boolean result;
		try {
			transfer = P2PFileFactory.createFileSender(FileSocketFactory
					.createFileSocketActive(response.getRemotePath(), response
							.getChunkSize()), 30000);
			if (listener != null) {
				transfer.setMonitor(listener);
			}
			// Starting at the server's offset lets an interrupted upload continue instead of
			// restarting.
			result = transfer.send(fileName, response.getOffset());
		} catch (P2PFileException e1) {
			throw new ChannelException(e1.getMessage());
		} catch (IOException e) {
			throw new ChannelException(e.getMessage());
		} finally {
			// Always closed and cleared, so cancelTransfer after send returns does nothing.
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

	public boolean send(String receiver, String sender, String fileName)
			throws ChannelException, JMSException, FileAccessException {
		// Sends with a null tag.
		return send(receiver, sender, fileName, null);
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
		FileSender sender = null;
		try {
			InitialContext jndi = new InitialContext(env);
			// Get connection factory to create connection
			TopicConnectionFactory factory = (TopicConnectionFactory) jndi
					.lookup("TopicConnectionFactory");
			// Create a new connection
			connection = factory.createTopicConnection();
			// Getthe destination
			Topic queue = (Topic) jndi.lookup("offline");
			jndi.close();

			// Create FileSender
			sender = new FileSender(connection, queue);
			File file = new File("D:\\temp\\experiment.rar");
			SendProgressMonitor monitor = new FileSender.SendProgressMonitor(
					file.length());
			sender.setListener(monitor);
			sender.send("bob", "alice",
					"D:\\temp\\experiment.rar");
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (ChannelException e) {
			e.printStackTrace();
		} catch (FileAccessException e) {
			e.printStackTrace();
		} finally {
			if (sender != null) {
				sender.close();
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

	private static class SendProgressMonitor implements ProgressMonitor {

		/**
		 * Length of the file who is being transfered
		 */
		private long totalLength;

		/**
		 * Constructor of SendProgressMonitor
		 * 
		 * @param totalLength
		 *            length of the file
		 */
		public SendProgressMonitor(long totalLength) {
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
