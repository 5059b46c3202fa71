/*
 * Holds one purchase row of ClassPurchased; price is kept as text and isWallet is stored as 1 or
 * 0.
 */
package ir.fendelin.giftgift.Classes;

public class ObjectPurchased
{
	public int id;
	public String item;
	public String date;
	public String price;
	public String redeem;
	public String paymentGate;
	public String paymentRef;
	public String purchaseCode;
	public String text;
	public boolean isWallet;


}
