package server;

import java.util.Vector;

// Word matcher
public class WordMatcher
{

    // Constructor
    public WordMatcher(StringSet ss)
    {
		// Finds the first listed word or phrase that starts at the beginning of the input or just
		// after a space.
		this.ss = ss;
		t = new Trie();
		load();
    }

    // Load words
    private void load()
    {
		for (int i = 0 ; i < ss.size() ; i++) {
	    	String s = ss.elementAt(i);
	    	// Add word followed by the terminator and by a space
	    	t.insert(s + '#', s);
	    	t.insert(s + ' ', s);
		}
    }

    // Find first match looking in order of words
    public String match(String s)
    {
		// Terminate the word for ease
		s += '#';

		// Start looking from the left
		int i = 0;
		// Tries each start position in turn. For " no  bed pann here" the tries begin at 0, 1, 4
		// and 5, and the try at 5 returns "bed" because "bed pan" does not end at a boundary
		// there.
		for ( ; ; ) {
	    	String sMatch = t.match(s, i);
	    	if (sMatch != null)
				return sMatch;
	    	// Next space
	    	i = s.indexOf(' ', i);
	    	if (i == -1)
				return null;
	    	// Skip past the space
	    	++i;
		}
    }

    public static void test()
    {
		String[] saWords = new String[] {"bear", "bed", "bed pan", "bar"};
		StringSet ssWords = new StringSet(saWords);
		WordMatcher wm = new WordMatcher(ssWords);
		wm.match(" no  bed pann here");
    }

    // Trie
    private static class Trie
    {

		// Constructor
		public Trie()
		{
	    	noStart = new Node();
		}

		// Match word
		public String match(String s)
		{
	    	return match(s, 0);
		}

		// Match word
		public String match(String s, int iStart)
		{
	    	// Nothing yet
	    	String sMatch = null;

	    	// Start at root
	    	Node no = noStart;
	    	// Keeps the last word seen along the path, so the longest match wins.
	    	for (int i = iStart, c = s.length() ; i < c ; i++) {
				// Look for next node
				Node noNext = no.getNext(s.charAt(i));
				// Not found?
				if (noNext == null)
		   	 		break;
				no = noNext;
				if (no.sMatch != null)
		    		sMatch = no.sMatch;
	    	}
	    	return sMatch;
		}

		// Insert
		public void insert(String s, String sMatch)
		{
	    	// Start at root
	    	Node no = noStart;
	    	for (int i = 0 ; i < s.length() ; ) {
				// Look for next node
				Node noNext = no.getNext(s.charAt(i));
				if (noNext != null) {
		    		no = noNext;
		    		++i;
				}
				else {
		    		// Add the rest of the string as new nodes
		    		while (i < s.length())
						no = no.addEdge(s.charAt(i++));
		    		break;
				}
	    	}
	    	// Mark the tail with the match
	    	no.sMatch = sMatch;
		}

		// Insert the node
		private void insert(Node no, String s, int i)
		{
	   	 	while (i < s.length())
				no = no.addEdge(s.charAt(i));
		}

		// Nodes
		private static class Node
		{

		    // Constructor
		    public Node()
		    {
				es = new EdgeSet();
				sLabels = "";
		    }

		    // Add edge
		    public Node addEdge(char chLabel)
		    {
				// New node
				Node noTail = new Node();
				es.addMulti(new Edge(chLabel, noTail));
				sLabels += chLabel;
				return(noTail);
	    	}

		    // Get next node
		    public Node getNext(char ch)
		    {
				// Use string as an index
				int iNext = sLabels.indexOf(ch);
				// sLabels and es are appended together in addEdge, so a label's position in the
				// string is its edge index. insert adds an edge only when getNext finds none, so
				// labels never repeat.
				return iNext != -1 ? es.elementAt(iNext).noTail : null;
		    }

		    // Data
		    public EdgeSet es;
		    public String sLabels;
		    public String sMatch;

		}

		// Edges
		private static class Edge
		{

		    // Constructor
		    public Edge(char chLabel, Node noTail)
		    {
				this.chLabel = chLabel;
				this.noTail = noTail;
		    }

		    // Data
		    public char chLabel;
		    public Node noTail;

		}

		// EdgeSets
		public static class EdgeSet
		{

		    // Constructors
		    public EdgeSet()
		    {
				vEdges = new Vector();
		    }

		    // Add edge
		    public void addMulti(Edge e)
		    {
				vEdges.addElement(e);
		    }

		    // Get nth element
		    public Edge elementAt(int i)
		    {
				return (Edge)vEdges.elementAt(i);
		    }

		    // Get size of set
		    public int size()
		    {
				return vEdges.size();
		    }

		    // Data
		    private Vector vEdges;

		}

		// Data
		public Node noStart;

    }

    // Data
    private StringSet ss;
    private Trie t;

}
