/*
 * Builds a small config file on disk and checks that ConfigTableProvider turns its server demons,
 * JNDI aliases, queue definitions and topic definitions into string tables. Each row's missing
 * fields are filled from the default section that matches it.
 */
package com.evvodex.admin.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvodex.ServicesFixture;
import java.io.File;
import org.junit.Test;

public class ConfigTableProviderTest {

    @Test
    public void tablesComeFromTheFileWithTheirDefaults() throws Exception {
        File file = ServicesFixture.tempFile(
                "<config><server><default><sockettype>jmps</sockettype></default><demons>"
                + "<main><port>1111</port></main>"
                + "<ssl><bindaddress>10.0.0.1</bindaddress><port>1112</port><sockettype>jmp</sockettype></ssl>"
                + "</demons></server><jndi><alias><cf><ref>main</ref></cf></alias></jndi>"
                + "<queues><default><cachesize>20</cachesize></default><queuedef>"
                + "<q1/><q2><cachesize>5</cachesize><maxmessages>9</maxmessages><mode>persistent</mode></q2>"
                + "</queuedef></queues><topics><topicdef><t1/></topicdef></topics></config>");
        ConfigTableProvider provider = new ConfigTableProvider(file.getPath());
        String[][] demons = provider.getDemonTable();
        // The main demon names neither a bindaddress nor a sockettype, so its row gets localhost
        // and the server default jmps. The ssl demon keeps its own values, so defaults apply field
        // by field rather than to whole rows.
        assertArrayEquals(new String[] {"main", "localhost", "1111", "jmps"}, demons[0]);
        assertArrayEquals(new String[] {"ssl", "10.0.0.1", "1112", "jmp"}, demons[1]);
        assertArrayEquals(new String[][] {{"cf", "main"}}, provider.getJndiTable());
        String[][] queues = provider.getQueueTable();
        // The q1 element is empty, so cachesize 20 comes from the queues default. The -1 and
        // no_change are what the provider gives when neither the queue nor the default sets
        // maxmessages or mode.
        assertArrayEquals(new String[] {"q1", "20", "-1", "no_change"}, queues[0]);
        assertArrayEquals(new String[] {"q2", "5", "9", "persistent"}, queues[1]);
        assertArrayEquals(new String[][] {{"t1"}}, provider.getTopicTable());
        // A config value is addressed by its element path, with the names joined by #.
        assertEquals("20", provider.getConfigValue("queues#default#cachesize"));
    }
}
