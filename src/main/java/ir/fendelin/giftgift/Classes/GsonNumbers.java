/*
 * Holds one contact entry: phone, note, availabletime and email.
 */
package ir.fendelin.giftgift.Classes;

public class GsonNumbers
{
	public String phone;
	public String note;
	public String availabletime;
	public String email;
}
