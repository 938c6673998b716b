/*
 * Builds a grammar named "enrolled-phrases" with one rule per enrolled phrase, each pointing at
 * that phrase's enrollment grammar. The constructor pairs rule names with phrases by index and
 * builds the rules at once. init must run before anything is written, because isEnabled reads the
 * user and the enrolled names loaded there. An enabled phrase writes a rule reference plus a tag
 * returning that rule's result; any other phrase writes a void.
 */
package server;

public class EnrolledPhrasesJITGrammar extends JITGrammar
{
	private User u;                 //!< The user
	private String sGrammarName;    //!< Enrolled phrases grammar name
	private String sRuleName;       //!< Enrolled phrases rule name
	private String [] saEnrolledPhraseRules; //!< The enrolled phrase rule names
	private String[] saEnrolledPhrases;		 //!< The enrolled phrases
	private StringSet ssEnrolledNames; //!< The enrolled names
	
	/**
	 * The arrays are paired by index, so saEnrolledPhrases must be at least as long as
	 * saEnrolledPhraseRules or makeRuleSet throws ArrayIndexOutOfBoundsException.
	 */
	protected EnrolledPhrasesJITGrammar(String [] saEnrolledPhraseRules, String[] saEnrolledPhrases) {
		super("enrolled-phrases");
		
		this.saEnrolledPhraseRules = saEnrolledPhraseRules;
		this.saEnrolledPhrases = saEnrolledPhrases;

		makeRuleSet();
	}
	
	protected void init(Party p, User u)
	{
		super.init(p);
		this.u = u;
		
		// With no user the name set is empty, so every phrase is disabled and writes a void.
		if (u == null)
			ssEnrolledNames = new StringSet ();
		else
		{
			// Names of all enrollments for this user, regardless of persona
			ssEnrolledNames = s.getEnrollmentMan().getEnrollmentsForPersona(u,"").getNames();
		}
	}
	
	protected String getRuleName () {
		return sRuleName;
	}

	private void makeRuleSet() {
		for (int i = 0 ; i < saEnrolledPhraseRules.length; i++) {
			rs.add(new EnrolledPhraseRule(saEnrolledPhraseRules[i], saEnrolledPhrases[i]));
		}
	}
	
	private class EnrolledPhraseRule extends DynamicGrammar.Rule {
		private String sEnrolledPhrase;		//!< Enrolled Phrase

		public EnrolledPhraseRule(String sEnrolledPhraseRule, String sEnrolledPhrase) {
			super(sEnrolledPhraseRule,new PhraseEnrollmentRef(sEnrolledPhrase),true);
		}
	}
	
	private class PhraseEnrollmentRef extends DynamicGrammar.Phrase {
		private String sEnrolledPhrase;		//!< Enrolled Phrase
		
		public PhraseEnrollmentRef(String sEnrolledPhrase) {
			this.sEnrolledPhrase = sEnrolledPhrase;
		}

		@Override
		public void write(SRGSWriter w) {
			if (isEnabled()) {
				w.writeRuleRef(getURI());
				w.writeTag("out = rules.latest();");
			} else {
				w.writeVoid();
			}
		}
		
		public String getURI()
		{
			return s.getEnrollmentMan().getURI(u,sEnrolledPhrase);
		}
		
		@Override
		public boolean isEnabled()
		{
			// The name check uses the set loaded in init, so a phrase enrolled later stays
			// disabled until init runs again; the file check runs only when the name matches.
			return ssEnrolledNames.contains(sEnrolledPhrase) && s.getEnrollmentMan().isEnrollmentFile(u,sEnrolledPhrase);
		}
	}
}
