/*
 * Listens on a ServerSocket and accepts one peer the first time either stream is requested, then
 * serves both streams from that peer. The accepted socket takes the server's timeout, so accept()
 * and later reads share one limit. closeChild() drops the peer so the next stream request accepts
 * a new one, and close() shuts both.
 */
package com.evvodex.extention.p2pfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerFileSocket implements FileSocket {

    protected ServerSocket serverSocket = null;
    protected Socket clientSocket = null;

    protected ServerFileSocket(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    public void setTimeout(int millis) throws IOException {
        serverSocket.setSoTimeout(millis);
        // An accepted socket keeps its own timeout, so it is updated here as well.
        if (clientSocket != null)
            clientSocket.setSoTimeout(millis);
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    protected void acceptClient() throws IOException {
        // Blocks for up to the server timeout; if that expires, the SocketTimeoutException
        // propagates and clientSocket stays null.
        clientSocket = serverSocket.accept();
        clientSocket.setSoTimeout(serverSocket.getSoTimeout());
    }

    public OutputStream getOutputStream() throws IOException {
        if (clientSocket == null) acceptClient();
        return clientSocket.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        if (clientSocket == null) acceptClient();
        return clientSocket.getInputStream();
    }

    public void closeChild() throws IOException {
        if (clientSocket != null) {
            clientSocket.close();
            clientSocket = null;
        }
    }

    public void close() throws IOException {
        closeChild();
        serverSocket.close();
    }
}
