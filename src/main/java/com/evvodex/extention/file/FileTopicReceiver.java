/*
 * Topic-based receiving side of a file transfer. doConnect subscribes to the topic twice. A
 * control subscriber selects 'FileControl' and skips messages published on this connection; a data
 * subscriber selects ChunkedMessageOutputStream.FILE_JMS_TYPE. prepareReceive waits for a
 * FileHeaderMessage and publishes a QueueDestination reply to the sender's reply topic. When the
 * header's priority exceeds 1, it also waits up to timeout for a FileCompletionMessage.
 * receiveData writes the stream straight to the named file once that file resolves inside
 * outputFile, and finishReceive publishes an AckResponseMessage to the same reply topic.
 */
package com.evvodex.extention.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import com.evvodex.extention.file.destination.AckResponseMessage;
import com.evvodex.extention.file.destination.FileCompletionMessage;
import com.evvodex.extention.file.destination.FileHeaderMessage;
import com.evvodex.extention.file.destination.QueueDestination;

/**
 * 文件接收者（主题版本）
 * <p>Java文件传送协议
 */
public class FileTopicReceiver extends FileReceiver {
    Topic topic;
    TopicConnectionFactory connectionFactory;
    TopicSession session;
    TopicSubscriber controlSubscriber;
    TopicSubscriber dataSubscriber;
    TopicConnection connection;
    TopicPublisher publisher;
    /**
     * True only for the factory constructor. Then doConnect creates the connection and doClose
     * closes it; otherwise the caller's connection is left open.
     */
    boolean ownConnection;
    /**
     * 构造器
     * @param factory ConnectionFactory
     * @param dest 接收主题
     */
    public FileTopicReceiver(ConnectionFactory factory,
                             Destination dest) {
        this.topic = (Topic) dest;
        this.connectionFactory = (TopicConnectionFactory) factory;
        this.ownConnection = true;

    }
    /**
     * 构造器
     * @param conn TopicConnection
     * @param dest 接收主题
     */
    public FileTopicReceiver(Connection conn, Destination dest) {
        this.topic = (Topic) dest;
        this.connection = (TopicConnection) conn;
        this.ownConnection = false;
    }

    /**
     * 预接收
     */
    protected void prepareReceive(String folder) throws FileTransferException {
        ObjectMessage qMsg = null;
        FileHeaderMessage hMsg = null;
        //--------- 接收文件头消息
        while (!closing) {
            try {
                // Polls at a tenth of the timeout so the closing flag is checked between waits.
                qMsg = (ObjectMessage)controlSubscriber.receive(this.timeout /
                        10);
            }
            catch (JMSException ex) {
                throw new FileTransferException(ex.getMessage());
            }
            if (qMsg == null)
                continue;
            try {
                // Control messages that do not hold a FileHeaderMessage are dropped and the wait
                // continues.
                hMsg = (FileHeaderMessage) qMsg.getObject();
            }
            catch (Exception ex) {
                continue;
            }
            break;
        }
        if (closing)
            return;

        sourceName = hMsg.getName();
        subFolder = hMsg.getHost();
        totalSize = hMsg.getLastActive();
        startTime = hMsg.getId();
        // Priority carries the number of responses the sender asked for.
        int priority = hMsg.getPriority();
        try {
            destination = qMsg.getJMSReplyTo();
            if (destination == null)
                throw new FileTransferException(
                        "Sender does not set reply destination!");
            // Only name and id are set; this reply carries no resume offset.
            QueueDestination qd = new QueueDestination();
            qd.setName(sourceName);
            qd.setId(startTime);
            ObjectMessage resp = session.createObjectMessage(qd);
            // The cast requires the sender's reply destination to be a Topic.
            publisher.publish((Topic) destination, resp);
            //--------------------------- 如果有反馈要就要继续等待发送者完成通知
            if (priority > 1) { //等待完成通知
                FileCompletionMessage fm = null;
                // Same schedule as the header wait, but bounded: with timeout 3000 the first poll
                // is 300 ms, then a tenth of what is left, at least 1 ms.
                long bt = System.currentTimeMillis();
                long endt = bt + this.timeout;
                long wait = this.timeout / 10;
                while (bt < endt) {
                    ObjectMessage rv = (ObjectMessage) controlSubscriber.receive(wait);
                    if (rv != null) {
                        try{
                            // Any other control object, such as another header, lands in the catch
                            // and is lost to this subscriber while the wait goes on.
                            fm = (FileCompletionMessage) rv.getObject();
                            break;
                        }
                        catch(Exception ex1){
                            // 不是完成通知，继续等待
                        }
                    }
                    bt = System.currentTimeMillis();
                    // receive(0) 会无限阻塞，至少等待1毫秒
                    wait = Math.max((endt - bt) / 10, 1);
                }
                // No completion notice within timeout is treated as the sender cancelling.
                if (fm == null) {
                    throw new FileTransferException(
                            "Sender cancel the transfer");
                }
                return;
            }
        }
        catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
    }

    /**
     * 接收文件数据
     */
    protected void receiveData() throws IOException {
        //---- 输入流
        InputStream fin = new BufferedInputStream(
                new MessageInputStream(dataSubscriber,
                                       timeout, windowSize), BUFFER_SIZE);
        //---- 输出文件
        File f = new File(outputFile,
                          sourceName );
        // The target must start with the base plus a separator, so a target equal to outputFile is
        // rejected; e.g. an empty sourceName resolves to the base and fails. A null outputFile
        // counts as the current directory.
        String base = (outputFile == null ? new File("") : outputFile)
                .getCanonicalPath();
        String target = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator)
                ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            // Only the input stream is open at this point, so only it needs closing.
            fin.close();
            throw new IOException("Invalid file name: " + sourceName);
        }
        // Opened without append, so an existing file of that name is overwritten from the start.
        OutputStream fout = new BufferedOutputStream(
                new FileOutputStream(f),
                BUFFER_SIZE);
        byte[] buf = new byte[BUFFER_SIZE];
        int bytes;
        try {
            if (listeners.size() == 0) {//没有进度监听器
                while ( ( (bytes = fin.read(buf)) != -1) && (!closing)) {
                    fout.write(buf, 0, bytes);
                }
            }
            else { //有进度监听器
                ProgressEvent event = new ProgressEvent(this);
                event.setTotal(totalSize);
                event.setFileName(sourceName);
                // Counts only bytes of this transfer, since there is no resume here.
                long tf = 0;
                int sc = 0;
                while ( ( (bytes = fin.read(buf)) != -1) && (!closing)) {
                    fout.write(buf, 0, bytes);
                    tf += bytes;
                    sc += bytes;
                    if (sc >= progressStep) {
                        sc = 0;
                        event.setTransfered(tf);
                        fireProgress(event);
                    }
                }
                event.setTransfered(tf);
                fireProgress(event);
            }
        } catch (IOException ex) {
            // The partial file is left under its final name after the trace is printed.
            ex.printStackTrace();
            fout.close();
            fin.close();
            throw ex;
        }
        // No temp file or rename: data was written directly to sourceName.
        fout.close();
        fin.close();
    }

    /**
     * 文件接收完毕
     */
    protected void finishReceive() throws FileTransferException {
        // destination stays null if prepareReceive returned early on closing, and then no ack is
        // published.
        if (destination != null) {
            AckResponseMessage ack = new AckResponseMessage();
            ack.setName(sourceName);
            ack.setId(startTime);
            try {
                ObjectMessage objms = session.createObjectMessage(ack);
                publisher.publish((Topic) destination, objms);
            } catch (JMSException ex) {
                throw new FileTransferException(ex.getMessage());
            }
        }
    }

    /**
     * 连接
     */
    protected void doConnect() throws FileTransferException {
        try {
            if (ownConnection) {
                connection = connectionFactory.createTopicConnection();
            }
            session = connection.createTopicSession(false,
                    Session.AUTO_ACKNOWLEDGE);
            // noLocal true: control messages published over this same connection are not delivered
            // to this subscriber.
            controlSubscriber = session.createSubscriber(topic,
                    "JMSType='FileControl'", true);
            // Data chunks are delivered even when published over this same connection.
            dataSubscriber = session.createSubscriber(topic, "JMSType='"
                    + ChunkedMessageOutputStream.FILE_JMS_TYPE + "'", false);
            // Publisher without a topic; each publish names the sender's reply topic.
            publisher = session.createPublisher(null);
            connection.start();
        } catch (JMSException ex) {
            if (ownConnection && connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                }
            }
            throw new FileTransferException(ex.getMessage());
        }
    }

    /**
     * 断开
     */
    protected void doClose() throws FileTransferException {
        try {
            // Subscribers and the publisher are closed before their session, and the connection
            // last.
            controlSubscriber.close();
            dataSubscriber.close();
            publisher.close();
            session.close();
            if (ownConnection)
                connection.close();
        } catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
    }

}
