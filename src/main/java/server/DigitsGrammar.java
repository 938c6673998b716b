/*
 * Holds one shared digits grammar built on the enrolled-phrase base class. init must run before
 * writeJITFile, which writes a user's JIT grammar file and returns the URI of the rule for the
 * requested digit count.
 */
package server;

public class DigitsGrammar extends EnrolledPhrasesSystemGrammar {

  private static DigitsGrammar g;

  /**
   * Paired by index with saEnrolledPhrases, e.g. VEOne with k-one.
   */
  private static final String[] saEnrolledPhraseRules =
    new String[] {
    "VEOne",
    "VETwo",
    "VEThree",
    "VEFour",
    "VEFive",
    "VESix",
    "VESeven",
    "VEEight",
    "VENine",
    "VEZero",
    "VEOh"
  };

  private static final String[] saEnrolledPhrases =
    new String[] {
    "k-one",
    "k-two",
    "k-three",
    "k-four",
    "k-five",
    "k-six",
    "k-seven",
    "k-eight",
    "k-nine",
    "k-zero",
    "k-oh"
  };

  /**
   * Indexed by digit count, so cDigits 3 selects ThreeDigits; index 0 is an empty name, and counts
   * above 10 have no entry.
   */
  private static final String[] saDigitsRuleNames =
    new String[] {
    "",
    "OneDigit",
    "TwoDigits",
    "ThreeDigits",
    "FourDigits",
    "FiveDigits",
    "SixDigits",
    "SevenDigits",
    "EightDigits",
    "NineDigits",
    "TenDigits"
  };

  public static void init() {
    g = new DigitsGrammar();
  }

  private DigitsGrammar() {
    super("digits", "digits.gram", saEnrolledPhraseRules, saEnrolledPhrases);
  }

  public static String writeJITFile(Party p, User u, int cDigits) {
    return g.write(p, u, cDigits);
  }

  private String write(Party p, User u, int cDigits) {
    super.init(p, u);
    super.writeJITFile();
    return getURI(saDigitsRuleNames[cDigits]);
  }

}
