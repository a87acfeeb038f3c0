package com.evvodex.jmx.management;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import mx4j.tools.adaptor.http.HttpAdaptor;

import org.junit.Test;

public class ImageProcessorTest {

    @Test
    public void adaptorAnswersAnImageRequestWithAJpeg() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpAdaptor adaptor = new HttpAdaptor(port, "127.0.0.1");
        adaptor.setProcessor(new ImageProcessor());
        adaptor.addCommandProcessor("image", new ImageCommandProcessor());
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(adaptor, new ObjectName("jmxagent:name=ImageAdaptor"));
        adaptor.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/image?mbean=CpuMonitor&width=200&height=150").openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("image/jpeg", c.getContentType());
            DataInputStream in = new DataInputStream(c.getInputStream());
            assertEquals(0xFFD8, in.readUnsignedShort());
            in.close();
        } finally {
            adaptor.stop();
        }
    }
}
