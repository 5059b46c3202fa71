/*
 * Holds one comment: its date, text, author name, an optional reply and an integer rate. The
 * four-argument constructor leaves reply null.
 */
package ir.fendelin.giftgift.Classes;

public class GsonComment {
    public String date;
    public String comment;
    public String name;
    public String reply;
    public int rate;

    public GsonComment() {
    }

    public GsonComment(String d, String c, String n, int r) {
        date = d;
        comment = c;
        name = n;
        rate = r;
    }
}
