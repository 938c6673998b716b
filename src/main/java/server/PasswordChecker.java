/*
 * Checks a proposed password against the policy for a government code, appending one explanation
 * to the caller's StringBuffer when it fails. The code comes either from the license through
 * LicenseMan or from the caller, and it stays 0 if the license can't be read. Code 1 demands 15 to
 * 25 characters with at least two each of upper case, lower case, digits and other characters.
 * Every other code demands only 5 to 25 characters. The checks run length first and stop at the
 * first failure.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
Verify password format: length limits and minimum counts of
upper case, lower case, digit and special characters.  The
rules are stricter when the license government code is 1 (DoD).
*/ 
  
public class PasswordChecker {

  Logger log = LoggerFactory.getLogger(PasswordChecker.class);
  
  /** Government code; 1 selects the DoD password rules. */
  private int iGovernment;
  
  /** Create a checker based on the license info. */
  public PasswordChecker() {
    SyvarioLicense vl = null;
    try {
      // LicenseMan is initialized with null on demand before the license is read.
      LicenseMan lm = LicenseMan.getInstance();
      if (!lm.isInitialized())
        lm.init(null);
      vl = LicenseMan.getInstance().getSyvarioLicense();
    }
    catch(Exception ex) {
      log.error("Error while retrieving license:",ex);
      log.warn("License information could not be loaded, "
              + "using default government code.");
    }
    // Any exception above leaves vl null, so iGovernment keeps its default of 0 and the lenient
    // rules apply.
    if (null != vl) {
      iGovernment = vl.iGovernment;
    }
  }
  
  /** Create a checker for the given government code. */
  public PasswordChecker(int iGovernment) {
    this.iGovernment = iGovernment;
  }
  
  public boolean check(String sPassword,StringBuffer sb) {
    // Only code 1 is recognized; any other value gets zero character-class minimums and the
    // default length bounds.
    switch(iGovernment) {
    case 1:
      return check(2,2,2,2,sPassword,sb);
    default:
      return check(0,0,0,0,sPassword,sb);
    }
  }

  /**
   * An empty password passes without any check only when bRequired is false. With bRequired true
   * it must meet the full policy, so it fails the minimum length. Example: "" with bRequired false
   * returns true and leaves sb untouched.
   */
  public boolean check(String sPassword,boolean bRequired,StringBuffer sb) {
    // Quietly accept an empty password if it is not required.
    return(!bRequired && sPassword.equals("")) || check(sPassword,sb);
  }
  
  /** For dialog box labeling, if still needed. */
  public int getMaxLength() {
    // Both branches return 25, so the maximum does not vary with the code.
    switch(iGovernment) {
    case 1:
      return 25;
    default:
      return 25;
    }
  }
  
  public int getMinLength() {
    switch(iGovernment) {
    case 1:
      return 15;
    default:
      return 5;
    }
  }
  
  public int getGovernmentCode() {
    return iGovernment;
  }
  
  /** @return true if the server policy is based on DoD standards. */
  public boolean isDoD() {
    return getGovernmentCode() == 1;
  }
  
  // DoD character rules: at least 2 upper case, 2 lower case,
  // 2 digits and 2 non-alphanumerics.
  private boolean checkDOD(String sPassword,StringBuffer sb) {
    return
      checkUpper(2,sPassword,sb) &&
      checkLower(2,sPassword,sb) &&
      checkDigits(2,sPassword,sb) &&
      checkSpecial(2,sPassword,sb);
  }
  
  private boolean check(int cUpper,
                        int cLower,
                        int cDigits,
                        int cSpecial,
                        String sPassword,
                        StringBuffer sb) {
    // && short-circuits, so at most one message is appended. For example, under code 1, "Ab1!"
    // fails on length (4 < 15) and the character classes are never counted.
    return
      checkLength(sPassword,sb) &&
      checkUpper(cUpper,sPassword,sb) && checkLower(cLower,sPassword,sb) &&
      checkDigits(cDigits,sPassword,sb) && checkSpecial(cSpecial,sPassword,sb);
  }
  
  private boolean checkLength(String sPassword,StringBuffer sb) {
    // The buffer is only appended to, never cleared, so a caller reusing one also sees earlier
    // messages.
    if (sPassword.length()<getMinLength()) {
      sb.append(Text.format("T.Password must have at least %1 characters",new Integer(getMinLength())));
      return false;
    }
    if (sPassword.length()>getMaxLength()) {
      sb.append(Text.format("T.Password must have no more than %1 characters",new Integer(getMaxLength())));
      return false;
    }
    return true;
  }
  
  private boolean checkUpper(int cMin,String sPassword,StringBuffer sb) {
    int c = 0;
    for(int i = 0; i<sPassword.length(); i=i+1) {
      // Character.isUpperCase counts upper-case letters in any script, not just A to Z.
      if (Character.isUpperCase(sPassword.charAt(i)))
        c = c+1;
    }
    if (c<cMin) {
      sb.append(Text.format("T.Password must contain at least %1 upper case characters",new Integer(cMin)));
      return false;
    }
    return true;
  }
  
  private boolean checkLower(int cMin,String sPassword,StringBuffer sb) {
    int c = 0;
    for(int i = 0; i<sPassword.length(); i=i+1)
      if (Character.isLowerCase(sPassword.charAt(i)))
        c = c+1;
    if (c<cMin) {
      sb.append(Text.format("T.Password must contain at least %1 lower case characters",new Integer(cMin)));
      return false;
    }
    return true;
  }
  
  private boolean checkDigits(int cMin,String sPassword,StringBuffer sb) {
    int c = 0;
    for(int i = 0; i<sPassword.length(); i=i+1)
      if (Character.isDigit(sPassword.charAt(i)))
        c = c+1;
    if (c<cMin) {
      sb.append(Text.format("T.Password must contain at least %1 digits",new Integer(cMin)));
      return false;
    }
    return true;
  }
  
  private boolean checkSpecial(int cMin,String sPassword,StringBuffer sb) {
    int c = 0;
    for(int i = 0; i<sPassword.length(); i=i+1) {
      // Anything that is not a letter or digit counts here, including spaces; for example, "ab
      // cd!" has 2 such characters.
      if (!Character.isLetterOrDigit(sPassword.charAt(i)))
        c = c+1;
    }
    if (c<cMin) {
      sb.append(Text.format("T.Password must contain at least %1 non-letter, non-digit characters",new Integer(cMin)));
      return false;
    }
    return true;
  }
}
