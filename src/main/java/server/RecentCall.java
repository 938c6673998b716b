/*
 * Holds one finished call's record (user, time, type, priority, other party, called group and
 * result code) and converts it to and from two formats. One is a binary protocol stream whose
 * later fields depend on the peer's version; the other is a keyed VS data stream that supplies
 * defaults for absent keys. Type and result are small integers used as indexes into the name and
 * message tables.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
* Represents a recently completed call.
*/
public class RecentCall {

    public static final int rctIncoming = 0;
    public static final int rctOutgoing = 1;
    public static final int rctBroadcast = 2;
    /**
     * Indexed by the rct type constants above, so iType must be 0 to 2.
     */
    public static final String[] saTypes = {"Incoming", "Outgoing", "Broadcast"};

    protected static final int rctNormal = 0;
    protected static final int rctImportant = 1;
    protected static final int rctUrgent = 2;
    protected static final int rctChat = 3;
    /**
     * Boxed from the priority constants, in the order of their values.
     */
    public static final Integer[] saPriority = {rctNormal, rctImportant, rctUrgent, rctChat};

    public String sUser; // Can be empty
    public long iTimestamp;
    public int iType;
    public int iPriority;
    public String sOther;
    public String sCalledGroup;
    public int iResult;
    /**
    * Text keys of the result messages, indexed by call result
    */
    private static final String[] saResults = {
        "T.Call completed",
        "T.Party not logged in",
        "T.Party not on the network",
        "T.Party busy on another call",
        "T.Party not accepting calls",
        "T.Party unavailable",
        "T.Party unavailable",
        "T.No phone line available",
        "T.No answer",
        "T.Conference too large",
        "T.Party unavailable",
        "T.Call cancelled timedout",
        "T.Call cancelled"
    };

    /**
    * Convenience constructor
    */
    public RecentCall(String sUser, long iTimestamp, int iCallType, int iPriority,
        boolean bOutgoing, String sOther, String sCalledGroup,
        int iResult) {
        // Maps the call kind and direction to a stored type; for example, kind 1 with bOutgoing
        // true stores rctOutgoing (1).
        this(sUser, iTimestamp, getRecentCallType(iCallType, bOutgoing), iPriority, sOther,
            sCalledGroup, iResult);
    }

    public RecentCall(String sUser, long iTimestamp, int iType, int iPriority, String sOther,
        String sCalledGroup, int iResult) {
        this.sUser = sUser;
        this.iTimestamp = iTimestamp;
        this.iType = iType;
        this.iPriority = iPriority;
        this.sOther = sOther;
        this.sCalledGroup = sCalledGroup;
        this.iResult = iResult;
    }

    public String getResultMessage() {
        // iResult indexes saResults, so it must be 0 to 12; codes 5, 6 and 10 share one message.
        return Text.get(saResults[iResult]);
    }

    private static int getRecentCallType(int iCallType, boolean bOutgoing) {
        switch (iCallType) {
            case 1: // user call
                return bOutgoing ? rctOutgoing : rctIncoming;

            case 2: // group call
                return rctBroadcast;

            // Any other kind is reported through Debug.fail and recorded as incoming.
            default:
                Debug.fail();
                return rctIncoming;
        }
    }

    public static String getTypeString(int iType) {
        return saTypes[iType];
    }

    /**
    * @return a copy of this object
    */
    public RecentCall copy() {
        // Creates a new object with the same field values; the string fields refer to the same
        // String objects.
        return new RecentCall(sUser, iTimestamp, iType, iPriority, sOther, sCalledGroup, iResult);
    }

    public static RecentCall read(ProtocolDataInputStream s) throws IOException {
        long iTimestamp = s.readLong();
        int iType = s.readInt();
        String sOther = s.readUTF();
        String sCalledGroup = s.readUTF();
        int iResult = s.readInt();
        // Peers older than V6 send no user and peers older than V8 send no priority, so these
        // defaults are kept for them.
        String sUser = "";
        int iPriority = 0;
        if (s.peerCompatibility(ControlStream.V6)) {
            sUser = s.readUTF();
        }
        if (s.peerCompatibility(ControlStream.V8)) {
            iPriority = s.readInt();
        }
        return new RecentCall(sUser, iTimestamp, iType, iPriority, sOther, sCalledGroup, iResult);
    }

    /**
     * The field order and the version checks must mirror read() exactly, or the peer misreads
     * every later field.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
        s.writeLong(iTimestamp);
        s.writeInt(iType);
        s.writeUTF(sOther);
        s.writeUTF(sCalledGroup);
        s.writeInt(iResult);
        if (s.peerCompatibility(ControlStream.V6)) {
            s.writeUTF(sUser);
        }
        if (s.peerCompatibility(ControlStream.V8)) {
            s.writeInt(iPriority);
        }
    }

    public static RecentCall read(VSDataInputStream s) throws DLException {
        String sUser = s.read("User", "");
        long iTimestamp = s.read("Timestamp", (long) 0);
        // Type is stored by its name from saTypes and mapped back to its index, defaulting to
        // outgoing when the key is absent.
        int iType = s.read("Type", saTypes, rctOutgoing);
        int iPriority = s.read("Priority", rctNormal);
        String sOther = s.read("Other", "");
        String sCalledGroup = s.read("Called Group", "");
        int iResult = s.read("Result", 0);
        return new RecentCall(sUser, iTimestamp, iType, iPriority, sOther, sCalledGroup, iResult);
    }

    public void write(VSDataOutputStream s) {
        s.write("User", sUser);
        s.write("Timestamp", iTimestamp);
        s.write("Type", saTypes, iType);
        s.write("Priority", iPriority);
        s.write("Other", sOther);
        s.write("Called Group", sCalledGroup);
        s.write("Result", iResult);
    }
}
