/*
 * Connects two End objects over a loopback socket pair and drives a RequestChannel through them: a
 * caller blocks in sendRequest until the matching response arrives or the channel is aborted. The
 * server end's sink hands each request to an AbstractRequestHandler. That handler answers
 * CreateSessionRequest, leaves ConnectionStartRequest unanswered and leaves other requests to the
 * base class. One test checks a served and an unserved request; the other checks that abort wakes
 * a blocked caller with the given exception.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import codec.EncodedMessage;
import codec.MessageCodec;
import codec.SerializerImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.JMSException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import protocol.AbstractRequestHandler;
import protocol.ClientIdRequest;
import protocol.ConnectionStartRequest;
import protocol.CreateSessionRequest;
import protocol.CreateSessionResponse;

/**
 * Two ends of a 127.0.0.1 socket pair, each with a reader thread: requests go to the end's sink,
 * responses to its channel.
 */
public class RequestChannelTest {

    /**
     * One side of the connection: it writes encoded messages to its socket, and a daemon reader
     * thread decodes incoming ones, sending responses to its channel and everything else to
     * handleRequest.
     */
    static class End extends ConnectionBase implements ConnectionEventListener, PacketHandler, Runnable {
        Socket socket;
        DataOutputStream out;
        RequestChannel channel = new RequestChannel(1);

        End(Socket socket) throws Exception {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
            channel.setListener(this);
            setPacketHandler(this);
            Thread reader = new Thread(this);
            reader.setDaemon(true);
            reader.start();
        }

        void write(EncodedMessage m) throws Exception {
            // Callers' requests and the reader thread's responses may write at the same time;
            // locking on the stream keeps one encoded message from interleaving with another.
            synchronized (out) {
                MessageCodec.encode(out, m);
                out.flush();
            }
        }

        public void sendSyncPacket(Acknowledgement request) throws JMSException {
            try {
                write(request);
            } catch (Exception e) {
                // A write failure is rethrown as a JMSException that carries the original
                // exception's text.
                throw new JMSException(e.toString());
            }
        }

        public void sendResponse(AckMessage response) {
            try {
                write(response);
            } catch (Exception e) {
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                EncodedMessage m;
                // Decoding stops at null, or with an exception once close() has closed the socket;
                // either way the thread ends quietly.
                while ((m = MessageCodec.decode(in, new SerializerImpl())) != null) {
                    if (m instanceof AckMessage) {
                        channel.deliverResponse((AckMessage) m);
                    } else {
                        handleRequest((Acknowledgement) m);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    End client, server;
    CreateSessionRequest seen;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port; a backlog of 1 on the loopback address is enough for the
        // single connection made next.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket near = new Socket("127.0.0.1", listener.getLocalPort());
        Socket far = listener.accept();
        // The listener is closed once its one connection has been accepted.
        listener.close();
        client = new End(near);
        server = new End(far);
        final AbstractRequestHandler handler = new AbstractRequestHandler() {
            public void handleCreateSession(CreateSessionRequest request) {
                seen = request;
                CreateSessionResponse response = (CreateSessionResponse) request.getResponse();
                // Session id 7 is the value the first test expects back at the client.
                response.setSessionId(7);
                response.setSuccess(true);
                response.send();
            }

            public void handleConnectionStart(ConnectionStartRequest request) {
                // never answered
            }
        };
        server.setSink(new MessageSink() {
            public void deliver(Acknowledgement request) {
                request.handle(handler);
            }
        });
    }

    @After
    public void close() throws Exception {
        client.socket.close();
        server.socket.close();
    }

    @Test
    public void responseReturnsToTheBlockedCaller() throws Exception {
        CreateSessionResponse response = (CreateSessionResponse) client.channel.sendRequest(new CreateSessionRequest(true, 2));
        assertTrue(response.isSuccess());
        assertEquals(7, response.getSessionId());
        assertTrue(seen.isTransacted());
        // The server received the transacted flag and ack mode 2 that the client sent.
        assertEquals(2, seen.getAckMode());

        // a request the handler does not serve is answered, not left waiting
        AckMessage unsupported = client.channel.sendRequest(new ClientIdRequest());
        assertFalse(unsupported.isSuccess());
        assertTrue(unsupported.getError().getMessage().indexOf("Unsupported") >= 0);
    }

    @Test
    public void abortReleasesTheCaller() throws Exception {
        final Exception[] thrown = new Exception[1];
        Thread caller = new Thread() {
            public void run() {
                try {
                    client.channel.sendRequest(new ConnectionStartRequest());
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        };
        caller.start();
        // Polling until the request shows up in pending makes sure abort runs while the caller is
        // already waiting on it.
        while (client.channel.pending.keys().isEmpty()) {
            Thread.sleep(10);
        }
        client.channel.abort(new DispatchClosedException("closed"));
        // The caller gets 5 seconds to finish; the thrown array carries its exception back to this
        // thread.
        caller.join(5000);
        assertFalse(caller.isAlive());
        if (!(thrown[0] instanceof DispatchClosedException)) {
            fail("caller got " + thrown[0]);
        }
    }
}
