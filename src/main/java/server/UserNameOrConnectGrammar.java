/*
 * Keeps a single private instance created by init, which must run before writeJITFile. Writing
 * delegates to the base grammar writer and returns the URI for "UserConnect".
 */
package server;

class UserNameOrConnectGrammar extends SingleNameGrammar {

	private static UserNameOrConnectGrammar g;

	public static void init() {
		g = new UserNameOrConnectGrammar();
	}

	private UserNameOrConnectGrammar() {
		super("usernameorconnect");
	}

	public static String writeJITFile(Party p, User u, StringSet ssSites) {
		return g.write(p, u, ssSites);
	}

	@Override
	protected String write(Party p, User u, StringSet ssSites) {
		super.write(p, u, ssSites);
		return getURI("UserConnect");
	}

}
