package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Jobs that end the MIDlet; each ends it, so the MIDlet is started again in between. */
public class ExitTest extends Harness {

    static void awaitEnd() throws InterruptedException {
        waitFor(() -> MIDletBridge.getMIDletContext().isLauncher());
    }

    static void restart() throws InterruptedException {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "clientapp.NeoMIDlet"});
        waitFor(() -> !MIDletBridge.getMIDletContext().isLauncher() && AppState.screenId == 38);
    }

    @Test
    public void exitAndBackEndTheMidletFromTheStartMenu() throws Exception {
        AppState.setScreen((byte) 4);
        pick(4, 5);
        awaitEnd();
        restart();
        press(38, "OK");
        MenuScreen start = list(4);
        start.commandAction(start.backCommand, start);
        awaitEnd();
    }
}
