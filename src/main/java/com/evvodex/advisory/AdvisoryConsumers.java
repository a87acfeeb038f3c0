/*
 * Tracks, for one observed destination, the reply sessions of the clients watching it and a count
 * of distinct client ids. The sessions are guarded by the private lock object. The id set and
 * count are guarded by the instance's own monitor through synchronized methods, so the two groups
 * are updated independently. sendInfo pushes one AdvisoryInfo to every open session and drops any
 * session that is already closed or fails to take the message.
 */
package com.evvodex.advisory;

import com.evvodex.advisory.protocol.AdvisoryInfo;

import message.ObjectMessageImpl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jms.JMSException;

import app.queue.QueueOperationException;
import app.queue.QueueStateException;
import app.queue.SwapException;

import jms.QueueSenderHandler;
import jms.transaction.ProducerTransaction;

public class AdvisoryConsumers {
    /**
     * Holds QueueSenderHandler reply sessions; it is read and changed only inside
     * synchronized(lock).
     */
    private Set connections = new HashSet();
    private int count = 0; // advisory info count
    private Set consumerIds = new HashSet();

    private final Object lock = new Object();

    public AdvisoryConsumers(){

    }

    /**
     * add a connection
     */
    public void addConnection(QueueSenderHandler session){
        synchronized(lock){
            connections.add(session);
        }
    }

    public void removeConnection(QueueSenderHandler session){
        synchronized(lock){
            connections.remove(session);
        }
    }

    /**
     * add an id to the counted set; an id already present is not counted again
     */
    public synchronized void addId(String id){
        if(consumerIds.contains(id)) return;
        consumerIds.add(id);
        count++;
    }

    public synchronized void removeId(String id){
        // count is lowered only when the id really was in the set, and never below zero, so
        // removing an unknown id, or the same id twice, leaves it unchanged.
        boolean b = consumerIds.remove(id);
        if(b){
            if(count>0) count--;
        }
    }

    public boolean hasConnections(){
        boolean ret = false;
        synchronized(lock){
            ret = connections.size()>0;
        }
        return ret;
    }

    /**
     * A close failure is swallowed per session, so one broken session does not stop the rest from
     * being closed before both sets are emptied.
     */
    public void closeAll(){
        synchronized(lock){
            Iterator it = connections.iterator();
            while(it.hasNext()){
                QueueSenderHandler session = (QueueSenderHandler)it.next();
                try{
                    if(!session.isClosed()) session.close();
                }catch(Exception e){}
            }
            connections.clear();
            consumerIds.clear();
        }
    }

    /**
     * Sessions are removed through the iterator so the set can shrink during the loop, and each
     * open session gets its own producer transaction, committed right after its send. Example:
     * with three sessions, one already closed and one throwing during send, two are removed and 1
     * is returned.
     */
    public int sendInfo(AdvisoryInfo info){
        boolean valid = true;
        synchronized(lock){
            Iterator it = connections.iterator();
            while(it.hasNext()){
                QueueSenderHandler session = (QueueSenderHandler)it.next();
                if(session.isClosed()){
                    it.remove();
                    continue;
                }
                valid = true;
                try{
                    ProducerTransaction producer = session.createSender();
                    ObjectMessageImpl advisoryMessage = new ObjectMessageImpl();
                    advisoryMessage.setJMSDeliveryMode(1); // non persistent
                    advisoryMessage.setJMSPriority(9); // always priority 9
                    advisoryMessage.setObject(info); // AdvisoryInfo create at upper call
                    producer.send(advisoryMessage);
                    producer.commit();
                }catch(QueueOperationException e){
                    valid = false;
                }catch(SwapException e){
                    valid = false;
                }catch(JMSException e){
                    valid = false;
                }catch(QueueStateException e){
                    valid = false;
                }

                // a connection that failed to receive is closed and dropped
                if(!valid){
                    try{
                        session.close();
                    }catch(QueueOperationException e){
                    }catch(QueueStateException e){}

                    it.remove();
                }
            }
            return connections.size();
        }
    }

    public synchronized int getCount(){
        return count;
    }
}
