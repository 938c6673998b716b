package server;

/**
  * Grammar built on the fly for one partition of the user names in one site.
  * It includes spoken names, dept-qualified names, and spelled names of users.
 **/
public class UserNamesGrammar extends EntityNamesGrammar {
  private static final double dDefaultUserNameProbSpelling = 1.0;

  private int iPartition;
  private String sSiteName;
  private boolean bFirstNameDept;
  private boolean bFullNameDept;
  private StringSet ssDeptNames;

  /**
    * Constructor for use by derived classes that call initVariables
    * themselves after the base constructor is called.
   **/
  public UserNamesGrammar(String sName)
  {
    super(sName);
  }


  /**
   * Sets only the grammar name. Fields stay at their defaults and no rules exist until
   * initVariables is called.
   */
  public UserNamesGrammar(int iPartition, String sSiteName) {
    super("usernames-" + sSiteName + "-" + iPartition);
  }


  public UserNamesGrammar(int iPartition, String sSiteName, StringSet ssDeptNames)
  {
    super("usernames-" + sSiteName + "-" + iPartition);
    initVariables(iPartition, sSiteName, ssDeptNames);
  }


  // Init member variables from ctor arguments
  protected void initVariables(int iPartition, String sSiteName,
    StringSet ssDeptNames)
  {
    this.iPartition = iPartition;
    this.sSiteName = sSiteName;
    // Departments with no members at this site are dropped here, so every later per-department
    // rule has at least one user to list.
    this.ssDeptNames = getNonEmptyDepts(ssDeptNames);

    // Option bits 1 and 2 decide whether first names and full names may be followed by an
    // in-department phrase.
    bFirstNameDept = s.getSystemInfo().di.hasOptions(1L);
    bFullNameDept = s.getSystemInfo().di.hasOptions(2L);

    // This must run last, because makeRuleSet reads ssDeptNames and both flags set just above.
    makeRuleSet();
  }


  public String getRoot() {
    return "UserName";
  }


  protected boolean doDefine() {
    return true;
  }


  private StringSet getNonEmptyDepts(StringSet ssDeptNames) {
    StringSet ss = new StringSet();
    GroupMan gm = s.getGroupMan();
    for (int i = 0; i < ssDeptNames.size(); i++) {
      String sDeptName = ssDeptNames.elementAt(i);
      if (gm.getCountDeptMembers(sDeptName, sSiteName) > 0) ss.addMulti(sDeptName);
    }
    return ss;
  }


  // With depts, build the spoken and spelled rule sets; otherwise the
  // root rules are void phrases.
  private void makeRuleSet() {
    if (ssDeptNames.size() > 0) {
      makeSpokenRuleSet();
      makeSpelledRuleSet();
    }
    else {
      // There are no depts, so we use just void phrases
      rs.add(new Rule("UserName", new VoidPhrase(), true));
      rs.add(new Rule("SpokenUserName", new VoidPhrase(), true));
      rs.add(new Rule("SpelledUserName", new VoidPhrase(), true));
    }
  }


  private void makeSpokenRuleSet() {

    rs.add(new Rule("UserName", new DeptNames(), true));

    // Now build a spoken user name rule for each department
    for (int i = 0; i < ssDeptNames.size(); i++) {
      String sDeptName = ssDeptNames.elementAt(i);
      // The name built here must match the "#" reference DeptNames builds with the same
      // makeRuleName call, or the reference would not resolve.
      rs.add(new Rule(makeRuleName("UserName", sDeptName), new UserNames(sDeptName), true));

      // The no-dept group gets no InDept rule; otherwise one is added when
      // first or full names may be qualified by dept.
      if (!sDeptName.equals("no-dept")) {
        // The InDept rule is added only when UserNames may refer to it, that is, when at least one
        // of these flags is set.
        if (bFirstNameDept || bFullNameDept)
          rs.add(new Rule(makeInDeptRuleName(sDeptName), new InDept(sDeptName)));
      }
    }
  }


  private void makeSpelledRuleSet() {

    rs.add(new Rule("SpelledUserName", new SpelledDeptNames(), true));

    // Now build a spelled user name rule for each department
    for (int i = 0; i < ssDeptNames.size(); i++) {
      String sDeptName = ssDeptNames.elementAt(i);
      rs.add(new Rule(makeRuleName("SpelledUserName", sDeptName), new SpelledUserNames(sDeptName), true));
    }
  }


  private String makeInDeptRuleName(String sDeptName) {
    // The group's serial number is appended to the name. For example, department "sales" with
    // serial 4 gives "Dsales4".
    return "D" + sDeptName + s.getGroupMan().getGroup(sDeptName).getSerialNo();
  }


  private double getProbUserNameSpelling() {
    return s.getConfig().getProbUserNameSpelling(dDefaultUserNameProbSpelling);
  }


  // This is separated for the use of UserNamesLangGrammar
  protected String getOutTag(String sUserName) {
    return "out = \"" + sUserName + "\";";
  }


  // Weighted choice of spelled user names and the user names of each dept.
  private class DeptNames extends Phrase {

    public void write(SRGSWriter w) {
      // Dept weights are relative to the total number of dept and no-dept
      // members in this partition.
      int cTotalMembers = s.getGroupMan().getCountDeptAndNoDeptMembersForPartition(sSiteName, iPartition);
      w.startOneOf(true);
      // First the spelled user names
      w.writeRuleRefItem("#SpelledUserName", getProbUserNameSpelling(), "");
      // Now the rest in department order
      for (int i = 0; i < ssDeptNames.size(); i++) {
        String sDeptName = ssDeptNames.elementAt(i);
        // For example, 12 members out of 48 in the partition gives 12/48 = 0.25 before rounding.
        double dWeight = getWeight(s.getGroupMan().getCountDeptMembers(sDeptName, sSiteName), cTotalMembers);
        w.writeRuleRefItem(makeRuleName("#UserName", sDeptName), dWeight, "");
      }
      w.endOneOf();
      w.writeTag("out = rules.latest();");
    }

    private double getWeight(double dNum, double dDenom) {
      // A zero total yields weight 0, avoiding the NaN or Infinity a double division by zero would
      // give.
      return (dDenom == 0) ? 0 : roundProb(dNum / dDenom);
    }
  }


  /**
   * One-of over a department's members. Each item writes the user's spoken names and an out tag
   * carrying the user name.
   */
  private class UserNames extends Phrase {
    private String sDeptName;
    private UserSet us;
    private String sInDeptRuleName;
    private String sInDeptRuleRef;

    public UserNames(String sDeptName) {
      this.sDeptName = sDeptName;
      us = s.getGroupMan().getDeptMembers(sDeptName, sSiteName);

      if (!sDeptName.equals("no-dept")) {
        sInDeptRuleName = makeInDeptRuleName(sDeptName);
        sInDeptRuleRef = "#" + sInDeptRuleName;
      }
    }

    public void write(SRGSWriter w) {
      PreparedNameWriter pw = new PreparedNameWriter(w);
      w.startOneOf(true);
      for (int i = 0; i < us.size(); i++) {
        User u = us.elementAt(i);
        StringSet ssNames = getPreparedSpokenNames(u);
        int c = ssNames.size();
        w.startItem(false);
        // A user with several names gets an inner one-of. A single name is written bare.
        if (c > 1) {
          w.startOneOf(false);
          for (int j = 0; j < c; j++) {
            w.startItem(false);
            pw.write(ssNames.elementAt(j));
            w.endItem();
          }
          w.endOneOf();
        }
        else {
          pw.write(ssNames.elementAt(0));
        }
        // getOutTag is overridable, so a language grammar can add its language to the result.
        w.writeTag(getOutTag(u.getName()));
        w.endItem();
      }
      w.endOneOf();
    }

    private StringSet getPreparedSpokenNames(User u) {
      StringSet ssFirst = new StringSet();
      StringSet ssFull = new StringSet();
      // ssFirst and ssFull are passed in empty and read afterwards, so this call is relied on to
      // fill them.
      StringSet ss = prepareSpokenNames(u.getOrdinarySpokenNames(ssFirst, ssFull));

      // Members of the no-dept group get no dept-qualified names.
      if (!sDeptName.equals("no-dept")) {
        if (bFirstNameDept) {
          // "(first-name InDept)": a first name followed by an in-dept phrase.
          for (int i = 0; i < ssFirst.size(); i++)
            ss.addMulti("(" + prepareSpokenName(ssFirst.elementAt(i)) + " " + sInDeptRuleRef + ")");
        }
        if (bFullNameDept) {
          // "(full-name InDept)": a full name followed by an in-dept phrase.
          for (int i = 0; i < ssFull.size(); i++)
            ss.addMulti("(" + prepareSpokenName(ssFull.elementAt(i)) + " " + sInDeptRuleRef + ")");
        }
      }
      return ss;
    }
  }


  /**
   * The in-department phrases for one department, each wrapped in parentheses. More than one
   * phrase is written as a one-of.
   */
  private class InDept extends Phrase {
    private String sDeptName;
    private StringSet ssInDept;

    public InDept(String sDeptName) {
      this.sDeptName = sDeptName;
      ssInDept = getInDeptPhrases();
    }

    public void write(SRGSWriter w) {
      PreparedNameWriter pw = new PreparedNameWriter(w);
      int c = ssInDept.size();
      if (c > 1) {
        w.startOneOf(false);
        for (int i = 0; i < c; i++) {
          w.startItem(false);
          pw.write("(" + ssInDept.elementAt(i) + ")");
          w.endItem();
        }
        w.endOneOf();
      }
      else {
        pw.write("(" + ssInDept.elementAt(0) + ")");
      }
    }

    private StringSet getInDeptPhrases() {
      StringSet ssInDept = new StringSet();

      StringSet ss = prepareSpokenGroupNames(s.getGroupMan().getGroup(sDeptName).getSpokenNamesForDepartmentQual());
      for (int i = 0; i < ss.size(); i++)
        ssInDept.addMulti(Text.format("T.in %1", ss.elementAt(i)));

      return ssInDept;
    }
  }


  /**
   * Like DeptNames, but over spelled rules, with no separate spelled entry.
   */
  private class SpelledDeptNames extends Phrase {

    public void write(SRGSWriter w) {
      // Dept weights are relative to the total number of dept and no-dept
      // members in this partition.
      int cTotalMembers = s.getGroupMan().getCountDeptAndNoDeptMembersForPartition(sSiteName, iPartition);
      w.startOneOf(true);
      for (int i = 0; i < ssDeptNames.size(); i++) {
        String sDeptName = ssDeptNames.elementAt(i);
        double dWeight = getWeight(s.getGroupMan().getCountDeptMembers(sDeptName, sSiteName), cTotalMembers);
        // Unlike DeptNames, departments whose weight is zero are left out of the one-of.
        if (dWeight > 0) w.writeRuleRefItem(makeRuleName("#SpelledUserName", sDeptName), dWeight, "");
      }
      w.endOneOf();
      w.writeTag("out = rules.latest();");
    }

    private double getWeight(double dNum, double dDenom) {
      return (dDenom == 0) ? 0 : roundProb(dNum / dDenom);
    }
  }


  /**
   * Spelled names of one department's members. Each spelled name passes through prepareSpelledName
   * before it is written.
   */
  private class SpelledUserNames extends Phrase {
    private UserSet us;

    public SpelledUserNames(String sDeptName) {
      us = s.getGroupMan().getDeptMembers(sDeptName, sSiteName);
    }

    public void write(SRGSWriter w) {
      PreparedNameWriter pw = new PreparedNameWriter(w);
      w.startOneOf(true);
      for (int i = 0; i < us.size(); i++) {
        User u = us.elementAt(i);
        StringSet ssNames = u.getSpelledNames();
        int c = ssNames.size();
        w.startItem(false);
        if (c > 1) {
          w.startOneOf(false);
          for (int j = 0; j < c; j++) {
            w.startItem(false);
            pw.write(prepareSpelledName(ssNames.elementAt(j)));
            w.endItem();
          }
          w.endOneOf();
        }
        else {
          pw.write(prepareSpelledName(ssNames.elementAt(0)));
        }
        // The tag comes from getOutTag, so spelled results match the form of spoken results.
        w.writeTag(getOutTag(u.getName()));
        w.endItem();
      }
      w.endOneOf();
    }
  }
}
