/*
 * Holds one product's id, name, description, integer price, codes, urls and hascustomfields value.
 */
package ir.fendelin.giftgift.Classes;

public class ObjectProducts
{
	public int productId;
	public String name;
	public String description;
	public int price;
	public String productcode;
	public String url;
	public String producturl;
	public int hascustomfields;
}
