/*
 * Singleton grammar: init builds the shared instance, and writeJITFile runs the inherited write
 * and returns the URI for "GroupAll".
 */
package server;

class
GroupNameOrAllGrammar extends SingleNameGrammar
{
	private static GroupNameOrAllGrammar g;

	public static void
	init()
	{
		g = new GroupNameOrAllGrammar();
	}

	private
	GroupNameOrAllGrammar()
	{
		super( "groupnameorall" );
	}

	public static String
	writeJITFile( Party p, User u, StringSet ssSites )
	{
		return g.write( p, u, ssSites );
	}
	
	protected String
	write( Party p, User u, StringSet ssSites )
	{
		super.write( p, u, ssSites );

		return getURI( "GroupAll" );
	}
}
