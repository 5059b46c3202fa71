/*
 * Mirrors a purchase reply: the top-level status, wallet and datetime, plus a Result with buyer
 * details, payment references, totalprice and three item lists. ClassPurchased reads only the
 * first non-empty list of egoods, virtuals or customcart, and for each Egoods it uses only the
 * first Data value.
 */
package ir.fendelin.giftgift.Classes;

import java.util.ArrayList;

public class GsonPurchase
{
	public Result result;
	public String status;
	public int wallet;
	public String datetime;

	public class Result
	{

		public String firstname;
		public String lastname;
		public String mobilephone;
		public String email;
		public String paymentgateway;
		public String paymentref;
		public String purchasecode;
		public ArrayList<Egoods> egoods;
		public ArrayList<Virtuals> virtuals;
		public ArrayList<Customcart> customcart;
		public String totalprice;

	}

	public class Virtuals
	{
		public String title;
		public String image;
		public String text;
	}

	public class Customcart
	{
		public String title;
		public String note;
	}

	public class Egoods
	{
		public String title;
		public String image;
		public ArrayList<Data> data;
	}

	class Data
	{
		public String title;
		public String value;
	}
}
