/*
 * Carries a test request across a data stream as two strings.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Request of a speech recognition test: the user whose recogniser is used and the recorded
 * utterance file to recognise.
 */
public class SRTParms {
  public String sUserName;
  public String sFileName;

  public SRTParms(String sUserName, String sFileName) {
    this.sUserName = sUserName;
    this.sFileName = sFileName;
  }

  public static SRTParms read(DataInputStream s) throws IOException {
    // Fields are read in the order write puts them, so the two methods must be changed together.
    String sUserName = s.readUTF();
    String sFileName = s.readUTF();
    return new SRTParms(sUserName, sFileName);
  }

  public void write(DataOutputStream s) throws IOException {
    // writeUTF stores a two-byte length then modified UTF-8, so each string is limited to 65535
    // encoded bytes.
    s.writeUTF(sUserName);
    s.writeUTF(sFileName);
  }
}
