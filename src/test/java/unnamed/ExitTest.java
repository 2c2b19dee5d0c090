/*
 * Covers the ways the MIDlet ends: exit and back on the start menu, and exit through the in-game
 * system menu. The @Before method starts a fresh MIDlet whenever the previous job ended it, then
 * clears the welcome screen.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Jobs that end the MIDlet; each ends it, so the MIDlet is started again in between. */
public class ExitTest extends Harness {

    static void awaitEnd() throws InterruptedException {
        // The MIDlet context reports isLauncher once the MIDlet has ended.
        waitFor(() -> MIDletBridge.getMIDletContext().isLauncher());
    }

    /** Starts the MIDlet again when an earlier test ended it. */
    @Before
    public void restart() throws InterruptedException {
        if (MIDletBridge.getMIDletContext().isLauncher()) {
            // Cleared so the new instance shows the welcome screen (38), which the wait below
            // expects. game is taken again because the new instance has its own view.
            SplashScreen.finished = false;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "clientapp.NeoMIDlet"});
            waitFor(() -> !MIDletBridge.getMIDletContext().isLauncher() && AppState.screenId == 38);
            game = AppState.gameView;
            press(38, "OK");
        }
    }

    @Test
    public void exitAndBackEndTheMidletFromTheStartMenu() throws Exception {
        AppState.setScreen((byte) 4);
        pick(4, 5);
        awaitEnd();
        restart();
        MenuScreen start = list(4);
        start.commandAction(start.backCommand, start);
        awaitEnd();
    }

    @Test
    public void exitFromTheSystemMenuShowsTheExitScreenThenEnds() throws Exception {
        Vector requests = new Vector();
        Message.addListener((level, title, text, error) -> requests.addElement(text));
        // Marking slot 0 unused makes enterWorld register a new account and create a character.
        Session.slotUsed[0] = false;
        enterWorld();
        key(-7);
        pick(13, 6);
        pick(64, 2);
        on(8);
        assertTrue(game.splashShowing);
        long start = System.currentTimeMillis();
        awaitEnd();
        // The exit screen must stay up for more than two seconds before the MIDlet ends. The
        // listener then has to see a platform request.
        assertTrue(System.currentTimeMillis() - start > 2000);
        waitFor(() -> requests.toString().contains("portal.example"));
    }
}
