package server;

import java.util.Vector;

/**
 *  A Grammar with dynamically varying content.
 */
public class DynamicGrammar extends Grammar {
	protected RuleSet rs = new RuleSet();

	public DynamicGrammar(String sName) {
		super(sName);
	}

	/** Render to SRGS rule set */
	protected void write(SRGSWriter w) {
		// A null root writes the grammar without a root rule.
		if (getRoot() != null)
			w.start(getRoot(), getLanguageID());
		else
			w.start(getLanguageID());
		// Lexicon elements go after the grammar start and before any rule, as SRGS requires for
		// header elements.
		writeLexiconElements(w);
		rs.write(w);
		w.end();
	}

	/** ID of the speech language for which this grammar is targeted */
	protected String getLanguageID() { return getSpeechLanguageID(); }

	/** Name of the initial rule for activation.  Defaults to null. */
	public String getRoot() {
		return null;
	}

	private void writeLexiconElements(SRGSWriter w) {
		// One lexicon element is written per URI registered for "recognizer", in set order.
		StringSet ss = getCustomLexiconURIs("recognizer");
		for (int i = 0; i < ss.size(); i++) 
			w.writeLexicon(ss.elementAt(i));
	}

//-----------------------------------------------------------------------------
// RuleSet (Tag)
//-----------------------------------------------------------------------------

	/**
	 * A rule set.
	 */
	protected static class RuleSet {
		private Vector vRules = new Vector();
		public RuleSet() {}
		public void add(Rule r) { vRules.addElement(r); }
		/**
		 * The index must be in 0..size()-1, which Debug.assertx checks.
		 */
		public Rule elementAt(int i) { Debug.assertx(0 <= i && i < size()); return (Rule)vRules.elementAt(i); }
		public int size() { return vRules.size(); }

		/** Render to SRGS rule set */
		public void write(SRGSWriter w) {
			for (int i = 0; i < size(); i++) {
				// Disabled rules are left out entirely. Each written rule is followed by a
				// newline.
				if (elementAt(i).isEnabled()) {
					elementAt(i).write(w);
					w.newline();
				}
			}
		}
	}

//-----------------------------------------------------------------------------
// Rule (Tag)
//-----------------------------------------------------------------------------

	/** A rule */
	protected static class Rule {
		private String sName;
		private Phrase p;
		private boolean bPublic;
		public Rule(String sName, Phrase p) { this(sName, p, false); }
		public Rule(String sName, Phrase p, boolean bPublic) {
			this.sName = sName;
			this.p = p;
			this.bPublic = bPublic;
		}

		protected boolean isEnabled() { return true; }
		
		/** Render to SRGS rule set */
		public void write(SRGSWriter w) {
			w.startRule(sName, true);
			p.write(w);
			w.end();
		}
	}

//-----------------------------------------------------------------------------
// Phrase (VO)
//-----------------------------------------------------------------------------

	/** Base class for a grammar phrase. */
	protected static abstract class Phrase {
		public double getWeight() { return 1.0; }
		/** Whether this phrase should appear in the grammar */
		public boolean isEnabled() { return true; }
		protected abstract void write(SRGSWriter w);
	}

	/** The undefined phrase */
	protected static class VoidPhrase extends Phrase {
		public void write(SRGSWriter w) { w.writeVoid(); }
	}

	/** Phrase that's a choice of other phrases */
	protected static class Disj extends AbstractDisj {
	    protected PhraseSet ps;
		public Disj() { this(new PhraseSet()); }
		public Disj(Phrase p) { this(); add(p); }
		public Disj(Phrase pA, Phrase pB) { this(); add(pA); add(pB); }
		public Disj(PhraseSet ps) { this.ps = ps; }
		public void add(Phrase p) { ps.add(p); }
		public AbstractPhraseSet getPhraseSet() { return ps; }
	}

	/** Abstract phrase that's a choice of other phrases */
	protected static abstract class AbstractDisj extends Phrase {
	    public void write(SRGSWriter w) {
            AbstractPhraseSet ps = getPhraseSet();
			int c = ps.getCountPhrases();
			// Two or more phrases become a one-of with one weighted item per enabled phrase. The
			// end after the loop closes the one-of, and each inner end closes an item.
			if (c > 1) {
			    w.startOneOf(isVertical());
				for (int i = 0; i < c; i++) {
					Phrase p = ps.elementAt(i);
					if (p.isEnabled()) {
					    w.startItem(isVertical(), p.getWeight());
						p.write(w);
						w.end();
					}
				}
				w.end();
			} else if (c == 1) {
				ps.elementAt(0).write(w);
			} else
				w.writeVoid();
	    }
	    
	    /** Whether phrase components are vertically or horizontally arranged */
	    protected boolean isVertical() { return true; }
	    
        /** Phrase component set */
	    abstract AbstractPhraseSet getPhraseSet();
	}

//-----------------------------------------------------------------------------
// AbstractPhraseSet (TC)
//-----------------------------------------------------------------------------

	/** Abstract set of Phrases. */
	public static abstract class AbstractPhraseSet {
	    /** Render to SRGS rule set */
        public void write(SRGSWriter w) {
            int c = getCountPhrases();
            for (int i = 0; i < c; i++)
                elementAt(i).write(w);
        }
        public abstract Phrase elementAt(int i);
        public abstract int getCountPhrases();
	}

//-----------------------------------------------------------------------------
// PhraseSet (TC)
//-----------------------------------------------------------------------------

	/** Set of Phrases */
	public static class PhraseSet extends AbstractPhraseSet {
		private Vector vPhrases = new Vector();
		public PhraseSet() {}
		public PhraseSet(Phrase p) { this(); add(p); }
		public void add(Phrase p) { vPhrases.addElement(p); }
		public Phrase elementAt(int i) { Debug.assertx(0 <= i && i < size()); return (Phrase)vPhrases.elementAt(i); }
		public int size() { return vPhrases.size(); }
		public int getCountPhrases() { return size(); }
	}

//-----------------------------------------------------------------------------
// utility methods
//-----------------------------------------------------------------------------
	
	protected static String makeSiteKey(String sRoot, String sSiteName) {
		// For example, root "names" and site "east" give "names-east".
		return sRoot + "-" + sSiteName;
	}

//-----------------------------------------------------------------------------
// ImportRef (Tag)
//-----------------------------------------------------------------------------

	/**
	 * A reference to a rule in an imported grammar.
	 */
	protected static abstract class ImportRef extends Phrase {
		public void write(SRGSWriter w) {
			// A disabled reference writes nothing at all, not even VOID.
			if (isEnabled()) {
				w.writeRuleRef(getImportURI());
				// The SISR tag copies the referenced rule's result into this rule's output. The
				// binding is added after that tag.
				w.writeTag("out = rules.latest();");
				addBinding();
			}
		}

		private String getImportURI() {
			// The URI is "SWI_import:", then the grammar name after removeHyphens, then "#", then
			// the rule name.
			return "SWI_import:" + removeHyphens(getGrammar().getGrammarName()) + "#" + getRuleName();
		}

		/** Add constraint to return phrase binding. */
		protected abstract void addBinding();

		/** Grammar that contains referenced rule */
		protected abstract Grammar getGrammar();
		
		/** Name of referenced rule */
		protected abstract String getRuleName();
	}

}
