/*
 * Keeps one shared yes/no grammar that pairs rules VEYes and VENo with phrases k-yes and k-no;
 * init must run before writeJITFile, which re-initialises it for the party and user, writes the
 * file and returns the YesOrNo URI.
 */
package server;

public class YesOrNoGrammar extends EnrolledPhrasesSystemGrammar
{
  private static YesOrNoGrammar g;
  private final static String[] saEnrolledPhraseRules  = { "VEYes", "VENo" };
  private final static String[] saEnrolledPhrases      = { "k-yes", "k-no" };

  public static void init()
  {
    g = new YesOrNoGrammar();
  }

  private YesOrNoGrammar()
  {
    super("yesorno", "yesorno.gram", saEnrolledPhraseRules, saEnrolledPhrases);
  }
  
  public static String writeJITFile(Party p, User u)
  {
    return g.write(p, u);
  }
  
  private String write(Party p, User u)
  {
    init(p, u);
    super.writeJITFile();
    return getURI("YesOrNo");
  }
}
