/*
 * A keyed collection of KV entries built on VSet: every lookup scans the entries in order and
 * compares keys without regard to case, so the first matching entry wins. The typed get and put
 * pairs store numbers, booleans, options, bitmasks and string sets as strings or nested sets and
 * parse them back, returning the caller's default when a key is absent. Values of the wrong kind
 * are reported through error with result code 28. Path methods walk nested sets one key at a time,
 * and read rebuilds a set from the binary form KV.write produces.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

import util.Util;

public class KVSet extends VSet {

  public KVSet() {
    super(0);
  }

  public KVSet(KV kv) {
    this();
    add(kv);
  }

  public KVSet(KVSet kvs) {
    this();
    add(kvs);
  }

  public KVSet copy()
  {
    return new KVSet(this);
  }

  /**
   * Remove a KV given its key.
   */
  public void remove(String sKey) {
    // Only the first entry whose key matches is removed, and the loop stops there so the shifted
    // indexes are never visited; a missing key leaves the set unchanged.
    for (int i = 0; i < size(); i++) {
      if (sKey.equalsIgnoreCase(elementAt(i).getKey())) {
        vKV.removeElementAt(i);
        break;
      }
    }
  }

  /**
   * Get value of a KV, given its key.
   *
   * @return the Object of the KV value, or <code>null</code> if there's no KV with the given key.
   */
  public Object get(String sKey) {
    // A null result means either that no key matched or that the matching entry holds null, as the
    // put helpers store when given a null string.
    for (int i = 0; i < size(); i++) {
      if (sKey.equalsIgnoreCase(elementAt(i).getKey()))
        return elementAt(i).getValue();
    }
    return null;
  }

  public KV find(String sKey) {
    for (int i = 0; i < size(); i++) {
      if (sKey.equalsIgnoreCase(elementAt(i).getKey()))
        return elementAt(i);
    }
    return null;
  }

  /**
   * An existing entry keeps its position and its original key spelling and only gets the new value
   * and line; otherwise a new entry is appended at the end.
   */
  public void put(String sKey, Object oValue, int iLine) {
    KV kv;
    if ((kv = find(sKey)) == null)
      add(new KV(sKey, oValue, iLine));
    else
      kv.updateValue(oValue, iLine);
  }

  public void put(String sKey, Object oValue) {
    put(sKey, oValue, 0);
  }

  /**
   * A missing key or null value gives sDefault; a nested set under the key goes to error instead
   * of being converted.
   */
  public String get(String sKey, String sDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return sDefault;
    if (!(oValue instanceof String))
      error(sKey, Text.format("T.Invalid string value for key %1", sKey), 28);
    return (String) oValue;
  }

  /**
   * Line breaks are stored as markers, so "a\r\nb" is kept as "a<RET><NL>b"; getText turns that
   * back into "a\r\nb".
   */
  public void putText(String sKey, String sValue) {
    if (sValue == null)
      put(sKey, (Object) sValue);
    else
      put(sKey, Util.replaceString(Util.replaceString(sValue, "\n", "<NL>"), "\r", "<RET>"));
  }

  public String getText(String sKey, String sDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return sDefault;
    if (!(oValue instanceof String))
      error(sKey, Text.format("T.Invalid string value for key %1", sKey), 28);
    return Util.replaceString(Util.replaceString((String) oValue, "<RET>", "\r"), "<NL>", "\n");
  }

  /**
   * A null input stores a null value rather than a fingerprint of it.
   */
  public void putFingerPrint(String sKey, String sValue) {
    put(sKey, sValue == null ? null : PKCrypto.makeFingerPrint(sValue));
  }

  public void putPhoneFingerPrint(String sKey, String sValue) {
    put(sKey, sValue == null ? null : PhoneNumber.makeFingerPrint(sValue));
  }

  /**
   * The value under the old key is decrypted and fingerprinted to become the default for the new
   * key, so the new key wins when present; the old key is still read and checked on every call.
   */
  public String getFingerPrint(String sKeyOld, String sKeyNew, String sDefault) throws DLException {
    return getFingerPrint(sKeyNew, getFingerPrintOld(sKeyOld, sDefault));
  }

  private String getFingerPrintOld(String sKey, String sDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return sDefault;
    if (!(oValue instanceof String))
      error(sKey, Text.format("T.Invalid string value for key %1", sKey), 28);
    String sValue = (String) oValue;
    // This one fixed value is returned as an empty string without any decryption.
    if (sValue.equals("0000000000000000000000000000000000000000000000000000000000000000")) {
      return "";
    }
    return PKCrypto.makeFingerPrint(PKCrypto.decryptString(sValue));
  }

  /**
   * The default also passes through the length check when the key is absent, so an invalid default
   * is reported too.
   */
  public String getFingerPrint(String sKey, String sDefault) throws DLException {
    String sFingerPrint = get(sKey, sDefault);
    if (PKCrypto.getFingerPrintPlainTextLength(sFingerPrint) == -1)
      error(sKey, Text.format("T.Invalid value for key %1", sKey), 28);
    return sFingerPrint;
  }

  public void putEncrypted(String sKey, String sValue) {
    put(sKey, sValue == null ? null : PKCrypto.encryptString(sValue));
  }

  /**
   * Same old-then-new fallback as getFingerPrint, but the old value is passed on as stored,
   * without decryption.
   */
  public String getEncrypted(String sKeyOld, String sKeyNew, String sDefault) throws DLException {
    return getEncrypted(sKeyNew, getEncryptedOld(sKeyOld, sDefault));
  }

  private String getEncryptedOld(String sKey, String sDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return sDefault;
    if (!(oValue instanceof String))
      error(sKey, Text.format("T.Invalid string value for key %1", sKey), 28);
    String sValue = (String) oValue;
    if (sValue.equals("0000000000000000000000000000000000000000000000000000000000000000")) {
      return "";
    }
    return sValue;
  }

  public String getEncrypted(String sKey, String sDefault) throws DLException {
    String sEncrypted = get(sKey, sDefault);
    if (PKCrypto.getPlainTextLength(sEncrypted) == -1)
      error(sKey, Text.format("T.Invalid value for key %1", sKey), 28);
    return sEncrypted;
  }

  /**
   * An absent or empty value gives iDefault; "42" gives 42 and "4x" is reported as an invalid
   * integer.
   */
  public int get(String sKey, int iDefault) throws DLException {
    String sValue = get(sKey, "");
    if (sValue.equals(""))
      return iDefault;
    try {
      return Integer.parseInt(sValue);
    } catch (NumberFormatException e) {
      error(sKey, Text.format("T.Invalid integer value for key %1: %2", sKey, sValue), 28);
    }
    return 0;
  }

  public void put(String sKey, int iValue, int iLine) {
    put(sKey, ("" + iValue), iLine);
  }

  public void put(String sKey, int iValue) {
    put(sKey, iValue, 0);
  }

  public long get(String sKey, long iDefault) throws DLException {
    String sValue = get(sKey, "");
    if (sValue.equals(""))
      return iDefault;
    try {
      return Long.parseLong(sValue);
    } catch (NumberFormatException e) {
      error(sKey, Text.format("T.Invalid long value for key %1: %2", sKey, sValue), 28);
    }
    return 0;
  }

  public void put(String sKey, long iValue) {
    put(sKey, "" + iValue);
  }

  public double get(String sKey, double dDefault) throws DLException {
    String sValue = get(sKey, "");
    if (sValue.equals(""))
      return dDefault;
    try {
      return Double.parseDouble(sValue);
    } catch (NumberFormatException e) {
      error(sKey, Text.format("T.Invalid double value for key %1: %2", sKey, sValue), 28);
    }
    return 0;
  }

  public void put(String sKey, double dValue) {
    put(sKey, "" + dValue);
  }

  /**
   * A missing nested set returns the iaDefault array itself; otherwise each sub-key falls back to
   * the default at the same index, so iaDefault must be at least as long as saKey.
   */
  public long[] get(String sKey, String[] saKey, long[] iaDefault) throws DLException {
    KVSet kvs = get(sKey, (KVSet) null);
    if (kvs == null)
      return iaDefault;
    long[] ia = new long[saKey.length];
    for (int i = 0; i < saKey.length; i++)
      ia[i] = kvs.get(saKey[i], iaDefault[i]);
    return ia;
  }

  /**
   * The values are written as a nested KVSet with one string entry per sub-key, the form the
   * getter above reads.
   */
  public void put(String sKey, String[] saKey, long[] ia) {
    KVSet kvs = new KVSet();
    for (int i = 0; i < saKey.length; i++)
      kvs.put(saKey[i], ia[i]);
    put(sKey, kvs, 0);
  }

  /**
   * Matching is case-insensitive: "TRUE" gives true, "" or "False" gives false, a missing key
   * gives bDefault and "yes" is reported as invalid.
   */
  public boolean get(String sKey, boolean bDefault) throws DLException {
    String sValue = get(sKey, (String) null);
    if (sValue == null)
      return bDefault;
    else if (sValue.equalsIgnoreCase("true"))
      return true;
    else if (sValue.equals("") || sValue.equalsIgnoreCase("false"))
      return false;
    else
      error(sKey, Text.format("T.Invalid boolean value of key %1: %2", sKey, sValue), 28);
    return false;
  }

  public void put(String sKey, boolean bValue) {
    put(sKey, bValue ? "true" : "false");
  }

  public Boolean get(String sKey, Boolean bDefault) throws DLException {
    String sValue = get(sKey, (String) null);
    if (sValue == null)
      return bDefault;
    else if (sValue.equalsIgnoreCase("true"))
      return new Boolean(true);
    else if (sValue.equals("") || sValue.equalsIgnoreCase("false"))
      return new Boolean(false);
    else
      error(sKey, Text.format("T.Invalid boolean value of key %1: %2", sKey, sValue), 28);
    return null;
  }

  public KVSet get(String sKey, KVSet kvsDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return kvsDefault;
    if (!(oValue instanceof KVSet))
      error(sKey, Text.format("T.Expecting a keyed set as value of key %1", sKey), 28);
    return (KVSet) oValue;
  }

  /**
   * A keyed set found here is wrapped in a new XVSet, so callers asking for an indexed set also
   * accept a keyed one.
   */
  public XVSet get(String sKey, XVSet xvsDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return xvsDefault;
    if (oValue instanceof KVSet)
      return new XVSet((KVSet) oValue);
    if (!(oValue instanceof XVSet))
      error(sKey, Text.format("T.Expecting an indexed set as value of key %1", sKey), 28);
    return (XVSet) oValue;
  }

  public VSet get(String sKey, VSet vsDefault) throws DLException {
    Object oValue = get(sKey);
    if (oValue == null)
      return vsDefault;
    if (!(oValue instanceof VSet))
      error(sKey, Text.format("T.Expecting a keyed or indexed set as value of key %1", sKey), 28);
    return (VSet) oValue;
  }

  /**
   * Each element of the indexed set is read as a string and added with addMulti.
   */
  public StringSet get(String sKey, StringSet ssDefault) throws DLException {
    XVSet vs = get(sKey, (XVSet) null);
    if (vs == null)
      return ssDefault;
    StringSet ss = new StringSet();
    for (int i = 0; i < vs.size(); i++)
      ss.addMulti(vs.getString(i));
    return ss;
  }

  public void put(String sKey, StringSet ss, int iLine) {
    XVSet vs = new XVSet();
    for (int i = 0; i < ss.size(); i++)
      vs.put(ss.elementAt(i));
    put(sKey, vs, iLine);
  }

  public void put(String sKey, StringSet ss) {
    put(sKey, ss, 0);
  }

  /**
   * The stored text is matched case-insensitively against saOptions and its index returned; with
   * options {"low","high"} the value "HIGH" gives 1, and empty or missing gives iDefault.
   */
  public int get(String sKey, String[] saOptions, int iDefault) throws DLException {
    String sOption = get(sKey, (String) null);
    if (sOption == null || sOption.equals(""))
      return iDefault;
    int iOption = Util.findStringInArrayCI(sOption, saOptions);
    if (iOption == -1) {
      error(Text.format("T.Invalid value %1 for key %2.  Value must be one of %3",
              sOption, sKey, new StringSet(saOptions).toDelimited(",")),
          28);
    }
    return iOption;
  }

  public void put(String sKey, String[] saOptions, int iOption) {
    put(sKey, saOptions[iOption]);
  }

  /**
   * Bit i comes from key i: an explicit true sets it, false clears it, and a missing key copies
   * bit i of iDefault. With keys {a,b,c}, iDefault 0b101, a=false, b=true and c missing, the
   * result is 0b010 | 0b100 = 0b110.
   */
  public int get(String[] saKeys, int iDefault) throws DLException {
    int iMask = 0;
    for (int i = 0; i < saKeys.length; i++) {
      Boolean b = get(saKeys[i], (Boolean) null);
      if (b == null) {
        iMask |= iDefault & (1 << i);
      } else if (b.booleanValue()) {
        iMask |= (1 << i);
      }
    }
    return iMask;
  }

  /**
   * Every key is written, as "true" or "false", so bits that are clear are stored explicitly
   * rather than left out.
   */
  public void put(String[] saKeys, int iMask) {
    for (int i = 0; i < saKeys.length; i++)
      put(saKeys[i], (iMask & (1 << i)) != 0);
  }

  /**
   * Same scheme as the int form, with long shifts so up to 64 keys map to distinct bits.
   */
  public long get(String[] saKeys, long iDefault) throws DLException {
    long iMask = 0L;
    for (int i = 0; i < saKeys.length; i++) {
      Boolean b = get(saKeys[i], (Boolean) null);
      if (b == null) {
        iMask |= iDefault & (1L << i);
      } else if (b.booleanValue()) {
        iMask |= (1L << i);
      }
    }
    return iMask;
  }

  public void put(String[] saKeys, long iMask) {
    for (int i = 0; i < saKeys.length; i++)
      put(saKeys[i], (iMask & (1L << i)) != 0);
  }

  /**
   * The first path element must name a keyed or indexed set here; the walk then continues inside
   * that set with the rest of the path, and an empty path ends at this set.
   */
  @Override
  protected VSet getSetOnPath(StringSet ssPath) throws DLException {
    if (ssPath.isEmpty())
      return this;
    else {
      VSet vs = get(ssPath.elementAt(0), (VSet) null);
      if (vs == null)
        error(Text.get("T.Expecting a keyed or indexed set as value of path %1", ssPath.elementAt(0)), 28);
      return vs.getSetOnPath(ssPath.getTail());
    }
  }

  /**
   * A single-element path stores or replaces the set under that key, while longer paths require
   * every intermediate set to exist already, since none are created on the way.
   */
  @Override
  protected void putSetOnPath(StringSet ssPath, VSet vs) throws DLException {
    if (ssPath.isEmpty())
      error(Text.get("T.Expecting a non-empty path for put operation"), 28);
    else if (ssPath.size() == 1)
      put(ssPath.elementAt(0), vs);
    else {
      VSet vsA = get(ssPath.elementAt(0), (VSet) null);
      if (vsA == null)
        error(Text.get("T.Expecting a keyed or indexed set as value of path %1", ssPath.elementAt(0)), 28);
      vsA.putSetOnPath(ssPath.getTail(), vs);
    }
  }

  /**
   * Read a KVSet from a binary stream.
   *
   * @param in
   *          the binary stream to read.
   *
   * @return the resulting KVSet.
   */
  public static KVSet read(DataInputStream in) throws IOException {
    KVSet kvs = new KVSet();
    // The stream holds an int count followed by that many KVs, each read by KV.read as key, value
    // type, value and line.
    for (int c = in.readInt(), i = 0; i < c; i++)
      kvs.add(KV.read(in));
    return kvs;
  }

  /**
   * The entry found for the key, or null when there is none, is passed on to the KV-based error.
   */
  protected void error(String sKey, String sError, int iResultCode) throws DLException {
    error(find(sKey), sError, iResultCode);
  }

}
