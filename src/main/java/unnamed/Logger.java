/*
 * Keeps a bounded history of log lines and prints each new one to standard output, but only while
 * enabled is true.
 */
package unnamed;

import java.util.Vector;

public final class Logger {

	public static void log(String message) {
		if (enabled) {
			addLine(message);
			printLast();
		}
	}

	private static void addLine(String message) {
		// The cap follows the screen size. For example, width 176 and line height 16 allow 11
		// lines, and one oldest line is dropped per add.
		int maxLines = GameScreen.screenWidth / GameScreen.lineHeight;
		if (logLines.size() >= maxLines) {
			logLines.removeElementAt(0);
		}
		logLines.addElement(message);
	}

	private static void printLast() {
		if (logLines.size() != 0) {
			System.out.println((String) logLines.elementAt(logLines.size() - 1));
		}
	}

	public static boolean enabled = false;
	public static Vector logLines = new Vector(2, 2);
}
