/*
 * Holds one shared forwardwhen grammar; init must run before writeJITFile, which initialises it
 * for a party and returns its Main URI.
 */
package server;

public class ForwardWhenGrammar extends SystemGrammar {
	private static ForwardWhenGrammar g;

	public ForwardWhenGrammar() {
		super("forwardwhen", "forwardwhen.gram");
	}

	public static void init() {
		g = new ForwardWhenGrammar();
	}

	public static String writeJITFile(Party p) {
		return g.write(p);
	}

	public String write(Party p) {
		init(p);
		return getURI("Main");
	}
}
