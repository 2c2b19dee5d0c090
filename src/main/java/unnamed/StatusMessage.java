/*
 * Plain holder pairing a text with a short code.
 */
package unnamed;

public final class StatusMessage {

	public String text;
	public short code;
}
