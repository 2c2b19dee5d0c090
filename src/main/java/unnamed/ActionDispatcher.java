/*
 * Routes a platform action by mode. MODE_SMS passes args[0] and args[1] to Launcher.send, MODE_URL
 * opens args[0] through Launcher.open, and MODE_DIAL dials args[0] through Dialer. Any other mode
 * does nothing, and sendSms hands straight over to SmsSender.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class ActionDispatcher {

    public static void dispatch(MIDlet midlet, byte mode, String[] args) {
        if (mode == MODE_SMS) {
            Launcher.send(args[0], args[1]);
        } else if (mode == MODE_URL) {
            Launcher.open(midlet, args[0]);
        } else if (mode == MODE_DIAL) {
            Dialer.dialNumber(midlet, args[0]);
        }

    }

    public static void sendSms(String target, String content, byte mode) {
        SmsSender.sendSms(target, content, mode);
    }
    public static byte MODE_SMS = 2;
    public static byte MODE_URL = 3;
    public static byte MODE_DIAL = 4;
}
