/*
 * Plain holder for one dialog's texts; choices starts as two null entries.
 */
package unnamed;

public final class DialogData {

    public DialogData() {
        choices = new String[2];
    }

    public String title;
    public String body;
    public String[] choices;
    public String hint;
    public byte level;
}
