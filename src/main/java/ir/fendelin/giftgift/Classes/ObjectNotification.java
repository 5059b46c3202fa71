/*
 * Holds one notification row as written and read by ClassNotifiication.
 */
package ir.fendelin.giftgift.Classes;

public class ObjectNotification
{
	public int id;
	public String noti;
	public String date;
	public String url;
	public String header;
	public String image;
}
