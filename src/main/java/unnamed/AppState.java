/*
 * Holds process-wide state in static fields and switches screens. setScreen records the previous
 * screen id, then picks by id a RegistrationForm, a MenuScreen list, the splash canvas or the
 * shared GameScreen, and makes it current on display. The constructor creates the GameScreen,
 * hands it to NetworkThread and shows splash screen 0. display must be set before any setScreen
 * call, and gameView before every id except 0.
 */
package unnamed;

import clientapp.NeoMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

public final class AppState {

    public AppState() {
        gameView = GameScreen.createInstance();
        NetworkThread.setGameState(gameView);
        setScreen((byte) 0);
    }

    public static void setScreen(byte screen) {
        // Leaving screen 8 is never recorded. For example, going 4 → 8 → 12 leaves prevScreenId at
        // 4.
        if (screenId != 8 && screenId != screen) {
            prevScreenId = screenId;
        }
        screenId = screen;
        System.gc();
        switch (screen) {
            case -2:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 16:
            case 17:
            case 22:
            case 23:
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 41:
            case 44:
                // screenKind 2 marks a form. currentList is cleared because no list is showing.
                screenKind = 2;
                currentList = null;
                display.setCurrent(RegistrationForm.create(screen, gameView));
                break;
            case -1:
            case 6:
            case 10:
            case 13:
            case 14:
            case 15:
            case 24:
            case 26:
            case 32:
            case 33:
            case 40:
            case 42:
            case 43:
            case 45:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                // screenKind 1 marks a list, and the created List is kept in currentList.
                screenKind = 1;
                display.setCurrent(currentList = MenuScreen.create(screen, gameView));
                break;
            case 0:
                // Id 0 leaves screenKind unchanged.
                display.setCurrent(new SplashScreen());
                break;
            case 4:
                // Id 4 clears every session slot before its list is built.
                Session.resetSlots(-1);
                screenKind = 1;
                display.setCurrent(currentList = MenuScreen.create(screen, gameView));
                break;
            case 12:
                // Screen 12 sets page 1 and clears notices, then shows the canvas the same way as
                // 8 and 27.
                gameView.page = 1;
                gameView.clearNotices();
                // falls through
            case 8:
            case 27:
                // screenKind 0 marks the game canvas, which is told which id it is entering before
                // it is shown.
                screenKind = 0;
                gameView.onSceneEnter(screen);
                display.setCurrent(gameView);
                break;
            // Unknown ids still update screenId and prevScreenId but change nothing on display.
            default:
                break;
        }
    }

    public static short version = 1;
    public static boolean initialized = false;
    /**
     * Replaced, together with serverAddress, when the "server" system property is set at startup.
     */
    public static String serverHost = "203.0.113.10";
    public static String serverPath = "/df/game";
    public static String serverAddress = "203.0.113.20:3333";
    public static String loginPath = "/ls/login";
    public static byte pendingAction = -1;
    public static boolean soundOn = false;
    public static boolean vibrateOn = false;
    public static short serverPort = 3500;
    public static NeoMIDlet midlet = null;
    public static Display display = null;
    public static byte screenId = 0;
    public static byte prevScreenId = 0;
    public static byte screenKind = 0;
    public static GameScreen gameView = null;
    public static List currentList = null;

}
