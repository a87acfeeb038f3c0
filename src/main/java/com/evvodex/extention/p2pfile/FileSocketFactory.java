package com.evvodex.extention.p2pfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FileSocketFactory {

    /** Listens on a free port; the peer connects to getLocalPort(). */
    public static FileSocket createFileSocketPASV() throws IOException {
        return new ServerFileSocket(new ServerSocket(0));
    }

    /** The same on the address given only. */
    public static FileSocket createFileSocketPASV(InetAddress address) throws IOException {
        return new ServerFileSocket(new ServerSocket(0, 50, address));
    }

    public static FileSocket createFileSocketActive(String host, int port) throws IOException {
        return new ClientFileSocket(new Socket(host, port));
    }
}
