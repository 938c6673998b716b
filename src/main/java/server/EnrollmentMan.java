/*
 * Keeps every enrollment in two in-memory indexes, one by user name and one by enrolled name,
 * mirrors each change into the DB, and manages the grammar, lexicon and binary files kept on disk
 * for each key. Local changes go through addEnrollment(e, bReplace, ssTranscriptions) and
 * removeEnrollment(e), which update the file, the indexes and the DB in that order and then notify
 * the cluster. The overloads that take bytes or iLastMod repeat such changes from received data,
 * and only when the remote major version is 5 or more. A key joins the user name, a suffix derived
 * from the name and an optional package code, and that same key names the files and URIs. DB
 * changes are bracketed by pushTrans/popTrans.
 */
package server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public class EnrollmentMan {
  private static final Logger log = LoggerFactory.getLogger(EnrollmentMan.class);
  private Server s;
  private ServerConfig sc;
  private DB db;
  /**
   * Maps a user name to that user's EnrollmentSet; the getters return this set itself, so code
   * that removes entries while iterating works on a copy.
   */
  private Hashtable htUser;
  /**
   * Maps an enrolled name to its EnrollmentSet; addToHash and removeFromHash keep this map in step
   * with htUser.
   */
  private Hashtable htName;
  /**
   * Last value handed out by getUniqueTimeStamp; it is static, so all instances share one
   * sequence.
   */
  private static long iLastTimeStamp;
  /**
   * Speech language id of the primary locale, read in initialize and passed to
   * EnrolledPhraseWriter when phrases are added.
   */
  private String sLanguageId;

  public EnrollmentMan(Server s) {
    this.s = s;
    initialize();
  }

  /**
   * Replaces both indexes with empty ones and rereads the DB, config and language id; load must be
   * called afterwards to refill the indexes from the DB.
   */
  public void clear() {
    initialize();
  }

  private void initialize() {
    db = s.getDB();
    htUser = new Hashtable();
    htName = new Hashtable();
    sc = s.getConfig();
    sLanguageId = s.getLocaleMan().getSpeechLanguageID(s.getLocaleMan().getPrimaryLocale());
  }

  /**
   * Fills the indexes from the DB without writing anything back; it expects empty indexes, because
   * addMulti keeps duplicates.
   */
  public void load() {
    log.info("Loading enrollments into memory");
    EnrollmentSet es = db.getEnrollments();
    for (int i = 0; i < es.size(); i++) {
      addToHash(es.elementAt(i));
    }
  }

  /**
   * Adds an enrollment to the indexes and the DB only when its grammar file exists and is
   * non-empty; the others are skipped.
   */
  public void loadEnrollments(EnrollmentSet es) {
    db.pushTrans();
    for (int i = 0; i < es.size(); i++) {
      Enrollment e = es.elementAt(i);
      String sKey = makeEnrollmentKey(e);
      if (isEnrollmentFile(sKey)) {
        addEnrollmentToDB(e);
      }
    }
    db.popTrans();
  }

  /**
   * The phrase id carries the user's package code, so the key and files derived from this
   * enrollment follow the user's language package.
   */
  public Enrollment createEnrollment(User u, String sName) {
    return new Enrollment(u.getName(), sName, createPhraseID(u));
  }

  /**
   * Returns a phrase ID built from a unique time stamp.  If the user's language
   * package differs from the primary one, the package code is appended.
   */
  private String createPhraseID(User u) {
    int iCode = getPackageCode(u);
    if (iCode == 0) {
      // Example: stamp 1700000000000 with code -42 gives "1700000000000--42";
      // extractPackageCodeFromPhraseID splits at the first dash and parses "-42" back.
      return "" + getUniqueTimeStamp();
    } else {
      return "" + getUniqueTimeStamp() + "-" + iCode;
    }
  }

  public void addEnrollment(Enrollment e, boolean bReplace, StringSet ssTranscriptions) {
    // The phrase is written into the enrollment file first; if that fails, the indexes, DB and
    // cluster are left untouched.
    boolean bAdd = new EnrolledPhraseWriter(this, e, ssTranscriptions, sLanguageId).add();
    if (!bAdd) {
      log.error("Error in creating/updating enrollment file! Enrollment is not being added to db.");
      return;
    }

    db.pushTrans();
    s.getClusterMan().notifyPreUpdate(e.sUserName);
    // With bReplace, earlier enrollments of the same name and package code are dropped first, so
    // only the new phrase stays registered for that name.
    if (bReplace) {
      removeSimilarEnrollments(e);
    }
    addEnrollmentToDB(e);
    String sKey = makeEnrollmentKey(e);
    s.getClusterMan().notifyAddEnrollment(e.sUserName, e, sKey, bReplace);
    db.popTrans();
  }

  public void addEnrollment(Enrollment e, byte[] bya, boolean bReplace, long iLastMod) {
    // Stores the received file bytes as they are; a nonzero iLastMod gives the local file the same
    // modification time as the sender's. Below major version 5 it only logs a warning.
    if (getRemoteClusterVersion() >= 5) {
      db.pushTrans();
      if (bReplace) {
        removeSimilarEnrollments(e);
      }
      addEnrollmentToDB(e);
      writeEnrollmentFile(makeEnrollmentKey(e), bya, iLastMod);
      db.popTrans();
    } else {
      log.warn("Warning - Cannot sync 4.x enrollments to 5.0. Please ask userid:" + e.sUserName + "to re-learn for user/command:" + e.sName);
    }
  }

  public void addEnrollmentLexicon(Enrollment e, byte[] bya, boolean bReplace, long iLastMod) {
    db.pushTrans();
    writeEnrollmentLexiconFile(makeEnrollmentKey(e), bya, iLastMod);
    db.popTrans();
  }

  /**
   * Looks only at the user's enrollments whose package code matches the user's current one, and
   * removes those with exactly the same name; their files are not touched.
   */
  private void removeSimilarEnrollments(Enrollment e) {
    User u = s.getUserMan().getUser(e.sUserName);
    EnrollmentSet es = getEnrollmentsForPersona(u, e.sName);

    for (int i = 0; i < es.size(); i++) {
      if (es.elementAt(i).sName.equals(e.sName)) {
        removeEnrollmentFromDB(es.elementAt(i));
      }
    }
  }

  /**
   * Returns "Product Major Version" from the remote info, Version.getMajor() when that key is
   * absent, or 0 when the query throws, which makes callers treat the remote as too old.
   */
  private int getRemoteClusterVersion() {
    int remoteMajorVersion = 0;
    try {
      KVSet kset = s.getClusterMan().getRemoteSystemInfo();
      remoteMajorVersion = kset.get("Product Major Version", Version.getMajor());
    } catch (DLException ex) {
      log.warn("Warning - Unable to get Remote server's system info. " + ex.getMessage());
    }
    return remoteMajorVersion;
  }

  public EnrollmentSet getEnrollments(String sUserName, String sName) {
    // An empty user name or name acts as a wildcard; when both are given, the result is the name
    // set intersected with the user set.
    if (sUserName.equals("")) {
      return getEnrollmentsForName(sName);
    } else if (sName.equals("")) {
      return getEnrollmentsForUser(sUserName);
    } else {
      return getEnrollmentsForName(sName).intersect(getEnrollmentsForUser(sUserName));
    }
  }

  public EnrollmentSet getEnrollmentsForUser(String sUserName) {
    // Returns the indexed set itself, not a copy; an unknown user gets a fresh empty set that is
    // not stored, so adding to it changes nothing.
    EnrollmentSet es = (EnrollmentSet) htUser.get(sUserName);
    if (es == null) {
      return new EnrollmentSet();
    }
    return es;
  }

  public EnrollmentSet getEnrollmentsForName(String sName) {
    EnrollmentSet es = (EnrollmentSet) htName.get(sName);
    if (es == null) {
      return new EnrollmentSet();
    }
    return es;
  }

  public EnrollmentSet getEnrollmentsForKey(String sUserName, String sKey) {
    // Scans the user's enrollments and keeps those whose computed key equals sKey;
    // removeEnrollment uses it to see whether a file still holds other phrases.
    EnrollmentSet esU = getEnrollmentsForUser(sUserName);
    EnrollmentSet es = new EnrollmentSet();
    for (int i = 0; i < esU.size(); i++) {
      if (sKey.equals(makeEnrollmentKey(esU.elementAt(i)))) {
        es.addMulti(esU.elementAt(i));
      }
    }
    return es;
  }

  public EnrollmentSet getEnrollmentsForPersona(User u, String sName) {
    // Works on a copy so the indexed set is not changed, and walks backward because remove shifts
    // later elements down; only enrollments whose package code equals the user's current code are
    // kept.
    EnrollmentSet es = getEnrollments(u.getName(), sName).copy();
    int iPackageCode = getPackageCode(u);
    for (int i = es.size(); i-- > 0;) {
      if (iPackageCode != extractPackageCodeFromPhraseID(es.elementAt(i).sPhraseID)) {
        es.remove(es.elementAt(i));
      }
    }
    return es;
  }

  public void removeEnrollments(String sUserName, String sName) {
    EnrollmentSet es = getEnrollments(sUserName, sName);
    removeEnrollments(es);
  }

  public void removeEnrollmentsForName(String sName) {
    removeEnrollments("", sName);
  }

  public void removeEnrollmentsForPersona(User u, String sName) {
    EnrollmentSet es = getEnrollmentsForPersona(u, sName);
    removeEnrollments(es);
  }

  public void removeEnrollments(EnrollmentSet es) {
    db.pushTrans();
    // Copied because removeEnrollment deletes from the indexed sets, which es may be.
    EnrollmentSet esC = es.copy();
    for (int i = 0; i < esC.size(); i++) {
      removeEnrollment(esC.elementAt(i));
    }
    db.popTrans();
  }

  public void removeEnrollment(Enrollment e) {
    db.pushTrans();
    s.getClusterMan().notifyPreUpdate(e.sUserName);
    String sKey = makeEnrollmentKey(e);
    // The index and DB entries go first, so getEnrollmentsForKey below counts only the other
    // phrases of the same key.
    removeEnrollmentFromDB(e);

    long iLastMod;
    // With no phrase left, all three files are deleted and 0 is sent, which tells peers to delete
    // theirs. Otherwise this phrase is cut from the file and the file's new time is sent so peers
    // can match it. If the cut fails, deleteEnrolledPhrase has already cleaned up and 0 is sent.
    if (getEnrollmentsForKey(e.sUserName, sKey).size() == 0) {
      deleteEnrollmentFile(sKey);
      iLastMod = 0;
      log.info("No more enrollments remaining for user " + e.sUserName + " sKey:" + sKey + " iLastMod:" + iLastMod);
    } else if (deleteEnrolledPhrase(sKey, e)) {
      iLastMod = getLastModified(sKey);
      log.info("There are more enrollments remaining for user " + e.sUserName + " sKey:" + sKey + " iLastMod:" + iLastMod);
    } else {
      iLastMod = 0;
    }

    s.getClusterMan().notifyRemoveEnrollment(e.sUserName, e, iLastMod);

    db.popTrans();
  }

  public void removeEnrollment(Enrollment e, long iLastMod) {
    // An iLastMod of 0 deletes the key's files; otherwise the phrase is removed and the file takes
    // the sender's time, but only if the removal succeeded.
    if (getRemoteClusterVersion() >= 5) {
      db.pushTrans();
      String sKey = makeEnrollmentKey(e);
      removeEnrollmentFromDB(e);
      if (iLastMod == 0) {
        deleteEnrollmentFile(sKey);
      } else if (deleteEnrolledPhrase(sKey, e)) {
        setLastModified(sKey, iLastMod);
      }
      db.popTrans();
    } else {
      log.warn("Warning - Cannot sync 4.x enrollments to 5.0. Please ask userid:" + e.sUserName + "to re-unlearn for user/command:" + e.sName);
    }
  }

  /**
   * Drops one enrollment together with its files and reports it to the cluster with iLastMod 0;
   * deleteEnrolledPhrase calls this for each enrollment left on a file it could not edit.
   */
  private void cleanupEnrollment(Enrollment e) {
    db.pushTrans();
    s.getClusterMan().notifyPreUpdate(e.sUserName);
    String sKey = makeEnrollmentKey(e);
    removeEnrollmentFromDB(e);
    deleteEnrollmentFile(sKey);
    long iLastMod = 0;
    log.info("Cleanup: Remove enrollment User=" + e.sUserName + " Key=" + sKey + " Name=" + e.sName + " iLastMod:" + iLastMod);
    s.getClusterMan().notifyRemoveEnrollment(e.sUserName, e, iLastMod);
    db.popTrans();
  }

  private void addEnrollmentToDB(Enrollment e) {
    // The in-memory index is updated before the DB; removeEnrollmentFromDB keeps the same order.
    addToHash(e);
    db.addEnrollment(e);
  }

  private void removeEnrollmentFromDB(Enrollment e) {
    removeFromHash(e);
    db.removeEnrollment(e.sUserName, e.sPhraseID);
  }

  /**
   * Return a StringSet containing names of enrollment files for a given user
   */
  public StringSet getEnrollmentFileNames(String sUserName) {
    StringSet ssFileNames = new StringSet();
    EnrollmentSet es = getEnrollmentsForUser(sUserName);

    for (int i = 0; i < es.size(); i++) {
      ssFileNames.add(getEnrollmentFileName(makeEnrollmentKey(es.elementAt(i))));
    }

    return ssFileNames;
  }

  public StringSet getLexiconFileNames(String sUserName) {
    StringSet ssFileNames = new StringSet();
    EnrollmentSet es = getEnrollmentsForUser(sUserName);

    for (int i = 0; i < es.size(); i++) {
      ssFileNames.add(getLexiconFileName(makeEnrollmentKey(es.elementAt(i))));
    }

    return ssFileNames;
  }

  public String makeEnrollmentKey(Enrollment e) {
    // The package code comes from the phrase id, not from the user's current locale, so an
    // enrollment keeps the key it was created with.
    return makeEnrollmentKey(e.sUserName, e.sName, extractPackageCodeFromPhraseID(e.sPhraseID));
  }

  private String makeEnrollmentKey(String sUserName, String sName, int iPackageCode) {
    // Example: user "u1", name "k-open", code 0 gives "u1-k-open"; a name of group type gives
    // "u1-GROUP-EN", or "u1-GROUP-EN-7" with code 7.
    if (sName.startsWith("k-")) {
      return appendPackageCode(makeKeywordEnrollmentKey(sUserName, sName), iPackageCode);
    } else {
      return appendPackageCode(makeNameEnrollmentKey(sUserName, sName) + "-EN", iPackageCode);
    }
  }

  private String appendPackageCode(String sKey, int iCode) {
    if (iCode == 0) {
      return sKey;
    } else {
      return sKey + "-" + iCode;
    }
  }

  private String appendPackageCode(String sKey, User u) {
    return appendPackageCode(sKey, getPackageCode(u));
  }

  public String makeEnrollmentKey(User u, String sName) {
    return makeEnrollmentKey(u.getName(), sName, getPackageCode(u));
  }

  public String makeUserEnrollmentKey(User u) {
    return appendPackageCode(makeUserKey(u.getName()) + "-EN", u);
  }

  public String makeGroupEnrollmentKey(User u) {
    return appendPackageCode(makeGroupKey(u.getName()) + "-EN", u);
  }

  public String makeLocationEnrollmentKey(User u) {
    return appendPackageCode(makeLocationKey(u.getName()) + "-EN", u);
  }

  public String makeAddressEnrollmentKey(User u) {
    return appendPackageCode(makeAddressKey(u.getName()) + "-EN", u);
  }

  private static String makeKeywordEnrollmentKey(String sUserName, String sKeyWord) {
    return sUserName + "-" + sKeyWord;
  }

  private String makeNameEnrollmentKey(String sUserName, String sName) {
    // Entity types: 1 site, 2 group, 3 user, 4 location
    switch (Entity.getType(sName)) {
      case 1:
        return makeSiteKey(sUserName);

      case 2:
        return makeGroupKey(sUserName);

      case 3:
        // A type-3 name maps to the address key when UserMan.isAddressName accepts it, else to the
        // plain user key.
        return UserMan.isAddressName(sName) ? makeAddressKey(sUserName) : makeUserKey(sUserName);

      case 4:
        return makeLocationKey(sUserName);
    }

    // Any other type reaches Debug.fail, and null is returned if that returns.
    Debug.fail();
    return null;
  }

  private static String makeUserKey(String sUserName) {
    return sUserName;
  }

  private static String makeGroupKey(String sUserName) {
    return sUserName + "-GROUP";
  }

  private static String makeLocationKey(String sUserName) {
    return sUserName + "-LOCATION";
  }

  private static String makeAddressKey(String sUserName) {
    return sUserName + "-ADDRESS";
  }

  private static String makeSiteKey(String sUserName) {
    return sUserName + "-SITE";
  }

  public void writeEnrollmentFile(String sKey, byte[] bya, long iLastMod) {
    try {
      String sFileName = getEnrollmentFileName(sKey);
      File f = new File(sFileName);
      // Overwrites any existing file for the key.
      FileOutputStream fos = new FileOutputStream(f);

      fos.write(bya);
      fos.close();

      // With iLastMod 0 the file keeps the time of this write.
      if (iLastMod != 0) {
        f.setLastModified(iLastMod);
      }
    } catch (java.io.IOException e) {
      Debug.fail(e);
    }
  }

  public void writeEnrollmentLexiconFile(String sKey, byte[] bya, long iLastMod) {
    try {
      String sFileName = getLexiconFileName(sKey);
      File f = new File(sFileName);
      FileOutputStream fos = new FileOutputStream(f);

      fos.write(bya);
      fos.close();

      if (iLastMod != 0) {
        f.setLastModified(iLastMod);
      }
    } catch (java.io.IOException e) {
      Debug.fail(e);
    }
  }

  public byte[] readEnrollmentFile(String sKey) {
    try {
      String sFileName = getEnrollmentFileName(sKey);
      File f = new File(sFileName);
      // The buffer is sized from the file length; after an IOException, Debug.fail is called and
      // null is returned.
      byte[] bya = new byte[(int) f.length()];
      DataInputStream dis = new DataInputStream(new FileInputStream(f));
      dis.readFully(bya);
      dis.close();

      return bya;
    } catch (java.io.IOException e) {
      Debug.fail(e);
    }

    return null;
  }

  public byte[] readEnrollmentLexiconFile(String sKey) {
    try {
      String sFileName = getLexiconFileName(sKey);
      File f = new File(sFileName);
      byte[] bya = new byte[(int) f.length()];
      DataInputStream dis = new DataInputStream(new FileInputStream(f));
      dis.readFully(bya);
      dis.close();

      return bya;
    } catch (java.io.IOException e) {
      Debug.fail(e);
    }

    return null;
  }

  public long getLastModified(String sKey) {
    String sFileName = getEnrollmentFileName(sKey);
    File f = new File(sFileName);
    return f.lastModified();
  }

  public void setLastModified(String sKey, long iLastMod) {
    String sFileName = getEnrollmentFileName(sKey);
    File f = new File(sFileName);
    // Uses the grammar file only; the lexicon and binary files keep their own times.
    f.setLastModified(iLastMod);
  }

  private void deleteEnrollmentFile(String sKey) {
    log.info("Deleting enrollment files for key: " + sKey);
    // Removes the grammar, lexicon and binary files that share the key.
    Util.fileDelete(getEnrollmentFileName(sKey));
    Util.fileDelete(getLexiconFileName(sKey));
    Util.fileDelete(getBinaryFileName(sKey));
  }

  public boolean isEnrollmentFile(User u, String sEnrolledName) {
    File f = new File(getEnrollmentFileName(makeEnrollmentKey(u, sEnrolledName)));
    // A missing file and a zero-length file both count as no enrollment file.
    if (!f.exists() || f.length() <= 0) {
      log.info("Enrollment file " + f.getName() + " either does not exist or is empty");
      return false;
    }
    return true;
  }

  public boolean isEnrollmentFile(String sKey) {
    File f = new File(getEnrollmentFileName(sKey));
    if (!f.exists() || f.length() <= 0) {
      log.info("Enrollment file " + f.getName() + " either does not exist or is empty");
      return false;
    }
    return true;
  }

  public String getEnrollmentFileName(String sKey) {
    // Each key has three files in the enrollments directory: key.grxml here, key.xml for the
    // lexicon and key.bin for the binary.
    return s.getSystemInfo().getEnrollmentsDir() + "/" + sKey + ".grxml";
  }

  public String getLexiconFileName(String sKey) {
    return s.getSystemInfo().getEnrollmentsDir() + "/" + sKey + ".xml";
  }

  public String getBinaryFileName(String sKey) {
    return s.getSystemInfo().getEnrollmentsDir() + "/" + sKey + ".bin";
  }

  /**
   * Get the Enrollment service URI on the local machine for the given key.
   * @param sKey the key for the specific user and voice command being enrolled.
   * @return Enrollment URI of the form: http://localhost/console/EnrollmentService?grammar_id=KEY
   */
  public String getEnrollmentURI(String sKey) {
    String sEnrollmentURI = getURIPrefix() + "/console/EnrollmentService?grammar_id=" + sKey;
    log.debug("Constructed Enrollment URI for key '{}' is '{}'", sKey, sEnrollmentURI);
    return sEnrollmentURI;
  }

  /**
   * Get the Storage URI on the local machine for the given key.
   * @param sKey the key for the specific user and voice command being enrolled.
   * @return the enrollment file path, without the drive, prefixed with http://localhost
   */
  public String getURI(String sKey) {
    String sURI = getURIPrefix() + getEnrollmentFileName(sKey).replace(ServerConfig.getSyvarioDrive(), "");
    log.debug("Constructed URI for key '{}' is '{}'", sKey, sURI);
    return sURI;
  }

  /**
   * Get the Lexicon URI on the local machine for the given key.
   * @param sKey the key for the specific user and voice command being enrolled.
   * @return the lexicon file path, without the drive, prefixed with http://localhost
   */
  public String getLexiconURI(String sKey) {
    String sURI = getURIPrefix() + getLexiconFileName(sKey).replace(ServerConfig.getSyvarioDrive(), "");
    log.debug("Constructed Lexicon URI for key '{}' is '{}'", sKey, sURI);
    return sURI;
  }

  // Uses https when the SYVARIO_SSL environment variable is "on"
  private String getURIPrefix() {
    String sPrefix = "http://localhost";
    String sslEnabled = System.getenv("SYVARIO_SSL");
    if ((sslEnabled != null) && sslEnabled.equalsIgnoreCase("on")) {
      sPrefix = "https://localhost";
    }
    return sPrefix;
  }

  public String getURI(User u, String sName) {
    return getURI(makeEnrollmentKey(u, sName));
  }

  /**
   * Returns 0, if the user's language pack is the same as the system's
   * primary pack.  Otherwise the hash code of the package name is returned.
   */
  private int getPackageCode(User u) {
    LocaleMan lm = s.getLocaleMan();
    String sPackage = lm.getPackage(u.getLocale());
    // A code of 0 also means that keys and phrase ids get no package suffix.
    if (sPackage.equals(lm.getPackage(lm.getPrimaryLocale()))) {
      return 0;
    } else {
      return sPackage.hashCode();
    }
  }

  private static int extractPackageCodeFromPhraseID(String sPhraseID) {
    int i;

    // Splits at the first dash, so a negative code such as "-42" still parses; no dash means 0,
    // and unparsable text reaches Debug.fail and returns 0.
    if ((i = sPhraseID.indexOf("-")) == -1) {
      return 0;
    } else {
      try {
        return Integer.parseInt(sPhraseID.substring(i + 1));
      } catch (Exception e) {
        Debug.fail(e);
        return 0;
      }
    }
  }

  private void addToHash(Enrollment e) {
    addToUserHash(e);
    addToNameHash(e);
  }

  private void addToUserHash(Enrollment e) {
    // A user's set is created on the first enrollment; later ones are appended without a duplicate
    // check.
    EnrollmentSet es = (EnrollmentSet) htUser.get(e.sUserName);
    if (es == null) {
      htUser.put(e.sUserName, new EnrollmentSet(e));
    } else {
      es.addMulti(e);
    }
  }

  private void addToNameHash(Enrollment e) {
    EnrollmentSet es = (EnrollmentSet) htName.get(e.sName);
    if (es == null) {
      htName.put(e.sName, new EnrollmentSet(e));
    } else {
      es.addMulti(e);
    }
  }

  private void removeFromHash(Enrollment e) {
    removeFromUserHash(e);
    removeFromNameHash(e);
  }

  private void removeFromUserHash(Enrollment e) {
    EnrollmentSet es = (EnrollmentSet) htUser.get(e.sUserName);
    if (es != null) {
      es.remove(e);
      // An emptied set is dropped from the map, so lookups return a fresh empty set instead.
      if (es.size() == 0) {
        htUser.remove(e.sUserName);
      }
    }
  }

  private void removeFromNameHash(Enrollment e) {
    EnrollmentSet es = (EnrollmentSet) htName.get(e.sName);

    if (es != null) {
      es.remove(e);
      if (es.size() == 0) {
        htName.remove(e.sName);
      }
    }
  }

  /**
   * Returns a process-unique time stamp.  This method is used to create an unique number
   * that is monotonically increasing within a process.
   */
  private static long getUniqueTimeStamp() {
    // Example: if the clock reads 1000 on two calls, the second call returns 1001, so phrase ids
    // stay distinct.
    iLastTimeStamp = Math.max(System.currentTimeMillis(), iLastTimeStamp + 1);
    return iLastTimeStamp;
  }

  private boolean deleteEnrolledPhrase(String sKey, Enrollment e) {
    // When the remover fails, the key's files are deleted and every enrollment still on that key
    // is cleaned up; returning false tells the caller to send 0.
    boolean bSuccess = new EnrolledPhraseRemover(this, e).remove();
    if (!bSuccess) {
      deleteEnrollmentFile(sKey);
      EnrollmentSet es = getEnrollmentsForKey(e.sUserName, sKey);

      log.info("Starting enrollment cleanup up for " + es.size() + " enrollment(s) for user " + e.sUserName);
      for (int i = 0; i < es.size(); i++) {
        cleanupEnrollment(es.elementAt(i));
      }
    }

    return bSuccess;
  }
}
