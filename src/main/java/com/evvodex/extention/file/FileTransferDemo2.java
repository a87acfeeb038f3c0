/*
 * Runs a sender and a receiver on two threads against one message queue, so a file transfer can be
 * tried within a single process. The constructor starts the receiver thread, waits one second,
 * starts the sender, then joins both, so main returns only after both tasks end. Each task builds
 * its endpoint in its own constructor, and its run returns at once when that endpoint could not be
 * created. With useJndi set, the receiver's constructor creates a temporary queue and stores it in
 * the shared tempQueue field, which the sender's constructor then reads, so ReceiveTask must be
 * constructed before SendTask.
 */
package com.evvodex.extention.file;

import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class FileTransferDemo2  {
    /**
     * Assigned only in ReceiveTask's JNDI branch and read only in SendTask's, so it stays null
     * while useJndi is false.
     */
    Queue tempQueue;
    /**
     * Chooses how both tasks build their endpoints: false passes a connection-factory name,
     * provider URL and queue name to the factory, true looks the factory up through JNDI first.
     */
    boolean useJndi=false;

    FileTransferDemo2() {
       
          // Both tasks are constructed here on the calling thread, in this order, so tempQueue is
          // already assigned when SendTask's constructor reads it.
          Thread receiver=new Thread(new ReceiveTask());
          Thread sender=new Thread(new SendTask());
          receiver.start();
          // give the receiver time to start before sending
          try {
            Thread.sleep(1000);
     } catch (InterruptedException e) {
           
     }
          sender.start();
          
          try {
            // Blocks the constructor until both threads finish; an interrupt here abandons the
            // wait without stopping either thread.
            sender.join();
            receiver.join();
        } catch (InterruptedException e) {
        }
    }


   
    public static void main(String[] args) {
        new FileTransferDemo2();
    }
   
    public class ReceiveTask implements Runnable{
            FileReceiver receiver=null;
            public ReceiveTask() {
                 if(!useJndi)
                 {
                       try {
                            // A failure leaves receiver null, which makes run return without doing
                            // anything.
                            receiver=FileTransFactory.creatQueueReceiver("QueueConnectionFactory", "jmp://localhost:1111", "testqueue");
                     } catch (FileTransferException e) {
                     System.out.println(e.getMessage());
                     e.printStackTrace();
                     }
                 }
                 else
                 {
                       try {
                            Properties env = new Properties();
                            env.put(Context.INITIAL_CONTEXT_FACTORY,
                                "com.evvodex.naming.ILINKContextFactoryImpl");
                            env.put(Context.PROVIDER_URL,"jmp://localhost:1111");
                            InitialContext jndi = new InitialContext(env);
                            QueueConnectionFactory factory = (QueueConnectionFactory)jndi.lookup("QueueConnectionFactory");                       
                            QueueConnection con =factory.createQueueConnection();
                            QueueSession session = con.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
                            // The temporary queue is created on this connection; the receiver
                            // reads from it, and SendTask sends to it through tempQueue.
                            tempQueue=session.createTemporaryQueue();
                            // The context is needed only for the factory lookup, so it is closed
                            // before the receiver is built.
                            jndi.close();
                            receiver=FileTransFactory.creatQueueReceiver(con, tempQueue);
                     } catch (Exception e) {
                            System.out.println(e.getMessage());
                            e.printStackTrace();
                     }
                 }
            }
            
        public void run() {
        if (receiver == null) {
            return;
        }
        try {
            ProgressListener listener=new ProgressListener() {
            public void notifyEvent(ProgressEvent event) {
               // Percent done, truncated to an integer: 512 of 2048 bytes gives 0.25 * 100 = 25.
               int num=(int)((event.getTransfered()*1.0/event.getTotal())*100);
               System.out.println("进度:"+num+"%");
            }
            };             
            // The listener is registered before connect and receive, so it is in place for the
            // whole transfer.
            receiver.addListeners(listener);
            receiver.connect();
            receiver.setTimeout(200000);
            receiver.receive("\\");
        } catch (FileTransferException e) {
            System.out.println(e.getMessage());
           e.printStackTrace();
        } finally {
            try {
                // Runs whether or not the transfer failed; an error from close is printed and
                // dropped so the thread ends normally.
                receiver.close();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        }
    }
   
   
    public class SendTask implements Runnable{
            FileSender sender=null;
            public SendTask() {
                 if(!useJndi)
                 {
                       try {
                            // Uses the same factory name, URL and queue name as the receiver, so
                            // both ends meet on the same queue.
                            sender=FileTransFactory.creatQueueSender("QueueConnectionFactory", "jmp://localhost:1111", "testqueue");
                     } catch (FileTransferException e) {
                     System.out.println(e.getMessage());
                     e.printStackTrace();
                     }
                 }
                 else
                 {
                       try {
                            Properties env = new Properties();
                            env.put(Context.INITIAL_CONTEXT_FACTORY,
                                "com.evvodex.naming.ILINKContextFactoryImpl");
                            env.put(Context.PROVIDER_URL,"jmp://localhost:1111");
                            InitialContext jndi = new InitialContext(env);
                            QueueConnectionFactory factory = (QueueConnectionFactory)jndi.lookup("QueueConnectionFactory");                       
                            QueueConnection con =factory.createQueueConnection();                           
                            jndi.close();
                            // tempQueue comes from ReceiveTask's constructor; if that branch
                            // failed before creating the queue, the value passed here is null.
                            sender=FileTransFactory.creatQueueSender(con, tempQueue);
                     } catch (Exception e) {
                            System.out.println(e.getMessage());
                            e.printStackTrace();
                     }
                 }
            }
            
        public void run() {
            // Nothing to send or close when construction failed.
            if (sender == null) {
                return;
            }
            try {
              sender.connect();
            sender.setFilePath("dir1\\dir2");
            sender.send("D:\\down\\software\\yourkit\\yjp-6.0.5.exe");
     } catch (FileTransferException e) {
           // Each of the three exception types is only printed; the finally block still closes the
           // sender.
           System.out.println(e.getMessage()); 
     }catch (ReceiverNotReadyException e) {
            System.out.println(e.getMessage());
        }catch (ResponseNumberNotSatisfyException e) {
           System.out.println(e.getMessage());
       } finally {
           try {
               sender.close();
           } catch (Exception e) {
               System.out.println(e.getMessage());
           }
       }
 }       
 }
   
}
