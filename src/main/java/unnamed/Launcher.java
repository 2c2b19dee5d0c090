/*
 * Forwards the dispatcher's requests to the phone: send passes the target and text to
 * SmsSender.sendSms with a byte argument of 0, and open hands a URL to the MIDlet's
 * platformRequest.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Hands the dispatcher's SMS and URL requests on to the phone.
 */
public final class Launcher {

    public static void send(String target, String text) {
        SmsSender.sendSms(target, text, (byte) 0);
    }

    /**
     * Asks the platform to open the address. A refused request is only printed.
     */
    public static void open(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
