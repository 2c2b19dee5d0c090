/*
 * Builds one MIDP form for each account screen or in-game dialog and turns its commands into
 * binary server requests or screen changes. The constructor's form type picks the items and
 * commands, with all labels and texts taken from the static pv table read from a properties
 * resource. commandAction then branches on AppState.screenId rather than on the form type, so a
 * form only works when the current screen id equals the type it was built with. Requests are
 * written to the shared NetworkThread.output stream as session id, short request code and payload,
 * then queued under the same code. Both sides read and write shared static state in Session,
 * AppState and MenuScreen, and fields of the GameScreen passed in.
 */
package unnamed;

import clientapp.NeoMIDlet;

import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Input and message form for the account screens and the in-game dialogs.
 * The form type given at creation selects the items and commands shown;
 * the current screen id selects how a command is handled.
 */
public final class RegistrationForm extends Form implements CommandListener {
    // Resource path for form properties
    private static String ResPath = "/itnal_userform.properties";

    // Property values loaded from the resource file
    private static String[] pv = PropertiesReader.getPropertyValues(ResPath);

    // Form elements
    private Command cmd, back;
    /**
     * tfId is the main text field of most types (account, slot value, chat message, dialog input,
     * notice input); tfInput is the second field of types 22 and 35. Each is null on types that do
     * not create it.
     */
    private TextField tfId, tfPwd, tfInput;
    /**
     * The three groups are reused for whatever choices a type shows: in type 22 cgSex holds five
     * chat channels, in 36 three speeds, and in 44 the three groups hold three on/off settings.
     */
    private ChoiceGroup cgSex, cgRole, cgServer;
    /**
     * In types 1 and 2 si is where isValidId and isValidPassword write their messages; in other
     * types it only shows text.
     */
    private StringItem si;

    // Reference to the game screen
    private GameScreen game;

    /**
     * Creates a new instance of RegistrationForm
     */
    public static RegistrationForm create(byte formType, GameScreen gm) {
        // Each call builds a new form, so items are filled from the current Session and GameScreen
        // state at that moment.
        return new RegistrationForm(formType, gm);
    }

    /**
     * Private constructor for RegistrationForm.
     */
    private RegistrationForm(byte form, GameScreen gm) {
        // The title starts empty and only some types set one; types 1, 2, 7, 16, 17 and 35 among
        // others keep it empty.
        super("");
        // Types 9, 22, 23, 30, 31, 34, 36, 41 and 44 read gm while building, so they need a
        // non-null game screen.
        game = gm;

        // Set up the command listener for form events
        this.setCommandListener(this);

        // A type with no case here, including 3, leaves an empty form with no commands.
        switch (form) {
            // Different configurations based on form type
            case -2:
                // Type -2 is a fixed text block. Its only command carries the pv[31] label, and
                // commandAction matches on that label to go to screen 4.
                this.setTitle(pv[96]);
                this.append(pv[97] + "\n\n" + pv[98] + "\n" + pv[99] + "\n\n" + pv[100] + "\n" + pv[101] + "\n\n" + pv[102] + "\n");
                cmd = new Command(pv[31], Command.OK, 1);
                this.addCommand(cmd);
                break;

            // Types 1 and 2 build the same account and password layout; commandAction tells
            // registration (screen 1) from login (screen 2) by the current screen id.
            case 1: // Registration form
            case 2:
                // Load default account and password if available
                RecordStorage.loadAccount();

                // loadAccount runs first so that a stored account and password fill the fields;
                // null leaves them empty.
                if (Session.playerAccount != null) {
                    // The 8-character limit matches the exact length isValidId demands; a stored
                    // account longer than 8 characters makes the TextField constructor throw.
                    tfId = new TextField(pv[32], Session.playerAccount, 8, TextField.ANY);
                } else {
                    tfId = new TextField(pv[32], "", 8, TextField.ANY);
                }

                if (Session.playerPassword != null) {
                    // NUMERIC lets only digits be entered, so a valid password is exactly 8
                    // digits.
                    tfPwd = new TextField(pv[33], Session.playerPassword, 8, TextField.NUMERIC);
                } else {
                    tfPwd = new TextField(pv[33], "", 8, TextField.NUMERIC);
                }

                // Create StringItem for validation messages
                si = new StringItem("", "");

                // Create and add commands
                cmd = new Command(pv[2], Command.OK, 1);
                // Back uses the pv[31] label that every screen's back branch compares against.
                back = new Command(pv[31], Command.BACK, 2);

                this.append(tfId);
                this.append(tfPwd);
                this.append(si);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 3:
                // No additional configuration for this case
                break;

            case 5:
                this.setTitle(pv[34]); // Set the form's title

                // The slot value may be up to 4 characters; commandAction stores it trimmed in
                // Session.slotValues.
                tfId = new TextField(pv[35], "", 4, TextField.ANY);

                // Index 0 stores pv[42] as the slot name and any other index pv[90]; that name
                // then decides the third option and the request bytes in type 7.
                cgRole = new ChoiceGroup(pv[36], ChoiceGroup.EXCLUSIVE);
                cgRole.append(pv[37], null);
                cgRole.append(pv[38], null);

                this.append(tfId);
                this.append(cgRole);

                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);

                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 7:
                cgSex = new ChoiceGroup(pv[39], ChoiceGroup.EXCLUSIVE);
                cgSex.append(pv[40], null);
                cgSex.append(pv[41], null);

                // The third option depends on the selected slot's name
                if (Session.slotNames[MenuScreen.selectedMenuItem].equals(pv[42])) {
                    // Both branches append one option here, so the list holds five options either
                    // way; only the text of the third differs.
                    cgSex.append(pv[43], null);
                } else {
                    cgSex.append(pv[44], null);
                }

                cgSex.append(pv[45], null);
                cgSex.append(pv[46], null);

                // The selected index of cgServer is sent raw as a byte in request 103.
                cgServer = new ChoiceGroup(pv[47], ChoiceGroup.EXCLUSIVE);
                cgServer.append(pv[48], null);
                cgServer.append(pv[49], null);

                cmd = new Command(pv[50], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);

                this.append(cgSex);
                this.append(cgServer);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 9:
                this.setTitle(pv[82]);

                // A null message leaves the form with only its back command.
                String msg = game.pollMessage();
                if (msg != null) {
                    si = new StringItem("", msg);
                    this.append(si);
                }
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(back);
                break;

            case 16:
                // Types 16 and 17 show the title and the body of the notice at
                // MenuScreen.selectedEntry; both return to screen 15.
                this.append(NetworkThread.notices[MenuScreen.selectedEntry].title);
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(back);
                break;

            case 17:
                this.append(NetworkThread.notices[MenuScreen.selectedEntry].body);
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(back);
                break;

            case 11:
                // OK on this confirmation screen sends request 104 for the selected slot; back
                // returns to screen 6.
                this.append(new StringItem("", pv[67]));
                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 22:
                this.setTitle(pv[51]);

                cgSex = new ChoiceGroup(pv[52], ChoiceGroup.EXCLUSIVE);
                cgSex.append(pv[53], null);
                cgSex.append(pv[54], null);
                cgSex.append(pv[55], null);
                cgSex.append(pv[56], null);
                cgSex.append(pv[57], null);

                // game.chatChannel must be 0-4, matching the five options just appended, or this
                // call throws.
                cgSex.setSelectedIndex(game.chatChannel, true);

                // The target is limited to 4 characters; commandAction stores the trimmed text
                // back into whisperTarget, so the prefill fits on the next open.
                tfInput = new TextField(pv[58], game.whisperTarget, 4, TextField.ANY);
                // The message itself may be up to 30 characters.
                tfId = new TextField(pv[59], "", 30, TextField.ANY);

                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);

                // Coming from screen 26 overrides the stored channel and target: index 1 is the
                // channel that sends a named target, and the hero's current target name fills it.
                switch (AppState.prevScreenId) {
                    case 26:
                        cgSex.setSelectedIndex(1, true);
                        tfInput.setString(game.hero.target.name);
                        break;
                }

                this.append(tfId);
                this.append(tfInput);
                this.append(cgSex);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 23:
                this.setTitle(pv[65]);
                String log = "";

                // Newest line first
                for (int i = game.logCount; i > 0; i--) {
                    // Lines are taken from index logCount - 1 down to 0, so with logCount 3 the
                    // text is logLines[2], then [1], then [0], each ending in a newline.
                    log += game.logLines[i - 1] + "\n";
                }

                this.append(new StringItem("", log));
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(back);
                break;

            case 29:
                // Type 29 is a fixed message whose back returns to the previous screen.
                si = new StringItem("", pv[66]);
                this.append(si);
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(back);
                break;

            case 30:
                // Types 30 and 31 show triggerText; 30 only goes back to screen 12, while 31 adds
                // OK that sends a request for the hero's target.
                si = new StringItem("", game.triggerText);
                this.append(si);
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(back);
                break;

            case 31:
                si = new StringItem("", game.triggerText);
                this.append(si);
                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 34:
                // The field's size depends on the pending prompt
                if (game.dialogId == 101) {
                    // A dialogId of 101 is checked before every other flag and gives a
                    // 30-character field titled with dialogTitle.
                    tfId = new TextField(game.dialogTitle, "", 30, TextField.ANY);
                } else {
                    game.dialogTitle.trim();
                    // optionPending is checked before dialogPending, and commandAction uses the
                    // same order to decide what the input is sent as.
                    if (game.optionPending) {
                        tfId = new TextField(pv[74], "", 8, TextField.ANY);
                    } else if (game.dialogPending) {
                        // Titles equal to pv[75] or pv[79] get 5 characters, pv[80] gets 8, and
                        // any other title gets 30.
                        if (game.dialogTitle.equals(pv[75])) {
                            tfId = new TextField(game.dialogTitle, "", 5, TextField.ANY);
                        } else if (game.dialogTitle.equals(pv[76]) || game.dialogTitle.equals(pv[77])) {
                            tfId = new TextField(game.dialogTitle, "", 30, TextField.ANY);
                        } else if (game.dialogTitle.equals(pv[78])) {
                            tfId = new TextField(game.dialogTitle, "", 30, TextField.ANY);
                        } else if (game.dialogTitle.trim().equals(pv[79])) {
                            tfId = new TextField(game.dialogTitle, "", 5, TextField.ANY);
                        } else if (game.dialogTitle.equals(pv[80])) {
                            tfId = new TextField(game.dialogTitle, "", 8, TextField.ANY);
                        } else {
                            tfId = new TextField(game.dialogTitle, "", 30, TextField.ANY);
                        }
                    } else if (game.dialogTitle.equals(pv[80])) {
                        tfId = new TextField(game.dialogTitle, "", 8, TextField.ANY);
                    } else {
                        // With neither flag set and a title other than pv[80], the field takes a
                        // single digit, which commandAction reads as a setting number from 0 to 9.
                        this.setTitle(pv[81]);
                        tfId = new TextField(game.dialogTitle, "", 1, TextField.NUMERIC);
                    }
                }

                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);
                this.append(tfId);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 35:
                // Type 35 has an 8-character first field and a 30-character second one; OK joins
                // both into one string.
                tfInput = new TextField(pv[83], "", 8, TextField.ANY);
                tfId = new TextField(pv[61], "", 30, TextField.ANY);

                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);

                this.append(tfInput);
                this.append(tfId);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 36:
                // Options 0, 1 and 2 stand for speeds 5, 10 and 15, the same mapping commandAction
                // writes back.
                cgSex = new ChoiceGroup(pv[84], ChoiceGroup.EXCLUSIVE);
                cgSex.append(pv[85], null);
                cgSex.append(pv[86], null);
                cgSex.append(pv[87], null);

                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);

                // A speed other than 5, 10 or 15 leaves the group's default selection.
                switch (game.scrollSpeed) {
                    case 5:
                        cgSex.setSelectedIndex(0, true);
                        break;
                    case 10:
                        cgSex.setSelectedIndex(1, true);
                        break;
                    case 15:
                        cgSex.setSelectedIndex(2, true);
                        break;
                }

                this.append(cgSex);
                this.addCommand(cmd);
                this.addCommand(back);
                break;

            case 37:
                this.setTitle(pv[3]);

                // Concatenate the text lines, including the client version
                String text = pv[4] + "\n" + pv[5] + NeoMIDlet.clientHigh + "." + NeoMIDlet.clientLow + "." + NeoMIDlet.clientDevice + "\n" + pv[6] + "\n" + pv[7] + pv[8] + pv[9] + pv[10] + "\n" + pv[11] + "\n" + pv[12] + "\n" + pv[13] + "\n" + pv[14] + "\n" + pv[15] + "\n" + pv[16] + "\n" + pv[17] + "\n" + pv[18] + "\n" + pv[19] + "\n" + pv[20] + "\n" + pv[21] + "\n" + pv[22] + "\n\n" + pv[23] + "\n" + pv[24] + "\n" + pv[27] + "\n" + pv[28] + "\n" + pv[29] + "\n" + pv[30] + "\n";
                // The whole text is set as the StringItem's label, with empty item text.
                si = new StringItem(text, "");
                this.append(si);
                // The only command is labelled pv[31], so its OK press is handled by the pv[31]
                // branch that goes to screen 4.
                cmd = new Command(pv[31], Command.OK, 1);
                this.addCommand(cmd);
                break;

            case 38:
                // Type 38 shows one message; its OK, labelled pv[2], goes to screen 4.
                this.setTitle(pv[0]); // Set the form's title
                si = new StringItem(pv[1], "");
                this.append(si);

                cmd = new Command(pv[2], Command.OK, 1);
                this.addCommand(cmd);
                break;

            case 41:
                this.setTitle(pv[60]); // Set the form's title

                // Type 41 has a 30-character input field above the notice lines.
                tfId = new TextField(pv[61], "", 30, TextField.ANY);

                back = new Command(pv[31], Command.BACK, 2);
                this.append(tfId);

                for (int i = game.noticeCount; i > 0; i--) {
                    // Notices are listed newest first, from index noticeCount - 1 down to 0, each
                    // as a label with null text.
                    this.append(new StringItem(game.noticeLines[i - 1], null));
                }

                // The three action commands share type and priority, so commandAction tells them
                // apart only by label.
                this.addCommand(new Command(pv[62], Command.OK, 1));
                this.addCommand(new Command(pv[63], Command.OK, 1));
                this.addCommand(new Command(pv[64], Command.OK, 1));

                this.addCommand(back);
                break;

            case 44:
                this.setTitle(pv[68]); // Set the form's title

                // All three groups use pv[70] and pv[71] as options; index 1 stands for a true
                // setting, index 0 for false.
                cgSex = new ChoiceGroup(pv[69], ChoiceGroup.EXCLUSIVE);
                cgSex.append(pv[70], null);
                cgSex.append(pv[71], null);

                if (game.settingBit0) {
                    cgSex.setSelectedIndex(1, true);
                } else {
                    cgSex.setSelectedIndex(0, true);
                }

                cgServer = new ChoiceGroup(pv[72], ChoiceGroup.EXCLUSIVE);
                cgServer.append(pv[70], null);
                cgServer.append(pv[71], null);

                if (game.settingBit1) {
                    cgServer.setSelectedIndex(1, true);
                } else {
                    cgServer.setSelectedIndex(0, true);
                }

                cgRole = new ChoiceGroup(pv[73], ChoiceGroup.EXCLUSIVE);
                cgRole.append(pv[70], null);
                cgRole.append(pv[71], null);

                if (game.settingBit2) {
                    cgRole.setSelectedIndex(1, true);
                } else {
                    cgRole.setSelectedIndex(0, true);
                }
                cmd = new Command(pv[2], Command.OK, 1);
                back = new Command(pv[31], Command.BACK, 2);

                this.append(cgSex);
                this.append(cgServer);
                this.append(cgRole);
                this.addCommand(cmd);
                this.addCommand(back);
                break;
        }
    }

    /**
     * Handles command actions for the RegistrationForm.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Any exception, such as a stream write failure or a field that this form type never
        // created, is printed and swallowed, leaving the current screen shown.
        try {
            // While a request is in progress every command is dropped, not queued, so the user has
            // to press again afterwards.
            if (NetworkThread.busy) {
                return;
            }

            // Every request below writes the session id first, then a short request code, then
            // its payload. The same code is then passed to queueMessage. Fields must stay in this
            // order.
            DataOutputStream dos = NetworkThread.output;
            // Branching uses the current screen id, not the type the form was built with, so a
            // mismatch would reach fields that are null.
            switch (AppState.screenId) {

                case -2:
                    // Commands are matched by comparing labels with the pv strings; a label
                    // matching no branch returns without changing anything.
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 4);
                    } else {
                        return;
                    }
                    break;

                case 1: // Registration
                    if (command.getLabel().equals(pv[2])) {
                        // The entered values go into Session before validation and are set back to
                        // null at the end of this block if either check fails.
                        Session.playerAccount = tfId.getString();
                        Session.playerPassword = tfPwd.getString();

                        // The account is saved to storage even when the following checks reject
                        // it.
                        RecordStorage.saveAccount(String.valueOf(Session.playerAccount),
                                String.valueOf(Session.playerPassword));
                        // && stops at the first failure, so a bad account shows only the account
                        // message and the password is not checked.
                        if (this.isValidId(Session.playerAccount) &&
                                this.isValidPassword(Session.playerPassword)) {
                            try {
                                Logger.log("REG_ID");

                                // Host and path are set before the request is written and queued.
                                NetworkThread.setHost(AppState.serverAddress);
                                NetworkThread.setPath(AppState.loginPath);

                                // Registration resets the session id to 100 before writing it as the
                                // request header. Login on screen 2 sends the current value
                                // instead.
                                Session.sessionId = 100;

                                DataOutputStream outputStream = NetworkThread.output;
                                // The request is: int session id 100, short 100, then UTF strings
                                // for the first setting (or "3"), the second setting, version,
                                // client type, client version, account and password.
                                outputStream.writeInt(Session.sessionId);
                                outputStream.writeShort(100);

                                RecordStorage.saveAccount(String.valueOf(Session.playerAccount),
                                        String.valueOf(Session.playerPassword));

                                String[] settings = RecordStorage.loadSettings();
                                // A pendingAction of -1 sends the fixed value "3" in place of
                                // settings[0].
                                if (AppState.pendingAction == -1) {
                                    outputStream.writeUTF("3");
                                } else {
                                    outputStream.writeUTF(settings[0]);
                                }

                                outputStream.writeUTF(settings[1]);

                                // The version is sent as three parts joined by dots; clientHigh 1,
                                // clientLow 2 and clientDevice 3 give "1.2.3".
                                outputStream.writeUTF(NeoMIDlet.clientHigh + "." + NeoMIDlet.clientLow + "." + NeoMIDlet.clientDevice + "");
                                outputStream.writeUTF(NeoMIDlet.clientType + "");
                                outputStream.writeUTF(NeoMIDlet.clientVersion + "");
                                outputStream.writeUTF(Session.playerAccount);
                                outputStream.writeUTF(Session.playerPassword);

                                // Registration queues with true as the first argument, while login
                                // queues with false.
                                NetworkThread.queueMessage(true, (short) 100);
                            } catch (Exception sendException) {
                                // On failure only a message is printed; the form stays and the
                                // Session values keep the entered text.
                                System.err.println(pv[88] + sendException);
                            }
                        } else {
                            Session.playerAccount = null;
                            Session.playerPassword = null;
                        }
                    } else if (command.getLabel().equals(pv[31])) {
                        // Back from registration returns to screen 4, as login does.
                        AppState.setScreen((byte) 4);
                    } else {
                        return;
                    }
                    break;

                case 2:
                    if (command.getLabel().equals(pv[2])) {
                        Session.playerAccount = tfId.getString();
                        Session.playerPassword = tfPwd.getString();

                        if (this.isValidId(Session.playerAccount) && this.isValidPassword(Session.playerPassword)) {
                            try {
                                NetworkThread.setHost(AppState.serverAddress);
                                NetworkThread.setPath(AppState.loginPath);

                                // Login uses the current session id and code 101; the rest of the
                                // payload is the same as registration's.
                                dos.writeInt(Session.sessionId);
                                dos.writeShort(101);

                                RecordStorage.saveAccount(String.valueOf(Session.playerAccount),
                                        String.valueOf(Session.playerPassword));

                                String[] settings = RecordStorage.loadSettings();
                                if (AppState.pendingAction == -1) {
                                    dos.writeUTF("3");
                                } else {
                                    dos.writeUTF(settings[0]);
                                }

                                dos.writeUTF(settings[1]);
                                dos.writeUTF(NeoMIDlet.clientHigh + "." + NeoMIDlet.clientLow + "." + NeoMIDlet.clientDevice + "");
                                dos.writeUTF(NeoMIDlet.clientType + "");
                                dos.writeUTF(NeoMIDlet.clientVersion + "");
                                dos.writeUTF(Session.playerAccount);
                                dos.writeUTF(Session.playerPassword);

                                NetworkThread.queueMessage(false, (short) 101);
                            } catch (Exception sendException) {
                                System.err.println(pv[89] + sendException);
                            }
                        } else {
                            Session.playerAccount = null;
                            Session.playerPassword = null;
                        }
                    } else if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 4);
                    } else {
                        return;
                    }
                    break;

                case 3:
                    break;

                case 5:
                    if (command.getLabel().equals(pv[2])) { // OK

                        // The slot value is trimmed before storing, and index 0 of cgRole becomes
                        // pv[42], any other index pv[90].
                        Session.slotValues[MenuScreen.selectedMenuItem] = tfId.getString().trim();
                        if (cgRole.getSelectedIndex() == 0) {
                            Session.slotNames[MenuScreen.selectedMenuItem] = pv[42];
                        } else {
                            Session.slotNames[MenuScreen.selectedMenuItem] = pv[90];
                        }

                        // OK moves on to the type 7 form, whose third option depends on the name
                        // just stored; back returns to screen 6.
                        AppState.setScreen((byte) 7);
                    } else if (command.getLabel().equals(pv[31])) { // Back
                        AppState.setScreen((byte) 6);
                    } else {
                        return;
                    }
                    break;

                case 7:
                    if (command.getLabel().equals(pv[2])) {
                        // Request 103 is: session id, short 103, slot value, a kind byte, the
                        // option byte, the cgServer index, AppState.version and the client type as
                        // UTF.
                        dos.writeInt(Session.sessionId);
                        dos.writeShort(103);
                        dos.writeUTF(Session.slotValues[MenuScreen.selectedMenuItem]);
                        // The index fits a byte because the list holds five options.
                        byte selectedRole = (byte) cgSex.getSelectedIndex();

                        if (Session.slotNames[MenuScreen.selectedMenuItem].equals(pv[42])) {
                            // This list shows one option fewer, so skip its index
                            if (selectedRole >= 2) {
                                // For a pv[42] slot an index of 2 or more is sent one higher: 2
                                // becomes 3 and 4 becomes 5, while 0 and 1 are sent as they are.
                                selectedRole++;
                            }

                            // The kind byte is 0 for a pv[42] slot and 1 for any other name.
                            dos.writeByte(0);
                        } else {
                            dos.writeByte(1);
                        }

                        dos.writeByte(selectedRole);
                        dos.writeByte(cgServer.getSelectedIndex());
                        dos.writeByte(AppState.version);
                        dos.writeUTF(NeoMIDlet.clientType + "");
                        // No screen change follows the request here; the form stays shown.
                        NetworkThread.queueMessage(true, (short) 103);
                    } else if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 5);
                    } else {
                        return;
                    }
                    break;

                case 9:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 4);
                    } else {
                        return;
                    }
                    break;

                case 11:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 6);
                    } else if (command.getLabel().equals(pv[2])) {
                        dos.writeInt(Session.sessionId);
                        dos.writeShort(104);
                        // The slot id comes from MenuScreen.selectedItem, not from
                        // selectedMenuItem as in screens 5 and 7.
                        dos.writeInt(Session.slotIds[MenuScreen.selectedItem]);
                        dos.writeUTF(NeoMIDlet.clientType + "");
                        NetworkThread.queueMessage(true, (short) 104);
                    } else {
                        return;
                    }
                    break;

                case 16:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 15);
                    } else {
                        return;
                    }
                    break;

                case 17:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 15);
                    } else {
                        return;
                    }
                    break;

                case 22:
                    if (command.getLabel().equals(pv[2])) {
                        dos.writeInt(Session.sessionId);
                        // Request 121 carries a channel byte, then for some channels a target,
                        // then the message.
                        dos.writeShort(121);

                        // Channel and target are stored before sending so the next type 22 form
                        // preselects them.
                        game.chatChannel = (byte) cgSex.getSelectedIndex();
                        game.whisperTarget = tfInput.getString().trim();

                        // Index 0 sends channel byte 0, 1 sends 4 with the target, 2 sends 5, 3
                        // sends 6 and 4 sends 1; every channel then goes to screen 12.
                        switch (game.chatChannel) {
                            case 0:
                                dos.writeByte(0);
                                dos.writeUTF(tfId.getString().trim());
                                NetworkThread.queueMessage(false, (short) 121);
                                AppState.setScreen((byte) 12);
                                break;

                            case 1:
                                dos.writeByte(4);
                                dos.writeUTF(game.whisperTarget);
                                dos.writeUTF(tfId.getString().trim());
                                NetworkThread.queueMessage(false, (short) 121);
                                AppState.setScreen((byte) 12);
                                break;

                            case 2:
                                dos.writeByte(5);
                                dos.writeUTF(tfId.getString().trim());
                                NetworkThread.queueMessage(false, (short) 121);
                                AppState.setScreen((byte) 12);
                                break;

                            case 3:
                                dos.writeByte(6);
                                dos.writeUTF(tfId.getString().trim());
                                NetworkThread.queueMessage(false, (short) 121);
                                AppState.setScreen((byte) 12);
                                break;

                            case 4:
                                dos.writeByte(1);
                                dos.writeUTF(tfId.getString().trim());
                                NetworkThread.queueMessage(false, (short) 121);
                                AppState.setScreen((byte) 12);
                                break;
                        }
                    } else if (command.getLabel().equals(pv[31])) {
                        // Back returns to whatever screen opened the chat form.
                        AppState.setScreen(AppState.prevScreenId);
                    } else {
                        return;
                    }
                    break;

                case 23:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen(AppState.prevScreenId);
                    } else {
                        return;
                    }
                    break;

                case 29:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen(AppState.prevScreenId);
                    } else {
                        return;
                    }
                    break;

                case 30:
                    if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 12);
                    } else {
                        return;
                    }
                    break;

                case 31:
                    // OK acts only while rowCount is positive. Otherwise its label matches no
                    // branch and the command is ignored.
                    if (command.getLabel().equals(pv[2]) && game.rowCount > 0) {
                        // Request 121 with channel byte 3 goes to the hero's target id with the
                        // fixed text "0", then the game screen 12 is shown.
                        dos.writeInt(Session.sessionId);
                        dos.writeShort(121);

                        dos.writeByte(3);
                        dos.writeInt(game.hero.targetId);
                        dos.writeUTF("0");
                        NetworkThread.queueMessage(false, (short) 121);

                        AppState.setScreen((byte) 12);
                    } else if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 12);
                    } else {
                        return;
                    }
                    break;

                case 34:
                    if (command.getLabel().equals(pv[2])) { // OK
                        // A trimmed empty input sends nothing and keeps this form shown, since the
                        // move to screen 12 is inside this check.
                        String input = tfId.getString().trim();
                        if (!input.equals("")) {
                            // The input is sent as an option when optionPending is set, else as a
                            // dialog reply, else through the menu branches; with no flag set
                            // nothing is sent and screen 12 still follows.
                            if (game.optionPending) {
                                dos.writeInt(Session.sessionId);
                                dos.writeShort(130);
                                // Request 130 is: session id, short 130, optionMode byte, the
                                // trimmed text. The flag is cleared before queueing so the next
                                // input is not sent as an option again.
                                dos.writeByte(game.optionMode);
                                dos.writeUTF(tfId.getString().trim());

                                game.optionPending = false;
                                NetworkThread.queueMessage(false, (short) 130);
                            } else if (game.dialogPending) {
                                dos.writeInt(Session.sessionId);
                                dos.writeShort(121);
                                dos.writeByte(3);
                                // A dialog reply is request 121 with byte 3, the dialogId as int
                                // and the trimmed text; dialogPending is left as it is.
                                dos.writeInt(game.dialogId);
                                dos.writeUTF(tfId.getString().trim() + "");

                                NetworkThread.queueMessage(false, (short) 121);
                                System.err.println("队伍队伍队伍 111");
                            } else if (game.menuRequested) {
                                // With dialogId 101 the same reply layout is sent with the fixed
                                // id 101.
                                if (game.dialogId == 101) {
                                    dos.writeInt(Session.sessionId);
                                    dos.writeShort(121);
                                    dos.writeByte(3);
                                    dos.writeInt(101);
                                    dos.writeUTF(tfId.getString().trim() + "");
                                    NetworkThread.queueMessage(false, (short) 121);
                                    System.err.println("队伍队伍队伍");
                                } else {
                                    // A pv[80] title sends the text as request 155, a pv[76] title
                                    // sends it to hero.text as channel 4 of request 121, and any
                                    // other title reads a setting key.
                                    if (game.dialogTitle.equals(pv[80])) {
                                        if (!tfId.getString().trim().equals("")) {
                                            dos.writeInt(Session.sessionId);
                                            dos.writeShort(155);
                                            dos.writeUTF(tfId.getString().trim());
                                            NetworkThread.queueMessage(false, (short) 155);
                                        }
                                    } else if (game.dialogTitle.equals(pv[76])) {
                                        dos.writeInt(Session.sessionId);
                                        dos.writeShort(121);
                                        dos.writeByte(4);
                                        dos.writeUTF(game.hero.text);
                                        dos.writeUTF(tfId.getString().trim());
                                        NetworkThread.queueMessage(false, (short) 121);
                                    } else {
                                        // A key digit 0-9 maps to 0-9, '*' to 10 and '#' to 11
                                        String target = tfId.getString();
                                        // The first character of the untrimmed text is used, so a
                                        // leading space counts as a non-key character.
                                        byte firstChar = (byte) target.charAt(0);
                                        // Example: "7" has code 55, so the setting is 55 - 48 = 7;
                                        // "*" (42) gives 10 and "#" (35) gives 11.
                                        if ((firstChar >= 48 && firstChar <= 57) || firstChar == 42 || firstChar == 35) {
                                            byte setting = 0;
                                            if (firstChar >= 48 && firstChar <= 57) {
                                                setting = (byte) (firstChar - 48);
                                            } else if (firstChar == 42) {
                                                setting = 10;
                                            } else {
                                                setting = 11;
                                            }

                                            dos.writeInt(Session.sessionId);
                                            dos.writeShort(143);
                                            // Request 143 is: session id, short 143, listCategory
                                            // byte, setting byte and MenuScreen.selectedItem as a
                                            // byte.
                                            dos.writeByte(game.listCategory);
                                            dos.writeByte(setting);
                                            dos.writeByte(MenuScreen.selectedItem);
                                            NetworkThread.queueMessage(false, (short) 143);
                                        } else {
                                            // Any other first character sends nothing and only
                                            // changes the title before the move to screen 12
                                            // below.
                                            this.setTitle(pv[91]);
                                        }
                                    }
                                }
                            }

                            // Every non-empty OK ends on the game screen 12, whichever branch ran.
                            AppState.setScreen((byte) 12);
                        }
                    } else if (command.getLabel().equals(pv[31])) {
                        // Back returns to screen 27 when the form was opened from there, and to
                        // screen 12 otherwise.
                        if (AppState.prevScreenId == 27) {
                            AppState.setScreen((byte) 27);
                        } else {
                            AppState.setScreen((byte) 12);
                        }
                    } else {
                        return;
                    }
                    break;

                case 35:
                    if (command.getLabel().equals(pv[31])) {
                        // Back returns to the screen that opened this form.
                        AppState.setScreen(AppState.prevScreenId);
                    } else if (command.getLabel().equals(pv[2])) {
                        dos.writeInt(Session.sessionId);
                        dos.writeShort(121);
                        dos.writeByte(3);
                        dos.writeInt(game.hero.targetId);
                        // The two fields are joined by the separator "#@@#": "abc" and "hi" give
                        // "abc#@@#hi".
                        dos.writeUTF(tfInput.getString().trim() + "#@@#" + tfId.getString().trim());
                        NetworkThread.queueMessage(false, (short) 121);
                        AppState.setScreen((byte) 12);
                    } else {
                        return;
                    }
                    break;

                case 36:
                    if (command.getLabel().equals(pv[2])) { // Store the selected speed
                        // Index 0, 1 and 2 store speeds 5, 10 and 15, reversing the mapping used
                        // when the form was built.
                        switch (cgSex.getSelectedIndex()) {
                            case 0:
                                game.scrollSpeed = 5;
                                break;

                            case 1:
                                game.scrollSpeed = 10;
                                break;

                            case 2:
                                game.scrollSpeed = 15;
                                break;
                        }

                        AppState.setScreen((byte) 12);
                    } else if (command.getLabel().equals(pv[31])) {
                        // Back from the speed form goes to screen 64, while OK goes to screen 12.
                        AppState.setScreen((byte) 64);
                    } else {
                        return;
                    }
                    break;

                case 37:
                    if (command.getLabel().equals(pv[31])) {
                        // The about text's only command returns to screen 4.
                        AppState.setScreen((byte) 4);
                    } else {
                        return;
                    }
                    break;

                case 38:
                    if (command.getLabel().equals(pv[2])) {
                        AppState.setScreen((byte) 4);
                    } else {
                        return;
                    }
                    break;

                case 41:
                    if (command.getLabel().equals(pv[31])) {
                        // Back sends request 168 with byte 4, clears the stored notices and goes
                        // to screen 24.
                        dos.writeInt(Session.sessionId);
                        dos.writeShort(168);
                        dos.writeByte(4);
                        NetworkThread.queueMessage(false, (short) 168);
                        game.clearNotices();
                        AppState.setScreen((byte) 24);
                    } else if (command.getLabel().equals(pv[62])) {
                        String s = tfId.getString().trim();
                        // Empty trimmed text sends nothing for the two text commands.
                        if (!s.equals("")) {
                            dos.writeInt(Session.sessionId);
                            dos.writeShort(168);
                            dos.writeByte(3);
                            dos.writeUTF(s);
                            NetworkThread.queueMessage(false, (short) 168);
                        }
                    } else if (command.getLabel().equals(pv[63])) {
                        dos.writeInt(Session.sessionId);
                        dos.writeShort(168);
                        dos.writeByte(5);
                        dos.writeByte(1);
                        // This action is the only one on this screen queued with true as the first
                        // argument.
                        NetworkThread.queueMessage(true, (short) 168);
                    } else if (command.getLabel().equals(pv[64])) {
                        String s = tfId.getString().trim();
                        if (!s.equals("")) {
                            dos.writeInt(Session.sessionId);
                            dos.writeShort(168);
                            dos.writeByte(2);
                            dos.writeUTF(s);
                            NetworkThread.queueMessage(false, (short) 168);
                        }
                    } else {
                        return;
                    }
                    break;

                case 44:
                    if (command.getLabel().equals(pv[2])) {
                        // Store the settings
                        game.settingBit0 = (cgSex.getSelectedIndex() != 0);
                        game.settingBit1 = (cgServer.getSelectedIndex() != 0);
                        game.settingBit2 = (cgRole.getSelectedIndex() != 0);

                        // The three choices packed as bits 0, 1 and 2
                        byte value = (byte) (cgSex.getSelectedIndex() + cgServer.getSelectedIndex() * 2 + cgRole.getSelectedIndex() * 4);

                        // Send to server
                        dos.writeInt(Session.sessionId);
                        // The byte sent is the three indices packed as bits: indices 1, 0 and 1
                        // give 1 + 0 + 4 = 5.
                        dos.writeShort(124);
                        dos.writeByte(value);
                        NetworkThread.queueMessage(false, (short) 124);

                        // Both OK and back on the settings form return to screen 64.
                        AppState.setScreen((byte) 64);
                    } else if (command.getLabel().equals(pv[31])) {
                        AppState.setScreen((byte) 64);
                    } else {
                        return;
                    }
                    break;
            } // End of screenId switch
        } catch (Exception commandException) {
            // The error is only printed; shared state already changed before the failure is kept.
            System.err.println("error at command action " + commandException);
        }
    }

    /**
     * Validates the player account.
     */
    private boolean isValidId(String account) {
        // Called only from screens 1 and 2, whose forms create si. A null account or one single
        // space sets pv[92]; an empty string passes this check and fails on length.
        if (account == null || account.equals(" ")) {
            si.setLabel(pv[92]);
            return false;
        }

        // The account must be exactly 8 characters: "abc" sets pv[93] and "abcdefgh" passes.
        if (account.length() != 8) {
            si.setLabel(pv[93]);
            return false;
        }

        // A passing account clears any earlier message.
        si.setLabel("");
        return true;
    }

    /**
     * Validates the player password.
     */
    private boolean isValidPassword(String pwd) {
        // A null password sets pv[94]; the field's NUMERIC constraint limits entry to digits.
        if (pwd == null) {
            si.setLabel(pv[94]);
            return false;
        }

        // Exactly 8 characters are needed, so "1234" sets pv[95] and "12345678" passes.
        if (pwd.length() != 8) {
            si.setLabel(pv[95]);
            return false;
        }

        // Clearing here means that after a full pass no message is left shown.
        si.setLabel("");
        return true;
    }
}
