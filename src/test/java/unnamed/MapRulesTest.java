/*
 * Checks the map rules against a character placed on the first map by enterWorld before each job:
 * encounter types, camera clamping, wall blocking, delayed fight messages and the menu and
 * restriction handling. The fight job points the network thread at a local recorder, which reads
 * the request code after each message's session int, and restores the game server host afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules the map jobs rest on. */
public class MapRulesTest extends Harness {

    @Before
    public void enter() throws Exception {
        enterWorld();
    }

    @Test
    public void encounterTypesFollowClassesAndHostility() {
        // With target 999, the encounter type comes from the table alone.
        game.hero.targetId = 999;
        short[] types = {600, 601, 602, 603, 604, 605, 0};
        byte[] expected = {0, 0, 2, 2, 1, 2, 1};
        for (int i = 0; i < types.length; i++) {
            assertEquals(expected[i], game.getEncounterType(types[i]));
        }
        // For target 203, type 600 gives 0 until 203 becomes the hostile id, after which it gives
        // 2.
        game.hero.targetId = 203;
        assertEquals(0, game.getEncounterType((short) 600));
        game.hostileId = 203;
        assertEquals(2, game.getEncounterType((short) 600));
    }

    @Test
    public void theCameraStopsAtTheMapEdges() throws Exception {
        game.hero.col = 18;
        game.hero.row = 14;
        game.needRecenter = true;
        AppState.setScreen((byte) 12);
        assertFalse(game.followX);
        assertEquals(14, game.cameraX);
        // Worked example: with the camera stopped at 14, column 18 is drawn (5 + 18 - 14) * 16 =
        // 144 pixels across.
        assertEquals((5 + 18 - 14) * 16, game.hero.screenX);
        assertEquals(16 - 6 - 1, game.cameraY);
        game.hero.col = 9;
        game.hero.row = 7;
        game.needRecenter = true;
        AppState.setScreen((byte) 12);
        assertTrue(game.followX && game.followY);
        assertEquals(6 * 16, game.hero.screenY);
    }

    @Test
    public void wallsBlockUnlessASideIsOpen() throws Exception {
        // Tile [4][5] set to 2 blocks a step with key -4. The job then sets both [3][5] and [5][5]
        // to 2 and checks the hero stays in column 4. Clearing [5][5] lets the step through.
        game.tileMap[4][5] = 2;
        assertFalse(step(-4));
        game.tileMap[4][5] = 0;
        game.tileMap[3][5] = 2;
        game.tileMap[5][5] = 2;
        assertFalse(step(-4));
        assertEquals(4, game.hero.col);
        game.tileMap[5][5] = 0;
        assertTrue(step(-4));
    }

    @Test
    public void fightRoundsGoOutAfterTheirDelayAs123Or127() throws Exception {
        Vector codes = new Vector();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The recorder skips the session int and logs the arrival time and the request code. It
        // answers with an empty reply, so readReply applies nothing.
        recorder.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            DataInputStream in = new DataInputStream(body);
            in.readInt();
            codes.addElement(System.currentTimeMillis() + ":" + in.readShort());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        recorder.start();
        try {
            NetworkThread.setHost("127.0.0.1:" + recorder.getAddress().getPort());
            walk(-2, 2);
            key(-6);
            assertEquals(202, game.hero.targetId);
            key(-6);
            waitFor(() -> codes.size() == 1);
            assertTrue(codes.get(0).toString().endsWith(":123"));
            game.hostileId = 202;
            long start = System.currentTimeMillis();
            // After the first round (123), setting actionTimer to 1000 is expected to hold the
            // next round (127) back for at least 800 ms.
            game.actionTimer = 1000;
            waitFor(() -> codes.size() == 2);
            assertTrue(System.currentTimeMillis() - start >= 800);
            assertTrue(codes.get(1).toString().endsWith(":127"));
        } finally {
            game.resetHeroState();
            NetworkThread.setHost(AppState.serverHost);
            recorder.stop(0);
        }
    }

    @Test
    public void menusPickEntriesAndRestrictionsRefuseFights() throws Exception {
        key(49);
        key(-7);
        assertFalse(game.itemMenuOpen);
        assertEquals(12, AppState.screenId);
        walk(-4, 5);
        walk(-2, 3);
        key(-6);
        assertEquals(203, game.hero.targetId);
        // With restrictionLevel 1, attacking the target is refused with a log line, and the item
        // menu leaves fightState at 0. At level 0, the same keys start a fight with item 11.
        game.restrictionLevel = 1;
        key(-6);
        assertEquals("Players may not fight here", lastLog());
        key(49);
        key(48);
        assertEquals(0, game.fightState);
        game.restrictionLevel = 0;
        key(49);
        key(48);
        assertEquals(1, game.fightState);
        assertEquals(11, game.selectedItemId);
        game.resetHeroState();
    }

    @Test
    public void theChosenSlotIsEntered() throws Exception {
        // A character is created in slot 1 and entered, and the hero must carry that slot's name.
        AppState.setScreen((byte) 6);
        pick(6, 1);
        type(form(5), 0, "Kim");
        press(5, "OK");
        press(7, "OK");
        pick(6, 1);
        pick(10, 0);
        on(12);
        assertEquals("Kim", game.hero.name);
    }
}
