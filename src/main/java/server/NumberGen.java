/*
 * Turns a digit string into every wording allowed by the primary locale's number rules, using term
 * rewriting. The constructor reads the rules file once; generate wraps the digits as S(d1 d2 ...)
 * and rewrites it. A function is rewritten by each rule with the same symbol whose digit pattern
 * matches its argument, and the match's Substitution fills in the rule's right side. Right sides
 * mix quoted text and functions, whose alternatives are joined by cross product into the result
 * set.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberGen {
	private static String sRulesFileName = "numberrules.txt";

	/**
	 * Start of every match; matching only prepends bindings to it, so one instance serves all
	 * rules.
	 */
	private Substitution sEmpty = new Substitution();				// empty substitution

	private String sLocale;
	/**
	 * Rules in file order; alternatives are added in this order.
	 */
	private RuleSet rs;

	public NumberGen(Server s) {
		readRuleSet(getRulesFileName(s));
	}

	private static String getRulesFileName(Server s) {
		LocaleMan lm = s.getLocaleMan();

		String sLocale = lm.getPrimaryLocale();

		// The path is the system grammars directory, then the primary locale's grammar directory,
		// then the rules file name.
		String sDir = SystemInfo.getSystemGrammarsDir() + "/" + lm.getGrammarDir(sLocale);
		return sDir + "/" + sRulesFileName;
	}

	private void readRuleSet(String sRulesFile) {
		Reader r = new Reader(sRulesFile);
		rs = r.read();
	}

	/**
	 * E.g. digits "21" start as S(2 1); if no rule matches S(2 1) the returned set is empty.
	 */
	public StringSet generate(String sDigits) {
		StringSet ssAlts = new StringSet();

		System.currentTimeMillis();
		makeStartTerm(sDigits).rewrite(ssAlts);

		return ssAlts;
	}

	/**
	 * Each character becomes one Digit, so "105" gives S(1 0 5).
	 */
	private StringTerm makeStartTerm(String sDigits) {
		DigitsConcat tArg = new DigitsConcat();
		for (int i = 0; i < sDigits.length(); i++) {
			tArg.concat(new Digit(sDigits.charAt(i)));
		}
		return new Function("S", tArg);
	}

	/**
	 * The left side's argument is a pattern that may hold variables; the right side is the
	 * sequence that replaces a matching function.
	 */
	private class Rule {
		public Function tLeft;
		public StringConcat tRight;

		public Rule(Function tLeft, StringConcat tRight) {
			this.tLeft = tLeft;
			this.tRight = tRight;
		}
	}

	private class RuleSet {
		private Vector vRule;

		public RuleSet() {
			this.vRule = new Vector();
		}

		public void addMulti(Rule t) {
			vRule.addElement(t);
		}

		public Rule elementAt(int i) {
			Debug.assertx(0 <= i && i < size());
			return (Rule)vRule.elementAt(i);
		}

		public int size() {
			return vRule.size();
		}
	}

	/**
	 * iType holds one tt code; concat, apply and match test it before casting.
	 */
	private class Term {
		protected final static int ttTerminal = 0;
		protected final static int ttDigit = 1;
		protected final static int ttFunction = 2;
		protected final static int ttDigitVar = 3;
		protected final static int ttDigitsVar = 4;
		protected final static int ttPosDigitVar = 5;
		protected final static int ttStringConcat = 6;
		protected final static int ttDigitsConcat = 7;

		protected int iType;	// object type

		public Term(int iType) {
			this.iType = iType;
		}

		public int getType() {
			return iType;
		}
	}

	private abstract class StringTerm extends Term {
		public StringTerm(int iType) {
			super(iType);
		}

		/**
		 * Every rule is tried, not just the first that matches, so each matching rule adds its own
		 * alternatives. Recursion ends only when rules lead to terminals; a rule such as S(w1) =>
		 * S(w1) would recurse without end.
		 */
		public void rewrite(StringSet ssAlts) {
			if (isGround()) {
				ssAlts.add(toString());							// leaf reached
			} else {
				for (int i = 0; i < rs.size(); i++) {
					StringTerm tApply = apply(rs.elementAt(i));	// apply every rule

					if (tApply != null) {
						tApply.rewrite(ssAlts);					// add rewritings after applied the rule
					}
				}
			}
		}

		public abstract StringTerm apply(Rule r);
		public abstract StringTerm apply(Substitution s);
		public abstract boolean isGround();
	}

	/**
	 * Always ground, and unchanged by rules and substitutions.
	 */
	private class Terminal extends StringTerm {
		public String sTerminal;

		public Terminal(String sTerminal) {
			super(ttTerminal);
			this.sTerminal = sTerminal;
		}

		public boolean isGround() {
			return true;
		}

		public StringTerm apply(Rule r) {
			return null;
		}

		public StringTerm apply(Substitution s) {
			return this;
		}

		public String toString() {
			return sTerminal;
		}
	}

	private class Function extends StringTerm {
		public String sSymbol;
		public DigitsConcat tArg;

		public Function(String sSymbol, DigitsConcat tArg) {
			super(ttFunction);
			this.sSymbol = sSymbol;
			this.tArg = tArg;
		}

		/**
		 * Never ground, so a function yields text only through some rule.
		 */
		public boolean isGround() {
			return false;
		}

		/**
		 * E.g. pattern (x2 0) against (4 5 0) binds x2 to (4 5), so a right side S(x2) becomes S(4
		 * 5).
		 */
		public StringTerm apply(Rule r) {
			if (!sSymbol.equals(r.tLeft.sSymbol)) {
				return null;										// symbols not equal
			}

			Substitution s;
			if ((s = r.tLeft.tArg.match(tArg, sEmpty)) != null) {	// rule matches?
				return r.tRight.apply(s);							// rewrite with unifier s
			}
			return null;
		}

		public StringTerm apply(Substitution s) {
			return new Function(sSymbol, tArg.apply(s));
		}

		public String toString() {
			return sSymbol + tArg;
		}
	}

	/**
	 * Linked list of head and tail: a null head means empty, and getTail or getNthTail past the
	 * end return a fresh empty list rather than null. Appending a StringConcat splices its
	 * elements in, so sequences stay flat.
	 */
	private class StringConcat extends StringTerm {
		public StringTerm tHead;
		public StringConcat tTail;

		public StringConcat() {
			this(null, null);
		}

		public StringConcat(StringTerm t) {
			this(t, null);
		}

		public StringConcat(StringTerm tHead, StringConcat tTail) {
			super(ttStringConcat);
			this.tHead = tHead;
			this.tTail = tTail;
		}

		public StringTerm getHead() {
			return tHead;
		}

		public StringTerm getTail() {
			if (tTail == null) {
				return new StringConcat();
			} else {
				return tTail;
			}
		}

		public int size() {
			if (tHead == null) {
				return 0;
			} else if (tTail == null) {
				return 1;
			} else {
				return 1 + tTail.size();
			}
		}

		public StringTerm elementAt(int i) {
			return getNthTail(i).tHead;
		}

		public boolean isGround() {
			int c = size();

			for (int i = 0; i < c; i++) {
				if (!elementAt(i).isGround()) {
					return false;
				}
			}
			return true;
		}

		public StringConcat getNthTail(int i) {
			if (i == 0) {
				return this;
			} else if (tTail == null) {
				return new StringConcat();
			} else {
				return tTail.getNthTail(i - 1);
			}
		}

		public void concat(StringConcat t) {
			int c = t.size();
			for (int i = 0; i < c; i++) {
				concat(t.elementAt(i));
			}
		}

		public void concat(StringTerm t) {
			if (t.iType == ttStringConcat) {
				concat((StringConcat)t);
			} else if (tHead == null) {
				tHead = t;
			} else if (tTail == null) {
				tTail = new StringConcat(t);
			} else {
				tTail.concat(t);
			}
		}

		/**
		 * Returns a new sequence with element i replaced, splicing in a sequence replacement; this
		 * one is left unchanged.
		 */
		public StringConcat replace(int i, StringTerm tReplacement) {
			StringConcat t = new StringConcat();
			int c = size();

			for (int j = 0; j < c; j++) {
				if (j == i) {
					t.concat(tReplacement);
				} else {
					t.concat(elementAt(j));
				}
			}
			return t;
		}

		/**
		 * Each element's alternatives are computed separately and combined in order; e.g. "twenty"
		 * then S(1) giving {"one", "first"} yields {"twenty one", "twenty first"}. An element with
		 * no alternatives makes the product empty. ssCross is set on the first pass, since a
		 * non-ground sequence is never empty.
		 */
		public void rewrite(StringSet ssAlts) {
			if (isGround()) {
				ssAlts.addMulti(toString());
			} else {
				int c = size();
				StringSet ssCross = null;

				for (int i = 0; i < c; i++) {
					StringSet ssI = new StringSet();
					elementAt(i).rewrite(ssI);

					if (i == 0) {
						ssCross = ssI;
					} else {
						ssCross = crossProduct(ssCross, ssI);
					}
				}
				ssAlts.add(ssCross);
			}
		}

		/**
		 * Pairs every string of ssA with every string of ssB, joined by a space, with ssA
		 * outermost; 2 by 3 strings give 6.
		 */
		private StringSet crossProduct(StringSet ssA, StringSet ssB) {
			StringSet ssCross = new StringSet();

			for (int i = 0; i < ssA.size(); i++) {
				for (int j = 0; j < ssB.size(); j++) {
					ssCross.addMulti(ssA.elementAt(i) + " " + ssB.elementAt(j));
				}
			}
			return ssCross;
		}

		/**
		 * Rewrites only the first element that accepts the rule; null when none does.
		 */
		public StringTerm apply(Rule r) {
			StringTerm t = null;
			StringTerm tReplace;
			int c = size();

			for (int i = 0; i < c; i++) {
				t = elementAt(i).apply(r);
				if (t != null) {
					tReplace = replace(i, t);
					return tReplace;
				}
			}
			return null;
		}

		public StringTerm apply(Substitution s) {
			StringConcat t = new StringConcat();
			int c = size();

			for (int i = 0; i < c; i++) {
				t.concat(elementAt(i).apply(s));
			}
			return t;
		}

		public String toString() {
			String s = "";
			int c = size();

			for (int i = 0; i < c; i++) {
				if (i != 0)
					s += " ";
				s += elementAt(i);
			}
			return s;
		}
	}

	private abstract class DigitsTerm extends Term {
		protected DigitsTerm(int iType) {
			super(iType);
		}

		public abstract int size();
	}

	private abstract class AtomDigitsTerm extends DigitsTerm {
		public AtomDigitsTerm(int iType) {
			super(iType);
		}

		/**
		 * Matches this atom against t's first digit, then the rest of the pattern against t's
		 * rest, passing bindings along; an empty t fails.
		 */
		public Substitution match(DigitsConcat t, DigitsConcat tRest, Substitution s) {
			if (t.tHead == null) {								// empty string?
				return null;
			} else if ((s = match(t.tHead, s)) == null) {		// match head with this
				return null;
			} else {
				return tRest.match(t.getTail(), s); 			// apply match recursively
			}
		}

		public int size() {
			return 1;
		}

		public abstract Substitution match(DigitsTerm t, Substitution s);
		public abstract DigitsTerm apply(Substitution s);
	}

	private class Digit extends AtomDigitsTerm {
		public char cDigit;

		public Digit(char cDigit) {
			super(ttDigit);
			this.cDigit = cDigit;
		}

		public DigitsTerm apply(Substitution s) {
			return this;
		}

		public Substitution match(DigitsTerm t, Substitution s) {
			if (t.iType == ttDigit && ((Digit)t).cDigit == cDigit) {
				return s;									// unifier found
			} else {
				return null;
			}
		}

		public String toString() {
			return "" + cDigit;
		}
	}

	/**
	 * Named by its whole token, such as d1 or x3; apply yields the bound value, or the variable
	 * itself when unbound.
	 */
	private abstract class Var extends AtomDigitsTerm {
		public String sVar;

		protected Var(int iType, String sVar) {
			super(iType);
			this.sVar = sVar;
		}

		public DigitsTerm apply(Substitution s) {
			DigitsTerm tValue = s.getValue(sVar);
			if (tValue != null)
				return tValue;									// return the value
			else
				return this;									// or return variable
		}

		public String toString() {
			return sVar;
		}
	}

	private class DigitsVar extends Var {
		private int cMinDigits;
		private int cMaxDigits;

		public DigitsVar(String sVar, int cMinDigits, int cMaxDigits) {
			super(ttDigitsVar, sVar);
			this.cMinDigits = cMinDigits;
			this.cMaxDigits = cMaxDigits;
		}

		/**
		 * Binds all of t when its size lies within the limits.
		 */
		public Substitution match(DigitsTerm t, Substitution s) {
			int c = t.size();

			if (c < cMinDigits || c > cMaxDigits) {
				return null;
			} else {
				return new Substitution(sVar, t, s);		// new substitution
			}
		}

		/**
		 * Tries lengths from cMinDigits up, capped by the digits available, and keeps the first
		 * whose remainder matches the rest of the pattern. E.g. x2 then 0 against (4 5 0): length
		 * 1 leaves (5 0), failing on 0 versus 5; length 2 leaves (0), which matches, binding x2 to
		 * (4 5).
		 */
		public Substitution match(DigitsConcat t, DigitsConcat tRest, Substitution s) {
			int c = t.size();

			for (int i = cMinDigits; i <= Math.min(cMaxDigits, c); i++) {
				Substitution sMatch = tRest.match(t.getNthTail(i), s);

				if (sMatch != null) {								// matching arg rest with term rest
					return new Substitution(sVar, t.getInitial(i), sMatch);
				}
			}
			return null;
		}
	}

	/**
	 * A name already bound must match the same digit again, so d1 used twice needs equal digits.
	 */
	private class DigitVar extends Var {
		public DigitVar(String sVar) {
			super(ttDigitVar, sVar);
		}

		public Substitution match(DigitsTerm t, Substitution s) {
			AtomDigitsTerm tValue = (AtomDigitsTerm)s.getValue(sVar);

			if (tValue != null) {
				return tValue.match(t, s);
			} else if (t.iType == ttDigit) {
				return new Substitution(sVar, t, s);		// new substitution if term digit
			} else {
				return null;
			}
		}
	}

	/**
	 * Like DigitVar but refuses 0 when first binding, e.g. n1 matches 5 but not 0.
	 */
	private class PosDigitVar extends Var {
		public PosDigitVar(String sVar) {
			super(ttPosDigitVar, sVar);
		}

		public Substitution match(DigitsTerm t, Substitution s) {
			AtomDigitsTerm tValue = (AtomDigitsTerm)s.getValue(sVar);

			if (tValue != null) {
				return tValue.match(t, s);
			} else if (t.iType == ttDigit && ((Digit)t).cDigit != '0') {
				return new Substitution(sVar, t, s);		// new substitution if non-zero term digit
			} else {
				return null;
			}
		}
	}

	/**
	 * Linked list like StringConcat; a null head means empty.
	 */
	private class DigitsConcat extends DigitsTerm {
		public AtomDigitsTerm tHead;
		public DigitsConcat tTail;

		public DigitsConcat() {
			this(null, null);
		}

		public DigitsConcat(AtomDigitsTerm t) {
			this(t, null);
		}

		public DigitsConcat(AtomDigitsTerm tHead, DigitsConcat tTail) {
			super(ttDigitsConcat);
			this.tHead = tHead;
			this.tTail = tTail;
		}

		public AtomDigitsTerm getHead() {
			return tHead;
		}

		public DigitsConcat getTail() {
			if (tTail == null) {
				return new DigitsConcat();
			} else {
				return tTail;
			}
		}

		public int size() {
			if (tHead == null) {
				return 0;
			} else if (tTail == null) {
				return 1;
			} else {
				return 1 + tTail.size();
			}
		}

		public AtomDigitsTerm elementAt(int i) {
			return getNthTail(i).tHead;						// return nth element
		}

		public DigitsConcat getNthTail(int i) {			// get tail starting from nth element
			if (i == 0) {
				return this;
			} else if (tTail == null) {
				return new DigitsConcat();
			} else {
				return tTail.getNthTail(i - 1);
			}
		}

		/**
		 * A DigitsVar is bound to this prefix.
		 */
		public DigitsConcat getInitial(int i) {		// get first i elements
			DigitsConcat t = new DigitsConcat();

			for (int j = 0; j < i; j++) {
				t.concat(elementAt(j));
			}
			return t;
		}

		public void concat(AtomDigitsTerm t) {
			if (tHead == null) {
				tHead = t;
			} else if (tTail == null) {
				tTail = new DigitsConcat(t);
			} else {
				tTail.concat(t);
			}
		}

		public void concat(DigitsConcat t) {
			int c = t.size();
			for (int i = 0; i < c; i++) {
				concat(t.elementAt(i));
			}
		}

		/**
		 * A variable bound to a sequence is spliced in flat, so (x2) with x2 bound to (4 5) gives
		 * (4 5), not a nested list.
		 */
		public DigitsConcat apply(Substitution s) {
			DigitsConcat t = new DigitsConcat();

			for (int i = 0; i < size(); i++) {
				DigitsTerm tApply = elementAt(i) .apply(s);

				if (tApply.iType == ttDigitsConcat) {
					t.concat((DigitsConcat)tApply);
				} else {
					t.concat((AtomDigitsTerm)tApply);
				}
			}
			return t;
		}

		/**
		 * The whole argument must be consumed: (1) against (1 2) fails because the empty rest of
		 * the pattern meets (2).
		 */
		public Substitution match(DigitsConcat t, Substitution s) {
			if (tHead == null)
				return t.tHead == null ? s : null;
			else
				return tHead.match(t, getTail(), s);				// apply recursive match
		}

		public String toString() {
			String s = "(";
			for (int i = 0; i < size(); i++) {
				if (i != 0)
					s += " ";
				s += elementAt(i);
			}
			s += ")";
			return s;
		}
	}

	/**
	 * Bindings form a list with the newest first; getValue returns the first binding for a name.
	 * New bindings are only prepended, so a substitution shared by several match attempts is never
	 * changed by them.
	 */
	private class Substitution {
		public String sVar;
		public DigitsTerm tValue;
		public Substitution sNext;

		public Substitution() {
			this("", null);
		}

		public Substitution(String sVar, DigitsTerm tValue) {
			this(sVar, tValue, null);
		}

		public Substitution(String sVar, DigitsTerm tValue, Substitution sNext) {
			this.sVar = sVar;
			this.tValue = tValue;
			this.sNext = sNext;
		}

		public DigitsTerm getValue(String sVar) {
			if (this.sVar.equals(sVar)) {
				return tValue;
			} else if (sNext == null) {
				return null;
			} else {
				return sNext.getValue(sVar);
			}
		}
	}

	private class Reader {
		private String sFileName;

		public Reader(String sFileName) {
			this.sFileName = sFileName;
		}


		/**
		 * Skips empty lines and lines starting with ';'; iLine still counts them, so errors report
		 * the file's line number.
		 */
		public RuleSet read() {
			RuleSet rs = new RuleSet();

			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(sFileName)));
				String sLine = null;
				int iLine = 0;

				while ((sLine = br.readLine()) != null) {
					iLine++;
					if (!sLine.equals("") && !sLine.startsWith(";")) {
						Parser p = new Parser(iLine, sLine);
						rs.addMulti(p.parseRule());
					}
				}
				br.close();
			} catch (IOException e) {
				Debug.fail(e);
			} catch (ParseException e) {
				Debug.fail(e);
			}
			return rs;
		}
	}

	/**
	 * Recursive descent over one line's tokens: a function, =>, then quoted terminals and
	 * functions to the end of the line.
	 */
	private class Parser {
		private int iLine;
		private StringSet ssTokens;
		private int iToken;


		public Parser(int iLine, String sLine) {
			this.iLine = iLine;
			this.ssTokens = getTokenStrings(sLine);
		}

		private StringSet getTokenStrings(String sLine) {
			// Tokens are quoted text with at least one inner character, word runs, parentheses and
			// =>; spaces and other characters are dropped.
			Pattern p = Pattern.compile("\"[^\"]+\"|\\w+|\\(|\\)|=>");
			Matcher m = p.matcher(sLine);
			StringSet ssTokens = new StringSet();

			while (m.find()) {
				ssTokens.addMulti(sLine.substring(m.start(), m.end()));
			}
			return ssTokens;
		}

		public Rule parseRule() throws ParseException {
			Function tLeft = parseFunction();

			eatToken("=>");
			StringConcat tRight = parseStringConcat();
			return new Rule(tLeft, tRight);
		}

		private StringConcat parseStringConcat() throws ParseException {
			StringConcat c = new StringConcat();

			while (peekToken() != null && !peekToken("=>")) {
				c.concat(parseAtomStringTerm());
			}
			return c;
		}

		private StringTerm parseAtomStringTerm() throws ParseException {
			String s = getToken();

			// A quoted token becomes a Terminal without its quotes; any other token is a function
			// symbol that must be followed by a parenthesised argument.
			if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
				return new Terminal(s.substring(1, s.length() - 1));
			} else {
				return parseFunction(s);
			}
		}

		private Function parseFunction() throws ParseException {
			String s = getToken();

			if (s == null)
				error("Expecting a function symbol");

			return parseFunction(s);
		}

		private Function parseFunction(String sSymbol) throws ParseException {
			eatToken("(");
			DigitsConcat tArg = parseDigitsConcat();
			eatToken(")");
			return new Function(sSymbol, tArg);
		}

		private DigitsConcat parseDigitsConcat() throws ParseException {
			DigitsConcat c = new DigitsConcat();

			while (peekToken() != null && !peekToken(")")) {
				c.concat(parseAtomDigitsTerm());
			}
			return c;
		}

		/**
		 * The token's first character chooses the term: a digit gives a Digit of that character, d
		 * a DigitVar, n a PosDigitVar, xN 1 to N digits, yN N to 1000 digits, w 1 to 1000 digits.
		 */
		private AtomDigitsTerm parseAtomDigitsTerm() throws ParseException 	{
			String s = getToken();

			if (Character.isDigit(s.charAt(0))) {
				return new Digit(s.charAt(0));
			} else if (s.startsWith("d")) {
				return new DigitVar(s);
			} else if (s.startsWith("n")) {
				return new PosDigitVar(s);
			} else if (s.startsWith("x")) {
				return new DigitsVar(s, 1, parseLimit(s));
			} else if (s.startsWith("y")) {
				return new DigitsVar(s, parseLimit(s), 1000);
			} else if (s.startsWith("w")) {
				return new DigitsVar(s, 1, 1000);
			} else {
				// error always throws; this return only satisfies the compiler.
				error("Expecting a digits term");
				return null;
			}
		}

		/**
		 * Reads the number after the first letter, e.g. 3 from x3; x alone or x3a raises a
		 * ParseException.
		 */
		private int parseLimit(String sVar) throws ParseException {
			try {
				return Integer.parseInt(sVar.substring(1));
			} catch (NumberFormatException e) {
				error("Expecting only digits after first letter in variable: " + sVar);
				return 0;
			}
		}

		/**
		 * Also throws when the line has run out of tokens.
		 */
		private void eatToken(String s) throws ParseException {
			String sToken = getToken();

			if (sToken == null || !sToken.equals(s)) {
				error("Expecting " + s);
			}
		}

		private String peekToken() {
			if (iToken == ssTokens.size())
				return null;
			else
				return ssTokens.elementAt(iToken);
		}

		private boolean peekToken(String s) {
			return s.equals(peekToken());
		}

		private String getToken() {
			if (iToken == ssTokens.size())
				return null;
			else
				return ssTokens.elementAt(iToken++);
		}

		private void error(String s) throws ParseException {
			throw new ParseException("Error at line: " + iLine + " " + s);
		}
	}

	private class ParseException extends Exception {
		public ParseException(String s) {
			super(s);
		}
	}
}
