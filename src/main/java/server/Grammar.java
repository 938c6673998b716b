package server;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

import util.Util;

/**
 * Base class for all grammars, provides common utility methods.
 */ 
public class Grammar {

   protected static Server s;

   protected String sName;
   protected Party p;

   private static boolean bSpelledNames;
   protected static double dProbSpelling;

   private static NumberGen ng;
   private static AcronymMan am;

   private static final double dDefaultProbSpelling = 0.001;

   protected Grammar(String sName) {
      this.sName = sName;
   }

   /**
    * Must run before any grammar is used: it sets the shared server, number and acronym helpers
    * and spelling settings, then initialises each grammar class.
    */
   public static void init(Server s) {
      Grammar.s = s;
      ng = new NumberGen(s);
      am = new AcronymMan(s);
      bSpelledNames = s.getConfig().isSpelledNames();
      dProbSpelling = s.getConfig().getProbSpelling(dDefaultProbSpelling);
      JITGrammar.init();
      EntityNamesGrammar.init(s);
      MainMenuGrammar.init();
      SingleNameGrammar.init();
      SpelledSingleNameGrammar.init();
      YesOrNoGrammar.init();
      PhoneNumberGrammar.init();
      MessageActionGrammar.init();
      RecorderActionGrammar.init();
      DigitsGrammar.init();
      ForwardWhenGrammar.init();
      TimeGrammar.init();
   }

   public void init(Party p) {
      this.p = p;
   }

   public Party getParty() {
      return p;
   }

   public String getGrammarName() {
      return sName;
   }

   protected String getHTTPNamesGrammarDir() {
      return getHTTPGrammarPath() + "/names";
   }

   private static final String sDefaultHTTPGrammarPath = "grammars";

   // HTTP grammar path from the config.
   protected String getHTTPGrammarPath() {
      return s.getConfig().getHTTPGrammarPath(sDefaultHTTPGrammarPath);
   }

   protected boolean isSpelledNames() {
      return bSpelledNames;
   }

   protected double getProbSpelling() {
      return dProbSpelling;
   }

   /**
    * Round dP to about four significant digits (makes the grammar easier to read).
    */
   protected double roundProb(double dP) {
      // Zero is returned at once, since the loop below would never reach 1000 from zero.
      if (dP == 0.0)
         return 0.0;
      int iPower = 1;
      // Scale until four digits are left of the point, e.g. 0.0012345 becomes 1234.5 with iPower
      // 1000000. Math.rint gives 1234, so the result is 0.001234. Values above 1000 are only
      // rounded to units.
      while(dP <= 1000.0) {
         dP *= 10.0;
         iPower *= 10;
      }
      // Four significant digits are left of the decimal.  Round to units and divide
      // by iPower.
      return Math.rint(dP) / iPower;
   }

   protected double roundProb(double dNumerator, double dDenominator) {
      // A zero denominator gives 0 instead of NaN or infinity.
      return (dDenominator == 0.0)
             ? 0.0
             : roundProb(dNumerator / dDenominator);
   }

   // A URI for this grammar (derived from the grammar file).
   protected String getFileURI() {
      return getFileURI(getGrammarFile());
   }

   // A URI for a rule in this grammar.
   protected String getRuleURI(String sRuleName) {
      return getFileURI() + "#" + sRuleName;
   }

   // A URI for a rule with import bindings.
   protected String getRuleURI(String sRuleName, ImportBinding.Set bs) {
      return getFileURI() + "#" + sRuleName + bs.getBindingExpression();
   }

   // Subclasses must override this.
   protected File getGrammarFile() {
      Debug.fail();
      return null;
   }
   
   // A URL for a grammar file.
   public static String getFileURI(File f) {
      return getFileURI(f.getParent(), f.getName());
   }

   public static String getFileURI(String sDir, String sFile) {
      return Util.replaceString("file://" + sDir + "/" + sFile, "\\", "/");
   }

   public static String getRuleURI(String sDir, String sFile, String sRule) {
      return Util.replaceString("file://" + sDir + "/" + sFile + '#' + sRule, "\\", "/");
   }
   
   // Return the package for the grammar's locale.
   private String getPackage() {
      return s.getLocaleMan().getPackage(getLocale());
   }

   // Return the speech language id for the grammar's locale.
   protected String getSpeechLanguageID() {
      return s.getLocaleMan().getSpeechLanguageID(getLocale());
   } 

   protected String getLocale() {
      return p.getLocale();
   }

   public static StringSet getCustomLexiconURIs(final String sPrefix) {
      try {
         s.getSystemInfo();
         File fDir = new File(SystemInfo.getCustomLexiconsDir());
         class Filter implements FileFilter {
            public boolean accept(File f) {
               String sName = f.getName();
               return sName.startsWith(sPrefix) && sName.endsWith(".lex");
            }
         }
         // listFiles() returns null when the directory is missing or unreadable, which is treated
         // as no lexicons.
         File[] fList = fDir.listFiles(new Filter());
         if (fList == null)
            fList = new File[0];
         StringSet ssURIs = new StringSet();
         for (int i = 0; i < fList.length; i++)
            ssURIs.addMulti(getFileURI(fList[i]) + "?SWI.type=backup");
         return ssURIs;
      }
      catch (Exception e) {
         // Any failure is reported through Debug.fail() and null is returned rather than an empty
         // set.
         Debug.fail(e);
         return null;
      }
   }

   protected String makePersonalRuleName(String sName) {
      // Hyphens and apostrophes become underscores, e.g. "O'Neil-Smith" gives "R_O_Neil_Smith".
      return ("R_" + sName).replace('-','_').replace('\'', '_');
   }

   protected String makeRuleName(String sPrefix, String sName) {
      return (sPrefix + "_" + sName).replace('-','_').replace('\'', '_');
   }

   protected StringSet prepareSpokenNames(StringSet ssSpoken) {
      StringSet ss = new StringSet();
      for (int i = 0; i < ssSpoken.size(); i++)
         ss.addMulti(prepareSpokenName(ssSpoken.elementAt(i)));
      return ss;
   }

   protected String prepareSpokenName(String sSpoken) {
      StringBuffer sb = new StringBuffer();
      prepareSpokenName(sb, sSpoken);
      return sb.toString();
   }

   // Append the lowercase spoken form of a name in parentheses.  Space, hyphen and
   // underscore become a space, apostrophe becomes '&apos;', brackets are kept and other
   // characters are dropped.  Runs of digits are expanded into alternatives in brackets.
   protected void prepareSpokenName(StringBuffer sb, String sSpoken) {
      int cChars = sSpoken.length();
      sb.append("(");
      for (int i = 0; i < cChars; i++) {
         char ch = sSpoken.charAt(i);
         if (Character.isLetter(ch))
            sb.append(Character.toLowerCase(ch));
         else if (Character.isDigit(ch)) {
            // The returned index is the run's last digit, so the loop's i++ resumes after the run.
            i = prepareSpokenNumber(sSpoken, i, sb);
         }
         else
            switch (ch) {
               case '(':
               case ')':
               case '[':
               case ']':
                  sb.append(ch);
                  break;
               case '_':
               case '-':
               case ' ':
                  sb.append(' ');
                  break;
               case '\'':
                  sb.append("&apos;");
                  break;
            }
      }
      sb.append(")");
   }

   protected String prepareSpokenGroupName(String sSpoken) {
      StringBuffer sb = new StringBuffer();
      prepareSpokenGroupName(sb, sSpoken);
      return sb.toString();
   }

   private void prepareSpokenGroupName(StringBuffer sb, String sSpoken) {
      prepareSpokenName(sb, replaceAcronyms(sSpoken));
   }

   protected StringSet prepareSpokenGroupNames(StringSet ssSpoken) {
      StringSet ss = new StringSet();
      for (int i = 0; i < ssSpoken.size(); i++)
         ss.addMulti(prepareSpokenGroupName(ssSpoken.elementAt(i))); 
      return ss;
   }

   public static String replaceAcronyms(String sSpoken) {
      return am.replaceAcronyms(sSpoken);
   }

   // Prepare the run of digits starting at iFirst.  Uses the NumberGen class to get
   // alternatives and expands them in brackets.  Returns the index of the last digit.
   private int prepareSpokenNumber(String sSpoken, int iFirst, StringBuffer sb) {

      sb.append(" [");
      String sDigits = extractDigits(sSpoken, iFirst);
      StringSet ssSpokenNumbers = ng.generate(sDigits);
      for (int i = 0; i < ssSpokenNumbers.size(); i++) {
         sb.append(i == 0 ? "(" : " (");
         sb.append(ssSpokenNumbers.elementAt(i));
         sb.append(")");
      }
      sb.append("] ");
      // For "room12" with iFirst 4 the digits are "12" and 5 is returned.
      return iFirst + sDigits.length() - 1;
   }

   // Like prepareSpokenNumber() but for a single digit.  A single alternative is written
   // as is; several are written space separated in [].
   private void prepareSpokenDigit(char chDigit, StringBuffer sb) {
      StringSet ssSpokenDigits = ng.generate("" + chDigit);
      if (ssSpokenDigits.size() == 1)
         sb.append(ssSpokenDigits.elementAt(0));
      else {
         sb.append("[");
         for (int i = 0; i < ssSpokenDigits.size(); i++) {
            if (i != 0)
               sb.append(" ");
            sb.append(ssSpokenDigits.elementAt(i));
         }
         sb.append("]");
      }
   }

   // Return the longest run of digits in sSpoken starting at iFirst.
   private String extractDigits(String sSpoken, int iFirst) {
      int i = iFirst;
      while(i < sSpoken.length() && Character.isDigit(sSpoken.charAt(i)))
         i++;
      return sSpoken.substring(iFirst, i);
   }

   protected String prepareSpelledName(String sSpelled) {
      StringBuffer sb = new StringBuffer();
      prepareSpelledName(sb, sSpelled);
      return sb.toString();
   }

   // Prepare a name that is spelled out.  Letters and digits are written space separated
   // in parentheses, digits in their spoken forms; other characters are dropped.
   protected void prepareSpelledName(StringBuffer sb, String sSpelled) {
      String sLower = sSpelled.toLowerCase();
      sb.append("(");
      for (int i = 0; i < sSpelled.length(); i++) {
         char c = sLower.charAt(i);
         if (Character.isLetter(c) || Character.isDigit(c)) {
            if (i != 0)
               sb.append(' ');
            if (Character.isLetter(c))
               sb.append(c);
            else
               prepareSpokenDigit(c, sb);
         }
      }
      sb.append(")");
   }

   // Remove hyphens, e.g. from label names.
   protected static String removeHyphens(String s) {
      return Util.replaceString(s, "-", "");
   }

   // ImportBinding encapsulates an inline imported rule binding expression.
   protected static class ImportBinding {

      private String sLabel;
      private String sBinding;

      // Several alternatives for constructing a binding.  Hyphens are removed from labels.
      public ImportBinding(String sLabel, String sBinding) {
         this.sLabel = removeHyphens(sLabel);
         this.sBinding = sBinding;
      }

      public ImportBinding(Grammar g, String sBinding) {
         this(g.getGrammarName(), sBinding);
      }

      public String getLabel() {
         return sLabel;
      }

      public String getBinding() {
         return sBinding;
      }

      // A set of import bindings.
      public static class Set {

         private Vector vBindings;

         public Set() {
            vBindings = new Vector();
         }

         public Set(ImportBinding b) {
            this();
            add(b);
         }

         public void add(ImportBinding b) {
            vBindings.addElement(b);
         }

         public void add(String sLabel, String sBinding) {
            add(new ImportBinding(sLabel, sBinding));
         }

         public void add(Grammar g, String sBinding) {
            add(new ImportBinding(g, sBinding));
         }

         public void add(Set s) {
            for (int i = 0; i < s.size(); i++)
               add(s.elementAt(i));
         }

         public ImportBinding elementAt(int i) {
            Debug.assertx(0 <= i && i < size());
            return (ImportBinding)vBindings.elementAt(i);
         }

         public int size() {
            return vBindings.size();
         }

         // A binding expression to append to a URI to import a set of imported rules (like
         // '?SWI_import.label=binding&SWI_import.label2=binding2').
         public String getBindingExpression() {
            // An empty set gives "", leaving the rule URI unchanged.
            if (size() == 0)
               return "";
            StringBuilder sb = new StringBuilder();
            sb.append('?');
            for (int i = 0; i < size(); i++) {
               ImportBinding b = elementAt(i);
               if (i > 0)
                  sb.append('&');
               sb.append("SWI_import.");
               sb.append(b.getLabel());
               sb.append('=');
               // Label "my-label" with binding "a=b" gives "?SWI_import.mylabel=a%3Db".
               sb.append(processEscapes(b.getBinding()));
            }
            return sb.toString();
         }

         // Replace certain characters with their hex escape sequences.
         private String processEscapes(String sBinding) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, c = sBinding.length(); i < c; i++)
               appendEscape(sb, sBinding.charAt(i));
            return sb.toString();
         }

         // Append ch, escaping '%', '&', '=' and '?'.
         private void appendEscape(StringBuilder sb, char ch) {
            switch (ch) {
            case '&':
               sb.append("%26");
               break;
            case '=':
               sb.append("%3D");
               break;
            case '?':
               sb.append("%3F");
               break;
            // '%' is escaped too, so a literal percent in a binding is not read as an escape.
            case '%':
               sb.append("%25");
               break;
            default:
               sb.append(ch);
            }
         }
      }
   }
}
