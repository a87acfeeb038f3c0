/*
 * Queue-based receiving side of a file transfer. doConnect opens a session with a control receiver
 * that selects JMSType 'FileControl' and a data receiver on the same queue. prepareReceive waits
 * for a FileHeaderMessage and chooses a file name under the target folder that does not clash,
 * keeping the path inside that folder. It measures any partial temp file to get a resume offset
 * and replies with that offset to the sender's reply queue. receiveData appends incoming data to
 * the temp file and renames it when done, and finishReceive sends an AckResponseMessage to the
 * same reply queue. The later steps read sourceName, outputFile, resumeOffset, startTime and
 * destination, so prepareReceive must have set them first.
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
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import com.evvodex.extention.file.destination.AckResponseMessage;
import com.evvodex.extention.file.destination.FileHeaderMessage;
import com.evvodex.extention.file.destination.QueueDestination;

/**
 * 文件接收者（队列版本）
 * <p>Java文件传送协议
 */
public class FileQueueReceiver extends FileReceiver {
    /**
     * Suffix the file carries while incomplete. A leftover file with this suffix is what makes a
     * later transfer resume.
     */
    static String TEMP_SUFFIX = ".TF!";
    static String DUPLICATE_SUFFIX = "[1]";
    Queue queue;
    QueueConnectionFactory connectionFactory;
    QueueConnection connection;
    QueueSession session;
    QueueReceiver controlReceiver;
    QueueReceiver dataReceiver;
    QueueSender sender;
    /**
     * Length of an existing temp file. It is sent back in the reply so the sender can skip the
     * bytes already received.
     */
    long resumeOffset;
    /**
     * True only for the factory constructor. Then doConnect creates the connection and doClose
     * closes it; otherwise the caller's connection is used and left open.
     */
    boolean ownConnection;

    /**
     * 构造器
     * @param factory ConnectionFactory
     * @param dest 接收队列
     */
    public FileQueueReceiver(ConnectionFactory factory,
                             Destination dest) {
        // Both casts throw ClassCastException unless queue types are passed.
        this.queue = (Queue) dest;
        this.connectionFactory = (QueueConnectionFactory) factory;
        this.ownConnection = true;
    }
    /**
     * 构造器
     * @param conn QueueConnection
     * @param dest 接收队列
     */
    public FileQueueReceiver(Connection conn, Destination dest) {
        this.queue = (Queue) dest;
        this.connection = (QueueConnection) conn;
        this.ownConnection = false;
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
            // Takes only control messages such as file headers.
            controlReceiver = session.createReceiver(queue,
                    "JMSType='FileControl'");
            dataReceiver = session.createReceiver(queue);
            // Created without a destination; each send names one, so replies go to whatever queue
            // a header named as JMSReplyTo.
            sender = session.createSender(null);
            // Receivers get no messages until the connection is started.
            connection.start();
        } catch (JMSException ex) {
            // Only a connection created here is closed on failure; a caller's connection is left
            // as it was.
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
            // Consumers and the producer are closed before their session, and the connection last.
            controlReceiver.close();
            dataReceiver.close();
            sender.close();
            session.close();
            if (ownConnection)
                connection.close();
        } catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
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
                // Polls at a tenth of the timeout so the closing flag is checked between waits;
                // e.g. timeout 10000 gives 1000 ms waits.
                qMsg = (ObjectMessage) controlReceiver.receive(timeout / 10);
            } catch (JMSException ex) {
                throw new FileTransferException(ex.getMessage());
            }
            if (qMsg == null)
                continue;

            try {
                // Object messages that do not hold a FileHeaderMessage are dropped and the wait
                // goes on.
                hMsg = (FileHeaderMessage) qMsg.getObject();
            } catch (Exception ex) {
                continue;
            }
            break;
        }
        // Cancelled while waiting: returns with no file set up and no reply sent.
        if (closing)
            return;

        // Header fields are reused: the host holds the sender's subfolder, lastActive the total
        // size and id the start time.
        sourceName = hMsg.getName();
        subFolder = hMsg.getHost();
        totalSize = hMsg.getLastActive();
        startTime = hMsg.getId();
        File f1 = null;
        if (folder != null)
            f1 = new File(folder);
        // The output directory is folder/subFolder, subFolder alone, or folder alone; e.g. folder
        // "in" and subFolder "a/b" give "in/a/b".
        if ((subFolder != null) && (f1 != null))
            outputFile = new File(f1, subFolder);
        else if (subFolder != null)
            outputFile = new File(subFolder);
        else
            outputFile = f1;
        File f2 = new File(outputFile, sourceName);
        // Rejects a subfolder or name that resolves outside its base, such as sourceName "../x" or
        // subFolder "../../etc".
        if (!isInside(f1, outputFile) || !isInside(outputFile, f2))
            throw new FileTransferException(
                    "Invalid file name: " + sourceName);
        int i = 1;
        String newf = sourceName;
        // Each try builds on the original name: if "report.txt" exists it tries "report[1].txt",
        // then "report[2].txt". A name without a dot, like "data", becomes "data[1]".
        while (f2.exists()) {
            int k = sourceName.lastIndexOf('.');
            if (k == -1) {
                newf = sourceName + "[" + i + "]";
            }
            else {
                String name = sourceName.substring(0, k);
                String suffix = sourceName.substring(k + 1);
                newf = name + "[" + i + "]" + "." + suffix;
            }
            i++;
            f2 = new File(outputFile, newf);
        }
        sourceName = newf;
        // The temp file follows the final name, so after a rename the resume check looks at
        // "report[1].txt.TF!", not at the clashing name.
        f2 = new File(outputFile, sourceName + TEMP_SUFFIX);
        // Checked again because the renamed name and the added suffix change the path.
        if (!isInside(outputFile, f2)
                || !isInside(outputFile, new File(outputFile, sourceName)))
            throw new FileTransferException(
                    "Invalid file name: " + sourceName);
        resumeOffset = 0;
        // A partial temp file of 4096 bytes gives resumeOffset 4096, which is sent to the sender
        // as the number of bytes to skip.
        if (f2.exists())
            resumeOffset = f2.length();

        try {
            // The header's JMSReplyTo is kept in destination and reused by finishReceive for the
            // final ack.
            destination = qMsg.getJMSReplyTo();
            if (destination == null)
                throw new FileTransferException(
                        "Sender does not set reply destination!");
            QueueDestination qd = new QueueDestination();
            qd.setName(sourceName);
            qd.setId(startTime);
            // The expiration field carries the resume offset, and the id echoes the header's start
            // time.
            qd.setExpiration(resumeOffset);
            ObjectMessage resp = session.createObjectMessage(qd);
            // The cast requires the reply destination to be a Queue.
            sender.send((Queue) destination, resp);
        } catch (JMSException ex) {
            throw new FileTransferException(ex.getMessage());
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInside(File base, File f)
            throws FileTransferException {
        try {
            // A null base or file counts as the current directory. Canonical paths resolve ".." so
            // the prefix test sees real locations.
            String b = (base == null ? new File("") : base).getCanonicalPath();
            String p = (f == null ? new File("") : f).getCanonicalPath();
            // The added separator stops a sibling from matching: base "/data/in" gives prefix
            // "/data/in/", which "/data/inbox/x" fails. A path equal to the base is accepted.
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return p.equals(b) || p.startsWith(prefix);
        } catch (IOException ex) {
            throw new FileTransferException(ex.getMessage());
        }
    }

    /**
     * 接收文件数据
     */
    protected void receiveData() throws IOException {
        //---- 输入流
        InputStream fin = new BufferedInputStream(
                new QueueMessageInputStream(dataReceiver,
                        timeout, windowSize),
                BUFFER_SIZE);
        // Opened in append mode, so new data lands after the resumeOffset bytes already in the
        // temp file.
        File f = new File(outputFile, sourceName + TEMP_SUFFIX);
        OutputStream fout = new BufferedOutputStream(
                new FileOutputStream(f, true), BUFFER_SIZE);
        byte[] buf = new byte[BUFFER_SIZE];
        int bytes;
        try {
            if (listeners.size() == 0) {//没有进度监听器
                while ( ( (  bytes = fin.read(buf)) != -1) && (!closing))
                    fout.write(buf, 0, bytes);
            }
            else { //有进度监听器
                ProgressEvent event = new ProgressEvent(this);
                event.setTotal(totalSize);
                event.setFileName(sourceName);
                // Counting starts at resumeOffset, so the progress figure includes bytes received
                // in earlier attempts and matches totalSize at the end.
                long tf = this.resumeOffset;
                int sc = 0;
                while ( ( (bytes = fin.read(buf)) != -1) && (!closing)) {
                    fout.write(buf, 0, bytes);
                    tf += bytes;
                    sc += bytes;
                    // An event fires once at least progressStep bytes have passed since the last
                    // one, then the counter restarts.
                    if (sc >= progressStep) {
                        sc = 0;
                        event.setTransfered(tf);
                        fireProgress(event);
                    }

                }
                // A last event is always sent, even when fewer than progressStep bytes arrived
                // after the previous one.
                event.setTransfered(tf);
                fireProgress(event);
            }
        } catch (IOException ex) {
            // On a read or write failure both streams are closed and the temp file stays, so a
            // later transfer can resume from its length.
            fout.close();
            fin.close();
            throw ex;
        }
        fout.close();
        fin.close();
        // A cancelled transfer keeps the temp file and skips the rename. Otherwise the ".TF!" name
        // is replaced by the final name, and a failed rename is reported as an IOException.
        if (!closing) {
            if (!f.renameTo(new File(outputFile, sourceName)))
                throw new IOException("Cannot rename file: " + f.getPath());
        }
    }



    /**
     * 文件接收完毕
     */
    protected void finishReceive() throws FileTransferException {
        // destination stays null when prepareReceive returned early on closing, and then no ack is
        // sent.
        if (destination != null) {
            AckResponseMessage ack = new AckResponseMessage();
            ack.setName(sourceName);
            ack.setId(startTime);
            try {
                ObjectMessage objms = session.createObjectMessage(ack);
                sender.send((Queue) destination, objms);
            } catch (JMSException ex) {
                throw new FileTransferException(ex.getMessage());
            }
        }
    }
}
