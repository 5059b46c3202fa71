/*
 * Holds one purchase-history row, which ClassPurchased stores with egoods as redeem and virtuals
 * as text.
 */
package ir.fendelin.giftgift.Classes;

public class GsonPurchaseHistory
{
	public String title;
	public String paymentgateway;
	public String paymentref;
	public String purchasecode;
	public String datetime;
	public String egoods;
	public String virtuals;
	public int totalprice;
}
