/*
 * Carries one third-party call request across a data stream. read takes the four fields in the
 * same order that write puts them, three modified-UTF strings and then a four-byte int, so
 * whatever write sends, read rebuilds.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A call that an API client asks the server to place for a user: the user, an optional phone
 * number to reach the user on, the other party and the operation (CallEntityCMState.op*).
 */
public class ThirdPartyCallInfo {
  public String sUserName;
  public String sPhoneNo;
  public String sOther;
  public int iOp;

  public ThirdPartyCallInfo(String sUserName, String sPhoneNo, String sOther, int iOp) {
    this.sUserName = sUserName;
    this.sPhoneNo = sPhoneNo;
    this.sOther = sOther;
    this.iOp = iOp;
  }

  /**
   * Each field must be read in the order write wrote it, or the later fields come out garbled.
   */
  public static ThirdPartyCallInfo read(DataInputStream s) throws IOException {
    String sUserName = s.readUTF();
    String sPhoneNo = s.readUTF();
    String sOther = s.readUTF();
    int iOp = s.readInt();
    return new ThirdPartyCallInfo(sUserName, sPhoneNo, sOther, iOp);
  }

  /**
   * writeUTF throws on a null string, so all three strings must be set, even the phone number.
   */
  public void write(DataOutputStream s) throws IOException {
    s.writeUTF(sUserName);
    s.writeUTF(sPhoneNo);
    s.writeUTF(sOther);
    s.writeInt(iOp);
  }
}
