/*
 * Singleton grammar: init builds the shared instance, and writeJITFile runs the inherited write
 * and returns the URI for "Group".
 */
package server;

class
GroupNameGrammar extends SingleNameGrammar
{
	private static GroupNameGrammar g;

	public static void
	init()
	{
		g = new GroupNameGrammar();
	}

	private
	GroupNameGrammar()
	{
		super( "groupname" );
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

		return getURI( "Group" );
	}
}
