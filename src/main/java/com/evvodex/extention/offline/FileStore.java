package com.evvodex.extention.offline;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * This clas is used to store/retrive the file information from the
 * storage. Now it uses the file system to store the file contents and
 * use a HSQL DB to keep the meta data of the files.
 *
 */
public class FileStore {
	private String storeDir;

	private FileDatabase database;

	/**
	 * Constructor
	 * @param basePath	the base path of the file store
	 * @throws java.sql.SQLException if fails to access the DB
	 */
	public FileStore(String basePath) throws SQLException {
		try {
			database = new FileDatabase(basePath);
		} catch (ClassNotFoundException e) {
			System.out.println("Can not find the DB Driver");
			throw new SQLException(e.getMessage());
		}
		storeDir = "incoming";
		if(basePath.equals(""))
			basePath = null;
		
		if (basePath != null)
			storeDir = basePath + File.separator + storeDir;
		File file = new File(storeDir);
		if (!file.exists())
			file.mkdir();
	}

	/**
	 * Delete the record. 
	 * @param id the record ID
	 * @throws SQLException if fails to access the DB
	 */
	public void deleteRecord(int id) throws SQLException {
		database.deleteRecord(id);
	}

	/**
	 * Return the file record for the file store.
	 * @param id
	 * @return
	 * @throws SQLException
	 */
	public FileRecord getRecord(int id) throws SQLException {
		return database.findRecord(id);
	}

	public List listBySender(String sender) throws SQLException {
		return database.queryFiles(sender, false);
	}

	public List listByReceiver(String receiver) throws SQLException {
		return database.queryFiles(receiver, true);
	}

	public int addRecord(String sender, String recver, String fileName, long length, String storePath, String filePath,
			byte status) throws SQLException {
		FileRecord record = new FileRecord(sender, fileName, length, filePath, recver, storePath, status);
		return database.insertRecord(record);
	}

	public void markFinished(int id) throws SQLException {
		database.markFinished(id);
	}

	/**
	 * Reclaim the space of the file store.
	 * @throws java.sql.SQLException if fails to access the DB
	 */
	public void compact() throws SQLException {
		database.shutdown();
	}

	/**
	 * Clean all the files that have not be downloaded for long time.
	 * @param minTime
	 * @throws java.sql.SQLException if fails to access the DB
	 */
	public void cleanExpired(long minTime) throws SQLException {
		List list = database.queryExpired(minTime);
		for (int i = 0; i < list.size(); i++) {
			FileRecord record = (FileRecord) list.get(i);
			if (record.getStatus() == Service.FILE_FINISHED)
				deleteFile(record.getStorePath());
			else
				deleteFile(record.getStorePath() + ".TF!");
		}
		database.deleteExpired(minTime);
	}

	/**
	 * Build a file path based on the sender and receiver.
	 * @param sender
	 * @param recver
	 * @return the file path
	 */
	public String buildStorePath(String sender, String recver,String name) {
		StringBuffer storePath = new StringBuffer();
		storePath.append(storeDir);
		storePath.append(File.separator);
		storePath.append(sender);
		storePath.append("_");
		storePath.append(recver);
		storePath.append("_");
		storePath.append(name);
		File file = new File(storePath.toString());
		try {
			File parent = file.getCanonicalFile().getParentFile();
			if (parent == null || !parent.equals(new File(storeDir).getCanonicalFile()))
				throw new IllegalArgumentException("Invalid store path: " + storePath);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return storePath.toString();
	}

	/**
	 * Check if the file exists.
	 * @param sender
	 * @param recver
	 * @return true if the file exists, or return false.
	 */
	public boolean fileExists(String sender, String recver, String name) {
		File file = new File(buildStorePath(sender, recver, name));
		return file.exists();
	}

	/**
	 * Get the length of the part file.
	 * @param sender
	 * @param recver
	 * @return the length
	 */
	public long partFileLength(String sender, String recver,String name) {
		File file = new File(buildStorePath(sender, recver,name) + ".TF!");
		return file.length();
	}
	
	/**
	 * Check if the part file exists.
	 * @param sender
	 * @param recver
	 * @return true if the part file exsits, or return false.
	 */
	public boolean partFileExists(String sender, String recver,String name) {
		File file = new File(buildStorePath(sender, recver,name) + ".TF!");
		return file.exists();
	}

	/**
	 * Delete the file with the file path.
	 * @param storePath
	 * @return true if the file deleted successfully, or return false.
	 */
	public boolean deleteFile(String storePath) {
		File file = new File(storePath);
		return file.delete();
	}
}
