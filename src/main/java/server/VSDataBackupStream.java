/*
 * Collects output into a new KVSet; fingerprint and encrypted values both go through the plain
 * keyed write unchanged.
 */
package server;

public class VSDataBackupStream extends VSDataOutputStream {
  public VSDataBackupStream() { super(new KVSet()); }

  public void writeFingerPrint(String sKey, String sValue) {
    write(sKey, sValue);
  }

  public void writeEncrypted(String sKey, String sValue) {
    write(sKey, sValue);
  }
}
