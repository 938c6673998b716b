/*
 * Keeps one shared phone-number grammar built from fixed enrolled-phrase rules, and offers static
 * calls that prepare it for a party (and user) before returning a rule URI or writing a
 * just-in-time file. init() must run first, since both static calls use the shared instance.
 */
package server;

public class PhoneNumberGrammar extends EnrolledPhrasesSystemGrammar {

  private static PhoneNumberGrammar g;

  /**
   * Rule names and enrolled phrases pair by index, so "VEOne" goes with "k-one".
   */
  private static final String saEnrolledPhraseRules[] =
    {"VEOne","VETwo","VEThree","VEFour","VEFive","VESix","VESeven","VEEight","VENine","VEZero","VEOh"};
  private static final String saEnrolledPhrases[] =
    {"k-one","k-two","k-three","k-four","k-five","k-six","k-seven","k-eight","k-nine","k-zero","k-oh"};
  private static final String saPhoneExtensionNames[] =
    {"Extension_K","OneDigitExtension_K","TwoDigitExtension_K","ThreeDigitExtension_K","FourDigitExtension_K",
     "FiveDigitExtension_K","SixDigitExtension_K","SevenDigitExtension_K"};

  public static void init() {
    g = new PhoneNumberGrammar();
  }

  private PhoneNumberGrammar() {
    super("phonenumber", "phonenumber.gram", saEnrolledPhraseRules, saEnrolledPhrases);
  }

  public static String getRuleURI(Party p, String sRuleName, Grammar.ImportBinding.Set bs) {
    g.init(p);
    return g.getRuleURI(sRuleName, bs);
  }

  public static String writeJITFile(Party p, User u, String sRuleName, boolean bPager) {
    return g.write(p, u, sRuleName, bPager);
  }

  private String write(Party p, User u, String sRuleName, boolean bPager) {
    // The grammar is set up for this party and user before the file is written, and only then is
    // the URI looked up.
    init(p, u);
    super.writeJITFile();
    return getURI(mapExtensionRuleName(p, sRuleName, bPager));
  }

  // Map the generic extension rule to the rule for the configured number length.
  private static String mapExtensionRuleName(Party p, String sRuleName, boolean bPager) {
    if (sRuleName.equals("Extension_K")) {
      TelephonyInfo ti = p.getLocalTelephonyInfo();
      // The configured length picks the rule by index: a length of 4 gives "FourDigitExtension_K",
      // while 0 keeps "Extension_K".
      return saPhoneExtensionNames[bPager ? ti.pi.getPagerNumberLength() : ti.getExtensionLength()];
    }
    return sRuleName;
  }

}
