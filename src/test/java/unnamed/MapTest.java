/*
 * Drives the client on the map with key presses and checks the game state that GameServer's
 * replies leave behind: entering, walking and the camera, the portal, targets, fights, items and
 * skills, the bottom line and labels, the players list, chat and the player menu. Each test starts
 * from enterWorld, which leaves the hero at column 4, row 4 of the 20 by 16 Meadow. walkTo counts
 * steps from the hero's current position, so each move depends on where the earlier ones ended.
 * Keys 48 to 57 are the digit keys and 42 is star; -1 to -4 step up, down, left and right, and -6
 * and -7 are the soft keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The jobs on the map, played against the server stand-in. */
public class MapTest extends Harness {

    @Before
    public void enter() throws Exception {
        enterWorld();
    }

    /**
     * Entities are keyed by Integer, and a beaten one is gone from the map, so waitFor polls this
     * for null.
     */
    static Sprite entity(int id) {
        return (Sprite) game.entities.get(new Integer(id));
    }

    /** Walks from the start (4, 4) to the given tile, along the row first. */
    static void walkTo(int col, int row) throws InterruptedException {
        // Columns first, then rows, with no detour: from (4, 4), walkTo(16, 12) is 12 steps with
        // -4, then 8 with -2. The L-shaped path must miss the walls, which are the ring and the
        // block at rows 10 to 11, columns 8 to 10 in GameServer's map. A zero count walks nothing.
        walk(col > game.hero.col ? -4 : -3, Math.abs(col - game.hero.col));
        walk(row > game.hero.row ? -2 : -1, Math.abs(row - game.hero.row));
    }

    @Test
    public void enteringShowsTheMapWithHeroAndNeighbours() throws Exception {
        // GameServer's map 1 is 20 columns by 16 rows and has six neighbours: Sage, Wolf, Rex,
        // Mia, Pup and the Post office.
        assertEquals(20, game.mapWidth);
        assertEquals(16, game.tileMap.length);
        assertEquals("Hero", game.hero.name);
        assertEquals(600, game.hero.type);
        assertEquals(6, game.entities.size());
        assertEquals("Meadow: no fights between players", game.hintText);
        // The sleep gives the screen time to be drawn. The hero is drawn at 64 = column 4 times
        // the 16-pixel tile.
        Thread.sleep(300);
        assertEquals(64, game.hero.screenX);
        assertTrue(Arrays.asList(game.labels).contains("Wolf"));
    }

    @Test
    public void walkingFollowsKeysWallsAndTheCamera() throws Exception {
        // One step right with -4 and one with 54 (the 6 key) reach column 6. The camera now
        // follows, so the hero is drawn at 80 rather than 6 * 16 = 96.
        walk(-4, 1);
        walk(54, 1);
        assertEquals(6, game.hero.col);
        assertTrue(game.followX);
        assertEquals(5 * 16, game.hero.screenX);
        // Two presses of 2 and one of -1 reach row 1. Row 0 is the wall ring, so the next step up
        // fails and the row stays at 1.
        walk(50, 2);
        walk(-1, 1);
        assertEquals(1, game.hero.row);
        assertFalse(step(-1));
        assertEquals(1, game.hero.row);
        // Five presses of 4 reach column 1, and column 0 is wall. The camera is back at the left
        // edge, so screenX is again column times 16.
        walk(52, 5);
        assertFalse(step(-3));
        assertEquals(1, game.hero.col);
        assertFalse(game.followX);
        assertEquals(16, game.hero.screenX);
        walk(56, 1);
        assertEquals(2, game.hero.row);
    }

    @Test
    public void aPortalAsksThenTravels() throws Exception {
        // The portal is at (17, 12), one step right of (16, 12). Stepping toward it asks first,
        // and Back leaves the hero where it was.
        walkTo(16, 12);
        key(-4);
        MenuScreen portal = list(45);
        assertEquals("Travel to the Moor", portal.getString(0));
        portal.commandAction(portal.backCommand, portal);
        on(12);
        assertEquals(16, game.hero.col);
        // Fire brings the question back without another step. Row 0 makes GameServer send the
        // Moor: 22 columns wide, restriction 0, hero at (3, 4).
        key(-5);
        pick(45, 0);
        on(12);
        assertEquals(22, game.mapWidth);
        assertEquals(0, game.restrictionLevel);
        assertEquals(3, game.hero.col);
    }

    @Test
    public void softKeysTakeAndDropTargets() throws Exception {
        // Sage stands at (7, 4), just right of (6, 4). Its type 604 is the NPC type in GameServer.
        walkTo(6, 4);
        key(-6);
        assertEquals(201, game.hero.targetId);
        assertEquals(604, game.hero.targetType);
        key(-7);
        assertEquals(0, game.hero.targetId);
        // At (15, 7), both Pup (14, 6) and the Post office (16, 7) are in reach, so a chooser
        // opens. Its row order is not fixed, so the test looks Pup up.
        walkTo(15, 7);
        key(-6);
        MenuScreen choice = list(43);
        assertEquals("Choose a target", choice.getTitle());
        assertEquals(2, choice.size());
        int row = choice.getString(0).equals("Pup") ? 0 : 1;
        pick(43, row);
        on(12);
        assertEquals(205, game.hero.targetId);
        // The first -7 drops the target. With none left, the second opens the main menu, list 13.
        key(-7);
        key(-7);
        list(13);
    }

    @Test
    public void fightsRunUntilTheMonsterIsBeaten() throws Exception {
        // Wolf is at (4, 7). The first -6 targets it and the second attacks. GameServer deals 6 +
        // 2 * level 1 = 8 a round, so 40 life takes five rounds, and the first four each cost the
        // hero 4 life, ending at 84. The fight record's 1500 ms delay spaces the rounds, hence
        // waitFor.
        walkTo(4, 6);
        key(-6);
        key(-6);
        assertEquals(1, game.fightState);
        waitFor(() -> entity(202) == null);
        assertEquals(0, game.hero.targetId);
        assertTrue(game.hero.hpCurrent < 100);
        assertEquals("You beat Wolf.", lastLog());
        // Rex at (10, 7) is a player of the other class. The Meadow's restriction level is 2, so
        // the attack is turned down and fightState stays 0.
        walkTo(9, 7);
        key(-6);
        assertEquals(203, game.hero.targetId);
        key(-6);
        assertEquals(0, game.fightState);
        assertEquals("No fights between players here", lastLog());
    }

    @Test
    public void playersOfTheOtherClassCanBeFoughtOnTheSecondMap() throws Exception {
        // On the Moor (restriction 0), Zed at (9, 4), of the other class, can be fought to the
        // end.
        walkTo(16, 12);
        key(-4);
        pick(45, 0);
        on(12);
        walkTo(8, 4);
        key(-6);
        assertEquals(212, game.hero.targetId);
        key(-6);
        waitFor(() -> entity(212) == null);
        assertEquals("You beat Zed.", lastLog());
    }

    @Test
    public void itemsAndSkillsHaveTheirEffect() throws Exception {
        // Key 3 opens the skills and 0 uses the first one, Heal. GameServer's request 145 takes 5
        // spirit, so 50 becomes 45.
        key(51);
        assertEquals("Heal", game.skillNames[0]);
        key(48);
        assertFalse(game.skillMenuOpen);
        waitFor(() -> game.hero.mpCurrent == 45);
        // Key 1 opens the items and 0 picks Fire (id 11) for the attack. Each round deals 8 + 10 =
        // 18, so Wolf goes 40, 22, 4, 0 in three rounds, and the hero goes 100, 96, 92.
        walkTo(4, 6);
        key(-6);
        key(49);
        assertTrue(game.itemMenuOpen);
        key(48);
        assertEquals(1, game.fightState);
        assertEquals(11, game.selectedItemId);
        waitFor(() -> entity(202) == null);
        int hpBefore = game.hero.hpCurrent;
        // With no target left, 1 then 1 uses Herb. GameServer heals 20 capped at 100, so 92
        // becomes 100.
        key(49);
        assertEquals("Herb", game.itemNames[1]);
        key(49);
        waitFor(() -> "You feel better.".equals(lastLog()));
        assertTrue(game.hero.hpCurrent > hpBefore);
    }

    @Test
    public void keysSevenAndNineStepTheBottomLineAndLabels() throws Exception {
        // Key 7 steps the bottom line and 9 the label mode. GameServer gives "Merchant" as the
        // type text of its 604 NPCs.
        key(55);
        assertEquals(1, game.statusMode);
        key(57);
        assertEquals(1, game.infoMode);
        Thread.sleep(300);
        assertTrue(Arrays.asList(game.labels).contains("Merchant"));
        // Only the first labelCount entries are in use, and the array may be longer.
        assertFalse(Arrays.asList(game.labels).subList(0, game.labelCount).contains(null));
        // Four more presses bring infoMode back to 0, so the 9 key cycles through five modes.
        key(57);
        key(57);
        key(57);
        key(57);
        assertEquals(0, game.infoMode);
    }

    @Test
    public void thePlayersListOpensChatAndAddsFriends() throws Exception {
        // Key 0 opens the players list. Its order is not fixed, so the loop looks Mia up, and the
        // later reopening assumes the same order.
        key(48);
        MenuScreen players = list(40);
        assertEquals(3, players.size());
        int row = 0;
        while (!players.getString(row).equals("Mia")) {
            row++;
        }
        players.setSelectedIndex(row, true);
        // This sends GameServer's friend request 168, which answers with a notice and screen 41.
        command(40, "Add friend");
        form(41);
        assertEquals("Mia added.", game.noticeLines[game.noticeCount - 1]);
        AppState.setScreen((byte) 12);
        key(48);
        players = list(40);
        players.setSelectedIndex(row, true);
        // The chat form opens with Mia filled in and kind 1, which the chat test shows is the
        // private "To Mia" kind.
        command(40, "Chat");
        RegistrationForm chat = form(22);
        assertEquals("Mia", ((TextField) chat.get(1)).getString());
        assertEquals(1, ((ChoiceGroup) chat.get(2)).getSelectedIndex());
    }

    @Test
    public void chatLogAndScrollSpeed() throws Exception {
        // Kind 0 shows a bubble instead of a log line, so its slot is empty.
        String[] expected = {"", "To Mia: hello", "[Team] hello", "[Guild] hello", "[World] hello"};
        for (int kind = 0; kind < 5; kind++) {
            // Star opens the chat form each round. The name is typed every time, but only the
            // private kind uses it.
            key(42);
            RegistrationForm chat = form(22);
            type(chat, 0, "hello");
            type(chat, 1, "Mia");
            ((ChoiceGroup) chat.get(2)).setSelectedIndex(kind, true);
            press(22, "OK");
            on(12);
            if (kind == 0) {
                // GameServer echoes kind 0 as a bubble record, which the client shows above the
                // hero.
                waitFor(() -> game.bubbleLines != null && game.bubbleLines[0].equals("hello"));
            } else {
                // k is an effectively final copy for the lambda.
                int k = kind;
                waitFor(() -> expected[k].equals(lastLog()));
            }
        }
        AppState.setScreen((byte) 23);
        // The chat log lists the newest line first: World, then Guild.
        assertTrue(((StringItem) form(23).get(0)).getText().startsWith("[World] hello\n[Guild] hello\n"));
        AppState.setScreen((byte) 36);
        ((ChoiceGroup) form(36).get(0)).setSelectedIndex(2, true);
        press(36, "OK");
        on(12);
        assertEquals(15, game.scrollSpeed);
    }

    @Test
    public void thePlayerMenuChatsTeamsAndChallenges() throws Exception {
        // Mia at (13, 4) shares the hero's class. The first -6 targets her and the second opens
        // player menu 26, where row 0 is chat.
        walkTo(12, 4);
        key(-6);
        key(-6);
        pick(26, 0);
        assertEquals("Mia", ((TextField) form(22).get(1)).getString());
        AppState.setScreen((byte) 12);
        // The target is kept, so -6 reopens the menu. Row 2 sends GameServer's team request 165.
        key(-6);
        pick(26, 2);
        on(12);
        waitFor(() -> "You ask Mia to join your team.".equals(lastLog()));
        key(-6);
        // On the Meadow a challenge is refused, and the result is asserted straight away.
        pick(26, 3);
        assertEquals("No challenges here", lastLog());
        walkTo(16, 12);
        key(-4);
        pick(45, 0);
        on(12);
        walkTo(11, 4);
        key(-6);
        assertEquals(213, game.hero.targetId);
        // On the Moor, GameServer answers Ivy's challenge (request 125) with a fight record naming
        // her as hostileId.
        key(-6);
        pick(26, 3);
        waitFor(() -> game.hostileId == 213);
        // After dropping and taking Ivy again, the attack starts a fight with a player of the
        // hero's own class once the challenge has set hostileId.
        key(-7);
        key(-6);
        key(-6);
        assertEquals(1, game.fightState);
        waitFor(() -> entity(213) == null);
    }
}
