/*
 * Gives the transfer classes one connection to read and write file data, whichever end opened it.
 */
package com.evvodex.extention.p2pfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileSocket {

    void setTimeout(int millis) throws IOException;

    /**
     * For a listening socket, the port the peer must connect to.
     */
    int getLocalPort();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    void close() throws IOException;
}
