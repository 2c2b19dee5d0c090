/*
 * Walks the client through NPC dialogs, the main menu's services, character lists and settings,
 * the friends form and trade, and checks the screens and log lines that GameServer's replies
 * produce. Each test starts in the world at (4, 4) and moves with MapTest.walkTo. mainMenu,
 * awaitLog, seeList33 and previousOnPageOne are steps the tests share. Sent SMS texts are caught
 * from System.out, and dial requests are caught in requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Dialogs, menus, services, friends and trade, played against the server stand-in. */
public class MenusTest extends Harness {

    /**
     * Static and never cleared, so a contains check can also match a request made by an earlier
     * test.
     */
    static Vector requests = new Vector();

    static {
        // The headless phone reports each platformRequest (call, portal) as a message.
        Message.addListener((level, title, text, error) -> requests.addElement(text));
    }

    @Before
    public void enter() throws Exception {
        enterWorld();
    }

    /**
     * Needs no target to be set: with one, the first -7 only drops it.
     */
    static void mainMenu(int row) throws InterruptedException {
        key(-7);
        pick(13, row);
    }

    static void awaitLog(String text) throws InterruptedException {
        waitFor(() -> text.equals(lastLog()));
    }

    /** Opens and leaves a list 33, which leaves its option rows and menu flag set. */
    static void seeList33() throws Exception {
        // Main menu row 2, then row 3 of list 60, shows list 1 from GameServer's request 141.
        mainMenu(2);
        pick(60, 3);
        command(33, "Back");
        on(12);
    }

    /** Presses Previous on page 1 of the list shown as screen id: it stays and sends nothing. */
    static void previousOnPageOne(int id) throws Exception {
        String log = lastLog();
        MenuScreen list = list(id);
        command(id, "Previous page");
        // GameServer waits 20 ms before answering, so after 200 ms any request would have changed
        // the screen or the log.
        Thread.sleep(200);
        assertEquals(id, AppState.screenId);
        assertSame(list, AppState.display.getCurrent());
        assertEquals(log, lastLog());
    }

    @Test
    public void npcDialogsTakeTheirAnswersBack() throws Exception {
        // GameServer picks Sage's dialog kind from a talk counter per account, modulo 5. These
        // five talks therefore meet, in order: list 32, list 33 with commands, input form 34, text
        // form 30 and form 31. This holds only while the counter starts at 0.
        MapTest.walkTo(6, 4);
        key(-6);
        key(-6);
        pick(32, 1);
        awaitLog("You answer: 1");
        key(-6);
        // The answer is row#command: row 2, then Thank, which is command 1.
        list(33).setSelectedIndex(2, true);
        command(33, "Thank");
        awaitLog("You answer: 2#1");
        key(-6);
        RegistrationForm input = form(34);
        assertEquals(30, ((TextField) input.get(0)).getMaxSize());
        // An empty answer is not sent: the form stays up until text is typed.
        press(34, "OK");
        assertEquals(34, AppState.screenId);
        type(input, 0, "hey");
        press(34, "OK");
        awaitLog("You answer: hey");
        key(-6);
        assertEquals("Sage says: welcome, traveller.", ((StringItem) form(30).get(0)).getText());
        press(30, "Back");
        key(-6);
        // Form 31's only row, "Yes", is answered as 0.
        press(31, "OK");
        awaitLog("You answer: 0");
        on(12);
        // -7 drops Sage. (17, 7) is just right of the Post office at (16, 7).
        key(-7);
        MapTest.walkTo(17, 7);
        key(-6);
        assertEquals("Post office", game.hero.text);
        // The Post office is always kind 0 and does not advance the talk counter. Its row 0 goes
        // on to the mail form 35.
        key(-6);
        pick(32, 0);
        RegistrationForm post = form(35);
        type(post, 0, "Mia");
        type(post, 1, "hello");
        press(35, "OK");
        // Recipient and text are joined with "#@@#".
        awaitLog("You answer: Mia#@@#hello");
    }

    @Test
    public void servicesSendTextsDialAndShowTitleAndBody() throws Exception {
        // The list-33 leftovers are in place, so the services list must come out right despite
        // them.
        seeList33();
        mainMenu(0);
        // Row 0 of list 14 sends request 180 with sub 0. Row 0 of the list is its title, and rows
        // 1 to 3 are the services.
        pick(14, 0);
        MenuScreen services = list(15);
        assertEquals("Our services", services.getString(0));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The SMS connection prints each send, so System.out is captured here and restored in
        // finally, even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            // Daily tip (level 1) sends TIP to 10661, and Weather (level 2) sends WEATHER to
            // 10662, even though GameServer gives their two strings in opposite order. Hotline
            // (level 3) dials 10663. The client adds +86 to the numbers.
            for (int row = 1; row <= 3; row++) {
                services.setSelectedIndex(row, true);
                services.commandAction(services.detailCommand, services);
            }
            // A direct call with byte 1 also prints its text, and it returns -100.
            assertEquals(-100, SmsSender.sendSms("10664", "BIN", (byte) 1));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SMS to +8610661: TIP"));
        assertTrue(printed.toString().contains("SMS to +8610662: WEATHER"));
        assertTrue(printed.toString().contains("SMS to +8610664: BIN"));
        // The dial request arrives through the Message listener some time later, hence waitFor.
        waitFor(() -> requests.toString().contains("tel:10663"));
        services.setSelectedIndex(2, true);
        // editCommand shows the service's title in form 16, and deleteCommand shows its body in
        // form 17.
        services.commandAction(services.editCommand, services);
        assertEquals("Weather", ((StringItem) form(16).get(0)).getText());
        press(16, "Back");
        services = list(15);
        services.setSelectedIndex(2, true);
        services.commandAction(services.deleteCommand, services);
        assertEquals("The weather by SMS.", ((StringItem) form(17).get(0)).getText());
        press(17, "Back");
        services = list(15);
        services.commandAction(services.backCommand, services);
        list(14);
        // Any sub other than 0 gets GameServer's plain text dialog in form 30.
        pick(14, 2);
        assertEquals("Nothing to see here yet.", ((StringItem) form(30).get(0)).getText());
    }

    @Test
    public void characterListsPageDetailUseAndAssignKeys() throws Exception {
        mainMenu(2);
        pick(60, 0);
        assertTrue(((StringItem) form(30).get(0)).getText().startsWith("Hero: level 1"));
        press(30, "Back");
        mainMenu(4);
        // Of the lists from request 141, GameServer gives paging commands only to category 10.
        pick(62, 1);
        assertEquals("List 10, page 1", list(33).getTitle());
        previousOnPageOne(33);
        command(33, "Next page");
        assertEquals("List 10, page 2", list(33).getTitle());
        assertEquals(2, game.page);
        // Row 0 of page 2 is entry (2 - 1) * 3 + 0 + 1 = 4. Its detail is GameServer's "About "
        // plus the row in lower case.
        command(33, "Details");
        assertEquals("About entry 4 of list 10.", ((StringItem) form(30).get(0)).getText());
        press(30, "Back");
        mainMenu(2);
        pick(60, 3);
        assertEquals("List 1, page 1", list(33).getTitle());
        // List 1 has no paging. Use sends request 142, and GameServer echoes its four bytes.
        command(33, "Use");
        awaitLog("You use entry 1/1/0/1");
        mainMenu(2);
        pick(60, 3);
        command(33, "Assign key");
        RegistrationForm keys = form(34);
        // The key field takes one character. "-" is refused with this title, and nothing is sent.
        assertEquals(1, ((TextField) keys.get(0)).getMaxSize());
        type(keys, 0, "-");
        press(34, "OK");
        assertEquals("Press 0-9, * or #", keys.getTitle());
        mainMenu(2);
        pick(60, 3);
        command(33, "Assign key");
        type(form(34), 0, "7");
        press(34, "OK");
        // Request 143 echoes three bytes, and the typed 7 comes back second.
        awaitLog("Key 1/7 set for entry 0");
    }

    @Test
    public void theOtherMainMenusReachTheirScreens() throws Exception {
        mainMenu(3);
        // Main menu row 3 shows an option dialog, so picking row 1 is answered by request 130 in
        // mode 2.
        pick(32, 1);
        awaitLog("Option 2: row 1");
        mainMenu(4);
        pick(62, 2);
        assertTrue(((StringItem) form(30).get(0)).getText().startsWith("Hero: level 1"));
        press(30, "Back");
        mainMenu(4);
        pick(62, 3);
        list(40);
        AppState.setScreen((byte) 12);
        mainMenu(5);
        pick(63, 0);
        assertEquals("List 7, page 1", list(33).getTitle());
        AppState.setScreen((byte) 12);
        mainMenu(5);
        pick(63, 1);
        form(30);
        press(30, "Back");
        // Row 0 of list 64 is the scroll-speed form 36, and its Back returns to list 64.
        mainMenu(6);
        pick(64, 0);
        press(36, "Back");
        pick(64, 1);
        RegistrationForm settings = form(44);
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
        ((ChoiceGroup) settings.get(2)).setSelectedIndex(1, true);
        // Choices 0, 1 and 1 send 6 = 2 + 4, so bit 0 is clear, as settingBit0 shows.
        press(44, "OK");
        awaitLog("Settings saved: 6");
        assertFalse(game.settingBit0);
        // Back from list 64 leads to the main menu, where row 7 is list 65.
        list(64).commandAction(((MenuScreen) seen).backCommand, seen);
        pick(13, 7);
        list(65);
        // Each of the ten rows shows triggerText in form 30, and setScreen returns to the list.
        // The last row leaves the tenth text behind.
        for (int row = 0; row < 10; row++) {
            pick(65, row);
            assertEquals(game.triggerText, ((StringItem) form(30).get(0)).getText());
            AppState.setScreen((byte) 65);
        }
        assertEquals("Choose Team in the player menu.", game.triggerText);
    }

    @Test
    public void friendsAreAddedListedPagedAndRemoved() throws Exception {
        seeList33();
        mainMenu(1);
        pick(24, 2);
        RegistrationForm friends = form(41);
        // Add with an empty name sends nothing, so no notice arrives.
        int before = game.noticeCount;
        press(41, "Add");
        Thread.sleep(200);
        assertEquals(before, game.noticeCount);
        for (String name : new String[]{"Ann", "Bo", "Cy", "Di"}) {
            type(friends, 0, name);
            press(41, "Add");
            // Every reply rebuilds form 41, so the form is fetched again. Its item 1 holds the
            // newest notice.
            friends = form(41);
        }
        assertEquals("Di added.", ((StringItem) friends.get(1)).getLabel());
        press(41, "List");
        // Four friends make (4 + 2) / 3 = 2 pages of three: Ann, Bo and Cy, then Di alone.
        assertEquals(3, list(42).size());
        previousOnPageOne(42);
        command(42, "Next page");
        assertEquals("Di", list(42).getString(0));
        command(42, "Previous page");
        assertEquals("Ann", list(42).getString(0));
        command(42, "Back");
        type(form(41), 0, "Ann");
        press(41, "Remove");
        assertEquals("Ann removed.", ((StringItem) form(41).get(1)).getLabel());
        // Leaving to list 24 clears the notices to null.
        press(41, "Back");
        list(24);
        assertEquals(null, game.noticeLines);
    }

    @Test
    public void tradeMovesTheCursorAsksTheServerAndConfirmsOnce() throws Exception {
        MapTest.walkTo(12, 4);
        key(-6);
        key(-6);
        // Player-menu row 1 opens trade: request 144 with sub 0 sets gold to 100 and the slots
        // Herb, Fire, then Fur first at the bottom.
        pick(26, 1);
        on(27);
        assertEquals(100, game.goldCount);
        assertEquals("Herb", game.topSlotNames[0]);
        // Up at cursor 0 stays at 0.
        key(-1);
        assertEquals(0, game.menuCursor);
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        // Fire at cursor 4 adds 10 gold.
        key(-5);
        on(27);
        waitFor(() -> game.goldCount == 110);
        // The fires at cursors 5 and 6 leave Gem in the first empty bottom slot, which is the one
        // after Fur.
        key(-2);
        key(-5);
        key(-2);
        key(-5);
        on(27);
        assertEquals("Gem", game.bottomSlotNames[1]);
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        // Four downs from 6 stop at 9, the last cursor position.
        assertEquals(9, game.menuCursor);
        // Two fires at 9 confirm the trade only once: after 300 ms the log holds the line a single
        // time.
        key(-5);
        key(-5);
        on(12);
        awaitLog("Trade with Mia done.");
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(Arrays.asList(game.logLines), lastLog()));
        key(-6);
        pick(26, 1);
        on(27);
        key(-7);
        on(12);
    }
}
