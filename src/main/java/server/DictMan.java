/*
 * Loads dictation settings from a directory of .cfg property files and a user profile CSV, and
 * later fills per-recording data files from templates. load builds a fresh DictInfo in two steps:
 * it reads every config first, then checks each profile line against those configs, the user list
 * and the license count. The accessors look up a user's config through that DictInfo. Hard errors
 * pass through configError or profileError into error, which writes the error log and throws
 * DictException; bad profile lines are only warned about and skipped. The inner DataWriter swaps
 * $Name$ keys in a config's template for profile, data and special values and writes the result.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Pattern;

public class DictMan {

  public static class DictException extends Exception {
    public DictException(String s) {
      super(s);
    }
  }

  private static final Logger log =
      LoggerFactory.getLogger(DictMan.class);

  private static final String sProfileFileName = "userprofiles.csv";
  private static final String sErrorLogFileName = "error.log";
  private static final String sDefaultOutputDataFileExt = ".data";
  private static final int cDefaultMaxRecordingLength = 600;
  private static final boolean bDefaultSaveOnDisconnect = false;

  /**
   * Names of the built-in template keys. getSpecialValues adds one value per name in this same
   * order, and processLine pairs keys with values by index, so both lists must change together.
   */
  public static final String[] saSpecialKeys = new String[] {
    "JobID", "UserID", "UserName", "Length", "WaveFileName", "FullWaveFileName",
    "Date", "Time"
  };

  /**
   * Static, so every instance uses the Server passed to the most recent constructor.
   */
  private static Server s;

  private String sDir;
  private DictInfo di;
  /**
   * Last job ID handed out by getID; it starts at 0 and is held only in memory.
   */
  private long iLastID;
  /**
   * Formats for the $Date$ and $Time$ template values: a two-digit month-day-year string and a
   * 24-hour hour:minute string.
   */
  private SimpleDateFormat dfDate;
  private SimpleDateFormat dfTime;

  public DictMan(Server s) {
    DictMan.s = s;
    dfDate = new SimpleDateFormat("MM-dd-yy");
    dfTime = new SimpleDateFormat("HH:mm");

    sDir = s.getSystemInfo().getDictationDir();
  }

  /**
   * Loads the dictation files only when the system info reports option 16L. A load failure is
   * mailed as an alert, start returns normally, and di stays as it was.
   */
  public void start() {
    if (s.getSystemInfo().hasOptions(16L)) {
      String sError = load();
      if (sError != null) {
        s.getMailMan().sendAlert(sError);
      }
    }
  }

  public String load() {
    // The new DictInfo is assigned to the field only after both configs and profiles load. A
    // failed reload therefore leaves the previous settings in place and returns the error text
    // instead of null.
    try {
      DictInfo di = new DictInfo();
      di.cs = loadConfigSet();
      di.ps = loadProfileSet(di.cs);
      this.di = di;

      log.info("Dictation configuration files successfully loaded");

      return null;
    } catch (DictException e) {
      log.warn("WARNING: " + e.getMessage());
      return e.getMessage();
    }
  }

  public DictInfo getDictInfo() {
    return di;
  }

  /**
   * Null-safe, unlike the per-user accessors below, which call di directly and so need a
   * successful load first.
   */
  public boolean isDictUser(String sLogin) {
    if (di != null) {
      return(di.ps.find(sLogin) != null);
    } else {
      return false;
    }
  }

  public DictInfo.Config getConfig(String sLogin) {
    return di.getConfig(sLogin);
  }

  /**
   * Uses the current time in 10-second units, kept below 100000000, unless that value is not above
   * the last ID. For example, with a time value of 12345678 and iLastID already 12345678, the
   * result is 12345679. The login is not used.
   */
  public String getID(String sLogin) {
    // Simple algorithm for generating IDs as growing serial numbers.
    iLastID = Math.max(1 + iLastID, System.currentTimeMillis() / 10000 % 100000000);
    return "" + iLastID;
  }

  /**
   * Gives "<login>-<id>.wav", e.g. "u1-12345679.wav"; the full form below prefixes the config's
   * output directory.
   */
  public String getOutputWaveFileName(String sLogin, String sID) {
    di.getConfig(sLogin);
    return sLogin + "-" + sID + ".wav";
  }

  public String getFullOutputWaveFileName(String sLogin, String sID) {
    DictInfo.Config c = di.getConfig(sLogin);
    return c.sOutputDir + "/" + getOutputWaveFileName(sLogin, sID);
  }

  /**
   * For example, login u1, ID 12345679 and the default ".data" extension give
   * "<outputDir>/u1-12345679.data".
   */
  private String getOutputDataFileName(String sLogin, String sID) {
    DictInfo.Config c = di.getConfig(sLogin);
    return c.sOutputDir + "/" + sLogin + "-" + sID + c.sOutputDataFileExt;
  }

  public int getMaxRecordingLength(String sLogin) {
    DictInfo.Config c = di.getConfig(sLogin);
    return c.cMaxRecordingLength;
  }

  public boolean isSaveOnDisconnect(String sLogin) {
    DictInfo.Config c = di.getConfig(sLogin);
    return c.bSaveOnDisconnect;
  }

  /**
   * Zero when nothing has loaded yet.
   */
  public int getCountProfiles() {
    return(di == null ? 0 : di.ps.size());
  }

  /**
   * Returns true once the filled template is written. On failure the message is appended to
   * sbError and false is returned, so no exception escapes. ssDataValues must follow the config's
   * DataFields order.
   */
  public boolean writeOutputDataFile(String sLogin, String sFullName,
      String sID, StringSet ssDataValues, int cRecordingLength, long iTime,
      StringBuffer sbError) {
    return(new DataWriter(sLogin, sFullName, sID, ssDataValues, cRecordingLength,
                          iTime)
           .writeFile(sbError));
  }

  private DictInfo.ConfigSet loadConfigSet() throws DictException {
    DictInfo.ConfigSet cs = new DictInfo.ConfigSet();
    // Configs load in file-list order, and the first bad file aborts the whole set with
    // DictException.
    File[] fa = getConfigFiles();
    for (int i = 0; i < fa.length; i++) {
      cs.addMulti(loadConfig(fa[i]));
    }

    return cs;
  }

  private File[] getConfigFiles() {
    File fDir = new File(sDir);
    class Filter implements FileFilter {
      public boolean accept(File f) {
        return Pattern.matches(f.getName(), "*.cfg");
      }
    }

    // listFiles returns null when sDir is missing or is not a directory; the empty array then
    // yields an empty config set instead of a NullPointerException.
    File[] fList = fDir.listFiles(new Filter());
    if (fList == null) {
      fList = new File[0];
    }
    return fList;
  }

  private DictInfo.Config loadConfig(File f) throws DictException {
    String sConfigName = getConfigName(f);

    Properties p = new Properties();
    FileInputStream fis = null;

    // Load properties from config file.
    try {
      // Any failure reading the file goes to configError, which throws, so the steps below only
      // run with loaded properties.
      fis = new FileInputStream(f);
      p.load(fis);
      fis.close();
    } catch (Exception e) {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e1) {}
      configError(sConfigName, e.getMessage());
    }

    // Pick apart specific config properties.
    StringSet ssFields = loadProfileFields(sConfigName, p);
    DictInfo.DataFieldSet dfs = loadDataFieldSet(sConfigName, p);
    String sOutputDir = loadOutputDir(sConfigName, p);
    int cMaxRecordingLength = loadMaxRecordingLength(sConfigName, p);
    String sOutputDataFileExt = loadOutputDataFileExt(sConfigName, p);
    boolean bSaveOnDisconnect = loadSaveOnDisconnect(sConfigName, p);

    // Confirm there's a corresponding template file.
    if (!getTemplateFile(sConfigName).exists()) {
      configError(sConfigName,
                  "Could not find template file "
                  + getTemplateFile(sConfigName).getPath());
    }

    return new DictInfo.Config(sConfigName, ssFields, dfs, sOutputDir,
                               cMaxRecordingLength, sOutputDataFileExt,
                               bSaveOnDisconnect);
  }

  /**
   * Drops the text from the last dot on, e.g. "sales.cfg" gives "sales".
   */
  private String getConfigName(File f) {
    String sName = f.getName();
    return sName.substring(0, sName.lastIndexOf("."));
  }

  private StringSet loadProfileFields(String sConfigName, Properties p)
    throws DictException {
    // Load profile field names, which define what data are stored about
    // individual users as part of the dictation profile.
    StringSet ssFields = getStringSet(sConfigName, p, "UserProfileFields");
    // configError always throws, so the checks below never see a null set.
    if (ssFields == null) {
      configError(sConfigName, "Missing UserProfileFields");
    }

    // The first two fields in every profile record must be the user ID
    // and config name.
    if (ssFields.size() < 1 || !ssFields.elementAt(0).equals("UserID")) {
      configError(sConfigName,
                  "UserID must be first field listed"
                  + " in UserProfileFields property value");
    }
    if (ssFields.size() < 2 || !ssFields.elementAt(1).equals("Config")) {
      configError(sConfigName,
                  "Config must be second field listed"
                  + " in UserProfileFields property value");
    }

    return ssFields;
  }

  private DictInfo.DataFieldSet loadDataFieldSet(String sConfigName, Properties p)
    throws DictException {
    // For each data field name, load its properties.
    DictInfo.DataFieldSet dfs = new DictInfo.DataFieldSet();
    // DataFields is required: with no default, getString throws before getStringSet could return
    // null.
    StringSet ssDataFields = getStringSet(sConfigName, p, "DataFields");
    for (int i = 0; i < ssDataFields.size(); i++) {
      String sField = ssDataFields.elementAt(i);
      // For a field named PatientID the keys read are PatientID-Type and PatientID-Prompt, both
      // required, and PatientID-Confirm, which defaults to false.
      String sType = getString(sConfigName, p, sField + "-Type", null);
      DictInfo.FieldType ft = DictInfo.FieldType.create(sType);
      String sPrompt = getString(sConfigName, p, sField + "-Prompt", null);
      boolean bConfirm = getBoolean(sConfigName, p, sField + "-Confirm", false);
      dfs.addMulti(new DictInfo.DataField(sField, ft, sPrompt, bConfirm));
    }

    return dfs;
  }

  private String loadOutputDir(String sConfigName, Properties p)
    throws DictException {
    // Make sure output directory exists.
    String sOutputDir = getString(sConfigName, p, "OutputDirectory",
                                  getDefaultOutputDir());
    File fOutputDir = new File(sOutputDir);
    if (!fOutputDir.exists() || !fOutputDir.isDirectory()) {
      configError(sConfigName,
                  "Output directory " + sOutputDir + " does not exist");
    }
    return sOutputDir;
  }

  private int loadMaxRecordingLength(String sConfigName, Properties p)
    throws DictException {
    return getInt(sConfigName, p, "MaxRecordingLength",
                  cDefaultMaxRecordingLength);
  }

  private String loadOutputDataFileExt(String sConfigName, Properties p)
    throws DictException {
    return getString(sConfigName, p, "OutputDataFileExtension",
                     sDefaultOutputDataFileExt);
  }

  private boolean loadSaveOnDisconnect(String sConfigName, Properties p)
    throws DictException {
    return getBoolean(sConfigName, p, "SaveOnDisconnect",
                      bDefaultSaveOnDisconnect);
  }

  private String getDefaultOutputDir() {
    return ServerConfig.getSyvarioHome() + "/dictation";
  }

  private StringSet getStringSet(String sConfigName, Properties p, String sKey)
    throws DictException {
    String sValue = getString(sConfigName, p, sKey, null);
    if (sValue == null) {
      return null;
    }
    return StringSet.fromDelimitedTrim(sValue, ",");
  }

  private String getString(String sConfigName, Properties p, String sKey,
                           String sDefault)
    throws DictException {
    String sValue = p.getProperty(sKey, null);
    // A missing key yields the default when one is given and otherwise throws through configError,
    // so sValue is non-null below.
    if (sValue == null) {
      if (sDefault != null) {
        return sDefault;
      } else {
        configError(sConfigName, "Missing property with key " + sKey);
      }
    }

    // Trim the value only when it ends in whitespace.
    int c = sValue.length();
    if (c == 0 || !Character.isWhitespace(sValue.charAt(c - 1))) {
      // Value does not end in whitespace; leave it alone.
      return sValue;
    } else {
      // Strip off leading and trailing whitespace.
      return sValue.trim();
    }
  }

  private int getInt(String sConfigName, Properties p, String sKey,
                     int iDefault)
    throws DictException {
    // Passing "" as the default means a missing key and an empty value both give iDefault, e.g.
    // 600 for MaxRecordingLength.
    String sValue = getString(sConfigName, p, sKey, "");
    if (sValue.equals("")) {
      return iDefault;
    }
    try {
      return Integer.parseInt(sValue);
    } catch (Exception e) {
      // configError always throws, so the return below only satisfies the compiler.
      configError(sConfigName, "Invalid integer value for key " + sKey);
      return 0;
    }
  }

  private boolean getBoolean(String sConfigName, Properties p, String sKey,
                             boolean bDefault)
    throws DictException {
    String sBoolean = getString(sConfigName, p, sKey,
                                (bDefault ? "true" : "false"));
    // Only a case-insensitive "true" counts; "yes" or "1" give false.
    if (sBoolean.equalsIgnoreCase("true")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Profile lines are checked against the configs passed in, so loadConfigSet must run first.
   */
  private DictInfo.ProfileSet loadProfileSet(DictInfo.ConfigSet cs)
    throws DictException {
    FileReader fr = null;
    int iLine = 0;

    File f = getProfileFile();
    if (!f.exists()) {
      profileError(0, "File not found");
    }

    DictInfo.ProfileSet ps = new DictInfo.ProfileSet();
    try {
      fr = new FileReader(f);
      BufferedReader br = new BufferedReader(fr);

      String sLine;
      while ((sLine = br.readLine()) != null) {
        // Process every line of the profile file.
        iLine++;
        // Bad lines are warned about and skipped inside processProfileLine; only I/O errors and
        // the license check abort the load.
        processProfileLine(iLine, sLine, cs, ps);
      }

      // Number of valid profiles read cannot exceed maximum number of licenses
      // in system.
      if (s.getLicenseMan().getCountDictation() < ps.size()) {
        profileError(0, "Number of profiles (" + ps.size()
                     + ") exceeds maximum licenses ("
                     + s.getLicenseMan().getCountDictation() + ")");
      }

      fr.close();
    } catch (DictException e) {
      close(fr);
      throw e;
    } catch (IOException e) {
      close(fr);
      // If opening the file fails, iLine is still 0 and the message takes the whole-file form.
      profileError(iLine, e.getMessage());
    }

    return ps;
  }

  /**
   * Returns true for a blank or accepted line and false after writing a warning. The checks run in
   * order, so only the first problem on a line is reported. For example, if config sales lists
   * "UserID, Config, Dept", the line "u1, sales, East" is accepted only when user u1 exists.
   */
  private boolean processProfileLine(int iLine, String sLine, DictInfo.ConfigSet cs,
                                     DictInfo.ProfileSet ps) {
    // Ignore blank lines.
    sLine = sLine.trim();
    if (sLine.length() == 0) {
      return true;
    }

    StringSet ssFields = StringSet.fromDelimitedTrim(sLine, ",");
    if (ssFields.size() < 2) {
      return profileWarning(iLine,
                            "Profile record " + sLine
                            + " must contain at least two fields");
    }

    // Confirm user ID exists in system.
    String sLogin = ssFields.elementAt(0);
    if (s.getUserMan().getUserWithLogin(sLogin) == null) {
      return profileWarning(iLine,
                            "User with User ID " + sLogin
                            + " not found.  Ignoring");
    }

    // Confirm configuration name exists.
    String sConfigName = ssFields.elementAt(1);
    DictInfo.Config c = cs.find(sConfigName);
    if (c == null) {
      return profileWarning(iLine,
                            "Configuration " + sConfigName + " not found.");
    }

    // Confirm number of fields in profile record matches number of profile
    // field names in configuration.
    if (c.ssProfileFields.size() != ssFields.size()) {
      return profileWarning(iLine,
                            "Expecting " + c.ssProfileFields.size()
                            + " fields in profile for " + sLogin
                            + ".  Found " + ssFields.size());
    }

    ps.addMulti(new DictInfo.Profile(ssFields));
    return true;
  }

  private void close(FileReader fr) {
    try {
      if (fr != null) {
        fr.close();
      }
    } catch (IOException e) {};
  }

  private File getProfileFile() {
    return new File(sDir, sProfileFileName);
  }

  private File getTemplateFile(String sConfigName) {
    return new File(sDir, sConfigName + ".template");
  }

  private File getOutputDataFile(String sLogin, String sID) {
    return new File(getOutputDataFileName(sLogin, sID));
  }

  private File getErrorLogFile() {
    return new File(sDir, sErrorLogFileName);
  }

  private void configError(String sConfigName, String sError)
    throws DictException {
    error("Error loading config " + sConfigName + ": " + sError);
  }

  private void profileError(int iLine, String sError)
    throws DictException {
    if (iLine == 0) {
      // Error prevents reading the entire file.
      error("Error loading dictation file " + getProfileFile().getName() + ": "
            + sError);
    } else {
      // Error is on single record (line) only.
      error("Error loading dictation profile in " + getProfileFile().getName()
            + " (line " + iLine + "): " + sError);
    }
  }

  /**
   * Returns false so processProfileLine can return its result directly after skipping the line.
   */
  private boolean profileWarning(int iLine, String sError) {
    String sWarning = "WARNING: Error loading dictation profile in "
        + getProfileFile().getName() + " (line " + iLine + "): " + sError;
    log.warn(sWarning);
    writeErrorLog(sWarning);
    return false;
  }

  /**
   * Every configError and profileError call ends here, so they never return normally.
   */
  private void error(String sError)
    throws DictException {
    writeErrorLog(sError);
    throw new DictException(sError);
  }

  private void writeErrorLog(String sError) {
    FileWriter fw = null;
    SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy HH:mm");

    try {
      // Opened without the append flag, so the file's content is replaced each time and holds the
      // latest message, stamped "MM-dd-yy HH:mm".
      fw = new FileWriter(getErrorLogFile());
      String sTimeStamp = df.format(new Date());
      fw.write(sTimeStamp + " " + sError + "\n");
      fw.flush();
      fw.close();
    } catch (Exception e) {
      log.error("Error while writing dictation error log: "
          + e.getMessage());
      try {
        if (fw != null) {
          fw.close();
        }
      } catch (IOException e1) {}
    }
  }

  /**
   * Fills one data file per recording. Keys and values are built in the constructor as two
   * parallel sets, and writeFile then replaces them in every template line.
   */
  private class DataWriter {
    private String sLogin;
    private DictInfo.Config c;
    private String sFullName;
    private String sID;
    private StringSet ssDataValues;
    private int cRecordingLength;
    private StringSet ssKeys;
    private StringSet ssValues;
    private BufferedReader br;
    private FileWriter fw;
    private long iTime;

    public DataWriter(String sLogin, String sFullName, String sID,
                      StringSet ssDataValues, int cRecordingLength, long iTime) {
      this.sLogin = sLogin;
      // Reads di, so it needs a successful load.
      this.c = di.getConfig(sLogin);
      this.sFullName = sFullName;
      this.sID = sID;
      this.ssDataValues = ssDataValues;
      this.cRecordingLength = cRecordingLength;
      this.iTime = iTime;
      ssKeys = getKeys();
      ssValues = getValues();
    }

    public boolean writeFile(StringBuffer sbError) {
      // Open template file for reading, data file for writing.
      br = null;
      int iLine = 0;
      fw = null;
      try {
        getKeys();
        getValues();
        // The template is <config>.template in the dictation directory. Output goes to the
        // config's output directory and overwrites any file with the same login and ID.
        br = new BufferedReader(new FileReader(getTemplateFile(c.sName)));
        fw = new FileWriter(getOutputDataFile(sLogin, sID));

        // Step through each line in template.
        String sLine;
        while ((sLine = br.readLine()) != null) {
          iLine++;
          String sProcessed = processLine(iLine, sLine);
          fw.write(sProcessed + '\n');
        }
        fw.flush();

        // Both files are closed before returning true so the data file is complete.
        close();

        return true;
      } catch (Exception e) {
        sbError.append("Error while writing dictation data file "
                       + getOutputDataFileName(sLogin, sID)
                       + ": " + e.getMessage());
        close();
        return false;
      }
    }

    private void close() {
      try {
        if (fw != null) {
          fw.close();
        }
      } catch (IOException e) {}
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {}
    }

    /**
     * Profile field keys come first, then data field keys, then special keys. getValues builds
     * values in the same three groups, so index i in both sets refers to the same field.
     */
    private StringSet getKeys() {
      StringSet ssKeys = new StringSet();
      ssKeys.addMulti(makeKeys(c.ssProfileFields));
      ssKeys.addMulti(makeKeys(c.dfs.getNames()));
      ssKeys.addMulti(makeKeys(getSpecialKeys()));
      return ssKeys;
    }

    private StringSet getSpecialKeys() {
      return new StringSet(saSpecialKeys);
    }

    private StringSet makeKeys(StringSet ss) {
      // For each source string in set, make its corresponding key string.
      StringSet ssKeys = new StringSet();
      for (int i = 0; i < ss.size(); i++) {
        ssKeys.addMulti(makeKey(ss.elementAt(i)));
      }
      return ssKeys;
    }

    /**
     * For example, "JobID" becomes \Q$JobID$\E, which matches the literal text $JobID$.
     */
    private String makeKey(String s) {
      // A key is a field name surrounded by $ in the template.  It is wrapped
      // in \Q and \E so that any regular expression characters in the name
      // are matched literally.
      return "\\Q$" + s + "$\\E";
    }

    /**
     * Profile values follow the order of ssProfileFields. For the line "u1, sales, East", $UserID$
     * is u1 and $Config$ is sales.
     */
    private StringSet getValues() {
      StringSet ssValues = new StringSet();
      ssValues.addMulti(di.getProfileFieldValues(sLogin));
      ssValues.addMulti(ssDataValues);
      ssValues.addMulti(getSpecialValues());
      return ssValues;
    }

    /**
     * Same order as saSpecialKeys: JobID, UserID, UserName, Length, WaveFileName,
     * FullWaveFileName, Date, Time.
     */
    private StringSet getSpecialValues() {
      StringSet ssValues = new StringSet();
      ssValues.addMulti(sID);
      ssValues.addMulti(sLogin);
      ssValues.addMulti(sFullName);
      ssValues.addMulti(getRecordingLength());
      ssValues.addMulti(getOutputWaveFileName(sLogin, sID));
      ssValues.addMulti(getFullOutputWaveFileName(sLogin, sID));
      ssValues.addMulti(getDate());
      ssValues.addMulti(getTime());
      return ssValues;
    }

    /**
     * cRecordingLength is in milliseconds, and minutes are not folded into hours. For example,
     * 125000 gives "02:05" and 3723000 gives "62:03".
     */
    private String getRecordingLength() {
      int cSecs = cRecordingLength / 1000;
      return (padWithZeroes("" + (cSecs / 60), 2) + ":"
              + padWithZeroes("" + (cSecs % 60), 2));
    }

    /**
     * Only pads: "7" becomes "07", while "123" is unchanged.
     */
    private String padWithZeroes(String s, int cPad) {
      while (s.length() < cPad) {
        s = "0" + s;
      }
      return s;
    }

    /**
     * iTime is a millisecond timestamp, turned into a Date for the formatter.
     */
    private String getDate() {
      return dfDate.format(new Date(iTime));
    }

    private String getTime() {
      return dfTime.format(new Date(iTime));
    }

    /**
     * quoteReplacement keeps $ and \ in a value literal, so "$5" stays "$5" rather than being read
     * as a group reference. Each key replaces every occurrence on the line, e.g. "Job $JobID$"
     * with ID 12345679 becomes "Job 12345679".
     */
    private String processLine(int iLine, String sLine) {
      for (int i = 0; i < ssKeys.size(); i++) {
        sLine = sLine.replaceAll(ssKeys.elementAt(i),
                                 Matcher.quoteReplacement(ssValues.elementAt(i)));
      }
      return sLine;
    }

  }

}
