/*
 * Shared driver for the UI jobs. The @BeforeClass boot runs once per JVM: it starts GameServer on
 * a free port, gives its address to the MIDlet through a system property, and starts the MIDlet in
 * a headless emulator. Later jobs move through screens with setScreen and then pick, press,
 * command and type. Each of these waits through on until the screen id, the shown Displayable and
 * an idle network all agree. seen and seenId remember the last screen on returned, so press and
 * command can act on it without waiting for a fresh one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/**
 * Starts the server stand-in on a free loopback port and the MIDlet in MicroEmulator's headless
 * device, once per test JVM, and drives the screens as a player does.
 */
public abstract class Harness {

    static HttpServer server;
    static int port;
    static GameScreen game;
    static byte firstScreen;
    /**
     * Incremented on every register. The first account is u1000000, the next u1000001, so names
     * never repeat within a JVM.
     */
    static int account = 1000000;
    static Displayable seen;
    static int seenId;

    @BeforeClass
    public static void boot() throws Exception {
        // A set game means an earlier class in this JVM already booted everything.
        if (game != null) {
            return;
        }
        // Port 0 asks the system for any free port, which is then read back.
        server = GameServer.start(0);
        port = server.getAddress().getPort();
        System.setProperty("server", "127.0.0.1:" + port);
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "clientapp.NeoMIDlet"});
        // The first screen is 38 when the welcome is shown, and 4 otherwise.
        waitFor(() -> AppState.screenId == 38 || AppState.screenId == 4);
        firstScreen = AppState.screenId;
        game = AppState.gameView;
        on(firstScreen);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait gives up after 20 seconds. The failure message shows the screen id, the busy
        // flag and what is displayed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on " + AppState.screenId + " busy " + NetworkThread.busy + " " + AppState.display.getCurrent() + " " + AppState.currentList, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until screen id is shown anew and no request is in flight, and returns it. */
    static Displayable on(int id) throws InterruptedException {
        Displayable[] shown = new Displayable[1];
        BooleanSupplier shows = () -> {
            shown[0] = AppState.display.getCurrent();
            // Forms (kind 2) must be a RegistrationForm other than the last one seen, since forms
            // are rebuilt on each visit. Lists (kind 1) must be the current list, and any other
            // kind is the game canvas.
            return AppState.screenId == id && !NetworkThread.busy && (AppState.screenKind == 2
                    ? shown[0] instanceof RegistrationForm && shown[0] != seen
                    : shown[0] == (AppState.screenKind == 1 ? AppState.currentList : game));
        };
        // Checked twice, as setScreen changes the screen id and kind one after the other.
        waitFor(shows);
        Thread.sleep(30);
        waitFor(shows);
        seen = shown[0];
        seenId = id;
        return seen;
    }

    static MenuScreen list(int id) throws InterruptedException {
        return (MenuScreen) on(id);
    }

    static RegistrationForm form(int id) throws InterruptedException {
        return (RegistrationForm) on(id);
    }

    /** Picks row of the list shown as screen id and presses OK. */
    static void pick(int id, int row) throws InterruptedException {
        MenuScreen list = list(id);
        list.setSelectedIndex(row, true);
        list.commandAction(list.okCommand, list);
    }

    static void press(int id, String label) throws InterruptedException {
        // Reuses the last screen when it is still displayed under the same id, and otherwise waits
        // for it. The Command built here carries only the label the screen reacts to.
        Displayable shown = seenId == id && AppState.display.getCurrent() == seen ? seen : on(id);
        ((javax.microedition.lcdui.CommandListener) shown).commandAction(new Command(label, Command.OK, 1), shown);
    }

    /** Presses the list's own command with this label, on the list shown as screen id. */
    static void command(int id, String label) throws Exception {
        MenuScreen list = seenId == id && AppState.display.getCurrent() == seen ? (MenuScreen) seen : list(id);
        // Reads the list's own commands by reflection through the non-public getCommands, so the
        // exact Command object is passed back.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(list)) {
            if (((Command) command).getLabel().equals(label)) {
                list.commandAction((Command) command, list);
                return;
            }
        }
        fail("no command " + label + " on list " + id);
    }

    static void type(Form form, int item, String text) {
        try {
            ((TextField) form.get(item)).setString(text);
        } catch (NullPointerException repaintRace) {
            // MicroEmulator's paint queue can fail on a repaint from another thread; the text is set.
        }
        // Checks that the text was set even when the repaint failed.
        assertEquals(text, ((TextField) form.get(item)).getString());
    }

    /** Registers a new account from the start menu and returns its name; ends on the server list. */
    static String register() throws InterruptedException {
        AppState.setScreen((byte) 4);
        pick(4, 2);
        String name = "u" + (account++);
        RegistrationForm form = form(1);
        type(form, 0, name);
        type(form, 1, "12345678");
        press(1, "OK");
        on(-1);
        return name;
    }

    /** Enters the first map with a fresh character, as from the slot view; ends on the map. */
    static void enterWorld() throws InterruptedException {
        // An existing slot 0 is reused. Otherwise a new account and a character named Hero are
        // created first.
        if (!Session.slotUsed[0]) {
            register();
            pick(-1, 0);
            pick(6, 0);
            type(form(5), 0, "Hero");
            press(5, "OK");
            press(7, "OK");
            list(6);
        }
        // Clears the menu selection and the hero's target, menus, hostile and portal flags, so
        // each job starts on the map from the same state.
        MenuScreen.selectedMenuItem = 0;
        AppState.setScreen((byte) 10);
        pick(10, 0);
        on(12);
        game.resetHeroState();
        game.itemMenuOpen = false;
        game.skillMenuOpen = false;
        game.hostileId = 0;
        game.onPortal = false;
    }

    static void key(int code) {
        game.keyPressed(code);
        game.keyReleased(code);
    }

    /** One step with the given key; returns whether the hero moved. */
    static boolean step(int code) throws InterruptedException {
        // A key counts as a step only if the position changed and the hero's state is between 502
        // and 505 within 1.5 seconds. Otherwise step reports the hero as blocked.
        int col = game.hero.col;
        int row = game.hero.row;
        key(code);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            if ((game.hero.col != col || game.hero.row != row) && game.hero.state >= 502 && game.hero.state <= 505) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void walk(int code, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            assertTrue("blocked", step(code));
        }
    }

    static String lastLog() {
        // Returns the newest log line, or null while the log is empty.
        return game.logCount == 0 ? null : game.logLines[game.logCount - 1];
    }
}
