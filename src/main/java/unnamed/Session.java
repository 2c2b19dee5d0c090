/*
 * Holds the logged-in account, a session id and three-entry slot arrays in static fields.
 * resetSlots(-1) replaces every slot array except slotIds with fresh ones, so all slots read as
 * unused and empty. Any other index only marks that one slot unused, keeping its data, and must be
 * 0 to 2.
 */
package unnamed;

public final class Session {

    public static int[] slotIds = new int[3];
    public static String[] slotNames = new String[3];
    public static String[] slotTitles = new String[3];
    public static String[] slotValues = new String[3];
    public static String[] slotExtra = new String[3];
    public static byte[] slotFlags = new byte[3];
    public static boolean[] slotUsed = new boolean[3];
    public static String playerAccount = null;
    public static int sessionId = 100;
    public static String playerPassword = null;

    public static void resetSlots(int index) {
        if (index == -1) {
            slotNames = new String[3];
            slotTitles = new String[3];
            slotValues = new String[3];
            slotExtra = new String[3];
            slotFlags = new byte[3];
            slotUsed = new boolean[3];

            for (int i = 0; i < 3; ++i) {
                slotUsed[i] = false;
            }
        } else {
            slotUsed[index] = false;
        }
    }
}
