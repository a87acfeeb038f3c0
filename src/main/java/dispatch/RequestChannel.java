package dispatch;

import app.core.ConcurrentIdMap;

import java.util.Iterator;

import javax.jms.JMSException;

/**
 * Sends requests through its listener and blocks each caller until the response with the same
 * request id arrives. There is no time limit: an unlimited receive is one such request, so a
 * caller is released only by its response, by cancelRequest (null) or by abort (the exception).
 */
public class RequestChannel {
    ConcurrentIdMap pending;
    ConnectionEventListener listener;

    public RequestChannel(int initialCapacity) {
        pending = new ConcurrentIdMap(initialCapacity);
    }

    public void setListener(ConnectionEventListener listener) {
        this.listener = listener;
    }

    public AckMessage sendRequest(Acknowledgement request) throws JMSException {
        Call call = new Call();
        int id = pending.add(call);
        request.setRequestId(id);
        try {
            listener.sendSyncPacket(request);
            synchronized (call) {
                while (!call.done) {
                    call.wait();
                }
            }
        } catch (InterruptedException e) {
            throw new DispatchClosedException("Interrupted while waiting for a response");
        } finally {
            pending.remove(id);
        }
        if (call.error != null) {
            throw call.error;
        }
        return call.response;
    }

    /**
     * A response whose request is no longer pending (cancelled or aborted) is dropped.
     */
    public void deliverResponse(AckMessage response) {
        Call call = (Call) pending.remove(response.getRequestId());
        if (call != null) {
            call.finish(response, null);
        }
    }

    /**
     * The blocked caller gets null as its response.
     */
    public void cancelRequest(Acknowledgement request) {
        Call call = (Call) pending.remove(request.getRequestId());
        if (call != null) {
            call.finish(null, null);
        }
    }

    /**
     * Releases every pending caller with the given exception. The channel stays usable.
     */
    public void abort(JMSException reason) {
        for (Iterator it = pending.keys().iterator(); it.hasNext(); ) {
            Call call = (Call) pending.remove(((Integer) it.next()).intValue());
            if (call != null) {
                call.finish(null, reason);
            }
        }
    }

    static class Call {
        boolean done = false;
        AckMessage response;
        JMSException error;

        synchronized void finish(AckMessage response, JMSException error) {
            this.response = response;
            this.error = error;
            done = true;
            notifyAll();
        }
    }
}
