/*
 * Keeps file-transfer metadata in an HSQLDB table and maps its rows to FileRecord objects. The
 * constructor builds the connection settings, loads the driver and creates the table when no table
 * with the prefix exists yet. Every public method is synchronized, opens its own connection
 * through openConnection and closes it in a finally block, so no connection is shared between
 * calls. Rows are read by column position 1 to 9, which matches the column order in createTable.
 * Status values come from Service.FILE_FINISHED and Service.FILE_NOT_FINISHED.
 */
package com.evvodex.extention.offline;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class is plugged to the file system to store the resume break-point
 * informations.
 * 
 * 
 */
public class FileDatabase {
	/**
	 * The constructor's existence check matches any table whose name starts with this prefix, and
	 * recordsTable is derived from it.
	 */
	static String tablePrefix = "OFFLINE";
	static String recordsTable = tablePrefix + "_RECORDS";
	String driverClass = "org.hsqldb.jdbcDriver";
	/**
	 * The default URL is relative to the working directory; the constructor replaces it whenever a
	 * base path is given.
	 */
	String jdbcUrl = "jdbc:hsqldb:file:db/store";
	String userName = "sa";
	String passwd = "";
	Properties connectionProperties = new Properties();

	/**
	 * Constructor
	 * @param basePath the base path of the file store, which holds the database under db/store
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public FileDatabase(String basePath) throws ClassNotFoundException, SQLException {
		// A null or empty base path keeps the default URL; for example, a base path of /data gives
		// jdbc:hsqldb:file:/data/db/store.
		if (basePath != null && !basePath.equals(""))
			jdbcUrl = "jdbc:hsqldb:file:" + new File(basePath, "db/store").getPath();
		connectionProperties.put("user", userName);
		connectionProperties.put("lockWaitTime", "60000");
		connectionProperties.put("password", passwd);
		if (jdbcUrl.startsWith("jdbc:hsqldb"))
			connectionProperties.put("hsqldb.default_table_type", new String("cached"));
		// Loading the driver class registers it with DriverManager before the first openConnection
		// call.
		Class.forName(driverClass);
		Connection conn = openConnection();
		DatabaseMetaData dbm = conn.getMetaData();
		String[] types = { "TABLE" };
		// The name pattern uses SQL LIKE, so any table starting with OFFLINE counts as present;
		// only whether a first row exists matters.
		ResultSet rs = dbm.getTables(null, null, tablePrefix + "%", types);
		boolean tableExists = rs.next();
		rs.close();
		conn.close();
		if (!tableExists)
			createTable();
	}

	/**
	 * Each call returns a new connection, and the caller must close it.
	 */
	Connection openConnection() throws SQLException {
		return DriverManager.getConnection(jdbcUrl, connectionProperties);
	}

	private void createTable() throws SQLException {
		StringBuffer createRecord = new StringBuffer();
		createRecord.append("create table ");
		createRecord.append(recordsTable);
		// IDENTITY makes the database assign id; insertRecord never sets it and reads it back
		// afterwards.
		createRecord.append(" (id INTEGER IDENTITY,");
		createRecord.append("sender varchar(100) not null,");
		createRecord.append("receiver varchar(100) not null,");
		createRecord.append("filename varchar(255) not null,");
		createRecord.append("filelength BIGINT not null,");
		createRecord.append("filepath varchar(255),");
		// Holds Service.FILE_FINISHED or Service.FILE_NOT_FINISHED.
		createRecord.append("status TINYINT not null,");
		createRecord.append("storepath varchar(255) not null,");
		// Upload time in milliseconds, compared with the cutoff in queryExpired and deleteExpired.
		createRecord.append("uploadtime BIGINT not null)");
		Connection conn = openConnection();
		Statement st = conn.createStatement();
		st.executeUpdate(createRecord.toString());
		st.close();
		conn.close();
	}

	/**
	 * Query the file information
	 * @param owner
	 * @param receiver
	 * @return the List of the file records
	 * @throws SQLException
	 */
	public synchronized List queryFiles(String owner, boolean receiver) throws SQLException {
		String sql;
		// When receiver is true, the owner is matched against the receiver column, otherwise
		// against the sender column; both queries return only finished records.
		if (receiver)
			sql = "select * from " + recordsTable + " where receiver= ?" + " and status = "
					+ Service.FILE_FINISHED;
		else
			sql = "select * from " + recordsTable + " where sender= ?" + " and status = "
					+ Service.FILE_FINISHED;
		Connection conn = openConnection();
		try {
		PreparedStatement st = conn.prepareStatement(sql);
		st.setString(1, owner);
		ResultSet rs = st.executeQuery();
		List list = new ArrayList();
		while (rs.next()) {
			FileRecord record = new FileRecord();
			// Columns are read by position in createTable order, so a change to the table layout
			// must be made in all three mapping blocks.
			record.setId(rs.getInt(1));
			record.setSender(rs.getString(2));
			record.setReceiver(rs.getString(3));
			record.setFileName(rs.getString(4));
			record.setFileLength(rs.getLong(5));
			record.setFilePath(rs.getString(6));
			record.setStatus(rs.getByte(7));
			record.setStorePath(rs.getString(8));
			record.setTime(rs.getLong(9));
			list.add(record);
		}
		rs.close();
		st.close();
		return list;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Query the expired records.
	 * @param minTime
	 * @return the expired records
	 * @throws SQLException
	 */
	public synchronized List queryExpired(long minTime) throws SQLException {
		StringBuffer query = new StringBuffer();
		query.append("select * from ");
		query.append(recordsTable);
		// The comparison is inclusive, the same as in deleteExpired: a record whose uploadtime
		// equals minTime is expired.
		query.append(" where uploadtime <=");
		query.append(minTime);
		Connection conn = openConnection();
		try {
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery(query.toString());
		List list = new ArrayList();
		while (rs.next()) {
			FileRecord record = new FileRecord();
			record.setId(rs.getInt(1));
			record.setSender(rs.getString(2));
			record.setReceiver(rs.getString(3));
			record.setFileName(rs.getString(4));
			record.setFileLength(rs.getLong(5));
			record.setFilePath(rs.getString(6));
			record.setStatus(rs.getByte(7));
			record.setStorePath(rs.getString(8));
			record.setTime(rs.getLong(9));
			list.add(record);
		}
		rs.close();
		st.close();
		return list;
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Find the file record.
	 * @param id
	 * @return the file record
	 * @throws SQLException
	 */
	public synchronized FileRecord findRecord(int id) throws SQLException {
		Connection conn = openConnection();
		try {
		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery("select * from " + recordsTable + " where id= " + id);
		// Stays null and is returned as null when no row has this id.
		FileRecord record = null;
		if (rs.next()) {
			record = new FileRecord();
			record.setId(rs.getInt(1));
			record.setSender(rs.getString(2));
			record.setReceiver(rs.getString(3));
			record.setFileName(rs.getString(4));
			record.setFileLength(rs.getLong(5));
			record.setFilePath(rs.getString(6));
			record.setStatus(rs.getByte(7));
			record.setStorePath(rs.getString(8));
			record.setTime(rs.getLong(9));
		}
		rs.close();
		st.close();
		return record;
		} finally {
			conn.close();
		}
	}

	/**
	 * Delete the file record.
	 * @param id, the id of the file record.
	 * @throws SQLException
	 */
	public synchronized void deleteRecord(int id) throws SQLException {
		StringBuffer query = new StringBuffer();
		query.append("delete from ");
		query.append(recordsTable);
		query.append(" where id = ");
		query.append("?");
		Connection conn = openConnection();
		try {
		PreparedStatement stmt = conn.prepareStatement(query.toString());
		stmt.setInt(1, id);
		stmt.executeUpdate();
		stmt.close();
		} finally {
			conn.close();
		}
	}
	
	/**
	 * Change the record status to be FILE_FINISHED.
	 * @param id
	 * @throws SQLException
	 */
	public synchronized void markFinished(int id) throws SQLException {
		StringBuffer query = new StringBuffer();
		query.append("update ");
		query.append(recordsTable);
		query.append(" set status = ");
		// The status value is written into the SQL as a numeric literal; only the id is bound.
		query.append(Service.FILE_FINISHED);
		query.append(" where id = ?");
		Connection conn = openConnection();
		try {
		PreparedStatement stmt = conn.prepareStatement(query.toString());
		stmt.setInt(1, id);
		stmt.executeUpdate();
		stmt.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Delete the expired records.
	 * @param minTime
	 * @throws SQLException
	 */
	public synchronized void deleteExpired(long minTime) throws SQLException {
		// FileStore.cleanExpired first lists the records with queryExpired to delete their files,
		// then removes the rows with this same cutoff.
		StringBuffer query = new StringBuffer();
		query.append("delete from ");
		query.append(recordsTable);
		query.append(" where uploadtime <= ");
		query.append("?");
		Connection conn = openConnection();
		try {
		PreparedStatement stmt = conn.prepareStatement(query.toString());
		stmt.setLong(1, minTime);
		stmt.executeUpdate();
		stmt.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Add a new file record.
	 * @param record
	 * @return the id of the new record
	 * @throws SQLException
	 */
	public synchronized int insertRecord(FileRecord record) throws SQLException {
		StringBuffer query = new StringBuffer();
		query.append("insert into ");
		query.append(recordsTable);
		query.append(" (sender,receiver,filename,filelength,filepath,status,");
		query.append("storepath,uploadtime) values( ?,?,?,?,?,?,?,? )");
		Connection conn = openConnection();
		try {
		PreparedStatement stmt = conn.prepareStatement(query.toString());
		stmt.setString(1, record.getSender());
		stmt.setString(2, record.getReceiver());
		stmt.setString(3, record.getFileName());
		stmt.setLong(4, record.getFileLength());
		stmt.setString(5, record.getFilePath());
		stmt.setByte(6, record.getStatus());
		stmt.setString(7, record.getStorePath());
		stmt.setLong(8, record.getTime());
		stmt.executeUpdate();
		stmt.close();
		// Stays -1 only if the max query returns no row.
		int id = -1;
		Statement st = conn.createStatement();
		StringBuffer idQuery = new StringBuffer();
		// Every method of this object is synchronized, so no other insert through it can run
		// between the insert and this query, and the highest id is normally the row just added.
		idQuery.append("select max(id) from ");
		idQuery.append(recordsTable);
		ResultSet rs = st.executeQuery(idQuery.toString());
		if (rs.next())
			id = rs.getInt(1);
		rs.close();
		st.close();
		return id;
		} finally {
			conn.close();
		}
	}

	/**
	 * Reclaim the space.
	 * @throws SQLException
	 */
	public synchronized void shutdown() throws SQLException {
		// Only file-based HSQLDB URLs are compacted; any other URL makes this a no-op.
		if (jdbcUrl.startsWith("jdbc:hsqldb:file")) {
			Connection conn = openConnection();
			Statement st = conn.createStatement();
			// SHUTDOWN COMPACT closes the database and rewrites its files to reclaim space;
			// Service.stop reaches this through FileStore.compact.
			st.execute("SHUTDOWN COMPACT");
			st.close();
			conn.close();
		}
	}
}
