/*
 * Keeps one static grammar instance for the recorder's spoken actions, with no enrolled phrase
 * rules or phrases. init() must run before writeJITFile. writeJITFile binds that single instance
 * to the given party and user, writes its just-in-time grammar file, and returns the URI for the
 * requested rule.
 */
package server;

public class RecorderActionGrammar
    extends EnrolledPhrasesSystemGrammar
{
    private static RecorderActionGrammar g;

    // None
    private final static String[] saEnrolledPhraseRules = 
        new String[0];

    // None
    private final static String[] saEnrolledPhrases = 
        new String[0];
    
    public static void init()
    {
        g = new RecorderActionGrammar();
    } // init

    private RecorderActionGrammar()
    {
        super("recorderaction", "recorderaction.gram",
              saEnrolledPhraseRules, saEnrolledPhrases);
    } // constructor

    public static String writeJITFile(Party p,
                                      User u, String sRule)
    {
        return g.write(p, u, sRule);
    } // writeJITFile

    private String write(Party p, User u, String sRule)
    {
        init(p, u);
        super.writeJITFile();
        return getURI(sRule);
    } // write

} // class RecorderActionGrammar
