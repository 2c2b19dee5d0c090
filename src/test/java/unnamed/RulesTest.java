/*
 * Checks the lookups and storage that the account jobs rest on: properties files, the account and
 * settings record stores, and NetworkThread.readReply on a hand-built reply stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the account jobs rest on. */
public class RulesTest extends Harness {

    @Test
    public void propertiesNeedTheCountLine() {
        // Values come back in file order. GameServer takes roles as ROLES[1 + role] and genders as
        // ROLES[0] and ROLES[3].
        assertArrayEquals(new String[]{"Female", "Swordsman", "Wizard", "Male"},
                PropertiesReader.getPropertyValues("/itnal_role.properties"));
        assertEquals("-7", PropertiesReader.getProperty("/pro.properties", "0RIGHT"));
        assertEquals(null, PropertiesReader.getProperty("/pro.properties", "MISSING"));
        assertArrayEquals(new String[]{"a", "b"}, PropertiesReader.getPropertyValues("/lf.properties"));
    }

    @Test
    public void recordStorageRoundTrips() throws Exception {
        // The second save replaces the first.
        RecordStorage.saveAccount("first001", "11111111");
        RecordStorage.saveAccount("second02", "22222222");
        assertArrayEquals(new String[]{"second02", "22222222"}, RecordStorage.loadAccount());
        try {
            // With DigiDB6 deleted, or absent, loadSettings falls back to "2", "2".
            RecordStore.deleteRecordStore("DigiDB6");
        } catch (Exception none) {
        }
        assertArrayEquals(new String[]{"2", "2"}, RecordStorage.loadSettings());
        RecordStorage.saveSettings("a", "b");
        RecordStorage.saveSettings("c", "d");
        assertArrayEquals(new String[]{"c", "d"}, RecordStorage.loadSettings());
    }

    @Test
    public void replyRecordsAreReadInOrder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record 4 holds the session, account and password, then one server: id 7, "Seven",
        // offline. Record 5 holds three slots, laid out as GameServer's slots writes them. Only
        // slot 2 is in use.
        out.writeShort(4);
        out.writeInt(4711);
        out.writeUTF("acc");
        out.writeUTF("pw");
        out.writeByte(1);
        out.writeShort(7);
        out.writeUTF("Seven");
        out.writeBoolean(false);
        out.writeShort(5);
        for (int i = 0; i < 3; i++) {
            out.writeBoolean(i == 2);
            out.writeInt(i);
            out.writeUTF("v" + i);
            out.writeUTF("e");
            out.writeByte(i);
            out.writeUTF("t");
            out.writeUTF("n");
        }
        NetworkThread.readReply(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(4711, Session.sessionId);
        // The account and password from record 4 end up where loadSettings reads them.
        assertArrayEquals(new String[]{"acc", "pw"}, RecordStorage.loadSettings());
        assertEquals("Seven", NetworkThread.serverNames[0]);
        assertFalse(NetworkThread.serverOnline[0]);
        assertTrue(Session.slotUsed[2]);
        assertEquals("v2", Session.slotValues[2]);
        try {
            // 99 is no reply code, so readReply throws.
            NetworkThread.readReply(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 99})));
            fail();
        } catch (IOException expected) {
        }
    }
}
