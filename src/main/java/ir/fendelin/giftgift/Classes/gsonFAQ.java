/*
 * Holds two strings, q and a, for one FAQ entry.
 */
package ir.fendelin.giftgift.Classes;

public class gsonFAQ
{
	public String q;
	public String a;
}
