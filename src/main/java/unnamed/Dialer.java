/*
 * Dials a number by requesting a tel: URL through the MIDlet. When the platform has no handler,
 * the exception is printed and ignored.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class Dialer {

	public static void dialNumber(MIDlet midlet, String number) {
		try {
			midlet.platformRequest("tel:" + number);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
