package server;

/**
 * Its sole purpose is to say that a "feature is not implemented".
 */
public class UnimplementedGrammar extends SystemGrammar {
	/**
	 * Single shared instance; init() must run before getRuleURI or writeJITFile, or g is null.
	 */
	private static UnimplementedGrammar g;

	public UnimplementedGrammar() {
		super("unimplemented", "unimplemented.gram");
	}

	public static void init() {
		g = new UnimplementedGrammar();
	}

	public static String getRuleURI(Party p, String sRuleName) {
		// This is the inherited per-party init, not the static init above.
		g.init(p);
		return g.getRuleURI(sRuleName);
	}

	/**
	 * Writes the grammar file that causes the device to say
	 * "This feature has not been implemented".
	 */
	public static String writeJITFile(Party p) {
		return g.write(p);
	}

	public String write(Party p) {
		init(p);
		return getURI("Main");
	}
}
