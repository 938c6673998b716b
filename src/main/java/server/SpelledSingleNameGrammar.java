package server;

/**
 * This class generates a pointer to a JIT grammar used for recognizing
 * spoken spells of a user, group, location, or address name.  The grammar
 * name is built using two inputs: the calling user and the set of sites
 * defined in the server's configuration.
 */
public class SpelledSingleNameGrammar extends SystemGrammar
{
  /**
   * Each singleton subclass owns its own entity-names grammar, so the four spelled-name kinds do
   * not share state.
   */
  private SpelledEntityNamesJITGrammar entityNamesGrammar = new SpelledEntityNamesJITGrammar();
  private String sSpelledEntityNamesURI;

  /**
   * Creates all four singletons. This must run before any of their writeJITFile methods is called.
   */
  public static void init()
  {
    SpelledUserNameGrammar.init();
    SpelledGroupNameGrammar.init();
    SpelledLocationNameGrammar.init();
    SpelledAddressNameGrammar.init();
  }

  protected SpelledSingleNameGrammar( String sGrammarName )
  {
    super( sGrammarName, "spelledname.gram" );
  }

  protected String write( Party p, User u, StringSet ssSites )
  {
    init( p, u, ssSites );

    // Stored so getImportBindings binds to the file just written. Before the first write, the
    // binding carries a null URI.
    sSpelledEntityNamesURI = entityNamesGrammar.writeJITFile();

    return sSpelledEntityNamesURI;
  }

  private void init( Party p, User u, StringSet ssSites )
  {
    super.init( p );
    entityNamesGrammar.init( p, u, ssSites );
  }

  @Override
  public Grammar.ImportBinding.Set getImportBindings()
  {
    return new Grammar.ImportBinding.Set(
        new Grammar.ImportBinding(
            entityNamesGrammar,
            sSpelledEntityNamesURI ) );
  }
}
