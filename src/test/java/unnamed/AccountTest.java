/*
 * Drives the account screens end to end through the Harness helpers: the welcome screen, help and
 * about, registration checks, login, quick login from stored settings, the server list, slot
 * creation, viewing and deletion, and a stopped server. Each job starts from the start menu
 * (screen 4), and most call register to get a fresh account.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import server.GameServer;

/** The account jobs, run as a player runs them against the server stand-in. */
public class AccountTest extends Harness {

    @Test
    public void startShowsTheWelcomeOnceThenTheStartMenu() throws Exception {
        // The welcome screen (38) is shown on the first boot of the JVM.
        assertEquals(38, firstScreen);
        AppState.setScreen((byte) 38);
        press(38, "OK");
        on(4);
        // With finished cleared, screen 0 leads straight to the start menu instead of the welcome
        // screen.
        SplashScreen.finished = false;
        AppState.setScreen((byte) 0);
        on(4);
    }

    @Test
    public void helpAndAboutLeadBackToTheStartMenu() throws Exception {
        AppState.setScreen((byte) 4);
        pick(4, 3);
        assertEquals("Help", form(-2).getTitle());
        press(-2, "Back");
        pick(4, 4);
        assertEquals("About", form(37).getTitle());
        press(37, "Back");
        on(4);
    }

    @Test
    public void registerChecksLengthsAndRefusesATakenAccount() throws Exception {
        String name = register();
        AppState.setScreen((byte) 4);
        pick(4, 2);
        RegistrationForm form = form(1);
        type(form, 0, "short01");
        press(1, "OK");
        assertEquals("The account must have 8 characters", ((StringItem) form.get(2)).getLabel());
        type(form, 0, name);
        type(form, 1, "1234567");
        press(1, "OK");
        assertEquals("The password must have 8 digits", ((StringItem) form.get(2)).getLabel());
        // Both length errors stay on form 1 with nothing sent, so no request is busy.
        assertEquals(1, AppState.screenId);
        assertFalse(NetworkThread.busy);
        type(form, 1, "12345678");
        press(1, "OK");
        // The name was registered a moment ago, so the server refuses it and the refusal appears
        // on screen 9.
        assertEquals("The account " + name + " is taken.", ((StringItem) form(9).get(0)).getText());
        press(9, "Back");
        on(4);
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        String name = register();
        login(name, "12345678");
        on(-1);
        login(name, "87654321");
        assertEquals("Wrong account or password.", ((StringItem) form(9).get(0)).getText());
    }

    private static void login(String name, String password) throws Exception {
        AppState.setScreen((byte) 4);
        pick(4, 1);
        RegistrationForm form = form(2);
        type(form, 0, name);
        type(form, 1, password);
        press(2, "OK");
    }

    @Test
    public void quickLoginUsesTheStoredSettings() throws Exception {
        try {
            // Removing the record store makes the first quick login end on an alert. After
            // register, the second quick login reaches the server list.
            RecordStore.deleteRecordStore("DigiDB6");
        } catch (Exception none) {
        }
        AppState.setScreen((byte) 4);
        pick(4, 0);
        waitFor(() -> AppState.display.getCurrent() instanceof Alert);
        register();
        AppState.setScreen((byte) 4);
        pick(4, 0);
        on(-1);
    }

    @Test
    public void onlyTheOnlineServerOpensTheSlots() throws Exception {
        register();
        MenuScreen servers = list(-1);
        // Row 1 is an offline server. The pause gives a request time to appear, and the asserts
        // confirm that none was sent and the list stays shown.
        pick(-1, 1);
        Thread.sleep(300);
        assertEquals(-1, AppState.screenId);
        assertFalse(NetworkThread.busy);
        assertTrue(AppState.display.getCurrent() == servers);
        pick(-1, 0);
        on(6);
    }

    @Test
    public void slotsCreateViewAndDelete() throws Exception {
        register();
        pick(-1, 0);
        pick(6, 0);
        RegistrationForm form = form(5);
        type(form, 0, "Ann");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // The first creation is backed out of on screens 7 and 5. The slot is only filled after
        // the second confirmation, with option 1 chosen on screen 7.
        press(5, "OK");
        press(7, "Back");
        press(5, "Back");
        pick(6, 0);
        form = form(5);
        type(form, 0, "Ann");
        press(5, "OK");
        ((ChoiceGroup) form(7).get(1)).setSelectedIndex(1, true);
        press(7, "OK");
        assertEquals("Ann", list(6).getString(0));
        pick(6, 0);
        MenuScreen view = list(10);
        assertEquals(5, view.size());
        assertEquals("Name: Ann", view.getString(0));
        assertEquals("Gender: Female", view.getString(1));
        assertEquals("Class: Swordsman", view.getString(4));
        view.commandAction(view.backCommand, view);
        MenuScreen slots = list(6);
        slots.setSelectedIndex(0, true);
        // The list's exit command opens the delete confirmation (screen 11). Back keeps the slot,
        // and OK then empties it.
        slots.commandAction(slots.exitCommand, slots);
        press(11, "Back");
        slots = list(6);
        slots.setSelectedIndex(0, true);
        slots.commandAction(slots.exitCommand, slots);
        press(11, "OK");
        assertEquals("(empty)", list(6).getString(0));
        slots = list(6);
        slots.commandAction(slots.backCommand, slots);
        on(4);
    }

    @Test
    public void aStoppedServerLeadsToTheTimeoutMessage() throws Exception {
        server.stop(0);
        try {
            AppState.setScreen((byte) 4);
            pick(4, 2);
            RegistrationForm form = form(1);
            type(form, 0, "nobody01");
            type(form, 1, "12345678");
            press(1, "OK");
            // With the server stopped, the request stays on the wait screen (8) until splashTimer
            // is set. The timeout message on screen 9 is expected after that.
            on(8);
            game.splashTimer = 340;
            assertEquals("Connection timed out", ((StringItem) form(9).get(0)).getText());
            game.clearMessages();
            AppState.setScreen((byte) 9);
            press(9, "Back");
            on(4);
        } finally {
            // The server restarts on the same port, so the address given to the MIDlet at boot
            // still reaches it in later jobs.
            server = GameServer.start(port);
        }
    }
}
