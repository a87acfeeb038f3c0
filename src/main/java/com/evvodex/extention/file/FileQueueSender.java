/*
 * Queue-based sending side of a file transfer. doConnect creates a producer for the destination
 * queue and a temporary reply queue with its own receiver. sendHeader sends a FileHeaderMessage of
 * JMSType 'FileControl' with the reply queue set. It then waits up to timeout for one reply, whose
 * QueueDestination expiration is taken as the resume offset. sendContent skips that many bytes of
 * the local file and streams the rest as chunk messages through a BytesMessageOutputStream.
 * waitAcks then waits for one further reply as the final acknowledgement; awaitResponse sets the
 * shared ackReceived flag for both waits.
 */
package com.evvodex.extention.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import com.evvodex.extention.file.destination.FileHeaderMessage;
import com.evvodex.extention.file.destination.QueueDestination;

/**
 * 文件发送者（队列版本）
 * <p>Java文件传送协议
 */
public class FileQueueSender extends FileSender {
    Queue destination;
    QueueConnectionFactory connectionFactory;
    QueueConnection connection;
    QueueSession session;
    QueueSender sender;
    QueueReceiver ackReceiver;
    /**
     * Temporary queue set as JMSReplyTo on each control message. It is created in doConnect and
     * deleted in doClose.
     */
    Queue replyQueue = null;
    QueueReceiver replyReceiver;
    /**
     * Set by awaitResponse when any reply arrives in time. Callers reset it before each wait.
     */
    private boolean ackReceived;
    boolean ownConnection;
    /**
     * Number of leading file bytes skipped in sendContent, taken from the receiver's reply to the
     * header.
     */
    long resumeOffset = 0;

    /**
     * 构造器
     * @param factory QueueConnectionFactory
     * @param dest 目的队列
     */
    public FileQueueSender(ConnectionFactory factory,
                            Destination dest) {
        this.destination = (Queue) dest;
        this.connectionFactory = (QueueConnectionFactory) factory;
        this.ownConnection = true;
    }
    /**
     * 构造器
     * @param conn QueueConnection
     * @param dest 目的队列
     */
    public FileQueueSender(Connection conn, Destination dest) {
        this.destination = (Queue) dest;
        this.connection = (QueueConnection) conn;
        this.ownConnection = false;
    }

    public void setLeastResponse(int resps) {
        // 队列版本总是只等待一个应答，忽略参数
        this.leastResponse = 1;
    }


    protected int sendHeader() throws FileTransferException,
            ReceiverNotReadyException,
            ResponseNumberNotSatisfyException {
        // Header fields are reused: the host carries filePath, lastActive the file length, id the
        // current time (also kept in lastSize) and priority leastResponse, which is always 1 here.
        FileHeaderMessage hd = new FileHeaderMessage();
        hd.setName(fileName);
        hd.setHost(filePath);
        hd.setLastActive(file.length());
        lastSize = System.currentTimeMillis();
        hd.setId(lastSize);
        hd.setPriority(leastResponse);
        try {
            sendMessage(hd);
            ackReceived = false;
            awaitResponse(true);
            // No reply within timeout is reported as ReceiverNotReadyException.
            if (!ackReceived)
                throw new ReceiverNotReadyException(
                        "Waiting receiver's ack timeout");

        } catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
        try {
            // Pauses 10 ms before returning; an interrupt during the pause is ignored.
            Thread.currentThread().sleep(10);
        } catch (InterruptedException ex) {
        }
        // Always reports one response, the only number this version waits for.
        return 1;
    }

    private void sendMessage(Serializable msg) throws JMSException {
        ObjectMessage tm = session.createObjectMessage();
        tm.setObject(msg);
        tm.setJMSReplyTo(replyQueue);
        tm.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        // This JMSType is what the receiver's control selector matches.
        tm.setJMSType("FileControl");
        sender.send(tm);
    }

    /**
     * Waits until the first reply or until timeout ends. Each empty poll lasts a tenth of the time
     * left: with timeout 5000 the waits are 500, then 450 after 500 ms, and so on, never below 1
     * ms.
     */
    private void awaitResponse(boolean withExpire) throws JMSException {
        long bt = System.currentTimeMillis();
        long endt = bt + timeout;
        long wait = timeout / 10;
        while (bt < endt) {
            ObjectMessage rv = (ObjectMessage) replyReceiver.receive(wait);
            if (rv == null) {
                bt = System.currentTimeMillis();
                // receive(0) 会无限阻塞，至少等待1毫秒
                wait = Math.max((endt - bt) / 10, 1);
            }
            else {
                if (withExpire)
                    resumeOffset = ((QueueDestination) rv.
                            getObject()).getExpiration();
                ackReceived = true;
                break;
            }
        }
    }

    /**
     * 发送文件内容
     */
    protected void sendContent() throws FileTransferException {
        // Each message chunk holds blockSize bytes; the buffer in front is twice that size.
        OutputStream out = new BufferedOutputStream(
                new BytesMessageOutputStream(session, sender, blockSize),
                blockSize * 2);
        byte[] buffer = new byte[blockSize];
        BufferedInputStream in = null;
        int bytes;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // Starts reading after the bytes the receiver already holds in its temp file.
            in.skip(resumeOffset);

            if (listeners.size() == 0) {
                while ( ( (bytes = in.read(buffer)) != -1) && (!closing)) {
                    out.write(buffer, 0, bytes);
                }
            }
            else {
                ProgressEvent event = new ProgressEvent(this);
                event.setTotal(file.length());
                event.setFileName(fileName);
                // fs counts only the bytes sent in this run, while the total is the whole file
                // length.
                long fs = 0;
                int sc = 0;
                while ( ( (bytes = in.read(buffer)) != -1) && (!closing)) {
                    out.write(buffer, 0, bytes);
                    fs += bytes;
                    sc += bytes;
                    if (sc >= progressStep) {
                        sc = 0;
                        event.setTransfered(fs);
                        fireProgress(event);
                    }
                }
                event.setTransfered(fs);
                fireProgress(event); //强制引发事件
            }
            in.close();
            // Closing the chunk stream sends the EOF chunk, which happens only when not cancelled.
            // A cancelled transfer sends no end marker.
            if (!closing) {
                out.flush();
                out.close();
            }
        } catch (IOException ex) {
            try {
                if (in != null)
                    in.close();
                // Closing out here also flushes what is buffered and sends an EOF chunk, even
                // though the copy failed.
                out.close();
            } catch (IOException exx) {}
            throw new FileTransferException(ex.getMessage());
        }
    }

    /**
     * 等待接收者确认(抽象方法)
     */
    protected int waitAcks() throws FileTransferException {
        // Reset so the result reflects only this wait: 1 if a reply came within timeout, else 0.
        this.ackReceived = false;
        try {
            // The reply content is not read, since there is no resume offset to take.
            awaitResponse(false);
        } catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
        return this.ackReceived ? 1 : 0;
    }
    /**
     * 连接
     */
    protected void doConnect() throws FileTransferException {
        try {
            if (ownConnection) {
                connection = connectionFactory.createQueueConnection();
            }
            session = connection.createQueueSession(false,
                    Session.AUTO_ACKNOWLEDGE);
            sender = session.createSender(destination);
            // Makes non-persistent the default delivery mode of this producer; sendMessage also
            // marks each control message non-persistent.
            sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            // Created on this session, so its receiver can consume the receiver side's replies
            // through this connection.
            replyQueue = session.createTemporaryQueue();
            replyReceiver = session.createReceiver(replyQueue);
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
            sender.close();
            replyReceiver.close();
            ( (TemporaryQueue)replyQueue).delete();
            session.close();
            if (ownConnection)
                connection.close();
        } catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
    }

}
