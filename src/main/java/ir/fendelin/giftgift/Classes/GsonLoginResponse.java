/*
 * Holds a login reply, whose userinfo carries id, fullname, reflink, logintoken and wallet.
 */
package ir.fendelin.giftgift.Classes;

public class GsonLoginResponse
{
	public String status;
	public UserInfo userinfo;
	public String message;

	public class UserInfo
	{
		public String id;
		public String fullname;
		public String reflink;
		public String logintoken;
		public int wallet;
	}
}
