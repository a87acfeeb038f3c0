/*
 * Checks the record lifecycle of FileDatabase against an in-memory HSQLDB. A record inserted as
 * not finished stays out of its receiver's listing until markFinished, and the boolean argument of
 * queryFiles changes which records a name matches.
 */
package com.evvodex.extention.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.Test;

public class FileDatabaseTest {

    /** The real SQL over a private in-memory HSQLDB instead of the file store in the working directory. */
    private static FileDatabase memoryDatabase(final String name) throws Exception {
        // Only openConnection is overridden. Each distinct name gives a separate in-memory
        // database, opened with the connectionProperties that FileDatabase holds.
        return new FileDatabase(null) {
            Connection openConnection() throws SQLException {
                return DriverManager.getConnection("jdbc:hsqldb:mem:" + name, connectionProperties);
            }
        };
    }

    @Test
    public void uploadedFileIsListedForItsReceiverOnlyOnceFinished() throws Exception {
        FileDatabase db = memoryDatabase("roundtrip");
        int id = db.insertRecord(new FileRecord("alice", "a.txt", 42L, "dir1",
                "bob", "incoming/alice_bob_a.txt", Service.FILE_NOT_FINISHED));
        // bob is the receiver, but the record is still FILE_NOT_FINISHED, so his listing is empty.
        assertTrue(db.queryFiles("bob", true).isEmpty());

        db.markFinished(id);

        List list = db.queryFiles("bob", true);
        assertEquals(1, list.size());
        FileRecord record = (FileRecord) list.get(0);
        assertEquals(id, record.getId());
        assertEquals("alice", record.getSender());
        assertEquals("a.txt", record.getFileName());
        assertEquals(42L, record.getFileLength());
        assertEquals("dir1", record.getFilePath());
        assertEquals("incoming/alice_bob_a.txt", record.getStorePath());
        // For alice, the sender, the listing is empty with true and holds the one record with
        // false.
        assertTrue(db.queryFiles("alice", true).isEmpty());
        assertEquals(1, db.queryFiles("alice", false).size());
    }
}
