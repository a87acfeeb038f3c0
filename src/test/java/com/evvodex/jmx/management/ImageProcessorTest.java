/*
 * Starts the services fixture, asks its image listener over HTTP for a 200 by 150 picture of the
 * CpuMonitor bean with Basic credentials, and checks that the answer is a JPEG. The kernel is
 * halted in finally, so a failed assertion still stops it.
 */
package com.evvodex.jmx.management;

import static org.junit.Assert.assertEquals;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import org.junit.Test;

public class ImageProcessorTest {

    @Test
    public void agentAnswersAnImageRequestWithAJpeg() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ServicesFixture.imagePort
                    + "/image?mbean=CpuMonitor&width=200&height=150").openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("system:8888".getBytes("UTF-8")));
            assertEquals(200, c.getResponseCode());
            assertEquals("image/jpeg", c.getContentType());
            DataInputStream in = new DataInputStream(c.getInputStream());
            // Every JPEG stream opens with 0xFFD8, so this checks the body as well as the declared
            // content type.
            assertEquals(0xFFD8, in.readUnsignedShort());
            in.close();
        } finally {
            kernel.halt();
        }
    }
}
