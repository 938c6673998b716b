package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key plus a value that is a String, KVSet or XVSet, with the source line it came from.
 */
public class KV {

  private String sKey;
  private Object oValue;
  private int iLine; // Line in file where this KV was defined

  /**
   * These codes are written to binary streams by write() and matched by readValue(), so their
   * numbers must not change.
   */
  private static final int vtString = 0;
  private static final int vtKVSet = 1;
  private static final int vtXVSet = 2;

  public KV(String sKey, Object oValue, int iLine) {
    this.sKey = sKey;
    this.oValue = oValue;
    this.iLine = iLine;
  }

  public KV(String sKey, int iValue, int iLine) {
    this(sKey, "" + iValue, iLine);
  }

  public KV(String sKey, boolean bValue, int iLine) {
    this(sKey, "" + bValue, iLine);
  }

  /**
   * Keyless entry: empty key and line 0.
   */
  public KV(Object oValue) {
    this("", oValue, 0);
  }

  public KV(int iValue) {
    this("" + iValue);
  }

  public KV(long iValue) {
    this("" + iValue);
  }

  public KV(boolean b) {
    this(b ? "true" : "false");
  }

  public String getKey() {
    return sKey;
  }

  /**
   * An empty key is shown as a 1-based position: i = 0 gives "1".
   */
  public String getKey(int i) {
    if (sKey.equals(""))
      return "" + (i + 1);
    else
      return sKey;
  }

  public Object getValue() {
    return oValue;
  }

  public int getLine() {
    return iLine;
  }

  public int getValueType() {
    if (isString())
      return vtString;
    if (isKVSet())
      return vtKVSet;
    if (isXVSet())
      return vtXVSet;
    // Any other value type fails here.
    DebugX.fail();
    return -1;
  }

  public boolean isString() {
    return oValue instanceof String;
  }

  public boolean isKVSet() {
    return oValue instanceof KVSet;
  }

  public boolean isXVSet() {
    return oValue instanceof XVSet;
  }

  public boolean isVSet() {
    return isKVSet() || isXVSet();
  }

  public void updateValue(Object oValue, int iLine) {
    this.oValue = oValue;
    this.iLine = iLine;
  }

  /**
   * Write contents to binary stream.
   *
   * @param out
   *          the binary stream.
   */
  public void write(DataOutputStream out) throws IOException {
    // Record layout: key, type code, value, line; read() takes the fields back in this same order.
    out.writeUTF(sKey);
    out.writeInt(getValueType());
    if (isString())
      out.writeUTF((String) oValue);
    else
      ((VSet) oValue).write(out);
    out.writeInt(iLine);
  }

  /**
   * Write out KV value.
   *
   * @param out
   *          the binary stream.
   */
  private void writeValue(DataOutputStream out) throws IOException {
    int iType = getValueType();
    out.writeInt(iType);
    switch (iType) {
    case vtString:
      out.writeUTF((String) oValue);
      break;
    case vtKVSet:
    case vtXVSet:
      ((VSet) oValue).write(out);
    default:
      DebugX.fail();
    }
  }

  /**
   * Read a KV from a file.
   *
   * @param in
   *          the binary stream.
   *
   * @return the resulting KV.
   */
  public static KV read(DataInputStream in) throws IOException {
    String sKey = in.readUTF();
    Object oValue = readValue(in);
    int iLine = in.readInt();
    return new KV(sKey, oValue, iLine);
  }

  /**
   * Read value.
   *
   * @param in
   *          the binary stream.
   *
   * @return the resulting value.
   */
  private static Object readValue(DataInputStream in) throws IOException {
    switch (in.readInt()) {
    case vtString:
      return in.readUTF();
    case vtKVSet:
      return KVSet.read(in);
    case vtXVSet:
      return XVSet.read(in);
    default:
      DebugX.fail();
      return null;
    }
  }

  @Override
  public String toString()
  {
    return toString(0, 0);
  }

  /**
   * String form with index and indent level.
   */
  public String toString(int i, int cIndent) {
    return pad(getKey(i), 25) + "= " + (isString() ? oValue.toString() : ((VSet) oValue).toString(cIndent));
  }

  /**
   * Pad a string with spaces to a given minimum width.
   */
  private String pad(String text, int cWidth) {
    // Never truncates: "abc" gets 22 spaces to reach 25, while a 30-character key stays as it is.
    int cPad = Math.max(0, cWidth - text.length());
    while (cPad-- > 0)
      text = text + " ";
    return text;
  }
}
