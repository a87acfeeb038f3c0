package com.evvodex.extention.p2pfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Receiving side only. send() always throws.
 */
public class FileReceiver2 extends AbstractP2PFile {

    static final String TEMP_SUFFIX = ".TF!";

    public FileReceiver2(FileSocket fileSocket, int timeout) throws IOException {
        super(fileSocket, timeout);
    }

    public boolean send(String filename, long filePosition) throws P2PFileException {
        throw new P2PFileException("This operation is not supported");
    }

    /**
     * Receive a file of the given total length into saveDir under the folder of filename. Bytes
     * land in name.TF! first; an existing partial file is resumed, so the sender must start at its
     * length. Exactly the missing bytes are read, so the socket can carry the next file.
     * 
     * @return true when the file is complete and renamed to its name
     */
    public boolean receive(String filename, long length, String saveDir) throws P2PFileException {
        cancelled = false;

        File file = new File(filename);
        File dir = (saveDir == null) ? file.getParentFile() : new File(file.getParentFile(), saveDir);
        if (dir != null) dir.mkdirs();
        File temp = new File(dir, file.getName() + TEMP_SUFFIX);
        long totalReceived = temp.length();

        BufferedOutputStream bos = null;
        try {
            InputStream in = socket.getInputStream();
            bos = new BufferedOutputStream(new FileOutputStream(temp, true), 2 * transferBufferSize);
            byte[] buf = new byte[transferBufferSize];
            int rn = 0;
            long lastReport = 0;

            while (totalReceived < length && !cancelled) {
                rn = in.read(buf, 0, (int) Math.min(buf.length, length - totalReceived));
                if (rn == -1) break;
                bos.write(buf, 0, rn);
                totalReceived += rn;
                lastReport += rn;
                if (monitor != null && lastReport > progressInterval) {
                    monitor.bytesTransferred(totalReceived);
                    lastReport = 0;
                }
            }
        } catch (IOException e) {
            throw new P2PFileException(e.getMessage());
        } finally {
            try {
                if (bos != null) bos.close();
            } catch (IOException e) {
                throw new P2PFileException("Caught exception closing file");
            }
        }

        if (monitor != null) monitor.bytesTransferred(totalReceived);
        if (totalReceived != length) return false;
        return temp.renameTo(new File(dir, file.getName()));
    }
}
