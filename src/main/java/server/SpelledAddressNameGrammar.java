package server;

////////////////////////////////////////////////////////////////////////////////
//
//  class SpelledAddressNameGrammar: generate names for the speech recognizer.
//
////////////////////////////////////////////////////////////////////////////////

class SpelledAddressNameGrammar extends SpelledSingleNameGrammar
{
   /**
    * Stays null until init() runs, so writeJITFile() must not be called before init().
    */
   private static SpelledAddressNameGrammar g;

/////////////////////////////////////////////////////////////////////////////////////////
//
//  init(): Initialization at system startup
//
/////////////////////////////////////////////////////////////////////////////////////////

public static void init()
   {
   g = new SpelledAddressNameGrammar();
   }

/////////////////////////////////////////////////////////////////////////////////////////
//
//  SpelledAddressNameGrammar(): Constructor
//
/////////////////////////////////////////////////////////////////////////////////////////

private SpelledAddressNameGrammar()
   {
	// The grammar name passed to the superclass.
	super("spelledaddressname");
   }

/////////////////////////////////////////////////////////////////////////////////////////
//
//  writeJITFile(): Write the list of names to a file
//
//  In:	 	p = Party.  Used to get access to the system through various
//				elements.
//  		u = User.
//			ssSites = StringSet of sites this alternate is good for.
//
//  Out: 	Generated URI for the grammar
//
/////////////////////////////////////////////////////////////////////////////////////////

public static String writeJITFile(Party p, User u, StringSet ssSites)
	{
	return g.write(p, u, ssSites);
	}

/////////////////////////////////////////////////////////////////////////////////////////
//
//  write(): Write the list of names to a file
//
//  In:	 	p = Party.  Used to get access to the system through various
//				elements.
//  		u = User.
//			ssSites = StringSet of sites this alternate is good for.
//
//  Out: 	Generated URI for the grammar
//
/////////////////////////////////////////////////////////////////////////////////////////

protected String write(Party p, User u, StringSet ssSites)
	{
	// The value returned by super.write() is ignored. The URI comes from getURI("Address")
	// instead.
	super.write(p, u, ssSites);
	return getURI("Address");
	}
}
