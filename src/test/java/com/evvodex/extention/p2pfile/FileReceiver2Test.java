package com.evvodex.extention.p2pfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReceiver2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private P2PFile sender;
    private P2PFile receiver;

    private void connect() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 1 is enough, since only the
        // receiver connects.
        FileSocket pasv = new ServerFileSocket(new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")));
        sender = P2PFileFactory.createFileSender(pasv, 10000);
        receiver = P2PFileFactory.createFileReceiver(
                FileSocketFactory.createFileSocketActive("127.0.0.1", pasv.getLocalPort()), 10000);
    }

    private File source(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(data);
        File f = new File(tmp.newFolder(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Sends the files in order on another thread; the results land in ok. */
    private Thread sendAll(final boolean[] ok, final long offset, final File... files) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Every file is sent with the same offset. A P2PFileException ends the loop,
                    // which leaves the later entries of ok false.
                    for (int i = 0; i < files.length; i++)
                        ok[i] = sender.send(files[i].getPath(), offset);
                } catch (P2PFileException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        return t;
    }

    @Test(timeout = 30000)
    public void twoFilesOverOneSocketArriveWhole() throws Exception {
        File a = source("a.bin", 200000);
        File b = source("b.bin", 70001);
        File out = tmp.newFolder();
        connect();
        boolean[] sent = new boolean[2];
        Thread t = sendAll(sent, 0, a, b);

        // Both files share one socket, so they must be received in the order sendAll sends them.
        // The d1 argument puts them under out/d1 rather than at the given path.
        assertTrue(receiver.receive(new File(out, "a.bin").getPath(), a.length(), "d1"));
        assertTrue(receiver.receive(new File(out, "b.bin").getPath(), b.length(), "d1"));
        t.join();
        receiver.close();
        sender.close();

        assertTrue(sent[0] && sent[1]);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(out, "d1/a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(out, "d1/b.bin").toPath()));
        // No file with the .TF! suffix is left after a complete transfer.
        assertFalse(new File(out, "d1/b.bin.TF!").exists());
    }

    @Test(timeout = 30000)
    public void resumesFromPartialFile() throws Exception {
        File a = source("a.bin", 150000);
        byte[] data = Files.readAllBytes(a.toPath());
        File out = tmp.newFolder();
        // The first 60000 of 150000 bytes are already on disk under a.bin.TF!. The sender starts
        // at that offset, so only 90000 bytes cross the socket.
        int partial = 60000;
        FileOutputStream fos = new FileOutputStream(new File(out, "a.bin.TF!"));
        fos.write(data, 0, partial);
        fos.close();
        connect();
        final long[] last = new long[1];
        receiver.setMonitor(new ProgressMonitor() {
            public void bytesTransferred(long totalSoFar) {
                last[0] = totalSoFar;
            }
        });
        boolean[] sent = new boolean[1];
        Thread t = sendAll(sent, partial, a);

        // With null as the directory argument, the file is written at the given path itself,
        // out/a.bin.
        assertTrue(receiver.receive(new File(out, "a.bin").getPath(), data.length, null));
        t.join();
        receiver.close();
        sender.close();

        assertTrue(sent[0]);
        // The monitor's last value is the full 150000, which counts the bytes already on disk and
        // not only the 90000 sent.
        assertEquals(data.length, last[0]);
        assertArrayEquals(data, Files.readAllBytes(new File(out, "a.bin").toPath()));
        assertFalse(new File(out, "a.bin.TF!").exists());
    }
}
