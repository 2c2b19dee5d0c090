/*
 * Builds the list menus of a MIDP game client and turns each command press into a screen change
 * through AppState.setScreen, a binary request queued on NetworkThread, or both. create picks the
 * rows and commands for one screen type. Rows and commands come from a positional string array
 * loaded once from a properties resource, or from live data held by the owning GameScreen, Session
 * and NetworkThread. The code that switches screens must fill those fields before it builds the
 * list, because the constructor reads them only once. Row positions are part of the contract:
 * commandAction maps getSelectedIndex() straight to actions or to request bytes, so the rows built
 * here and the cases handled there must change together.
 */
package unnamed;

import clientapp.NeoMIDlet;

import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * An implicit List built for one screen id. The constructor's type picks the items and commands,
 * but commandAction dispatches on AppState.screenId. Most commands are matched by label text
 * from the properties file, so any two commands with the same label act the same.
 */
public final class MenuScreen extends List implements CommandListener {

    /**
     * Classpath resource read by PropertiesReader. It is kept in a field so the constructor can
     * read the file again if the first load left strings null.
     */
    private static String stringsResource;
    /**
     * Every title, row text and command label, looked up by position. commandAction compares
     * command labels with entries of this array, so moving an entry in the resource changes both
     * what is shown and which branch a press takes.
     */
    private static String[] strings;

    /**
     * Row index saved when a strings[92] command or a menuRequested list is pressed, for other
     * code to read after the screen changes. On the menuRequested path it is clamped to 0 when
     * nothing is selected.
     */
    public static byte selectedItem;
    /**
     * Slot index chosen on screen 6, in the range 0..2. Building screen 10 uses it to index the
     * Session slot arrays, and OK on screen 10 sends Session.slotIds at this index. Building a
     * type-6 list resets it to 0.
     */
    public static byte selectedMenuItem;
    /**
     * Index of the notice picked with Edit or Delete on screen 15. It is the list row minus one,
     * because row 0 holds the header text. It is set just before switching to screen 16 or 17.
     */
    public static int selectedEntry;

    /**
     * GameScreen that supplies the dynamic rows (names, choices, titles, entities) and receives
     * results such as the hero's target, dialogTitle and triggerText.
     */
    private GameScreen owner;


    /**
     * These instance commands are built in field initializers, which run after the static block
     * has loaded strings. OK and Back are recognised in commandAction by their labels strings[0]
     * and strings[1], not by identity. Their priorities, 10 to 12, only order them among the
     * device's menu commands.
     */
    public Command okCommand = new Command(strings[0], Command.OK, 10);
    public Command backCommand = new Command(strings[1], Command.EXIT, 11);
    public Command exitCommand = new Command(strings[2], Command.CANCEL, 12);
    /**
     * Detail, Edit and Delete are the only commands that commandAction compares by identity (==).
     * They therefore act only on the list instance that added them, which is a type-15 list.
     */
    public Command detailCommand = new Command(strings[104], Command.OK, 10);
    public Command editCommand = new Command(strings[105], Command.OK, 11);
    public Command deleteCommand = new Command(strings[106], Command.OK, 12);

    static {
        // Runs once, when the class is first initialized, so strings is filled before any
        // instance's command labels are read.
        stringsResource = "/itnal_jlist.properties";
        strings = PropertiesReader.getPropertyValues(stringsResource);
        // Both selection indexes start at 0, so a type-10 list built before any slot is picked
        // shows slot 0.
        selectedItem = 0;
        selectedMenuItem = 0;
    }

    /**
     * Factory that builds a fresh list on every call. Its rows reflect the shared state at that
     * moment and are not refreshed later.
     */
    public static MenuScreen create(byte type, GameScreen owner) {
        return new MenuScreen(type, owner);
    }

    /**
     * The title starts empty and is set per type. A type with no case gets an empty list with no
     * commands, but still gets this object as its listener.
     */
    private MenuScreen(byte type, GameScreen owner) {
        super("", List.IMPLICIT);
        this.owner = owner;

        // Reads the resource again only when the earlier load produced no array.
        if (strings == null) {
            strings = PropertiesReader.getPropertyValues(stringsResource);
        }

        int i;

        switch (type) {
            // One row per server, in array order, so row i is server i. commandAction stores that
            // row index as NetworkThread.selectedIndex. The loop is bounded by serverIds.length
            // but reads serverNames, so serverNames must have at least as many entries.
            case -1:
                setTitle(strings[47]);
                for (i = 0; i < NetworkThread.serverIds.length; i++) {
                    append(NetworkThread.serverNames[i], null);
                }
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Six rows whose positions 0..5 are the cases handled for screen 4: login, four screen
            // switches and exit. Reordering these appends requires matching changes there.
            case 4:
                setTitle(strings[42]);
                append(strings[43], null);
                append(strings[44], null);
                append(strings[45], null);
                append(strings[10], null);
                append(strings[46], null);
                append(strings[33], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Always three slot rows. A slot without a value shows strings[89]. OK on screen 6
            // tells an empty slot by comparing the row text with that same string, so a used slot
            // whose value equals it is treated as empty.
            case 6:
                setTitle(strings[48]);
                for (i = 0; i < 3; i++) {
                    if (Session.slotUsed[i]) {
                        append(Session.slotValues[i], null);
                    } else {
                        append(strings[89], null);
                    }
                }
                addCommand(okCommand);
                addCommand(backCommand);
                addCommand(exitCommand);
                // Resets the slot index so that it only moves when the user presses OK on a row.
                selectedMenuItem = 0;
                break;

            // Shows the five fields of the slot picked earlier on screen 6, each as a label
            // followed by the value. Every Session slot array must have an entry at
            // selectedMenuItem.
            case 10: {
                byte slot = selectedMenuItem;
                setTitle(strings[50]);
                append(strings[51] + Session.slotValues[slot], null);
                append(strings[52] + Session.slotExtra[slot], null);
                append(strings[53] + Session.slotFlags[slot], null);
                append(strings[54] + Session.slotTitles[slot], null);
                append(strings[55] + Session.slotNames[slot], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;
            }

            // Eight rows whose positions 0..7 are the cases of the screen-13 OK handler. Rows 0,
            // 1, 2 and 4..7 switch screens; row 3 sends request 121 first.
            case 13:
                setTitle(strings[3]);
                append(strings[99], null);
                append(strings[4], null);
                append(strings[5], null);
                append(strings[6], null);
                append(strings[7], null);
                append(strings[8], null);
                append(strings[9], null);
                append(strings[10], null);
                addCommand(okCommand);
                addCommand(backCommand);
                // Opening the main menu resets owner.dialogId, which later dialog answers send
                // back.
                owner.dialogId = 0;
                break;

            // Four untitled rows. OK writes the selected row index itself as the payload byte of
            // request 180, so this order is what the server receives.
            case 14:
                setTitle("");
                append(strings[39], null);
                append(strings[100], null);
                append(strings[101], null);
                append(strings[102], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Row 0 is owner.triggerText and notices follow from row 1. Notice i therefore sits at
            // row i+1, and the handlers for screen 15 ignore row 0 and subtract one.
            case 15: {
                setTitle(strings[103]);
                int length = NetworkThread.notices.length;
                append(owner.triggerText, null);
                for (i = 0; i < length; i++) {
                    append(NetworkThread.notices[i].title, null);
                }
                addCommand(detailCommand);
                addCommand(editCommand);
                addCommand(deleteCommand);
                addCommand(backCommand);
                break;
            }

            // Three untitled rows handled by the screen-24 OK cases: two screen switches, and
            // request 168 with byte 1.
            case 24:
                append(strings[11], null);
                append(strings[12], null);
                append(strings[13], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Four untitled rows. The OK handlers for three of them act on owner.hero.targetId.
            case 26:
                append(strings[56], null);
                append(strings[40], null);
                append(strings[41], null);
                append(strings[57], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            case 32:
                // dialogTitle must not be null here. An empty title lists the options with no
                // title; a title with zero options shows only the title and Back.
                if (owner.dialogTitle.equals("")) {
                    // Rows come from nearbyNames up to rowCount, so nearbyNames must hold at least
                    // rowCount entries.
                    for (i = 0; i < owner.rowCount; i++) {
                        append(owner.nearbyNames[i], null);
                    }
                    addCommand(okCommand);
                    addCommand(backCommand);
                } else if (owner.rowCount == 0) {
                    append(owner.dialogTitle, null);
                    addCommand(backCommand);
                } else {
                    setTitle(owner.dialogTitle);
                    for (i = 0; i < owner.rowCount; i++) {
                        append(owner.nearbyNames[i], null);
                    }
                    addCommand(okCommand);
                    addCommand(backCommand);
                }
                break;

            // Rows list nearbyNames and each choice becomes its own OK-type command. A press is
            // answered by the shared dialog branch near the end of commandAction, which sends both
            // the row and the choice.
            case 33:
                setTitle(owner.dialogTitle);
                for (i = 0; i < owner.rowCount; i++) {
                    append(owner.nearbyNames[i], null);
                }
                for (i = 0; i < owner.choiceCount; i++) {
                    // Each choice command gets its loop index plus one as priority. The handlers
                    // below read getPriority() back to tell which choice was pressed, so priorities
                    // here must stay 1, 2, 3… in choiceNames order.
                    addCommand(new Command(owner.choiceNames[i], Command.OK, i + 1));
                }
                addCommand(backCommand);
                break;

            // Lists entity names in the hashtable's enumeration order and skips null entries and
            // types 605 and 604. Because that order need not match anything else, later code on
            // screen 40 uses the row text rather than the row index.
            case 40: {
                Enumeration e = owner.entities.elements();
                Sprite entity;
                while (e.hasMoreElements()) {
                    if ((entity = (Sprite) e.nextElement()) != null && entity.type != 605 && entity.type != 604) {
                        append(entity.name, null);
                    }
                }
                // Both commands get priority 1 and Command.OK, so only their labels tell them
                // apart.
                addCommand(new Command(strings[4], Command.OK, 1));
                addCommand(new Command(strings[58], Command.OK, 1));
                addCommand(backCommand);
                break;
            }

            // Rows come from owner.auxLines. Commands labelled strings[59] and strings[60] are
            // handled by the paging branch of commandAction. On screen 42 that branch sends
            // request 168 with byte 5 and the new page number.
            case 42:
                for (i = 0; i < owner.auxLines.length; i++) {
                    append(owner.auxLines[i], null);
                }
                addCommand(new Command(strings[59], Command.OK, 14));
                addCommand(new Command(strings[60], Command.OK, 15));
                addCommand(new Command(strings[58], Command.OK, 16));
                addCommand(backCommand);
                break;

            // Rows show owner.choiceNames. On OK the entity is looked up by choiceIds at the same
            // row, so choiceIds must line up with choiceNames position by position.
            case 43:
                setTitle(strings[61]);
                for (i = 0; i < owner.choiceNames.length; i++) {
                    append(owner.choiceNames[i], null);
                }
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // A single row naming the level at owner.portalIndex. OK sends spawnPoints at the same
            // index, so both arrays must cover portalIndex.
            case 45:
                append(strings[62] + owner.levelNames[owner.portalIndex], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Eight rows. Row 0 sends request 140 and rows 1..7 send request 141, each with a
            // different first byte.
            case 60:
                setTitle(strings[14]);
                append(strings[15], null);
                append(strings[16], null);
                append(strings[17], null);
                append(strings[18], null);
                append(strings[19], null);
                append(strings[20], null);
                append(strings[21], null);
                append(strings[102], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Four rows handled by the screen-62 OK cases: three requests and a switch to screen
            // 40.
            case 62:
                setTitle(strings[22]);
                append(strings[23], null);
                append(strings[24], null);
                append(strings[25], null);
                append(strings[26], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Two rows: request 141 with bytes 7 and 1, or request 129.
            case 63:
                setTitle(strings[27]);
                append(strings[28], null);
                append(strings[29], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Three rows: two screen switches, and request 200, which also raises
            // owner.splashShowing.
            case 64:
                setTitle(strings[30]);
                append(strings[31], null);
                append(strings[32], null);
                append(strings[33], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            // Ten rows; picking one fills dialogTitle and triggerText from fixed entries of
            // strings and opens screen 30.
            case 65:
                setTitle(strings[10]);
                append(strings[4], null);
                append(strings[34], null);
                append(strings[35], null);
                append(strings[36], null);
                append(strings[37], null);
                append(strings[38], null);
                append(strings[39], null);
                append(strings[17], null);
                append(strings[40], null);
                append(strings[41], null);
                addCommand(okCommand);
                addCommand(backCommand);
                break;

            default:
                break;
        }

        // Registered last, after every command has been added, so this list handles all of its own
        // presses.
        setCommandListener(this);
    }

    /**
     * Works in stages. Screens -1, 4 and 15 are handled first. Then every further press is dropped
     * while NetworkThread.busy is set. After that the label decides: OK by screen, then Back by
     * screen, then the other labels in turn. Every exception, whether from a write, an array index
     * or a null field, is printed and ends the call without a screen change from the failing
     * branch.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            // Local alias for the shared request stream. The login branch reads
            // NetworkThread.output again after setHost and setPath, so its writes go to whatever
            // stream the field holds at that point.
            DataOutputStream messageOut = NetworkThread.output;
            // Screens -1, 4 and 15 are handled before the busy check, so they act even while a
            // request is in flight. After a break on screens -1 and 4, and after Back on screen
            // 15, control still runs into the label checks below.
            switch (AppState.screenId) {
                case -1:
                    // OK stores the chosen row as the server index and sends request 102 only when
                    // serverOnline is set for it. An offline server leaves the screen as it is.
                    // With no rows, getSelectedIndex() is -1 and the array access throws into the
                    // catch block.
                    if (command.getLabel().equals(strings[0])) {
                        NetworkThread.selectedIndex = (byte) getSelectedIndex();
                        if (NetworkThread.serverOnline[NetworkThread.selectedIndex]) {
                            // Every request written to messageOut starts with Session.sessionId, then
                            // the opcode as a short, then its payload. The same opcode is passed
                            // to queueMessage afterwards.
                            messageOut.writeInt(Session.sessionId);
                            messageOut.writeShort(102);
                            messageOut.writeShort(NetworkThread.serverIds[NetworkThread.selectedIndex]);
                            messageOut.writeByte(AppState.version);
                            messageOut.writeUTF("" + NeoMIDlet.clientVersion);
                            NetworkThread.queueMessage(true, (short) 102);
                        }
                        // This break leads into the shared checks. There, OK on screen -1 matches
                        // the OK label again but ends at that switch's default return.
                        break;
                    }
                    if (command.getLabel().equals(strings[1])) {
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(105);
                        NetworkThread.queueMessage(true, (short) 105);
                        AppState.setScreen((byte) 4);
                    }
                    break;

                case 4:
                    if (command.getLabel().equals(strings[0])) {
                        // The row position picks the action: 0 logs in, 1..4 switch to screens 2,
                        // 1, -2 and 37, and 5 calls NeoMIDlet.exitApp.
                        switch (getSelectedIndex()) {
                            case 0: {
                                // credentials[0] and credentials[1] are both written into the
                                // login request. Login runs only when AppState.pendingAction is
                                // neither 0 nor -1 and credentials[1] is not "2". Otherwise the
                                // error alert below is shown.
                                String[] credentials = RecordStorage.loadSettings();
                                if (AppState.pendingAction != 0 && AppState.pendingAction != -1
                                        && !credentials[1].equals("2")) {
                                    Logger.log(strings[43]);
                                    NetworkThread.setHost(AppState.serverAddress);
                                    NetworkThread.setPath(AppState.loginPath);
                                    // The first int of every message is Session.sessionId, so the
                                    // login request carries 100.
                                    Session.sessionId = 100;
                                    messageOut = NetworkThread.output;
                                    messageOut.writeInt(Session.sessionId);
                                    messageOut.writeShort(98);
                                    messageOut.writeUTF(credentials[0]);
                                    messageOut.writeUTF(credentials[1]);
                                    messageOut.writeUTF("" + NeoMIDlet.clientHigh + "." +
                                            NeoMIDlet.clientLow + "." +
                                            NeoMIDlet.clientDevice);
                                    messageOut.writeUTF("" + NeoMIDlet.clientVersion);
                                    messageOut.writeUTF("" + NeoMIDlet.clientType);
                                    NetworkThread.queueMessage(true, (short) 98);
                                    break;
                                }
                                // Display.setCurrent with an Alert shows it over the current
                                // screen. Per MIDP, the previous displayable returns once the
                                // alert is dismissed.
                                Alert alert = new Alert(strings[63],
                                        strings[64],
                                        null,
                                        AlertType.ERROR);
                                AppState.display.setCurrent(alert);
                                break;
                            }

                            case 1:
                                AppState.setScreen((byte) 2);
                                break;

                            case 2:
                                AppState.setScreen((byte) 1);
                                break;

                            case 3:
                                AppState.setScreen((byte) -2);
                                break;

                            case 4:
                                AppState.setScreen((byte) 37);
                                break;

                            case 5:
                                NeoMIDlet.exitApp();
                                break;

                            default:
                                break;
                        }
                        // Falls into the shared checks, where OK on screen 4 reaches the default
                        // return of the OK switch.
                        break;
                    }
                    // Back on screen 4 calls notifyDestroyed on the MIDlet directly, while row 5
                    // goes through NeoMIDlet.exitApp.
                    if (command.getLabel().equals(strings[1])) {
                        AppState.midlet.notifyDestroyed();
                    }
                    break;

                case 15:
                    // Detail acts on the notice under the cursor according to its level. Level 1
                    // sends an SMS, level 2 dispatches in SMS mode, level 3 dispatches in dial
                    // mode, and any other level does nothing.
                    if (command == detailCommand) {
                        int selected;
                        if ((selected = getSelectedIndex()) == 0) {
                            return;
                        }
                        // the first entry is the header text, not a notice
                        int index = selected - 1;
                        switch (NetworkThread.notices[index].level) {
                            case 1:
                                // Level 1 passes choices[1] and then choices[0] to sendSms, so a
                                // level-1 notice needs at least two choices.
                                ActionDispatcher.sendSms(NetworkThread.notices[index].choices[1],
                                        NetworkThread.notices[index].choices[0],
                                        (byte) 0);
                                break;

                            case 2:
                                ActionDispatcher.dispatch(NeoMIDlet.instance,
                                        ActionDispatcher.MODE_SMS,
                                        NetworkThread.notices[index].choices);
                                break;

                            case 3:
                                ActionDispatcher.dispatch(NeoMIDlet.instance,
                                        ActionDispatcher.MODE_DIAL,
                                        NetworkThread.notices[index].choices);
                                break;

                            default:
                                break;
                        }
                        // Returning here skips the busy check, so notice actions work even while a
                        // request is in flight.
                        return;
                    }
                    if (command == editCommand) {
                        int selected;
                        if ((selected = getSelectedIndex()) == 0) {
                            return;
                        }
                        // Edit and Delete share the row-minus-one mapping and differ only in the
                        // target screen: 16 for Edit, 17 for Delete.
                        selectedEntry = selected - 1;
                        AppState.setScreen((byte) 16);
                        return;
                    }
                    if (command == deleteCommand) {
                        int selected;
                        if ((selected = getSelectedIndex()) == 0) {
                            return;
                        }
                        selectedEntry = selected - 1;
                        AppState.setScreen((byte) 17);
                        return;
                    }
                    // Back on screen 15 continues to the shared checks and, if no request is busy,
                    // returns to screen 14.
                    break;

                default:
                    break;
            }

            // While a request is in flight every remaining press is dropped, not deferred, so the
            // user has to press again later.
            if (NetworkThread.busy) {
                return;
            }

            // OK handling, chosen by the current screen id. Screens not listed return without
            // doing anything.
            if (command.getLabel().equals(strings[0])) {
                switch (AppState.screenId) {
                    case 6:
                        // Records the slot before deciding where to go. An empty slot, shown as
                        // strings[89], opens screen 5. A filled slot opens screen 10, which shows
                        // that slot's details.
                        selectedMenuItem = (byte) getSelectedIndex();
                        if (getString(selectedMenuItem).equals(strings[89])) {
                            AppState.setScreen((byte) 5);
                            return;
                        }
                        AppState.setScreen((byte) 10);
                        return;

                    case 10:
                        // Sends request 106 with the chosen slot's id. It then clears the owner's
                        // messages, replaces the log with a fresh 30-line array, zeroes logCount
                        // and sets vibrateOn. The screen is not changed here.
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(106);
                        messageOut.writeInt(Session.slotIds[selectedMenuItem]);
                        messageOut.writeUTF("" + NeoMIDlet.clientVersion);
                        NetworkThread.queueMessage(true, (short) 106);
                        owner.clearMessages();
                        owner.logLines = new String[30];
                        owner.logCount = 0;
                        AppState.vibrateOn = true;
                        return;

                    case 13:
                        // Row positions match the eight rows built for type 13. Only row 3 writes
                        // a request, 121 with byte 2 and int 101, before switching to screen 61.
                        switch (getSelectedIndex()) {
                            case 0:
                                AppState.setScreen((byte) 14);
                                return;
                            case 1:
                                AppState.setScreen((byte) 24);
                                return;
                            case 2:
                                AppState.setScreen((byte) 60);
                                return;
                            case 3:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(121);
                                messageOut.writeByte(2);
                                messageOut.writeInt(101);
                                NetworkThread.queueMessage(true, (short) 121);
                                AppState.setScreen((byte) 61);
                                return;
                            case 4:
                                AppState.setScreen((byte) 62);
                                return;
                            case 5:
                                AppState.setScreen((byte) 63);
                                return;
                            case 6:
                                AppState.setScreen((byte) 64);
                                return;
                            case 7:
                                AppState.setScreen((byte) 65);
                                return;
                            default:
                                return;
                        }

                    case 14:
                        // The selected row index goes out as a single byte, so row 2 sends 2.
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(180);
                        messageOut.writeByte(getSelectedIndex());
                        NetworkThread.queueMessage(false, (short) 180);
                        AppState.setScreen((byte) 12);
                        return;

                    case 24:
                        switch (getSelectedIndex()) {
                            case 0:
                                AppState.setScreen((byte) 22);
                                return;
                            case 1:
                                AppState.setScreen((byte) 23);
                                return;
                            case 2:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(168);
                                messageOut.writeByte(1);
                                NetworkThread.queueMessage(false, (short) 168);
                                AppState.setScreen((byte) 12);
                                return;
                            default:
                                return;
                        }

                    case 26:
                        // Rows match the four built for type 26. Rows 1..3 each send a request
                        // carrying owner.hero.targetId, and rows 2 and 3 then return to screen 12.
                        switch (getSelectedIndex()) {
                            case 0:
                                AppState.setScreen((byte) 22);
                                return;

                            case 1:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(144);
                                messageOut.writeInt(owner.hero.targetId);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 144);
                                return;

                            case 2:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(165);
                                messageOut.writeInt(owner.hero.targetId);
                                NetworkThread.queueMessage(false, (short) 165);
                                AppState.setScreen((byte) 12);
                                return;

                            case 3:
                                // When restrictionLevel is 2, request 125 is not sent. The
                                // strings[91] message is added and the game screen is shown
                                // instead.
                                if (owner.restrictionLevel == 2) {
                                    owner.addMessage(strings[91]);
                                    AppState.setScreen((byte) 12);
                                    return;
                                }
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(125);
                                messageOut.writeInt(owner.hero.targetId);
                                NetworkThread.queueMessage(false, (short) 125);
                                AppState.setScreen((byte) 12);
                                return;

                            default:
                                return;
                        }

                    case 32:
                        // With no option rows, which is the title-only form of screen 32, OK does
                        // nothing. optionPending is checked first and cleared once its answer is
                        // queued. dialogPending is not cleared on this path.
                        if (owner.rowCount != 0) {
                            if (owner.optionPending) {
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(130);
                                // Mode 2 adds the chosen row, mode 3 adds the row and dialogId,
                                // and any other mode sends the mode byte alone.
                                messageOut.writeByte(owner.optionMode);
                                if (owner.optionMode == 2) {
                                    messageOut.writeByte(getSelectedIndex());
                                } else if (owner.optionMode == 3) {
                                    messageOut.writeByte(getSelectedIndex());
                                    messageOut.writeInt(owner.dialogId);
                                }
                                owner.optionPending = false;
                                NetworkThread.queueMessage(false, (short) 130);
                                AppState.setScreen((byte) 12);
                                return;
                            }
                            if (owner.dialogPending) {
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(121);
                                messageOut.writeByte(3);
                                messageOut.writeInt(owner.dialogId);
                                if (owner.dialogMode == 6) {
                                    // In dialog mode 6 the server's id for the row is sent as
                                    // decimal text; otherwise the row index itself.
                                    messageOut.writeUTF("" + owner.choiceIds[getSelectedIndex()]);
                                    NetworkThread.queueMessage(false, (short) 121);
                                    AppState.setScreen((byte) 12);
                                } else {
                                    messageOut.writeUTF("" + getSelectedIndex());
                                    NetworkThread.queueMessage(false, (short) 121);
                                    AppState.setScreen((byte) 12);
                                }
                                // Runs after the answer has been queued and the screen set to 12.
                                // When the hero's text equals strings[90] and row 0 was picked,
                                // screen 35 replaces that choice.
                                if (owner.hero.text.equals(strings[90]) && getSelectedIndex() == 0) {
                                    AppState.setScreen((byte) 35);
                                    return;
                                }
                                return;
                            }
                        }
                        return;

                    case 43: {
                        // The entity is found by the choiceIds entry at the selected row and
                        // accepted only if its name equals the row text. A stale or mismatched id
                        // leaves the hero's target unchanged, but screen 12 still opens.
                        String selectedItemText = getString(getSelectedIndex());
                        Sprite entity;
                        if ((entity = (Sprite) owner.entities.get(new Integer(owner.choiceIds[getSelectedIndex()]))) != null
                                && selectedItemText.equals(entity.name)) {
                            owner.hero.target = entity;
                            owner.hero.targetId = entity.entityId;
                            owner.hero.targetType = entity.type;
                            owner.hero.text = entity.name;
                            owner.encounterType = owner.getEncounterType(entity.type);
                        }
                        AppState.setScreen((byte) 12);
                        return;
                    }

                    case 45:
                        // Sends request 120 with the spawn point at portalIndex and clears
                        // owner.onPortal. The screen is left unchanged.
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(120);
                        messageOut.writeShort(owner.spawnPoints[owner.portalIndex]);
                        owner.onPortal = false;
                        NetworkThread.queueMessage(true, (short) 120);
                        return;

                    case 60:
                        // Row 0 sends request 140. Rows 1..7 send request 141 with first bytes 2,
                        // 0, 1, 3, 4, 5 and 11 and a second byte of 0; for example, row 3 writes
                        // bytes 1, 0. All of them return to screen 12.
                        switch (getSelectedIndex()) {
                            case 0:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(140);
                                NetworkThread.queueMessage(false, (short) 140);
                                AppState.setScreen((byte) 12);
                                return;

                            case 1:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(2);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 2:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(0);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 3:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(1);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 4:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(3);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 5:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(4);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 6:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(5);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 7:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(11);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            default:
                                return;
                        }

                    case 62:
                        // Row 0 sends request 141 with bytes 6, 0. Row 1 sets owner.page to 1 and
                        // sends bytes 10, 1, so the page sent and the page stored agree. Row 2
                        // sends request 128 and row 3 opens screen 40.
                        switch (getSelectedIndex()) {
                            case 0:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(6);
                                messageOut.writeByte(0);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 1:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(10);
                                owner.page = 1;
                                messageOut.writeByte(1);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 2:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(128);
                                NetworkThread.queueMessage(false, (short) 128);
                                AppState.setScreen((byte) 12);
                                return;

                            case 3:
                                AppState.setScreen((byte) 40);
                                return;

                            default:
                                return;
                        }

                    case 63:
                        // Row 0 sends request 141 with bytes 7, 1 and row 1 sends request 129,
                        // both returning to screen 12.
                        switch (getSelectedIndex()) {
                            case 0:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(141);
                                messageOut.writeByte(7);
                                messageOut.writeByte(1);
                                NetworkThread.queueMessage(false, (short) 141);
                                AppState.setScreen((byte) 12);
                                return;

                            case 1:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(129);
                                NetworkThread.queueMessage(false, (short) 129);
                                AppState.setScreen((byte) 12);
                                return;

                            default:
                                return;
                        }

                    case 64:
                        // Rows 0 and 1 switch to screens 36 and 44. Row 2 raises
                        // owner.splashShowing before queueing request 200 and clears the owner's
                        // messages after it, without changing screen.
                        switch (getSelectedIndex()) {
                            case 0:
                                AppState.setScreen((byte) 36);
                                return;

                            case 1:
                                AppState.setScreen((byte) 44);
                                return;

                            case 2:
                                messageOut.writeInt(Session.sessionId);
                                messageOut.writeShort(200);
                                owner.splashShowing = true;
                                NetworkThread.queueMessage(true, (short) 200);
                                owner.clearMessages();
                                return;

                            default:
                                return;
                        }

                    case 65:
                        switch (getSelectedIndex()) {
                            // Each row fills dialogTitle and triggerText for screen 30. An index
                            // outside 0..9 keeps the previous values but still opens screen 30.
                            case 0:
                                owner.dialogTitle = strings[65];
                                owner.triggerText = strings[66] + strings[67] + "\n";
                                break;
                            case 1:
                                owner.dialogTitle = strings[68];
                                owner.triggerText = strings[69] + "\n";
                                break;
                            case 2:
                                owner.dialogTitle = strings[70];
                                owner.triggerText = strings[71];
                                break;
                            case 3:
                                owner.dialogTitle = strings[72];
                                owner.triggerText = strings[73] + "\n" + strings[74];
                                break;
                            case 4:
                                owner.dialogTitle = strings[75];
                                owner.triggerText = strings[76];
                                break;
                            case 5:
                                owner.dialogTitle = strings[77];
                                owner.triggerText = strings[78];
                                break;
                            case 6:
                                owner.dialogTitle = strings[79];
                                owner.triggerText = strings[80] + strings[81];
                                break;
                            case 7:
                                owner.dialogTitle = strings[82];
                                owner.triggerText = strings[83] + strings[84];
                                break;
                            case 8:
                                owner.dialogTitle = strings[85];
                                owner.triggerText = strings[86];
                                break;
                            case 9:
                                owner.dialogTitle = strings[87];
                                owner.triggerText = strings[88];
                                break;
                            default:
                                break;
                        }
                        // Screen 30 is shown with whatever dialogTitle and triggerText the row
                        // set.
                        AppState.setScreen((byte) 30);
                        return;

                    default:
                        return;
                }
            }

            // Back handling by screen. The game-view menus also set hero action 502 before
            // returning to screen 12. The main-menu sub-screens go back to screen 13. Screens 32
            // and 33 return to 27 when they were opened from it. Any other screen goes to 12.
            if (command.getLabel().equals(strings[1])) {
                switch (AppState.screenId) {
                    case 6:
                        // Leaving the slot list sends request 105 and returns to screen 4.
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(105);
                        NetworkThread.queueMessage(false, (short) 105);
                        AppState.setScreen((byte) 4);
                        return;

                    case 10:
                        AppState.setScreen((byte) 6);
                        return;

                    case 13:
                    case 26:
                    case 40:
                    case 43:
                    case 45:
                        owner.hero.setAction((short) 502);
                        AppState.setScreen((byte) 12);
                        return;

                    case 14:
                    case 24:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                        AppState.setScreen((byte) 13);
                        return;

                    case 15:
                        AppState.setScreen((byte) 14);
                        return;

                    case 32:
                    case 33:
                        // Screens 32 and 33 go back to screen 27 only when AppState.prevScreenId
                        // says they came from it; otherwise they go to 12.
                        if (AppState.prevScreenId == 27) {
                            AppState.setScreen((byte) 27);
                            return;
                        }
                        AppState.setScreen((byte) 12);
                        return;

                    case 42:
                        AppState.setScreen((byte) 41);
                        return;

                    default:
                        AppState.setScreen((byte) 12);
                        return;
                }
            }

            // A strings[92] command acts only when no dialog answer or menu request is pending. A
            // row whose text equals strings[93] is recorded in selectedItem but opens nothing; any
            // other row opens screen 11.
            if (command.getLabel().equals(strings[92])
                    && !owner.dialogPending
                    && !owner.menuRequested) {
                selectedItem = (byte) getSelectedIndex();
                if (!getString(selectedItem).equals(strings[93])) {
                    AppState.setScreen((byte) 11);
                    return;
                }
                return;
            }

            // Sends request 168 with byte 3 and the selected row's text with its surrounding
            // whitespace trimmed, and stays on the current screen.
            if (command.getLabel().equals(strings[94])) {
                messageOut.writeInt(Session.sessionId);
                messageOut.writeShort(168);
                messageOut.writeByte(3);
                messageOut.writeUTF(getString(getSelectedIndex()).trim());
                NetworkThread.queueMessage(false, (short) 168);
                return;
            }

            // On screen 40 every remaining label stops here. Only strings[95] with a row selected
            // sets the chat channel to 1, makes the row text the whisper target and opens screen
            // 22.
            if (AppState.screenId == 40) {
                if (command.getLabel().equals(strings[95])
                        && getSelectedIndex() != -1) {
                    owner.chatChannel = 1;
                    owner.whisperTarget = getString(getSelectedIndex());
                    AppState.setScreen((byte) 22);
                    return;
                }
                return;
            }

            // The && binds tighter than ||, so this block runs when option entries exist and the
            // label is non-empty, or whenever the label is strings[96], whatever rowCount
            // holds.
            if (owner.rowCount != 0 && !command.getLabel().equals("")
                    || command.getLabel().equals(strings[96])) {
                // next / previous page of the current option list
                if (command.getLabel().equals(strings[60])) {
                    // Next page. Screen 42 asks with request 168 and byte 5, while other lists ask
                    // with request 141 and byte 10, but only when menuRequested. Either way the
                    // byte is owner.page + 1, so page 3 asks for 4. owner.page itself is not
                    // changed here.
                    if (AppState.screenId == 42) {
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(168);
                        messageOut.writeByte(5);
                        messageOut.writeByte(owner.page + 1);
                        NetworkThread.queueMessage(true, (short) 168);
                    } else if (owner.menuRequested) {
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(141);
                        messageOut.writeByte(10);
                        messageOut.writeByte(owner.page + 1);
                        NetworkThread.queueMessage(true, (short) 141);
                    }
                    return;
                } else if (command.getLabel().equals(strings[59])) {
                    // Previous page is sent only when owner.page is above 1: page 2 asks for 1,
                    // and page 1 sends nothing.
                    if (AppState.screenId == 42) {
                        if (owner.page > 1) {
                            messageOut.writeInt(Session.sessionId);
                            messageOut.writeShort(168);
                            messageOut.writeByte(5);
                            messageOut.writeByte(owner.page - 1);
                            NetworkThread.queueMessage(true, (short) 168);
                        }
                    } else if (owner.menuRequested && owner.page > 1) {
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(141);
                        messageOut.writeByte(10);
                        messageOut.writeByte(owner.page - 1);
                        NetworkThread.queueMessage(true, (short) 141);
                    }
                    return;
                }

                if (command.getLabel().equals(strings[97])) {
                    // rowDetails must have an entry for every row of this list.
                    owner.triggerText = owner.rowDetails[getSelectedIndex()];
                    // Screen 30 then shows the selected row's detail text.
                    AppState.setScreen((byte) 30);
                    return;
                }

                if (owner.dialogPending) {
                    // A dialog answer uses the same request 121 header as the screen-32 answer,
                    // with byte 3 and owner.dialogId, followed by the answer text.
                    messageOut.writeInt(Session.sessionId);
                    messageOut.writeShort(121);
                    messageOut.writeByte(3);
                    messageOut.writeInt(owner.dialogId);
                    if (owner.dialogMode == 8) {
                        // Answer text is title#index#priority. For example, dialogTitle "A", row 2
                        // and priority 3 give "A#2#3".
                        messageOut.writeUTF("" + owner.dialogTitle + "#" + getSelectedIndex() + "#" + command.getPriority());
                    } else {
                        // Otherwise the text is row#(priority minus one). Row 2 pressed with the
                        // third choice command, whose priority is 3, gives "2#2". The second
                        // number is that choice's index in choiceNames.
                        messageOut.writeUTF("" + getSelectedIndex() + "#" + (command.getPriority() - 1));
                    }
                    NetworkThread.queueMessage(false, (short) 121);
                    AppState.setScreen((byte) 12);
                    return;
                }

                // Menu-request lists either send request 142 or, for category 0, and for category
                // 1 when the strings[98] command is used, open screen 34.
                if (owner.menuRequested) {
                    selectedItem = (byte) getSelectedIndex();
                    // Only selectedItem is clamped. The request below reads getSelectedIndex()
                    // again for its row byte.
                    if (selectedItem == -1) {
                        selectedItem = 0;
                    }

                    // Category 0, or category 1 pressed with the strings[98] command, opens screen
                    // 34 instead of sending request 142.
                    if (owner.listCategory != 0 && (owner.listCategory != 1 || !command.getLabel().equals(strings[98]))) {
                        // For category 6, the selected row's text becomes the hero's text before
                        // the request is sent. Row text ending in '*' loses its last three
                        // characters: "Bob x*" (6 characters) gives "Bob", and text shorter than
                        // three characters gives "".
                        if (owner.listCategory == 6 && selectedItem < owner.rowCount) {
                            String string = getString(getSelectedIndex());
                            string.trim();
                            if (!string.equals("")) {
                                if (string.charAt(string.length() - 1) == '*') {
                                    // drop the three-character marker suffix
                                    String label = "";
                                    for (int i = 0; i < string.length() - 3; i++) {
                                        label = label + string.charAt(i);
                                    }
                                    owner.hero.text = label;
                                } else {
                                    owner.hero.text = string;
                                }
                            }
                        }

                        // Request 142 carries the category, the current page, the row and the
                        // choice index, each as one byte.
                        messageOut.writeInt(Session.sessionId);
                        messageOut.writeShort(142);
                        messageOut.writeByte(owner.listCategory);
                        messageOut.writeByte(owner.page);
                        messageOut.writeByte(getSelectedIndex());
                        // This sends the pressed command's priority minus one, the index of its
                        // choice in choiceNames as the commands are built for screen 33.
                        messageOut.writeByte(command.getPriority() - 1);
                        NetworkThread.queueMessage(false, (short) 142);
                        AppState.setScreen((byte) 12);
                        return;
                    }
                    // Screen 34 handles category 0, and category 1 when pressed with strings[98],
                    // without sending a request.
                    AppState.setScreen((byte) 34);
                    return;
                }
                // With neither a dialog answer nor a menu request pending, a press that reaches
                // here does nothing.
                return;
            }
            return;
        } catch (Exception e) {
            // Failures are printed and swallowed. No retry is made, and a request that was only
            // partly written is not queued by this method.
            System.err.println("" + e);
            return;
        }
    }
}
