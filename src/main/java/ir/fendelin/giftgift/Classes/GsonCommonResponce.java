/*
 * Holds the status and message of a plain server reply.
 */
package ir.fendelin.giftgift.Classes;

public class GsonCommonResponce
{
	public String status ;
	public String message ;
}
