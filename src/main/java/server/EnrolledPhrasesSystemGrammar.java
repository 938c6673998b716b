/*
 * Wraps a system grammar with an enrolled-phrases grammar and exposes it as an import. Call init,
 * then writeJITFile, then getImportBindings.
 */
package server;

public class EnrolledPhrasesSystemGrammar extends SystemGrammar
{
    private EnrolledPhrasesJITGrammar gE;
    private String sEnrolledPhrasesURI;
	
	public EnrolledPhrasesSystemGrammar(String sName, String sFileName, String[] saEnrolledPhraseRules, String[] saEnrolledPhrases) {
		super(sName, sFileName);
		
		gE = new EnrolledPhrasesJITGrammar(saEnrolledPhraseRules, saEnrolledPhrases);
	}

	public void init (Party p, User u) {
		super.init(p);
		
		gE.init(p, u);
	}
	
	public String writeJITFile()
	{
		sEnrolledPhrasesURI = gE.writeJITFile();	
		return sEnrolledPhrasesURI;
	}
	
    @Override
    public Grammar.ImportBinding.Set getImportBindings() {
    	// The URI is the one stored by the last writeJITFile call, and null before any call.
    	return new Grammar.ImportBinding.Set(new Grammar.ImportBinding(gE, sEnrolledPhrasesURI));
    }
}
