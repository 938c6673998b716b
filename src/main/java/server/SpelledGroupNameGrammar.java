package server;

/**
 * This class generates a pointer to a JIT grammar used for recognizing
 * spoken spells of a group's name.  The grammar name is built using two
 * inputs: the calling user and the set of sites defined in the server's
 * configuration.
 */
class SpelledGroupNameGrammar extends SpelledSingleNameGrammar
{
  public static void init()
  {
    // Must run before writeJITFile; until then instance is null and writeJITFile throws a
    // NullPointerException.
    instance = new SpelledGroupNameGrammar();
  }

  /**
   * Returns the URI for a JIT grammar with specializations for the specified
   * calling user and AOR site set.
   */
  public static String writeJITFile( Party p, User u, StringSet ssSites )
  {
    return instance.write( p, u, ssSites );
  }

  private SpelledGroupNameGrammar()
  {
    super( "spelledgroupname" );
  }

  @Override
  protected String write( Party p, User u, StringSet ssSites )
  {
    super.write( p, u, ssSites );
    // The base call writes the shared entity-names file and keeps its URI for the import binding.
    // The URI returned to the caller is the Group one.
    return getURI( "Group" );
  }

  private static SpelledGroupNameGrammar instance;
}
