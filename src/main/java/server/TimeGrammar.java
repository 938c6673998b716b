package server;

/**
 * Object that manages the time grammar.
 */
public class TimeGrammar extends SystemGrammar
{
  
  /**
   * init() must run before writeJITFile, or g is null and a NullPointerException follows.
   */
  private static TimeGrammar g; // Shared instance.
  
  /**
   * Constructs the shared time grammar object.
   */
  public static void init()
  {
    g = new TimeGrammar();
  }
  
  /**
   * Constructs a time grammar object.
   */
  protected TimeGrammar()
  { super("timeaction", "timeaction.gram"); }
  
  /**
   * Writes out the time grammar using the shared instance.
   *
   * @param    p party that is making the time request
   * @return URI of the grammar that was written
   */
  public static String writeJITFile(Party p)
  { return g.write(p); }
  
  /**
   * Writes out the time grammar for the given party.
   *
   * @param    p party that is making the time request
   * @return URI of the grammar that was written
   */
  protected String write(Party p)
  {
    // This calls the inherited per-party init, not the static init() of this class.
    init(p);
    
    return getURI("BaseTime");
  }
}
