/*
 * Streams a local file to the remote side of a FileSocket, starting from a given byte offset, and
 * reports progress to the bound monitor. The file is read through a buffered stream in chunks of
 * transferBufferSize and written to a buffered socket stream sized at twice that. At the end the
 * socket stream is flushed but not closed, so the same object can send another file before
 * close(). Receiving is rejected.
 */
package com.evvodex.extention.p2pfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSender2 extends AbstractP2PFile {

    /**
     * Based on a FileSocket, a file need to know how to handle them to
     * communicate. Calle need to supply the socket.
     * 
     * @param fileSocket
     *            A FileSocket, it determines communication way
     * @throws IOException
     */
    public FileSender2(FileSocket fileSocket) throws IOException {
        super(fileSocket);
    }

    public FileSender2(FileSocket fileSocket, int timeout) throws IOException {
        super(fileSocket, timeout);
    }

    /**
     * send a file
     * 
     * @param filename
     *            name of the file to be sent
     * @throws P2PFileException
     * @return true means send file completed successfully
     */
    public boolean send(String filename, long filePosition) throws P2PFileException {

        // Reset so that a cancel() left over from an earlier send does not stop this one; a
        // cancel() during the loop stops it after the current read.
        cancelled = false;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            throw new P2PFileException("can not open file: " + filename);
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File file = new File(filename);
        long fileLength = file.length();
        // Starts at the offset so the final comparison with the file length counts the skipped
        // bytes as sent; e.g. a 100000 byte file sent from position 40000 returns true once 60000
        // more bytes are written.
        long totalSent = filePosition;
        try {
            bis = new BufferedInputStream(fis);
            bos = new BufferedOutputStream(socket.getOutputStream(), 2 * transferBufferSize);

            if (filePosition > 0) bis.skip(filePosition);

            byte[] buf = new byte[transferBufferSize];
            int rn = 0;
            long lastReport = 0;

            while ((rn = bis.read(buf)) != -1) {
                if (cancelled) break;
                bos.write(buf, 0, rn);
                totalSent += rn;
                lastReport += rn;
                // lastReport counts bytes since the last callback, and the test is strictly
                // greater; with the default 64 KiB interval and 16 KiB reads that fill the buffer,
                // the callback fires on the fifth chunk (81920 > 65536), not the fourth.
                if (monitor != null && lastReport > progressInterval) {
                    monitor.bytesTransferred(totalSent);
                    lastReport = 0;
                }
            }
        } catch (IOException e) {
            throw new P2PFileException(e.getMessage());
        } finally {
            try {
                if (bis != null) bis.close();
                // Flushing pushes out bytes still held in the buffered socket stream, which stays
                // open for later sends.
                if (bos != null) bos.flush();
            } catch (IOException e) {
                throw new P2PFileException("Caught exception closing file");
            }
        }

        // A final callback reports the total even when the interval was never reached.
        if (monitor != null) monitor.bytesTransferred(totalSent);
        // False when the loop ended before the whole file was written, e.g. after cancel().
        if (fileLength == totalSent) return true;
        return false;
    }

    public boolean receive(String filename, long filePosition, String saveDir) throws P2PFileException {
        throw new P2PFileException("This operation is not supported");
    }
}
