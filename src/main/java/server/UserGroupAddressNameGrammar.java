/*
 * A single shared instance runs SingleNameGrammar's write, then returns the URI named
 * UserGroupAddress.
 */
package server;

class UserGroupAddressNameGrammar extends SingleNameGrammar {
	  private static UserGroupAddressNameGrammar g;

	  public static void init() {
		  g = new UserGroupAddressNameGrammar();
	  }
	  
	  private UserGroupAddressNameGrammar() {
		  super("UserGroupAddressName");
	  }

	  /**
	   * Throws NullPointerException unless init ran first.
	   */
	  public static String writeJITFile(Party p, User u, StringSet ssSites) {
	  	return g.write(p, u, ssSites);
	  }
	  
	  protected String write(Party p, User u, StringSet ssSites) {
	  	super.write(p, u, ssSites);
		return getURI("UserGroupAddress");
	  }
}
