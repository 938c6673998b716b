/*
 * Carries a user name, a VM timestamp and a stream-now flag, written and read field by field over
 * data streams. It counts as expired 30 seconds after creation unless an explicit expiry time is
 * given.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VMCallInfo {
  public String sUserName;
  public long iVMTimeStamp;
  public long iExpireTime;
  public boolean bStreamNow;
  
  private static final long msLifetime = 30000;  // milliseconds

  public VMCallInfo(String sUserName, long iTimeStamp, boolean bStreamNow) {
    this(sUserName, iTimeStamp, bStreamNow, System.currentTimeMillis() + msLifetime);
  }

  public VMCallInfo(String sUserName, long iTimeStamp, boolean bStreamNow, long iExpireTime) {
    this.sUserName = sUserName;
    iVMTimeStamp = iTimeStamp;
    this.iExpireTime = iExpireTime;
    this.bStreamNow = bStreamNow;
  }

  /**
   * Reads fields in the order write emits them; the expiry time is not serialized, so a read
   * object gets a fresh 30-second lifetime.
   */
  public static VMCallInfo read(DataInputStream s) throws IOException {
    String sUserName = s.readUTF();
    long iVMTimeStamp = s.readLong();
    boolean bStreamNow = s.readBoolean();
    return new VMCallInfo(sUserName, iVMTimeStamp, bStreamNow);
  }

  public void write(DataOutputStream s) throws IOException {
    s.writeUTF(sUserName);
    s.writeLong(iVMTimeStamp);
    s.writeBoolean(bStreamNow);
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= iExpireTime;
  }
}
