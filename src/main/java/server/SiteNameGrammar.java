package server;

/** A SiteNameGrammar is a JIT grammar that contains only the
spoken site names. */
class SiteNameGrammar extends SingleNameGrammar {

    /**
     * Single shared instance. init must run before writeJITFile.
     */
    private static SiteNameGrammar g;

    public static void init() {
        g = new SiteNameGrammar();
    }

    private SiteNameGrammar() {
        super("sitename");
    }

    /** Create the grammar contents and return its URI */
    public static String writeJITFile(Party p, User u) {
        return g.write(p, u);
    }

    private String write(Party p, User u) {
        super.write(p, u, new StringSet());
        return getURI("Site");
    }
}
