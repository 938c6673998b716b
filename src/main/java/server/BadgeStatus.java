/*
 * Holds one badge's status as plain public fields and moves it over the protocol stream. A status
 * is filled either from a live User or field by field, and read and write use the same field
 * order. The two forwarding fields are sent only when the peer supports ControlStream.V6. An
 * all-empty bsNull instance marks the absence of a status, and isNull tests for that shape.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

//  BadgeStatus
// -------------------------------------------------------------------------------------------------
public class BadgeStatus
{
        /**
         * isNull is true for this instance because its MAC is MACAddr.maNull and its user name is
         * empty; its forwarding fields keep their defaults of false and "".
         */
        public static final BadgeStatus bsNull = new BadgeStatus("", MACAddr.maNull, "","","", false, false, "", "", false, "");
        public String sUser;
        public MACAddr ma;
        public String sSerial;
        public String sIPAddr;
        public String sLocation;
        public boolean bDND, bHold;
        public String sCallState;
        public String sLocalSite;
        public boolean bInCharger;
       	public String sLabel;
       	public boolean forwardingEnabled;
       	/**
       	 * Defaults to "" so that a status built without forwarding data still writes a non-null
       	 * string on V6 streams.
       	 */
       	public String forwardingWhen = "";

        /**
         * Snapshot of the user at call time; later changes to the user are not reflected.
         */
        public BadgeStatus(User u)
        {
                Device d = u.getDevice();

                this.sUser = u.getUserName();
                this.ma = u.getMACAddr();
                // A user with no device yields empty serial and label strings instead of nulls
                // that write would fail on.
                this.sSerial = (d == null) ? "" : d.getSerialNo();
                this.sIPAddr = u.getDottedDeviceIPAddr();
                this.sLocation = u.getLocationName();
                this.bDND = u.isDND();
                this.bHold = u.isCallOnHold();
                this.sCallState = u.getCallStatus();
                this.sLocalSite = u.getUserInfo().p.sLocalSite;
                this.bInCharger = u.isInCharger();
                this.sLabel = (d == null) ? "" : d.getLabel();
                
                UserInfo.ForwardingInfo fi = u.getUserInfo().getForwardingInfo();
                // Any nonzero forwarding mode counts as enabled.
                forwardingEnabled = fi.iForwarding != 0;
                forwardingWhen = "";
                if (forwardingEnabled) {
                	// iForwardWhen is used as an index into saForwardingWhen, so it must lie
                	// within that array's bounds whenever forwarding is on.
                	forwardingWhen = UserInfo.ForwardingInfo.saForwardingWhen[fi.iForwardWhen];
                }
        }

        /**
         * Leaves forwardingEnabled false and forwardingWhen "", so V6 peers receive "no
         * forwarding" from statuses built this way.
         */
        public BadgeStatus(String sUser, MACAddr ma, String sSerial, String sIPAddr, String sLocation, boolean bDND, 
        		boolean bHold, String sCallState, String sLocalSite, boolean bInCharger, String sLabel)
        {
                this.sUser = sUser;
                this.ma = ma;
                this.sSerial = sSerial;
                this.sIPAddr = sIPAddr;
                this.sLocation = sLocation;
                this.bDND = bDND;
                this.bHold = bHold;
                this.sCallState = sCallState;
                this.sLocalSite = sLocalSite;
                this.bInCharger = bInCharger;
                this.sLabel = sLabel;
        }
        
        public BadgeStatus(String sUser, MACAddr ma, String sSerial, String sIPAddr, String sLocation, boolean bDND, 
        		boolean bHold, String sCallState, String sLocalSite, boolean bInCharger, String sLabel, boolean forwardingEnabled, String forwardingWhen)
        {
                this.sUser = sUser;
                this.ma = ma;
                this.sSerial = sSerial;
                this.sIPAddr = sIPAddr;
                this.sLocation = sLocation;
                this.bDND = bDND;
                this.bHold = bHold;
                this.sCallState = sCallState;
                this.sLocalSite = sLocalSite;
                this.bInCharger = bInCharger;
                this.sLabel = sLabel;
                this.forwardingEnabled = forwardingEnabled;
                this.forwardingWhen = forwardingWhen;
        }

        /**
         * Leaves every field unset; read fills them in immediately afterwards.
         */
        public BadgeStatus()
        { }

        /**
         * Both parts must hold; a status with a null MAC but a user name is not null.
         */
        public boolean isNull()
        { return (ma.isNull() && sUser.equals("")); }

        /**
         * Fields must be read in exactly the order write emits them; for example, if the MAC moved
         * after the serial, every later string would be misaligned.
         */
        public static BadgeStatus read(ProtocolDataInputStream s) throws IOException
        {
                BadgeStatus bs = new BadgeStatus();
                bs.sUser = s.readUTF();
                bs.ma = MACAddr.read(s);
                bs.sSerial = s.readUTF();
                bs.sIPAddr = s.readUTF();
                bs.sLocation = s.readUTF();
                bs.bDND = s.readBoolean();
                bs.bHold = s.readBoolean();
                bs.sCallState = s.readUTF();
                bs.sLocalSite = s.readUTF();
                bs.bInCharger = s.readBoolean();
                bs.sLabel = s.readUTF();
                // For peers below V6, the forwarding fields keep their defaults of false and "".
                if (s.peerCompatibility(ControlStream.V6)) {
                    bs.forwardingEnabled = s.readBoolean();
                    bs.forwardingWhen = s.readUTF();
                } 
                return bs;
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
                s.writeUTF(sUser);
                ma.write(s);
                s.writeUTF(sSerial);
                s.writeUTF(sIPAddr);
                s.writeUTF(sLocation);
                s.writeBoolean(bDND);
                s.writeBoolean(bHold);
                s.writeUTF(sCallState);
                s.writeUTF(sLocalSite);
                s.writeBoolean(bInCharger);
           		s.writeUTF(sLabel);
                // This must match the check in read on the peer side, or the receiver would read
                // these extra fields as the start of the next status.
                if (s.peerCompatibility(ControlStream.V6)) {
                    s.writeBoolean(forwardingEnabled);
                    s.writeUTF(forwardingWhen);
                }
   }
}
