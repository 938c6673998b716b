/*
 * Grammar for a single name that imports a just-in-time entity-names grammar. write initialises
 * this grammar and the imported one for a party, user and site set, then writes the imported
 * grammar's file and keeps its URI. getImportBindings binds the imported grammar to that stored
 * URI, so it gives a usable binding only after write.
 */
package server;

/**
 * A grammar for recognizing a single user name or group name or a
 * location name.  The entity names grammar is imported.
 *
 */
public class SingleNameGrammar extends SystemGrammar {
    private EntityNamesJITGrammar gE = new EntityNamesJITGrammar();
    private String sEntityNamesURI;

    /**
     * This static init only initialises the related name grammars and is separate from the private
     * per-instance init below.
     */
    public static void init() {
        UserNameGrammar.init();
        UserNameOrConnectGrammar.init();
        GroupNameGrammar.init();
        GroupNameOrAllGrammar.init();
        LocationNameGrammar.init();
        SiteNameGrammar.init();
        UserGroupAddressNameGrammar.init();
        UserGroupAddressNameFromPhoneGrammar.init();
    }

    protected SingleNameGrammar(String sGrammarName) {
        super(sGrammarName, "singlename.gram");
    }

    protected String write(Party p, User u, StringSet ssSites) {
        init(p, u, ssSites);
        sEntityNamesURI = gE.writeJITFile();

        return sEntityNamesURI;
    }

    private void init(Party p, User u, StringSet ssSites) {
        super.init(p);
        gE.init(p, u, ssSites);
    }


    public ImportBinding.Set getImportBindings() {
        return new ImportBinding.Set(
            new ImportBinding(gE, sEntityNamesURI)
        );
    }
}
