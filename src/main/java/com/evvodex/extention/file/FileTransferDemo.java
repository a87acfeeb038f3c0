package com.evvodex.extention.file;

import java.util.Properties;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * <p>Java文件传送协议框架</p>
 */
public class FileTransferDemo {
    /**
     * Written by the ReceiverTask constructor and read by the SenderTask constructor. It stays
     * null if the receiver's JNDI setup failed, and the sender is then built with a null
     * destination.
     */
    Topic replyTopic;
    FileTransferDemo() {
        // The receiver task is built first so replyTopic exists when the sender task's constructor
        // reads it.
        ReceiverTask rtask = new ReceiverTask(true);
        Thread recv = new Thread(rtask);
        SenderTask stask = new SenderTask(true);
        Thread send = new Thread(stask);

        recv.start();
        try {
            // One-second head start so the receiver is connected and subscribed before the header
            // is published; a non-durable subscriber does not get topic messages published before
            // it subscribed.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
        }
        send.start();
        try {
            // Both threads are joined so main exits only after both transfers end; interrupts are
            // ignored.
            send.join();
            recv.join();
        } catch (InterruptedException ex1) {
        }
    }

    public static void main(String[] args) {
        new FileTransferDemo();
        // the tasks' JNDI-mode connections stay open; both transfers have ended here
        System.exit(0);
    }

    /**
     * Builds a topic sender either from names through the factory or, in JNDI mode, from a new
     * connection aimed at replyTopic. _sender stays null if setup fails, and run then does
     * nothing.
     */
    public class SenderTask implements Runnable {
        FileSender _sender = null;

        public SenderTask(boolean usejndi) {
            if (!usejndi) {
                try {
                    _sender = FileTransFactory.creatTopicSender(
                            "TopicConnectionFactory", "jmp://localhost:1111",
                            "testtopic");
                } catch (FileTransferException ex) {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }
            else {
                try {
                    Properties env = new Properties();
                    env.put(Context.INITIAL_CONTEXT_FACTORY,
                            "com.evvodex.naming.ILINKContextFactoryImpl");
                    env.put(Context.PROVIDER_URL, "jmp://localhost:1111");
                    InitialContext ctx = new InitialContext(env);
                    TopicConnectionFactory cf = (TopicConnectionFactory)ctx.
                            lookup("TopicConnectionFactory");
                    TopicConnection conn = cf.createTopicConnection();
                    //--------如果不重用connection，必须在这之前创建临时主题
                    ctx.close();
                    // The destination is the temporary topic the receiver task created.
                    _sender = FileTransFactory.creatTopicSender(conn,
                            replyTopic);
                }
                catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        public void close(){
            try{
                this._sender.close();
            }
            catch(FileTransferException ex){
                ex.printStackTrace();
            }
        }

        public void run() {

            if (_sender == null) {
                return;
            }
            try {
                _sender.connect();
                // Sets the subfolder before send, using Windows separators, as in the file path.
                _sender.setFilePath("dir1\\dir2");
                _sender.send("D:\\down\\c# PowerCollections.zip");

                // Reached only when the send succeeds; after an exception the message is printed
                // and the sender is not closed.
                _sender.close();
            }
            catch (FileTransferException ex1) {
                System.out.println(ex1.getMessage());
            }
            catch (ReceiverNotReadyException ex1) {
                System.out.println(ex1.getMessage());
            }
            catch (ResponseNumberNotSatisfyException ex1) {
                System.out.println(ex1.getMessage());
            }
        }
    }
    /**
     * Runnable that closes the given task's sender on whatever thread runs it.
     */
    public class SenderCloser implements Runnable{
        SenderTask task;
        public SenderCloser(SenderTask task){
            this.task = task;
        }
        public void run(){
            task.close();
        }
    }
    public class ReceiverTask implements Runnable {
        FileReceiver _receiver = null;

        /**
         * In JNDI mode a session is opened only to create the temporary topic. The receiver is
         * given the same connection because, under JMS rules, only the connection that created a
         * temporary destination can consume from it.
         */
        public ReceiverTask(boolean usejndi) {
            if (!usejndi) {
                try {
                    _receiver = FileTransFactory.creatTopicReceiver(
                            "TopicConnectionFactory", "jmp://localhost:1111",
                            "testtopic");
                } catch (FileTransferException ex) {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }
            else {
                try {
                    Properties env = new Properties();
                    env.put(Context.INITIAL_CONTEXT_FACTORY,
                            "com.evvodex.naming.ILINKContextFactoryImpl");
                    env.put(Context.PROVIDER_URL, "jmp://localhost:1111");
                    InitialContext ctx = new InitialContext(env);
                    TopicConnectionFactory cf = (TopicConnectionFactory)ctx.
                            lookup("TopicConnectionFactory");
                    TopicConnection conn = cf.createTopicConnection();
                    TopicSession session = conn.createTopicSession(false,
                            Session.AUTO_ACKNOWLEDGE);
                    replyTopic = session.createTemporaryTopic();
                    ctx.close();
                    _receiver = FileTransFactory.creatTopicReceiver(conn,
                            replyTopic);
                }
                catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }

        }
        public void close(){
            try{
                this._receiver.close();
            }
            catch(FileTransferException ex){
                ex.printStackTrace();
            }
        }
        public void run(){
            if (_receiver == null) {
                return;
            }
            try{
                ProgressListener pl = new ProgressListener(){
                    public void notifyEvent(ProgressEvent event) {
                        // Worked in double and truncated: 512 of 2048 bytes prints 25%. A total of
                        // 0 with 0 transferred gives NaN, which the int cast turns into 0.
                        int per = (int)((double)event.getTransfered()/event.getTotal()*100);
                        System.out.println("进度:"+per+"%");
                    }
                };

                // The listener is added before receive so the progress path of receiveData is
                // used.
                _receiver.addListeners(pl);
                _receiver.connect();
                // "\\" is passed as the target folder, under which the sender's subfolder and file
                // name are placed.
                _receiver.receive("\\");
                _receiver.close();
            }
            catch (FileTransferException ex1) {
                System.out.println(ex1.getMessage());
                ex1.printStackTrace();
            }
        }


    }



}
