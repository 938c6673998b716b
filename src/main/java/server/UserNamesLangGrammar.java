package server;

/**
  * Grammar built on the fly for one partition of the user names in one site for
  * one language.  It includes spoken names, dept-qualified names, and spelled
  * names of users.
*/
public class UserNamesLangGrammar extends UserNamesGrammar {
  private String sLang;

  public UserNamesLangGrammar(int iPartition, String sSiteName, String sLang)
  {
    // Only the name is set. The caller must still call initVariables before any rules exist.
    super("usernames-" + sSiteName + "-" + iPartition + "-" + sLang);
    this.sLang = sLang;
  }


  public UserNamesLangGrammar(int iPartition, String sSiteName, StringSet ssDeptNames, String sLang)
  {
    super("usernames-" + sSiteName + "-" + iPartition + "-" + sLang);
    // sLang is assigned after the rules are built. It is read only later, when phrases are
    // written.
    initVariables(iPartition, sSiteName, ssDeptNames);
    this.sLang = sLang;
  }


  protected String getLanguageID() {
    return sLang;
  }


  protected String getOutTag(String sUserName) {
    // Returns both the user name and this grammar's language.
    return "out.snName = \"" + sUserName + "\"; out.snLang = \"" + sLang+ "\";";
  }
}
