/*
 * Wraps an already connected Socket as a FileSocket, passing timeout, port, stream and close calls
 * straight through to it.
 */
package com.evvodex.extention.p2pfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientFileSocket implements FileSocket {

    protected Socket socket = null;

    protected ClientFileSocket(Socket socket) {
        this.socket = socket;
    }

    public void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * Nothing separate to release here, because the one wrapped socket is the whole connection and
     * close() shuts it.
     */
    public void closeChild() throws IOException {}

    public void close() throws IOException {
        socket.close();
    }
}
