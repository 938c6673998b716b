/*
 * Parses a status record from a binary stream into public fields, in one fixed order that must
 * match the sender's. The two readers differ only at the end: read takes a trailing label hash,
 * while readFromPhoneClient stops after the first-pings count and sets the hash to 0.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

public class PingInfo {
    public int iBadgeState;
    public int iOptions;
    public boolean bDND;
    public MACAddr maAP;
    public boolean bInCharger;
    public String sUserName;
    public String sFullName;
    public byte[] byMessageStatus;
    public int iServerNamesHash;
    public int cFirstPings;
    public int iLabelHash;

    public static PingInfo read(DataInputStream s) throws IOException {
        PingInfo pi = new PingInfo();
        pi.iBadgeState = s.readShort();
        pi.iOptions = s.readInt();
        pi.bDND = s.readBoolean();
        pi.maAP = MACAddr.read(s);
        pi.bInCharger = s.readBoolean();
        pi.sUserName = s.readUTF();
        pi.sFullName = s.readUTF();
        // Message status is a fixed 20-byte block with no length prefix.
        pi.byMessageStatus = new byte[20];
        s.read(pi.byMessageStatus, 0, 20);
        pi.iServerNamesHash = s.readInt();
        pi.cFirstPings = s.readInt();
        pi.iLabelHash = s.readInt();
        return pi;
    }

    public static PingInfo readFromPhoneClient(DataInputStream s) throws IOException {
        PingInfo pi = new PingInfo();
        pi.iBadgeState = s.readShort();
        pi.iOptions = s.readInt();
        pi.bDND = s.readBoolean();
        pi.maAP = MACAddr.read(s);
        pi.bInCharger = s.readBoolean();
        pi.sUserName = s.readUTF();
        pi.sFullName = s.readUTF();
        pi.byMessageStatus = new byte[20];
        s.read(pi.byMessageStatus, 0, 20);
        pi.iServerNamesHash = s.readInt();
        pi.cFirstPings = s.readInt();
        // The phone-client layout has no label hash field, so the hash is set to 0 here instead of
        // being read.
        pi.iLabelHash = 0;
        return pi;
    }

    public String toString() {
        // The badge state is shown by name through BadgeMan; the hashes and message status are not
        // printed.
        return "Opt=" + iOptions + " DND=" + bDND + " AP=" + maAP + " State=" + BadgeMan.getBadgeStateName(iBadgeState)
               + " User=" + sUserName + " FirstPings=" + cFirstPings;
    }
}
