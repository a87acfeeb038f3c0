package com.evvodex.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import codec.EncodedMessage;
import codec.MessageCodec;
import codec.SerializerImpl;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.PacketHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.InvalidSelectorException;
import javax.jms.Session;

import org.junit.Test;

import protocol.AbstractRequestHandler;
import protocol.AuthKeyRequest;
import protocol.AuthKeyResponse;
import protocol.AuthRequest;
import protocol.ClientIdRequest;
import protocol.ClientIdResponse;
import protocol.CloseSessionRequest;
import protocol.CreateSessionRequest;
import protocol.CreateSessionResponse;
import protocol.HandshakeRequest;
import protocol.MetaDataRequest;
import protocol.MetaDataResponse;
import protocol.SetClientIdRequest;
import protocol.SetClientIdResponse;

public class ConnectionImplTest {

    /**
     * Answers the connection setup and session requests on the far end of a socket pair.
     */
    static class FakeServer extends AbstractRequestHandler implements Runnable, PacketHandler {
        Socket socket;
        DataOutputStream out;

        FakeServer(Socket socket) throws Exception {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                EncodedMessage m;
                while ((m = MessageCodec.decode(in, new SerializerImpl())) != null) {
                    ((Acknowledgement) m).setPacketHandler(this);
                    ((Acknowledgement) m).handle(this);
                }
            } catch (Exception e) {
            }
        }

        public synchronized void sendResponse(AckMessage response) {
            try {
                MessageCodec.encode(out, response);
                out.flush();
            } catch (Exception e) {
            }
        }

        void ok(Acknowledgement request) {
            AckMessage response = request.getResponse();
            response.setSuccess(true);
            response.send();
        }

        public void handleHandshake(HandshakeRequest request) {
            ok(request);
        }

        public void handleAuthKey(AuthKeyRequest request) {
            ((AuthKeyResponse) request.getResponse()).setKey("key");
            ok(request);
        }

        public void handleAuth(AuthRequest request) {
            ok(request);
        }

        public void handleMetaData(MetaDataRequest request) {
            ((MetaDataResponse) request.getResponse()).setMetaData(new MetaData());
            ok(request);
        }

        public void handleClientId(ClientIdRequest request) {
            ok(request);
        }

        public void handleSetClientId(SetClientIdRequest request) {
            ((SetClientIdResponse) request.getResponse()).setClientId(request.getClientId() + "@server");
            ok(request);
        }

        public void handleCreateSession(CreateSessionRequest request) {
            ((CreateSessionResponse) request.getResponse()).setSessionId(1);
            ok(request);
        }

        public void handleCloseSession(CloseSessionRequest request) {
            ok(request);
        }
    }

    @Test
    public void refusesASecondClientIdAndAMalformedSelector() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket near = new Socket("127.0.0.1", listener.getLocalPort());
        FakeServer server = new FakeServer(listener.accept());
        listener.close();

        ConnectionImpl connection = new ConnectionImpl("user", "secret", near);
        try {
            assertEquals("1.1", connection.getMetaData().getJMSVersion());
            connection.setClientID("first");
            assertEquals("first@server", connection.getClientID());
            try {
                connection.setClientID("second");
                fail("second client id accepted");
            } catch (javax.jms.IllegalStateException expected) {
            }

            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                session.createConsumer(new QueueDestination("q"), "color = ");
                fail("malformed selector accepted");
            } catch (InvalidSelectorException expected) {
            }
        } finally {
            connection.close();
            server.socket.close();
        }
    }
}
