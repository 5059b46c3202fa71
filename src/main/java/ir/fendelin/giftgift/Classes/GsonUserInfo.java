/*
 * Holds an account reply: status plus the user's names, contacts, usergroup, wallet and
 * invitedusers count.
 */
package ir.fendelin.giftgift.Classes;

public class GsonUserInfo
{
	public String status;
	public UserInfo account;


	public class UserInfo{
		public String username;
		public String firstname;
		public String lastname;
		public String email;
		public String mobilephone;
		public String usergroup;
		public int wallet;
		public int invitedusers;
	}
}
