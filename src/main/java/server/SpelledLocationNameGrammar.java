package server;

class SpelledLocationNameGrammar extends SpelledSingleNameGrammar
{
  public static void init()
  {
    // Must run before writeJITFile, which otherwise dereferences a null instance.
    instance = new SpelledLocationNameGrammar();
  }

  /**
   * Returns the URI for a JIT grammar with specializations for the specified
   * calling user.
   */
  public static String writeJITFile( Party p, User u, StringSet ssSites )
  {
    return instance.write( p, u, ssSites );
  }

  private SpelledLocationNameGrammar()
  {
    super( "spelledlocationname" );
  }

  @Override
  protected String write( Party p, User u, StringSet ssSites )
  {
      super.write( p, u, ssSites );
      // Returns the Location URI, not the entity-names URI produced by the base call.
      return getURI( "Location" );
  }

  private static SpelledLocationNameGrammar instance;
}
