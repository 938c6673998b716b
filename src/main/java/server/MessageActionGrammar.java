/*
 * Grammar for spoken message actions, pairing the rules VEDelete and VERepeat with enrolled
 * phrases by index. init must run before writeJITFile, since the shared instance is null until
 * then; writeJITFile prepares it for the party and user, writes the file and returns the
 * MessageAction URI.
 */
package server;

/**
 * 
 * This grammar is for handling message actions.
 * 
 */

public class MessageActionGrammar extends EnrolledPhrasesSystemGrammar
{
    private static MessageActionGrammar g;

    private static final String[] saEnrolledPhraseRules = new String[]
    { "VEDelete", "VERepeat" };

    private static final String[] saEnrolledPhrases = new String[]
    { "k-delete", "k-repeat" };

    public static void init()
    {
        g = new MessageActionGrammar();
    }

    private MessageActionGrammar()
    {
        super("messageaction", "messageaction.gram", saEnrolledPhraseRules, saEnrolledPhrases);
    }

    public static String writeJITFile(Party party, User user)
    {
        return (g.write(party, user));
    }

    private String write(Party party, User user)
    {
        init(party, user);
        super.writeJITFile();
        return (getURI("MessageAction"));
    }
}
