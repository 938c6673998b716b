package server;

/**
 * JIT location name grammar. It extends the $name grammar by adding
 * $Location as a name space for the vcore.grxml from the base grammar.
 */
class LocationNameGrammar extends SingleNameGrammar
{
    /**
     * Set by init(). writeJITFile() needs init() to have run first, or g is null.
     */
    private static LocationNameGrammar g;  // The one and only grammar.

    /**
     * Initializes the grammar.
     */
    public static void init() { g = new LocationNameGrammar(); }
    
    /**
     * Private constructor. Only one population description is needed.
     */
    private LocationNameGrammar() { super("locationname"); }

    /**
     * Writes the population grammar and returns the URI of the vcore
     * grammar file.
     */
    public static String writeJITFile(Party p, User u, StringSet ssSites) {
        return g.write(p, u, ssSites);
    }
    
    protected String write(Party p, User u, StringSet ssSites) {
        super.write(p, u, ssSites);
        // The population grammar is written first, then the URI of the "Location" rule is
        // returned.
        return getURI("Location");
    }
}
