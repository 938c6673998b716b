package server;

/**
 * This class generates a pointer to a JIT grammar used for recognizing
 * spoken spells of a user's name.  The grammar name is built using two
 * inputs: the calling user and the set of sites defined in the server's
 * configuration.
 */
class SpelledUserNameGrammar extends SpelledSingleNameGrammar
{
  public static void init()
  {
    // Must run before writeJITFile, which otherwise dereferences a null instance.
    instance = new SpelledUserNameGrammar();
  }

  /**
   * Returns the URI for a JIT grammar with specializations for the specified
   * calling user.
   */
  public static String writeJITFile( Party p, User u, StringSet ssSites )
  {
    return instance.write( p, u, ssSites );
  }

  private SpelledUserNameGrammar()
  {
    super( "spelledusername" );
  }

  @Override
  protected String write( Party p, User u, StringSet ssSites )
  {
    super.write( p, u, ssSites );
    // Returns the User URI, not the entity-names URI produced by the base call.
    return getURI( "User" );
  }

  private static SpelledUserNameGrammar instance;
}
