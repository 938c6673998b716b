/*
 * A single shared instance runs SingleNameGrammar's write for a party, user and sites, then
 * returns the URI named UserGroupAddressFromPhone.
 */
package server;

class UserGroupAddressNameFromPhoneGrammar extends SingleNameGrammar {
	  private static UserGroupAddressNameFromPhoneGrammar g;

	  public static void init() {
		  g = new UserGroupAddressNameFromPhoneGrammar();
	  }
	  
	  private UserGroupAddressNameFromPhoneGrammar() {
		  super("UserGroupAddressNameFromPhoneGrammar");
	  }

	  /**
	   * Throws NullPointerException unless init ran first.
	   */
	  public static String writeJITFile(Party p, User u, StringSet ssSites) {
	  	return g.write(p, u, ssSites);
	  }
	  
	  protected String write(Party p, User u, StringSet ssSites) {
	  	super.write(p, u, ssSites);
		return getURI("UserGroupAddressFromPhone");
	  }
}
