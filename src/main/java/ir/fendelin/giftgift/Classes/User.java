/*
 * Groups a token, buyer names and contacts, product id, price, quantity, desc, OS, IMEI, vilName
 * and vilEmail in one object.
 */
package ir.fendelin.giftgift.Classes;

public class User
{
	public String token;
	public String fName;
	public String lName;
	public String email;
	public String mobile;
	public int productId;
	public int price;
	public String desc;
	public int quantity;
	public String OS;
	public String IMEI;
	public String vilName;
	public String vilEmail;
}
