/*
 * Serialised as four strings in a fixed order, which read turns back into an equal object.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Outcome of a speech recognition test, sent to the client that asked for it: the user and file
 * of the request, the kind of result (e.g. "RECOGNITION", "NO_SPEECH_TIMEOUT") and the recognised
 * text ("" when nothing was recognised).
 */
public class SRTResult {
  public String sUserName;
  public String sFileName;
  public String sType;
  public String sText;

  public SRTResult(String sUserName, String sFileName, String sType, String sText) {
    this.sUserName = sUserName;
    this.sFileName = sFileName;
    this.sType = sType;
    this.sText = sText;
  }

  public static SRTResult read(DataInputStream s) throws IOException {
    // The read order must match write: user, file, type, text.
    String sUserName = s.readUTF();
    String sFileName = s.readUTF();
    String sType = s.readUTF();
    String sText = s.readUTF();
    return new SRTResult(sUserName, sFileName, sType, sText);
  }

  public void write(DataOutputStream s) throws IOException {
    // writeUTF limits each string to 65535 encoded bytes, and that limit also bounds the
    // recognised text.
    s.writeUTF(sUserName);
    s.writeUTF(sFileName);
    s.writeUTF(sType);
    s.writeUTF(sText);
  }
}
