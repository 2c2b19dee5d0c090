/*
 * Starts the client as a MIDlet, and all setup happens in the constructor because the lifecycle
 * callbacks are empty. The constructor reads numeric settings from the /pro.properties resource
 * and the client type from /itnal.properties into static fields. It then publishes the MIDlet and
 * its Display in AppState, applies the optional "server" system property, and builds AppState,
 * which opens the first screen. exitApp is the shutdown path: it asks ActionDispatcher to open a
 * URL, clears NetworkThread.running and tells the platform the MIDlet is destroyed.
 */
package clientapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionDispatcher;
import unnamed.AppState;
import unnamed.NetworkThread;
import unnamed.PropertiesReader;

public class NeoMIDlet extends MIDlet {

    public NeoMIDlet() {
        // instance is set first because exitApp reaches the MIDlet only through this field.
        instance = this;
        loadConfig();
        AppState.midlet = instance;
        AppState.display = Display.getDisplay(this);
        // The setting "server" (host:port) points both the login and the game server elsewhere.
        String server = System.getProperty("server");
        if (server != null) {
            AppState.serverHost = server;
            AppState.serverAddress = server;
        }
        // AppState is built last because its constructor calls setScreen, which uses the display
        // stored just above.
        new AppState();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
    }

    public static void exitApp() {
        ActionDispatcher.dispatch(instance, ActionDispatcher.MODE_URL, new String[]{"portal.example", ""});
        NetworkThread.running = false;
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public final void loadConfig() {
        // Each value goes through Integer.valueOf, so a missing key (getProperty returns null) or
        // non-numeric text throws and aborts construction. The casts keep only the low byte or
        // short of the number.
        clientHigh = (byte) (Integer.valueOf(getConfig("CLIENTH")).intValue());
        clientLow = (byte) (Integer.valueOf(getConfig("CLIENTL")).intValue());
        clientDevice = (byte) (Integer.valueOf(getConfig("CLIENTD")).intValue());
        clientVersion = (short) (Integer.valueOf(getConfig("CLIVER")).intValue());

        // pinRequired is false only when PHONEPIN is exactly 50; every other number makes it true.
        if (Integer.valueOf(getConfig("PHONEPIN")).intValue() == 50) {
            pinRequired = false;
        } else {
            pinRequired = true;
        }

        int keyCount = Integer.valueOf(getConfig("KEYNUM")).intValue();
        // Each of the KEYNUM rows holds left, right and fire codes read from keys such as 0LEFT,
        // 0RIGHT and 0FIRE. KEYNUM 0 gives an empty array.
        keyBindings = new int[keyCount][3];
        for (int i = 0; i < keyCount; i++) {
            keyBindings[i][0] = Integer.valueOf(getConfig(i + "LEFT")).intValue();
            keyBindings[i][1] = Integer.valueOf(getConfig(i + "RIGHT")).intValue();
            keyBindings[i][2] = Integer.valueOf(getConfig(i + "FIRE")).intValue();
        }

        loadClientType();
    }

    private static void loadClientType() {
        // The value is narrowed to a byte before widening to short, so it ends up in -128..127;
        // for example, 200 becomes -56.
        clientType = (short) (byte) (Integer.valueOf(PropertiesReader.getProperty("/itnal.properties", "CLITYP")).intValue());
    }

    private static String getConfig(String key) {
        return PropertiesReader.getProperty("/pro.properties", key);
    }

    public static NeoMIDlet instance;
    public static byte clientHigh;
    public static byte clientLow;
    public static byte clientDevice;
    public static short clientType;
    public static short clientVersion;
    public static boolean pinRequired;
    public static int[][] keyBindings;
}
