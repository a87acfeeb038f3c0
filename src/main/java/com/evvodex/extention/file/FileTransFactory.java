/*
 * Builds file senders and receivers for topics or queues, either from an existing JMS connection
 * and destination or from names looked up through JNDI. The name-based creators first run
 * lookupResources, which stores the factory and destination it finds in two static fields, and
 * then build the endpoint from those fields. Because they are static synchronized methods sharing
 * one class lock, one thread's lookup and read cannot interleave with another's. The
 * connection-based creators touch no shared state and are not synchronized.
 */
package com.evvodex.extention.file;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *
 * 创建发送端口和接受端口的工厂
 */
public class FileTransFactory {
    /**
     * Results of the most recent lookup, overwritten by each name-based create call.
     */
    static ConnectionFactory connectionFactory = null;
    static Destination destination = null;

    public static synchronized FileSender creatTopicSender(String connectionFactory, String url, String destination)
            throws FileTransferException {
        lookupResources(connectionFactory, url, destination);
        // A TopicFileSender built from a factory creates its own connection and closes it in
        // doClose.
        return new TopicFileSender(FileTransFactory.connectionFactory,
                FileTransFactory.destination);
    }

    public static synchronized FileSender creatQueueSender(String connectionFactory, String url, String destination)
            throws FileTransferException {
        lookupResources(connectionFactory, url, destination);
        return new FileQueueSender(FileTransFactory.connectionFactory,
                FileTransFactory.destination);
    }

    public static synchronized FileReceiver creatTopicReceiver(String connectionFactory, String url,
                                                               String destination) throws FileTransferException {
        lookupResources(connectionFactory, url, destination);
        return new FileTopicReceiver(FileTransFactory.connectionFactory,
                FileTransFactory.destination);
    }

    public static synchronized FileReceiver creatQueueReceiver(String connectionFactory, String url, String destination)
            throws FileTransferException {
        lookupResources(connectionFactory, url, destination);
        return new FileQueueReceiver(FileTransFactory.connectionFactory,
                FileTransFactory.destination);
    }

    /**
     * The caller keeps ownership of the connection; a TopicFileSender made this way does not close
     * it.
     */
    public static FileSender creatTopicSender(Connection connection, Destination destination) {
        return new TopicFileSender(connection, destination);
    }

    public static FileSender creatQueueSender(Connection connection, Destination destination) {
        return new FileQueueSender(connection, destination);
    }

    public static FileReceiver creatTopicReceiver(Connection connection, Destination destination) {
        return new FileTopicReceiver(connection, destination);
    }

    public static FileReceiver creatQueueReceiver(Connection connection, Destination destination) {
        return new FileQueueReceiver(connection, destination);
    }

    /**
     * The environment keys are the standard JNDI initial context factory and provider URL
     * properties.
     */
    protected static void lookupResources(String connectionFactoryName, String url, String destName)
            throws FileTransferException {
        try {
            Properties environment = new Properties();
            environment.put("java.naming.factory.initial", "com.evvodex.naming.ILINKContextFactoryImpl");
            environment.put("java.naming.provider.url", url);
            InitialContext ctx = new InitialContext(environment);
            // The finally block closes the context even when a lookup fails.
            try {
                connectionFactory = (ConnectionFactory) ctx.lookup(connectionFactoryName);
                destination = (Destination) ctx.lookup(destName);
            } finally {
                ctx.close();
            }
        } catch (NamingException namingException) {
            // Only the naming error's message is kept; the exception itself is not chained.
            throw new FileTransferException(namingException.getMessage());
        }
    }
}
