/*
 * Keeps queued JMS messages and durable subscriptions in three database tables through a JDBC
 * connection pool. The constructor reads connection settings from Configuration, picks SQL column
 * types and the table prefix from the URL prefix, loads the driver, and creates the tables when
 * its check finds them absent. Each query method borrows a PooledConnection and releases it in a
 * finally block. Message bodies are stored as a binary column holding the JmsMessage's own written
 * form, keyed by the MessageKey text, with persistent and non-persistent messages in separate
 * tables. Durable subscriptions are read back with Java deserialization.
 */
package queue.store;

import I18N.I18NTools;

import app.core.GrowableOutputStream;

import com.evvodex.admin.Configuration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.Message;

import message.JmsMessage;

import org.apache.log4j.Logger;

import queue.store.JdbcConnectionPool.PooledConnection;

public class JdbcMessageStore extends AbstractMessageStore
{
    static Logger logger = Logger.getLogger("queue.JDBCSwap");

    /**
     * Connection settings are read once in the constructor; the URL also drives every per-database
     * choice.
     */
    String driverClass;
    String connectionUrl;
    String user;
    String password;
    /**
     * Table names are static, so all instances share them and each constructor overwrites them
     * from its own URL.
     */
    static String tablePrefix;

    static String pmessagesTable;
    static String npmessagesTable;
    static String dursubTable;

    /**
     * Column type names are chosen per database in the constructor and used only by createTables.
     */
    String blobType;
    String bigintType;
    String varcharType;
    /**
     * True for jdbc:oracle URLs; reads then take binary columns with getBytes instead of
     * getBinaryStream.
     */
    boolean useByteArrays = false;

    JdbcConnectionPool connectionPool;

    public JdbcMessageStore() throws StoreException
    {
    	if(logger.isDebugEnabled())
    		logger.debug(I18NTools.getString("com.evvodex", "LOG.58"));
        // driver and connectionurl have no defaults. A missing URL makes the first startsWith
        // below throw NullPointerException; a missing driver fails in Class.forName and becomes a
        // StoreException.
        driverClass = Configuration.getString("queues#jdbc#driver",null);
        connectionUrl = Configuration.getString("queues#jdbc#connectionurl",null);
        user = Configuration.getString("queues#jdbc#user","sa");
        password = Configuration.getString("queues#jdbc#password","");

        // Each type is picked by a chain of prefix tests where the first match wins. For example,
        // jdbc:db2 gives BIGINT and BLOB, while a URL matching none, such as jdbc:microsoft, gives
        // bigint and image.
        bigintType = (connectionUrl.startsWith("jdbc:oracle")) ? new String("NUMBER"):
            (connectionUrl.startsWith("jdbc:sybase")) ? new String("numeric"):
                (connectionUrl.startsWith("jdbc:weblogic")) ? new String("numeric"):
                    (connectionUrl.startsWith("jdbc:db2")) ? new String("BIGINT"):
                        (connectionUrl.startsWith("jdbc:hsqldb")) ? new String("numeric"): new String("bigint");
        blobType = (connectionUrl.startsWith("jdbc:oracle")) ? new String("LONG RAW") :
            (connectionUrl.startsWith("jdbc:sybase")) ? new String("IMAGE") :
                (connectionUrl.startsWith("jdbc:weblogic")) ? new String("image") :
                    (connectionUrl.startsWith("jdbc:db2")) ? new String("BLOB"):
                        (connectionUrl.startsWith("jdbc:hsqldb")) ? new String("longvarbinary"):
                            (connectionUrl.startsWith("jdbc:mysql")) ? new String("longblob"):
                                (connectionUrl.startsWith("jdbc:postgresql")) ? new String("bytea"):
                                   (connectionUrl.startsWith("jdbc:gbase")) ? new String("MEDIUMBLOB"): new String("image") ;

        varcharType = (connectionUrl.startsWith("jdbc:oracle")) ? new String("varchar2"): new String("varchar");

        if (connectionUrl.startsWith("jdbc:oracle")) useByteArrays = true;
        else useByteArrays = false;

        // jdbc:sybase URLs get the lowercase prefix ilink and all others ILINK, giving names such
        // as ilink_pmessages or ILINK_pmessages.
        tablePrefix = (connectionUrl.startsWith("jdbc:sybase")) ? new String("ilink"): new String("ILINK");
        pmessagesTable = new StringBuffer().append(tablePrefix).append("_pmessages").toString();
        npmessagesTable = new StringBuffer().append(tablePrefix).append("_npmessages").toString();
        dursubTable = new StringBuffer().append(tablePrefix).append("_dursub").toString();

        try
        {
            // Loading the driver class registers it with DriverManager in the usual JDBC way
            // before the pool opens connections.
            Class.forName(driverClass);
        }
        catch (Exception e)
        {
            throw new StoreException(e.toString());
        }

        connectionPool = new JdbcConnectionPool(connectionUrl, user, password);
        // One connection is held for the whole existence check and table creation, and it is
        // released in the outer finally.
        PooledConnection pConnection = connectionPool.getConnection();

        // check if the tables exist and create them if necessary.
        boolean tablesExist = false;
        Connection connection;
        Statement statement = null;
        try
        {
        	if(logger.isDebugEnabled())
        		logger.debug(I18NTools.getString("com.evvodex", "LOG.59"));

        	if (connectionUrl.startsWith("jdbc:oracle"))
            {
                // For jdbc:oracle the probe selects at most one row from the persistent table. Any
                // SQLException, including a missing table, makes the tables count as absent.
                String query = new StringBuffer().append("select *  from  ").append(pmessagesTable).append(" where rownum = 1").toString();
                try
                {
                    connection = pConnection.getConnection();
                    statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(query);
                    resultSet.close();
                    tablesExist = true;
                } catch (SQLException e)
                {
                    tablesExist = false;
                }
                finally
				{
					if(statement != null)
						statement.close();
				}
            } else if (connectionUrl.startsWith("jdbc:postgresql") || connectionUrl.startsWith("jdbc:gbase"))
            {
                // Same probe, using LIMIT 1 OFFSET 0, for jdbc:postgresql and jdbc:gbase.
                String query = new StringBuffer().append("select *  from  ").append(pmessagesTable).append(" LIMIT 1 OFFSET 0").toString();
                try
                {
                    connection = pConnection.getConnection();
                    statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(query);
                    resultSet.close();
                    tablesExist = true;
                } catch (SQLException e)
                {
                    tablesExist = false;
                } finally
				{
					if(statement != null)
						statement.close();
				}
            } else
            {
                connection = pConnection.getConnection();
                DatabaseMetaData metaData = connection.getMetaData();
                String[] matchTypes =
                { "TABLE" };
                // Other databases use metadata: any TABLE whose name matches the prefix followed
                // by % counts, so a single matching table is enough to skip creation.
                ResultSet resultSet = metaData.getTables(null, null, new StringBuffer().append(tablePrefix).append("%").toString(), matchTypes);
                int rowCount = 0;
                while (resultSet.next())
                {
                    rowCount++;
                }
                resultSet.close();
                if (rowCount == 0)
                    tablesExist = false;
                else
                    tablesExist = true;
            }

            // When the tables are absent, all three tables and both indexes are created on the
            // same held connection.
            if (!tablesExist)
            {
            	if(logger.isDebugEnabled())
            		logger.debug(I18NTools.getString("com.evvodex", "LOG.591"));
                connection = pConnection.getConnection();
                createTables(connection);
            } else
            {
               	if(logger.isDebugEnabled())
               		logger.debug(I18NTools.getString("com.evvodex", "LOG.592"));
            }
        } catch (SQLException e)
        {
            // SQL errors during the check or creation are rethrown as StoreException carrying only
            // the original's toString text.
            throw new StoreException(e.toString());
        } finally
        {
            pConnection.release();
        }
    }

    /**
     * Runs an update whose only parameter is value, on a freshly borrowed connection. The
     * statement is closed and the connection released even when the update fails.
     */
    private void executeStatement(String query, String value) throws StoreException
    {
        PooledConnection pConnection = null;
        Connection connection;

        pConnection = connectionPool.getConnection();
        connection = pConnection.getConnection();
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(query);
            statement.setString(1, value);
            statement.executeUpdate();
        } catch (SQLException e)
        {
            throw new StoreException(e.toString());
        } finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            pConnection.release();
        }
    }

    /**
     * Binds each values entry as text at positions 1..n and the byte array as a stream at n+1, so
     * the query's placeholders must follow that order. For writeMessage, values {queue, key} fill
     * QUEUENAME and ID, and the bytes fill MESSAGE at position 3.
     */
    private void executeBlobUpdate(String query, String[] values, byte[] array) throws StoreException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        PooledConnection pConnection = null;
        Connection connection;

        pConnection = connectionPool.getConnection();
        connection = pConnection.getConnection();
        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = connection.prepareStatement(query);
            // text columns first, the binary column last
            for (int i = 0; i < values.length; i++)
                preparedStatement.setString(i + 1, String.valueOf(values[i]));
            // The stream length is the full array length. String.valueOf above turns a null entry
            // into the text null rather than SQL NULL.
            preparedStatement.setBinaryStream(values.length + 1, bais, array.length);
            preparedStatement.executeUpdate();
        } catch (SQLException e)
        {
            throw new StoreException(e.toString());
        } finally
        {
            if (preparedStatement != null)
            {
                try
                {
                    preparedStatement.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            pConnection.release();

            try
            {
                if (bais != null)
                    bais.close();
            } catch (IOException ioe)
            {
            }
        }
    }

    public void saveDurableSubscription(String subscriptionName, byte[] buffer) throws StoreException
    {
        // The row layout is name then blob, so the name is parameter 1 and the buffer is parameter
        // 2. createTables defines no unique key on DURABLEQUEUENAME, so inserting an existing name
        // adds a second row.
        executeBlobUpdate(new StringBuffer().append("insert into  ").append(dursubTable).append(" values (?,").append(" ? )").toString(), new String[] { subscriptionName }, buffer);
    }

    public void deleteDurableSubscription(String subscriptionName) throws StoreException
    {
        // Removes every row with that name, including any duplicates.
        executeStatement(new StringBuffer().append("delete from  ").append(dursubTable).append(" where DURABLEQUEUENAME =  ?").toString(), subscriptionName);
    }

    /**
     * Fills the given map from every row: column 1 is the name, and column 2 is deserialized with
     * ObjectInputStream. A row whose class cannot be found is stored with a null value, and a
     * later row with the same name replaces an earlier one in the map.
     */
    public void loadDurableSubscriptions(HashMap map) throws StoreException
    {
        String query = new StringBuffer().append("select * from  ").append(dursubTable).toString();

        PooledConnection pConnection = null;
        Connection connection;

        pConnection = connectionPool.getConnection();
        connection = pConnection.getConnection();
        InputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        Statement statement = null;
        try
        {
            statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(query);
            while (resultSet.next())
            {
                String queueName = resultSet.getString(1);
                Serializable subscription = null;
                if (useByteArrays)
                {
                    byte[] tmp = resultSet.getBytes(2);
                    inputStream = new ByteArrayInputStream(tmp);
                } else
                {
                    inputStream = new BufferedInputStream(resultSet.getBinaryStream(2));
                }
                objectInputStream = new ObjectInputStream(inputStream);
				try
				{
					subscription = (Serializable)objectInputStream.readObject();
				}
				catch(ClassNotFoundException e)
				{
				}
                // Each row's stream is closed as soon as it has been read; the finally block
                // closes the last row's streams again.
                objectInputStream.close();
                map.put(queueName, subscription);
            }
            resultSet.close();
        } catch (SQLException e)
        {
            throw new StoreException(e.toString());
        } catch (IOException e)
        {
            throw new StoreException(e.toString());
        } finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            pConnection.release();
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (objectInputStream != null)
                    objectInputStream.close();
            } catch (IOException ioe)
            {
            }
        }
    }

    /**
     * Writes the message with JmsMessage.writeTo and inserts one row of queue name, key text and
     * bytes into the table that matches the key's persistence flag. Because of the cast, only
     * JmsMessage instances can be stored; any other message fails with a ClassCastException
     * reported as StoreException.
     */
    public void writeMessage(MessageKey mk, Message message) throws StoreException
    {
        String queueName = mk.getQueueName();

        String tableToUse = (mk.isPersistent()) ? pmessagesTable : npmessagesTable;
        StringBuffer queryString = new StringBuffer(150);

        queryString.append("insert into  ").append(tableToUse).append(" values (?,").append("?").append(",")
                .append(" ? )");

        ByteArrayOutputStream baos = null;
        DataOutputStream outStream = null;
        try
        {
            baos = new ByteArrayOutputStream();
            outStream = new DataOutputStream(new GrowableOutputStream(baos));
            ((JmsMessage) message).writeTo(outStream);
            // flush pushes anything still held in the wrapping streams into baos before its bytes
            // are copied out.
            outStream.flush();
            byte[] array = baos.toByteArray();
            executeBlobUpdate(queryString.toString(), new String[] { queueName, mk.toString() }, array);
        } catch (Exception e)
        {
            // Every failure is rewrapped, including a StoreException from executeBlobUpdate, so
            // the message text nests the original's toString.
            throw new StoreException(e.toString());
        } finally
        {
            try
            {
                if (outStream != null)
                    outStream.close();
                if (baos != null)
                    baos.close();
            } catch (IOException e)
            {
            }
        }
    }

    /**
     * Deletes by ID alone, in the table chosen by the key's persistence flag, so the key must
     * carry the same flag it had when written.
     */
    public void deleteMessage(MessageKey mk) throws Exception
    {
        String tableToUse = (mk.isPersistent()) ? pmessagesTable : npmessagesTable;
        StringBuffer queryString = new StringBuffer(150);
        queryString.append("delete from  ").append(tableToUse).append(" where ID =  ?");
        executeStatement(queryString.toString(), mk.toString());
    }

    /**
     * Clears the queue from both tables as two separate updates on separately borrowed
     * connections. If the second update fails, the persistent rows are already gone.
     */
    public void deleteQueue(String queueName) throws Exception
    {
        String queryStringp = new StringBuffer().append("delete from  ").append(pmessagesTable).append(" where QUEUENAME =  ?").toString();
        String queryStringnp = new StringBuffer().append("delete from  ").append(npmessagesTable).append(" where QUEUENAME =  ?").toString();
        executeStatement(queryStringp, queueName);
        executeStatement(queryStringnp, queueName);
    }

    /**
     * Only the persistent table is read, so keys of non-persistent messages never appear. Each ID
     * text is parsed back with new MessageKey(String), and the TreeSet orders keys by MessageKey's
     * natural ordering and drops any that compare equal.
     */
    public SortedSet listKeys(String queueName) throws Exception
    {
        String queryString;

		queryString = new StringBuffer().append("select  ID ").append(" from  ").append(pmessagesTable).append(" where QUEUENAME =  ?").toString();

        PooledConnection pConnection = null;
        Connection connection;

        pConnection = connectionPool.getConnection();
        connection = pConnection.getConnection();
        TreeSet ordered = new TreeSet();
        PreparedStatement statement = null;
        try
        {
            statement = connection.prepareStatement(queryString);
            statement.setString(1, queueName);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next())
            {
                String tmp = resultSet.getString(1);
                MessageKey messageKey = new MessageKey(tmp);
                ordered.add(messageKey);
            }
            resultSet.close();
         } catch (SQLException e)
        {
            throw new StoreException(e.toString());
        }
        finally
        {
            if (statement != null)
                statement.close();
            pConnection.release();
        }
        return ordered;
    }

    /**
     * Loads the row by key text and rebuilds the message: the first four bytes are read as an int
     * type code for JmsMessage.create, and readFrom consumes the rest. A key with no row raises
     * StoreException naming the key.
     */
    public Message readMessage(MessageKey mk) throws Exception
    {
        String key = mk.toString();
        String tableToUse = (mk.isPersistent()) ? pmessagesTable : npmessagesTable;
        StringBuffer queryString = new StringBuffer(150);
        queryString.append("select MESSAGE ").append("  from  ").append(tableToUse).append("  where ").append(" ID =  ?");
        PooledConnection pConnection = null;
        Connection connection;
        pConnection = connectionPool.getConnection();
        connection = pConnection.getConnection();
        InputStream inputStream = null;
        DataInputStream dais = null;
        Message message = null;
        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = connection.prepareStatement(queryString.toString());
            preparedStatement.setString(1, key);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next())
            {
                if (useByteArrays)
                {
                    byte[] tmp = resultSet.getBytes(1);
                    inputStream = new ByteArrayInputStream(tmp);
                } else
                {
                    inputStream = new BufferedInputStream(resultSet.getBinaryStream(1));
                }
                dais = new DataInputStream(inputStream);
                int jmsType = dais.readInt();
                message = JmsMessage.create(jmsType);
                ((JmsMessage) message).readFrom(dais);
               }
            else
            {
                resultSet.close();
                throw new StoreException(new StringBuffer().append("System error!cannot find message<").append(key).append(">from DB!").toString());
            }
            resultSet.close();
        } catch (SQLException e)
        {
            throw new StoreException(e.toString());
        } catch (IOException e)
        {
            throw new StoreException(e.toString());
        } finally
        {
            if (preparedStatement != null)
                preparedStatement.close();
            pConnection.release();
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (dais != null)
                    dais.close();
            } catch (IOException ioe)
            {
            }
        }
        return message;
    }

    /**
     * Returns true when at least one persistent message row exists for the queue. A queue holding
     * only non-persistent messages gives false, and so does any error, which is only printed.
     */
    public boolean hasQueue(String queueName)
    {
        String queryString = new StringBuffer().append("select ID ").append(" from  ").append(pmessagesTable).append(" where QUEUENAME =  ?").toString();
        boolean hasQueue = false;
        PooledConnection pConnection = null;
        PreparedStatement statement = null;
        try
        {
			pConnection = connectionPool.getConnection();
            statement = pConnection.getConnection().prepareStatement(queryString);
            statement.setString(1, queueName);
            ResultSet resultSet = statement.executeQuery();
            if(resultSet.next())
				hasQueue = true;
			resultSet.close();
        }
        catch (Exception e)
        {
			e.printStackTrace();
        } finally
        {
        	if (statement != null)
        	{
				try
				{
					statement.close();
				}catch (SQLException e)
                {
                    e.printStackTrace();
                }
        	}
        	
			// pConnection is null only when borrowing a connection failed, so there is nothing to
			// release then.
			if(pConnection != null)
				pConnection.release();
        }
		return hasQueue;
    }

    /**
     * Builds DDL from the per-database type names. Both message tables have QUEUENAME
     * varchar(255), ID varchar(100) and a binary MESSAGE column; the subscription table has
     * DURABLEQUEUENAME and SUBSCRIPTION. For jdbc:db2 the binary columns get explicit sizes, 300K
     * for messages and 100K for subscriptions. The indexes on ID are plain, not unique.
     */
    private void createTables(Connection connection) throws StoreException
    {
        String createPmessagesQuery = new StringBuffer().append("create table ").append(pmessagesTable).append(" (QUEUENAME  ").append(varcharType).append("(255) not null,")
                .append("ID  ").append(varcharType).append("(100) not null, MESSAGE   ")
                .append((connectionUrl.startsWith("jdbc:db2")) ? new StringBuffer().append(blobType).append("(300K)").toString() : blobType).append("  not null )").toString();

        String createNpmessagesQuery = new StringBuffer().append("create table ").append(npmessagesTable).append(" (QUEUENAME  ").append(varcharType).append("(255) not null,")
                .append("ID  ").append(varcharType).append("(100) not null, MESSAGE   ")
                .append((connectionUrl.startsWith("jdbc:db2")) ? new StringBuffer().append(blobType).append("(300K)").toString() : blobType).append("  not null )").toString();

        String createPmessagesIndexQuery = new StringBuffer().append("create index pmessages_pk on  ").append(pmessagesTable).append("(ID)").toString();

        String createNpmessagesIndexQuery = new StringBuffer().append("create index npmessages_pk on  ").append(npmessagesTable).append("(ID)").toString();

        String createDursubQuery = new StringBuffer().append("create table ").append(dursubTable).append(" (DURABLEQUEUENAME  ").append(varcharType).append("(255) not null,")
                .append(" SUBSCRIPTION  ").append((connectionUrl.startsWith("jdbc:db2")) ? new StringBuffer().append(blobType).append("(100K)").toString() : blobType)
                .append("  not null )").toString();

        Statement statement = null;
        // jdbc:microsoft URLs run the five statements without an explicit transaction, so a
        // failure partway leaves the earlier objects created. Every other URL runs them in one
        // transaction and rolls back on failure.
        if (connectionUrl.startsWith("jdbc:microsoft"))
        {
            try
            {
                statement = connection.createStatement();
                statement.executeUpdate(createPmessagesQuery);
                statement.executeUpdate(createNpmessagesQuery);
                statement.executeUpdate(createPmessagesIndexQuery);
                statement.executeUpdate(createNpmessagesIndexQuery);
                statement.executeUpdate(createDursubQuery);
            } catch (SQLException e)
            {
                throw new StoreException(e.toString());
            } finally
            {
                if (statement != null)
                {
                    try
                    {
                        statement.close();
                    } catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } else
        {
            try
            {
                connection.setAutoCommit(false);
                statement = connection.createStatement();
                statement.executeUpdate(createPmessagesQuery);
                statement.executeUpdate(createNpmessagesQuery);
                statement.executeUpdate(createPmessagesIndexQuery);
                statement.executeUpdate(createNpmessagesIndexQuery);
                statement.executeUpdate(createDursubQuery);
                connection.commit();
            } catch (SQLException e)
            {
                try
                {
                    connection.rollback();
                } catch (SQLException e1)
                {
                }
                throw new StoreException(e.toString());
            } finally
            {
                try
                {
                    if (statement != null)
                        statement.close();
                    // Auto-commit is switched back on because this connection returns to the pool,
                    // and later callers such as executeStatement issue updates without committing.
                    connection.setAutoCommit(true);
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * Deletes the persistent messages of temporary queues and all non-persistent messages.
     */
    public void purgeNonPersistent() throws StoreException
    {
    	if(logger.isDebugEnabled())
    		logger.debug(I18NTools.getString("com.evvodex", "LOG.54"));
        PooledConnection pConnection = null;
        Connection connection;

        pConnection = connectionPool.getConnection();
        connection = pConnection.getConnection();
        Statement statement = null;
        try
        {
            // Both deletes run in one transaction, so either both take effect or, after rollback,
            // neither does.
            connection.setAutoCommit(false);
            statement = connection.createStatement();
            // Persistent rows are filtered by ID text starting with temporaryq$, with the pattern
            // written as a literal into the SQL. Every non-persistent row is deleted regardless of
            // queue.
            statement.executeUpdate(new StringBuffer().append("delete from  ").append(pmessagesTable).append(" where ID like  '").append("temporaryq$").append("%").append("'").toString());
            statement.executeUpdate(new StringBuffer().append("delete from  ").append(npmessagesTable).toString());
            connection.commit();
        } catch (SQLException e)
        {
            try
            {
                connection.rollback();
            } catch (SQLException e1)
            {
            }
            throw new StoreException(e.toString());
        } finally
        {
            try
            {
                if (statement != null)
                    statement.close();
                // Auto-commit is restored before the connection goes back to the pool, for the
                // same reason as in createTables.
                connection.setAutoCommit(true);
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
            pConnection.release();
        }
    }

    /**
     * For jdbc:hsqldb:file URLs the database is first sent SHUTDOWN COMPACT, with any error
     * ignored; the pool is shut down in every case.
     */
    public void shutdown()
    {
        if (connectionUrl.startsWith("jdbc:hsqldb:file"))
        {
            try
            {
                PooledConnection pConnection = connectionPool.getConnection();
                Statement statement = pConnection.getConnection().createStatement();
                statement.execute("SHUTDOWN COMPACT");
                statement.close();
                pConnection.release();
            } catch (Exception e)
            {
            }
        }
        connectionPool.shutdown();
    }

}
