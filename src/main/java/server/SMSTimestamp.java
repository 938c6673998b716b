/*
 * Pairs a message's time with the site's zone offset at that instant and writes both to a data
 * stream, a long then an int.
 */
package server;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Time stamp of a text message as a phone client shows it: the UTC time and the offset of the
 * site's time zone at that moment, so the client can show the site's local time.
 */
public class SMSTimestamp {
  private long iTimeStamp;
  private int iZoneOffset;

  public SMSTimestamp(long iTimeStamp, Site sit) {
    this.iTimeStamp = iTimeStamp;
    // The offset is taken for the message's own moment, not the current one, so it matches the
    // zone rules in force then.
    this.iZoneOffset = sit.getTimeZone().getOffset(iTimeStamp);
  }

  public void write(DataOutputStream s) throws IOException {
    s.writeLong(iTimeStamp);
    s.writeInt(iZoneOffset);
  }
}
