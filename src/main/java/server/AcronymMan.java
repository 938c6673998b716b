/*
 * Loads acronym-to-phrase rules from acronyms.txt files and rewrites names by putting each found
 * acronym's grammar phrase in its place. The constructor reads the standard file for the primary
 * locale and then the custom lexicons file, so custom lines can override or delete standard
 * entries. The WordMatcher is built only after both loads, over the collected keys.
 * replaceAcronyms lowercases the input before matching.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcronymMan {
  private static final Logger log = LoggerFactory.getLogger(AcronymMan.class);

  private Server      s;
  private Hashtable   ht;
  private StringSet   ssAcronyms;
  private WordMatcher wm;

  private static String sAcronymsFile = "acronyms.txt";

  public AcronymMan(Server s) {
    this.s = s;
    ht     = new Hashtable();
    ssAcronyms = new StringSet();
    load();
    wm = new WordMatcher(ssAcronyms);
  }

  public String replaceAcronyms(String sName) {
    return replace(Text.toLowerCase(sName));
  }

  // Replaces the first matched acronym, then recurses on the remainder.
  private String replace(String s) {
    String sMatch = wm.match(s);
    if (sMatch == null)
      return s;
    String sReplace = (String) ht.get(sMatch);
    // The result is spliced at the first occurrence of the matched text. Only the tail after it is
    // processed by the recursion, so an inserted phrase is never scanned again.
    int    iMatch   = s.indexOf(sMatch);
    return    s.substring(0, iMatch) +
            sReplace +
            replace(s.substring(iMatch + sMatch.length()));
  }

  private void load() {
    // First load the standard file.
    tryLoadStandardFile();

    // Now load the custom file.
    tryLoadCustomFile();
  }

  private void tryLoadStandardFile() {
    LocaleMan lm = s.getLocaleMan();
    if (!tryLoad(SystemInfo.getSystemGrammarsDir() + "/" +
                 lm.getGrammarDir(lm.getPrimaryLocale())))
      log.warn("WARNING - standard acronyms file not found.");
  }

  private void tryLoadCustomFile() {
    tryLoad(SystemInfo.getCustomLexiconsDir());
  }

  private boolean tryLoad(String sDir) {
    File f = new File(sDir, sAcronymsFile);
    if (!f.exists())
      return false;
    try {
      FileReader fr = new FileReader(f);
      BufferedReader br = new BufferedReader(fr);
      String sLine;
      // Empty lines and lines beginning with '#' are skipped.
      while ((sLine = br.readLine()) != null)
        if (sLine.length() > 0 && sLine.charAt(0) != '#')
          processLine(sLine);
      fr.close();
      return true;
    }
    catch (IOException e) {
      log.warn("WARNING - Error loading acronyms file: ", e);
      return false;
    }
  }

  private void processLine(String sLine) {
    // Line format is comma-separated keys, "->", then comma-separated values; e.g. "tv, t.v. ->
    // television" maps both keys to "television".
    int i = sLine.indexOf("->");
    if (i == -1)
      Debug.fail("Invalid line in acronyms file: " + sLine);
    String sKeys   = sLine.substring(0, i);
    String sValues = sLine.substring(i + 2);
    process(StringSet.fromDelimitedTrim(sKeys, ","),
            StringSet.fromDelimitedTrim(sValues, ","));
  }

  private void process(StringSet ssKeys, StringSet ssValues) {
    // An empty right-hand side deletes the keys, e.g. "tv ->". The while loop removes every copy
    // of a key from ssAcronyms, because addMulti may have added it more than once.
    if (ssValues.isEmpty()) { // delete
      for (int i = 0; i < ssKeys.size(); ++i) {
        String sKey = Text.toLowerCase(ssKeys.elementAt(i));
        ht.remove(sKey);
        while (ssAcronyms.contains(sKey))
          ssAcronyms.remove(sKey);
      }
    }
    else {
      String sPhrase = makeGrammarPhrase(ssValues);
      for (int i = 0; i < ssKeys.size(); ++i) {
        String sKey = Text.toLowerCase(ssKeys.elementAt(i));
        // Keys are lowercased to match the lowercased input of replaceAcronyms. A later line with
        // the same key replaces the earlier phrase.
        ht.put(sKey, sPhrase);
        ssAcronyms.addMulti(sKey);
      }
    }
  }

  private String makeGrammarPhrase(StringSet ssValues) {
    // First make a Grammar phrase that looks like:
    //
    // [foo bar]

    StringBuffer sb = new StringBuffer();
    // Worked results: values "television","tee vee" give "[television (tee vee)]", and the single
    // value "tee vee" gives "(tee vee)".
    if (ssValues.size() > 1)
      sb.append("[");

    for (int i = 0; i < ssValues.size(); ++i) {
      if (i != 0)
        sb.append(" ");

      String sDisjunct = Text.toLowerCase(ssValues.elementAt(i));
      if (sDisjunct.indexOf(' ') != -1)
        sDisjunct = "(" + sDisjunct + ")";
      sb.append(sDisjunct);
    }

    if (ssValues.size() > 1)
      sb.append("]");

    return sb.toString();
  }
}
