/*
 * Accepts VMI client connections on a plain port and, if configured, an SSL port, turns each one
 * into a VMIGateway held in a shared gateway set, and services the signals those clients send.
 * VMISignal.read parses incoming bytes into typed signal objects, and their dispatch methods call
 * back into this manager's handle methods along with the sending gateway's client ID. The handlers
 * look up users and groups, post text messages, edit group membership or answer queries, and reply
 * with result codes to the gateways holding that client ID. Delivery, read and response notices
 * flow back through sendAck and sendResponse, and most steps are written as comma-separated lines
 * to ReportLog. start must be called after construction before any connection is accepted.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.call.manager.state.CMState;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the listeners, the gateway set and the license count, and holds the request handlers that
 * the nested signal classes reach through VMIGateway.getVMIMan.
 */
public class VMIMan {
	private static final Logger log = LoggerFactory.getLogger(VMIMan.class);

    /**
     * The rc, ac and pc constants are used directly as indexes into saResultCodes, saAckCodes and
     * saPriorityCodes, so each group must keep the same order and run without gaps from zero.
     */
    public static final int rcAccepted                = 0; // System has accepted the transaction.
    public static final int rcFailed                  = 1; // System failed to accept the transaction.
    public static final int rcNotConnected            = 2; // Cannot open connection to running server.
    public static final int rcInvalidLoginName        = 3; // No such user.
    public static final int rcLicenseFailed           = 4; // Server has no licenses available.
    public static final int rcUserNotLoggedIn         = 5; // User is not logged in.
    public static final int rcUserNotOnline           = 6; // User is not online.
    public static final int rcNoUsersAvailable        = 7; // No users available.
    public static final int rcMessageNotFound         = 8; // No such message.
    public static final int rcInvalidGroupName        = 9; // No such group.
    public static final int rcInvalidClientID         = 10; // Invalid client ID.

    public static final int acDelivered               = 0; // Message was delivered.
    public static final int acRead                    = 1; // Message was read by client
    public static final int acCallStarted             = 2; // Call to client has started.
    public static final int acCallEnded               = 3; // Call to client has ended.

    public static final int pcNormal                  = 0; // Priority is normal
    public static final int pcHigh                    = 1; // Priority is high
    public static final int pcUrgent                  = 2; // Priority is urgent

    /**
     * Server handed in at construction; it supplies configuration, user and group lookup, the
     * event queue and the license manager.
     */
    private Server s;
    private VMIGatewaySet gs;
    private SimpleDateFormat df;
    /**
     * License limit, read once in the constructor; a later change in the license manager is not
     * seen until a new VMIMan is built.
     */
    private int cLicenses;
    /**
     * Both listeners stay null when their configuration flag is off, and start skips any null
     * listener.
     */
    private VMISocketMan so = null;
    private VMISSLSocketMan soSSL = null;
    private SimpleDateFormat dfConnectTime;

    // Mapping of integer ack codes to string representations.

    private final static String [] saAckCodes =
    {
        "Delivered",
        "Read",
        "CallStarted",
        "CallEnded",
    };

    /**
     * Indexed by pcNormal..pcUrgent via getPriorityString; the value -1 never reaches this array
     * because that method returns early for it.
     */
    private final static String [] saPriorityCodes =
    {
        "Normal",
        "High",
        "Urgent",
    };

    // Mapping of integer result codes to string representations.

    private final static String [] saResultCodes =
    {
        "Accepted",
        "Failed",
        "Cannot connect to server",
        "No such user",
        "No licenses available",
        "User is not logged in",
        "User is not on network",
        "No users available",
        "Message not found",
        "No such group",
        "Invalid client ID",
    };

    public VMIMan(Server s)
    {
        this.s = s;
        // Date format for message headers, shared by every posted message through getHeader.
        df = new SimpleDateFormat("MM/dd HH:mm");
        gs = new VMIGatewaySet();
        // Called before the listeners exist, so the limit is already set when the first connection
        // is accepted.
        cLicenses = s.getLicenseMan().getCountVMI();

        // create relevant Unsecured/Secured Socket connections
        if (s.getConfig().isEnableVMI())
        {
            // The plain and SSL listeners are independent; either, both or neither may be created,
            // depending on the two configuration flags.
            so = new VMISocketMan("VMISocket", s.getConfig().getVMIListeningPortNo());
        }
        if (s.getConfig().isEnableVMISecure())
        {
            soSSL = new VMISSLSocketMan("VMISSLSocket", s.getConfig().getVMISecureListeningPortNo());
        }

        // Format used only by VMIGateway.getConnectTime to show when each connection was made.
        dfConnectTime = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
    }

    public void start()
    {
        // start service to listen for Unsecured/Secured Socket connections
        if (so != null)
        {
            // Listening starts here rather than in the constructor, so callers can finish wiring
            // the server before clients connect.
            so.start();
        }
        if (soSSL != null)
        {
            soSSL.start();
        }
    }

    public Server getServer()
    {
        return s;
    }

    public String getAckCodeString(int iAckCode)
    {
        // Indexes the table directly, so a code outside 0..3 throws ArrayIndexOutOfBoundsException
        // instead of returning a default.
        return saAckCodes[iAckCode];
    }

    public void logVMIGatewaySet()
    {
        // Diagnostic dump: one summary line with the connected count and the license limit, then
        // one line per gateway giving its connect time, URI and API version.
        log("There are currently " + gs.size() + " connected VMI clients of " + cLicenses + " licensed.");
        for (int i=0; i<gs.size(); i++)
        {
            VMIGateway g = gs.elementAt(i);
            log("Connected VMI client since " + g.getConnectTime() + " - '" + g.getURI().toString() + "' API=" + g.getVersion() + ".");
        }
    }

    /*------------------------------------------------------------------------
     *
     * VMIGateway-related methods.
     *
     *----------------------------------------------------------------------*/

    private boolean checkLicense()
    {
        // Gateways are added to gs in AcceptEvent before they start, so the count includes the one
        // asking. With cLicenses 2 and two gateways in the set, 2 <= 2 passes; a third gateway
        // makes 3 <= 2 and fails.
        return gs.size() <= cLicenses;
    }

    private static boolean checkPriority(int iPriority)
    {
        // Accepts only 0, 1 or 2. MessageVMISignal.read uses it to reject an out-of-range priority
        // before the value can index saPriorityCodes.
        return (iPriority >= pcNormal) && (iPriority <= pcUrgent);
    }

    // Receive an accepted VMI connection from VMISocketMan or VMISSLSocketMan.
    // This method creates a VMIGateway to handle the accepted connection.

    public void accept(Socket so)
    {
        // Wraps the new socket in an event, so creating the gateway and adding it to gs happen
        // when the server queue dispatches the event, not on the listener's accept call.
        class AcceptEvent extends Q.Event // private inner class
        {
            // data

            private Socket so = null;

            // methods

            AcceptEvent(Socket so) { this.so = so; }

            public void dispatch()
            {
                // The gateway goes into gs before start, so it counts toward the license check and
                // is found by sendAck as soon as it sets its client ID.
                VMIGateway g = new VMIGateway(s);
                gs.add(g);
                g.start(so, s.getQ());
            }

            public String toString()
            {
                return "VMI accept event";
            }
        }

        // Returns as soon as the event is queued; the socket is not handled until the queue
        // processes the event.
        s.getQ().post(new AcceptEvent(so));
    }

    /**
     * Entry point for an incoming message. The login is first tried as an ordinary user, and
     * otherwise as a group external name or phone number. For example, if "ward3" is no user but
     * names a group, the group overload runs. If neither lookup succeeds, the group lookup itself
     * acks rcInvalidLoginName, not rcInvalidGroupName.
     */
    public void handleMessage
    (
        String sClientID,
        int iMessageID,
        String sLogin,
        int iRingTone,
        int iPriority,
        String sText,
        String sPhoneNo,
        String sResponses,
        String sWAVFiles
    )
    {
		assertClientIdNotNull(sClientID);

        // Logged before any lookup, so rejected messages also leave a trace with their full text.
        log("handleVMIMessage " +
            "ClientID=" + sClientID +
            " iMessageID=" + iMessageID +
            " Login=" + sLogin +
            " Priority=" + iPriority +
            " Text=" + sText +
            " PhoneNo=" + sPhoneNo +
            " Responses=" + sResponses +
            " WAVFiles=" + sWAVFiles);

        User u = s.getUserMan().getUserWithLogin(sLogin);
        // A user that exists but is not ordinary falls through to the group lookup with the same
        // name.
        if (u != null && u.isOrdinary())
        {
            // Responses are passed unmapped here because the user overload maps them itself; the
            // group branch below maps them before the call.
            handleMessage(u, sClientID, iMessageID, sLogin, iRingTone, iPriority, sText, sPhoneNo, sResponses, sWAVFiles);
        }
        else
        {
            Group g = checkGroupWithExtNameExists(sClientID, sLogin, rcInvalidLoginName);
            if (g != null)
            {
                handleMessage(g, sClientID, iMessageID, sLogin, iRingTone, iPriority, sText, sPhoneNo, mapResponses(sResponses), sWAVFiles);
            }
        }
    }

    /**
     * Checks the user in a fixed order, each failure sending its own code: no badge gives
     * rcUserNotLoggedIn, not connected gives rcUserNotOnline, and a do-not-disturb block gives
     * rcNoUsersAvailable. Only a user who passes all three gets the message, followed by
     * rcAccepted.
     */
    public void handleMessage
    (
        User u,
        String sClientID,
        int iMessageID,
        String sLogin,
        int iRingTone,
        int iPriority,
        String sText,
        String sPhoneNo,
        String sResponses,
        String sWAVFiles
    )
    {
        assertClientIdNotNull(sClientID);
        if (!u.isBadgeAssigned())
        {
            // The ack goes to the requesting client ID only, and report writes the same outcome to
            // ReportLog with the result text as its detail.
            gs.sendAck(sClientID, rcUserNotLoggedIn);
            report(sClientID, iMessageID, u, "Rejected", rcUserNotLoggedIn, iPriority, sText);
        }
        else if (!u.isConnected())
        {
            gs.sendAck(sClientID, rcUserNotOnline);
            report(sClientID, iMessageID, u, "Rejected", rcUserNotOnline, iPriority, sText);
        }
        else if (isBlockingVMIMessages(s.getSystemInfo(), u, iPriority))
        {
            gs.sendAck(sClientID, rcNoUsersAvailable);
            report(sClientID, iMessageID, u, "Rejected", rcNoUsersAvailable, iPriority, sText);
        }
        else
        {
            // The message type comes from getVMIType and the header is the current time. The final
            // false marks the message as not part of a broadcast, unlike the group path, which can
            // pass true.
            u.getTMessageMan().postMessage
            (
                getVMIType(iPriority),
                "",
                getHeader(),
                sText,
                iMessageID,
                iPriority,
                sPhoneNo,
                mapResponses(sResponses),
                sWAVFiles,
                sClientID,
                false
            );
            // The ack is sent after postMessage returns, so the client only hears Accepted once
            // the message has been handed to the user's message manager.
            gs.sendAck(sClientID, rcAccepted);
            report(sClientID, iMessageID, u, "Accepted", "", iPriority, sText);
        }
    }

    /**
     * Translates the client's comma-separated response choices through the configured map. If the
     * map is empty, the input comes back unchanged. For example, with the map "Yes,Y,No,N" and the
     * responses "yes,Maybe", the result is "Y,Maybe".
     */
    private String mapResponses(String sResponses)
    {                                       
        // The map is read from configuration on every call, so a configuration change takes effect
        // on the next message.
        StringSet ssResponseMap = getResponseMapSet();
        if (ssResponseMap.isEmpty())
        {
            return sResponses;
        }
        StringSet ssResponses = StringSet.fromDelimited(sResponses, ",");
        StringSet ssMapped = new StringSet();
        for (int i=0; i<ssResponses.size(); i++)
        {
            // Each choice is mapped on its own; unmatched choices are kept as they are and in
            // their original order.
            ssMapped.addMulti(mapResponse(ssResponses.elementAt(i), ssResponseMap));            
        }
        String sMapped = ssMapped.toDelimited(",");
        log.info("Mapped VMI response choices to: " + sMapped);
        return sMapped;
    }

    /**
     * The map is a flat list of from,to pairs. The loop visits indexes 0, 2, 4 and so on, and the
     * size()-1 bound means a trailing unpaired entry is never read as a key. The first
     * case-insensitive match wins.
     */
    private String mapResponse(String sResponse, StringSet ssResponseMap)
    {
        for (int i=0; i<ssResponseMap.size()-1; i+=2)
        {
            if (sResponse.equalsIgnoreCase(ssResponseMap.elementAt(i)))
            {
                return (String)(ssResponseMap.elementAt(i+1));
            }
        }
        return sResponse;
    }

    /**
     * Reverse of mapResponse: it searches the "to" entries at odd indexes and returns the key in
     * front of the match. With the map "Yes,Y,No,N", a user reply "y" becomes "Yes". A reply with
     * no match is returned unchanged.
     */
    private String unmapResponse(String sResponse)
    {
        StringSet ssResponseMap = getResponseMapSet();
        for (int i=1; i<ssResponseMap.size(); i+=2)
        {
            if (sResponse.equalsIgnoreCase(ssResponseMap.elementAt(i)))
            {
                String sUnmapped = ssResponseMap.elementAt(i-1);
                log.info("Unmapped VMI response " + sResponse + " to " + sUnmapped);
                return sUnmapped;
            }
        }
        return sResponse;
    }

    private StringSet getResponseMapSet()
    {
        // Split on commas without regard to pairs; the callers give even and odd positions their
        // from and to roles.
        String sResponseMap = s.getConfig().getVMIResponseMapping();
        return StringSet.fromDelimited(sResponseMap, ",");        
    }

    /*
     * Returns true if message should be blocked, false otherwise.
     */
    public static boolean isBlockingVMIMessages(SystemInfo si, User u, int iPriority)
    {
        // Only a user in do-not-disturb can be blocked. Option 32 blocks every priority, while
        // option 64 blocks all but urgent. With only 64 set, an urgent message passes and a normal
        // one is blocked.
        if (u.isDND())
        {
            return si.hasOptions(32L) || 
                iPriority != pcUrgent && si.hasOptions(64L);
        }

        return false;
    }

    /**
     * Group delivery: it filters the members to those who can receive the message, acks
     * rcNoUsersAvailable if none remain, and otherwise posts one event per member. When more than
     * one member qualifies for a broadcast, a broadcast call state is first installed on a new
     * VMI's call manager.
     */
    public void handleMessage
    (
        Group g,
        String sClientID,
        int iMessageID,
        String sLogin,
        int iRingTone,
        int iPriority,
        String sText,
        String sPhoneNo,
        String sResponses,
        String sWAVFiles
    )
    {
		assertClientIdNotNull(sClientID);
        // Filtering uses the same badge, connection and do-not-disturb tests as the single-user
        // path, but a failing member is simply left out instead of rejecting the whole message.
        UserSet us = getAvailableMembers(g, iPriority);
        if (!us.isEmpty())
        {
            // The VMI object is built for every accepted group message, but its call manager only
            // gets a state when a broadcast is chosen; getBroadcastMembers also uses its display
            // name.
            VMI vmi = new VMI(s, sClientID, g.getSiteName());
            UserSet usBroadcast = getBroadcastMembers(us, sResponses, iPriority, vmi);
            // A broadcast needs at least two qualifying members; a single one is treated as
            // ordinary delivery.
            boolean bBroadcast = usBroadcast.size() > 1;
            if (bBroadcast)
            {
                // The urgent flag chooses the prompt built by TMessage.getPrompt, the same way
                // VMIUnicastStream uses it.
                boolean bUrgent = iPriority == pcUrgent;
                vmi.getCallMan().setState
                (
                    new MessageBroadcastCMState
                    (
                        vmi.getCallMan(),
                        g,
                        bUrgent,
                        usBroadcast,
                        TMessage.getPrompt(bUrgent, sText, sWAVFiles)
                    )
                );
            }
            log("Posting ClientID=" + sClientID + " MessageID=" + iMessageID + " to " + us.size() + " users - broadcast '" + bBroadcast + "'" + (bBroadcast ? " to " + usBroadcast.size() + " users." : ".Priority=" + iPriority));
            for (int i=0; i<us.size(); i++)
            {
                // A local class that captures this method's parameters, which must stay
                // effectively final. Each member's post therefore runs later on the server queue
                // with the values this call received.
                class Post extends Q.Event
                {
                    private User u;
                    private boolean bBroadcast;

                    public Post(User u, boolean bBroadcast)
                    {
                        this.u = u;
                        // The same broadcast flag is given to every available member, including
                        // members who are not in usBroadcast.
                        this.bBroadcast = bBroadcast;
                    }
                    
                    public void dispatch()
                    {
                        u.getTMessageMan().postMessage
                        (
                            getVMIType(iPriority),
                            "",
                            getHeader(),
                            sText,
                            iMessageID,
                            iPriority,
                            sPhoneNo,
                            sResponses,
                            sWAVFiles,
                            sClientID,
                            bBroadcast
                        );
                    }
                }
                // Posts are only queued here, so the Accepted ack below can reach the client
                // before any member has received the message.
                s.post(new Post(us.elementAt(i), bBroadcast));
            }
            gs.sendAck(sClientID, rcAccepted);
            report(sClientID, iMessageID, g, "Accepted" , "", iPriority, sText);
        }
        else
        {
            gs.sendAck(sClientID, rcNoUsersAvailable);
            report(sClientID, iMessageID, g, "Rejected", rcNoUsersAvailable, iPriority, sText);
        }
    }

    /**
     * Records an arbitrary client event in ReportLog under "VMIEvent" with no entity, its detail
     * being clientID,eventType,event. It always acks rcAccepted, since nothing is looked up.
     */
    public void handleLogEvent
    (
        String sClientID,
        int iEventID,
        String sEventType,
        String sEvent
    )
    {
		assertClientIdNotNull(sClientID);
        log.info("Logging VMI event." + 
           "  ClientID=" + sClientID + 
           " EventID=" + iEventID +
           " EventType=" + sEventType +
           " Event=" + sEvent);
        // Unlike report, the event text is not passed through getQuoted, so commas inside it add
        // extra fields to the line.
        ReportLog.log("VMIEvent", iEventID, null, sClientID + "," + sEventType + "," + sEvent);
        gs.sendAck(sClientID, rcAccepted);            
    }

    /**
     * Expands the group to its members and keeps only those with a badge, a connection and no
     * do-not-disturb block at this priority. A member listed twice in the expansion would be kept
     * twice, since addMulti is used.
     */
    private UserSet getAvailableMembers(Group g, int iPriority)
    {
        UserSet us = g.expand(); // Get group membership.
        UserSet usM = new UserSet();
        for (int i=0; i<us.size(); i++)
        {
            User u = us.elementAt(i);
            // Weed out unavailable people automatically. Leave the rest to
            // client.

            if (u.isBadgeAssigned() && u.isConnected())
            {
                 if (!isBlockingVMIMessages(s.getSystemInfo(), u, iPriority))
                 {
                     usM.addMulti(u);
                 }
            }
        }
        return usM;
    }

    /**
    * Returns the set of users who will receive a broadcast message.
    */
    public UserSet getBroadcastMembers(UserSet us, String sResponses, int iPriority, VMI vmi)
    {
        // Stays empty unless one of the broadcast modes is enabled and the message offers no
        // response choices, so messages with responses are never broadcast.
        UserSet usB = new UserSet();
        boolean bUnicastBroadcast = s.getConfig().isVMIUnicastBroadcastEnabled();
        boolean bMulticastBroadcast = s.getConfig().isVMIBroadcastEnabled();
        // sResponses is compared with equals, so it must not be null; from the network path it is
        // a decoded UTF string.
        if ((bUnicastBroadcast || bMulticastBroadcast) && sResponses.equals(""))
        { // Message has no responses.
            for (int i=0; i<us.size(); i++)
            {
                User u = us.elementAt(i);
                // A member qualifies only if the message would be delivered to them at once and
                // they are available. The second argument to isAvailable is 2 for high or urgent
                // priority and 0 for normal.
                if ((TMessage.isImmediateDelivery(u, iPriority, getVMIType(iPriority), vmi.getDisplayName()) &&
                    u.isAvailable(vmi, iPriority == pcHigh || iPriority == pcUrgent ? 2 : 0, false, false)))
                {
                    usB.addMulti(u);
                }
            }
        }
        return usB;
    }

    public static int getVMIType(int iPriority)
    {
        // High priority maps to type 5; normal, urgent and any other value fall through to type 3.
        switch (iPriority)
        {
            case pcHigh:
                return 5;
            case pcNormal:
            case pcUrgent:
            default:
                return 3;
        }
    }

    public String getHeader()
    {
        // Formats the current time, for example "03/14 09:05", once per call; a group message
        // calls it separately in each member's Post event.
        return df.format(new Date());
    }

    private void log(String s)
    {
        log.info(s);
    }

    /**
     * Converts the numeric result to its text, so callers can pass an rc constant straight
     * through.
     */
    private void report
    (
        String sClientID,
        int iMessageID,
        Entity e,
        String sAction,
        int iResultCode,
        int iPriority,
        String sText
    )
    {
        report(sClientID, iMessageID, e, sAction, getResultString(iResultCode), iPriority, sText);
    }

    /**
     * Writes one line to ReportLog: clientID,action,detail,priority,text. For example, client "A1"
     * rejecting a High message "hi, there" because the user is offline gives: A1,Rejected,User is
     * not on network,High,"hi, there".
     */
    private void report
    (
        String sClientID,
        int iMessageID,
        Entity e,
        String sAction,
        String sDetail,
        int iPriority,
        String sText
    )
    {
        ReportLog.log("VMI", iMessageID, e, 
            sClientID + "," + sAction + "," + sDetail + "," + getPriorityString(iPriority) + "," + getQuoted(sText));
    }

    private void reportConnect(String sClientID, String sAction)
    {
        // Connection events use ID 0 and no entity; the action is Opened, Closed, Reconnected or
        // License Violation.
        ReportLog.log("VMIConnect", 0, null, sClientID + "," + sAction);
    }

    private String getResultString(int iResultCode)
    {
        // Direct array index, so only the rc constants 0..10 are valid.
        return saResultCodes[iResultCode];
    }

    private String getPriorityString(int iPriority)
    {
        // -1 is the marker used by status, response and delete reports, which have no priority; it
        // yields an empty field.
        if (iPriority == -1)
        {
            return "";
        }
        return saPriorityCodes[iPriority];
    }

    private String getQuoted(String sText)
    {
        // Quotes the text only when it contains a comma, so the comma-separated report line keeps
        // the text as one field; text without commas is written bare.
        if (sText.indexOf(",") != -1)
        {
            sText = "\"" + sText + "\"";
        }
        return sText;
    }

    /**
     * Plain-socket listener. It logs the peer's address and hands the socket to the outer accept,
     * so both listener kinds follow the same path from there.
     */
    private class VMISocketMan extends SocketMan
    {
        VMISocketMan(String sName, int iPort)
        {
            super(sName, iPort, s.getConfig().isSupportDualStack());
        }

        public void accept(Socket so)
        {
            log.info("VMI connection accepted from network address " + so.getInetAddress().getHostAddress());
            VMIMan.this.accept(so);
        }
    }

    /**
     * SSL counterpart of VMISocketMan; it differs only in its base class and its log text.
     */
    private class VMISSLSocketMan extends SSLSocketMan
    {
        VMISSLSocketMan(String sName, int iPort)
        {
            super(sName, iPort, s.getConfig().isSupportDualStack());
        }

        public void accept(Socket so)
        {
            log.info("VMI over SSL connection accepted from network address " + so.getInetAddress().getHostAddress());
            VMIMan.this.accept(so);
        }
    }

    /**
     * One connected VMI client. It records its connect time, leaves gs when the connection fails,
     * and enforces unique client IDs and the license limit when the client identifies itself.
     */
    private class VMIGateway extends Gateway
    {
        /**
         * Captured when the gateway is constructed in AcceptEvent.dispatch, which can be slightly
         * after the socket was accepted.
         */
        long lConnectTime = System.currentTimeMillis();

        public VMIGateway(Server s)
        {
            super("VMIGateway", s);
        }

        /**
         * Builds an identifier of the form vmi:<clientID>@<dotted IP>:<port>, URL-encoding the ID
         * so that, for example, "desk 1" becomes "desk+1". A gateway that has no ID yet shows
         * "null". If construction fails, Debug.fail is called and null is returned.
         */
        public URI getURI()
        {
            URI uri = null;
            try
            {
                String sClientID = getClientID();
                if (sClientID == null)
                {
                    sClientID = "null";
                }
                uri = new URI("vmi:" + URLEncoder.encode(sClientID, "UTF-8") + "@" + getDottedIPAddr() + ":" + getTCPPort());
            }
            catch (Exception e)
            {
                Debug.fail();
            }
            return uri;
        }

        public String getConnectTime()
        {
            return dfConnectTime.format(Long.valueOf(lConnectTime));
        }

        /**
         * Runs only for a connection that is still open. It logs the failure, lets the base class
         * handle it, and then removes this gateway from gs so it no longer counts against licenses
         * or receives acks.
         */
        protected void handleConnectionFailed(IOException ioe)
        {
            if (!isClosed())
            {
                log("VMI connection closed - '" + getURI().toString() + "' - " + ioe.getMessage());
                super.handleConnectionFailed(ioe);
                gs.remove(this); // Remove thyself from the gateway set.
                reportConnect(getClientID(), "Closed");
            }
        }

        public VMIMan getVMIMan()
        {
            return VMIMan.this;
        }

        // Returns true if client ID has been established, false if connection
        // should be dropped.

        protected boolean setClientID
        (
            String sClientID,
            String sVersion
        )
        {
			// A second connection with an ID already in gs replaces the earlier one. The old
			// gateway is taken out of gs first, so its later failure handling finds nothing to
			// remove, and an alert mail is sent.
			VMIMan.this.assertClientIdNotNull(sClientID);
            int i = gs.find(sClientID);
            if (i != -1) // it already exists
            {
                String sWarning = Text.format("T.WARNING - VMI client with ID %1 reconnected, or there are multiple VMI clients with the same ID.  Closing previous connection.", sClientID);
                log.warn(sWarning);
                reportConnect(sClientID, "Reconnected");
                s.getMailMan().sendAlert(sWarning);
                VMIGateway vg = gs.elementAt(i);
                gs.remove(vg);
                // The old gateway is failed through postFailed with a "Duplicate Client ID"
                // reason, not closed directly.
                vg.postFailed(new IOException("Duplicate Client ID"));
            }
            // new connection request
            // make sure there's a license available
            if (super.setClientID(sClientID, sVersion))
            {
                log.info("VMI connection opened - '{}' - API={}", getURI(), getVersion());
                reportConnect(sClientID, "Opened");
                return true;
            }
            // no VMI licenses
            reportConnect(sClientID, "License Violation");
            return false;
        }

        // Returns true if there's a license left, false if not.
        protected boolean checkLicense()
        {
            // Delegates to the manager's count-based check, so all gateways share one limit.
            return VMIMan.this.checkLicense();
        }
    }

    /*------------------------------------------------------------------------
     *
     * VMIGatewaySet - a set of VMIGateways.
     *
     *----------------------------------------------------------------------*/

    private class VMIGatewaySet
    {
        // data

        private Vector vGateway = new Vector();

        // methods

        public VMIGatewaySet()
        {
        }

        /**
         * Convenience constructor that starts the set with one gateway.
         */
        public VMIGatewaySet(VMIGateway g)
        {
            add(g);
        }

        /**
         * Ignores a gateway already present, so adding the same gateway twice leaves one entry and
         * returns false.
         */
        public boolean add(VMIGateway g)
        {
            if (vGateway.contains(g))
                return false;
            vGateway.addElement(g);
            return true;
        }

        public void remove(VMIGateway g)
        {
            // Removing a gateway that is not present has no effect, which the duplicate-ID and
            // connection-failure paths both rely on.
            vGateway.removeElement(g);
        }

        public VMIGateway elementAt(int i)
        {
            // Bounds are asserted before the cast, because the untyped Vector returns Object.
            Debug.assertx(0 <= i && i < size());
            return (VMIGateway)vGateway.elementAt(i);
        }

        /**
         * Returns the index of the first gateway whose client ID equals the given one, or -1.
         * Gateways that have not yet set an ID never match.
         */
        public int find(String sClientID)
        {
			VMIMan.this.assertClientIdNotNull(sClientID);
            for (int i=0; i<size(); i++)
            {
                if (sClientID.equals(elementAt(i).getClientID()))
                {
                    return i;
                }
            }
            return -1; // not found
        }

        public int size()
        {
            return vGateway.size();
        }

        /**
         * An empty client ID sends the ack to every gateway; any other ID sends it to each gateway
         * with that exact ID. With no match, nothing is sent and no error is raised.
         */
        public void sendAck(String sClientID, int iAckCode)
        {
			VMIMan.this.assertClientIdNotNull(sClientID);
            for (int i=0; i<size(); i++)
            {
                if (sClientID.equals("") || sClientID.equals(elementAt(i).getClientID()))
                {
                    elementAt(i).sendAck(iAckCode);
                }
            }
        }

        /**
         * Same matching as sendAck, but sends a whole signal object; it is used for message
         * acknowledgements, responses and query answers.
         */
        public void sendSignal(String sClientID, VMISignal si)
        {
			VMIMan.this.assertClientIdNotNull(sClientID);
            for (int i=0; i<size(); i++)
            {
                if (sClientID.equals("") || sClientID.equals(elementAt(i).getClientID()))
                {
                    elementAt(i).sendSignal(si);
                }
            }
        }
    }

    /*------------------------------------------------------------------------
     *
     * Utility methods.
     *
     *----------------------------------------------------------------------*/

    public void notifyDelivered(TMessage m, User u)
    {
        // Sent back to the client that submitted the message, identified by the client ID stored
        // on the message.
        sendAck(m.getClientID(), m.getMessageID(), u, acDelivered);
    }

    public void notifyRead(TMessage m, User u)
    {
        sendAck(m.getClientID(), m.getMessageID(), u, acRead);
    }

    /**
     * Tells the originating client what happened to a message for a user, then logs it as a
     * "Status" report with the ack text and an empty priority field.
     */
    public void sendAck(String sClientID, int iMessageID, User u, int iAckCode)
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        gs.sendSignal(sClientID, new AckVMISignal(iMessageID, u.getLoginName(), iAckCode));
        report(sClientID, iMessageID, u, "Status", getAckCodeString(iAckCode), -1, "");
    }

    /**
     * Converts the user's reply back through the response map before sending it, so the client
     * receives its own vocabulary. The report keeps the reply as the user gave it.
     */
    public void sendResponse(TMessage m, User u, String sResponse)
    {
        String sClientID = m.getClientID();
        int iMessageID = m.getMessageID();
        gs.sendSignal(sClientID, new ResponseVMISignal(iMessageID, u.getLoginName(), unmapResponse(sResponse)));
        report(m.getClientID(), iMessageID, u, "Response", sResponse, -1, "");
    }

    /**
     * Deletes one message for a user. An unknown login is acked by checkUserWithLoginExists and
     * the method then returns, so exactly one ack is sent in every case.
     */
    private void handleDeleteMessage
    (
        String sClientID,
        int iMessageID,
        String sLogin
    )
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        log("DeleteMessageVMI. ClientID=" + sClientID + " MessageID=" + iMessageID + " LoginName=" + sLogin);
        User u = checkUserWithLoginExists(sClientID, sLogin);
        if (u == null)
        {
            return;
        }
        // Reports only on success; a message that is not found gets rcMessageNotFound and no
        // report line.
        if (u.getTMessageMan().deleteVMIOrAlertMessage(sClientID, iMessageID))
        {
            gs.sendAck(sClientID, rcAccepted);
            report(sClientID, iMessageID, u, "DeleteMessage", "", -1, "");
        }
        else
        {
            gs.sendAck(sClientID, rcMessageNotFound);
        }
    }

    /**
     * Adds a user to a named group. An unknown user or group is acked inside the lookup helpers
     * and the method stops; the Everyone group is refused with rcFailed.
     */
    private void handleAddToGroup
    (
        String sClientID,
        String sLogin,
        String sGroupName
    )
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        log("AddToGroupVMI. ClientID=" + sClientID + " LoginName=" + sLogin + " GroupName=" + sGroupName);
        User u = checkUserWithLoginExists(sClientID, sLogin);
        if (u == null)
        {
            return;
        }
        Group g = checkGroupWithExtNameExists(sClientID, sGroupName);
        if (g == null)
        {
            return;
        }
        if (g.isEveryone())
        {
            gs.sendAck(sClientID, rcFailed); // cannot add to everyone
        }
        else
        {
            s.getGroupMan().addMember(g, u);
            gs.sendAck(sClientID, rcAccepted);
        }
    }

    /**
     * Mirror of handleAddToGroup: the same lookups, the same Everyone refusal, but calling
     * removeMember.
     */
    private void handleRemoveFromGroup
    (
        String sClientID,
        String sLogin,
        String sGroupName
    )
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        log("RemoveFromGroupVMI. ClientID=" + sClientID + " LoginName=" + sLogin + " GroupName=" + sGroupName);
        User u = checkUserWithLoginExists(sClientID, sLogin);
        if (u == null)
        {
            return;
        }
        Group g = checkGroupWithExtNameExists(sClientID, sGroupName);
        if (g == null)
        {
            return;
        }
        if (g.isEveryone())
        {
            gs.sendAck(sClientID, rcFailed); // cannot remove from everyone
        }
        else
        {
            s.getGroupMan().removeMember(g, u);
            gs.sendAck(sClientID, rcAccepted);
        }
    }

    /**
     * Answers with a SetUserInfo signal carrying the user's status and details, sent before the
     * Accepted ack so the client holds the data when the ack arrives.
     */
    private void handleQueryUser
    (
        String sClientID,
        String sLogin
    )
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        log("QueryUserVMI. ClientID=" + sClientID + " LoginName=" + sLogin);
        User u = checkUserWithLoginExists(sClientID, sLogin);
        if (u == null)
        {
            return;
        }
        gs.sendSignal(sClientID, new SetUserInfoVMISignal(new VMIUserInfo(u)));
        gs.sendAck(sClientID, rcAccepted);
    }

    /**
     * Answers with a SetGroupInfo signal listing at most 100 member logins, then acks Accepted; an
     * unknown group has already been acked with rcInvalidGroupName.
     */
    private void handleQueryGroup
    (
        String sClientID,
        String sGroupName
    )
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        log("QueryGroupVMI. ClientID=" + sClientID + " GroupName=" + sGroupName);
        Group g = checkGroupWithExtNameExists(sClientID, sGroupName);
        if (g == null)
        {
            return;
        }
        gs.sendSignal(sClientID, new SetGroupInfoVMISignal(new VMIGroupInfo(g)));
        gs.sendAck(sClientID, rcAccepted);
    }

    /**
     * Returns the user, or null after sending rcInvalidLoginName, so callers only need to return
     * on null.
     */
    private User checkUserWithLoginExists
    (
        String sClientID,
        String sLogin
    )
    {
        if (sClientID == null)
		{
            throw new VMINullClientException();
		}
        User u = s.getUserMan().getUserWithLogin(sLogin);
        if (u == null)
        {
            gs.sendAck(sClientID, rcInvalidLoginName);
        }
        return u;
    }

    /**
     * Version for callers that report a missing group as rcInvalidGroupName.
     */
    private Group checkGroupWithExtNameExists
    (
        String sClientID,
        String sGroupName
    )
    {
        return checkGroupWithExtNameExists(sClientID, sGroupName, rcInvalidGroupName);
    }

    /**
     * Tries the name as a qualified external group name, then as a group phone number. An empty
     * name skips both lookups. On failure it sends iErrorCode itself and returns null.
     */
    private Group checkGroupWithExtNameExists
    (
        String sClientID,
        String sGroupName,
        int iErrorCode
    )
    {
        if (!sGroupName.equals(""))
        {
            // Try the external name.

            Group g;
            if ((g = (Group)Entity.getEntityWithQualExtName(s, 3, sGroupName)) != null)
            {
                return g;
            }

            // Try the phone number.

            if ((g = s.getGroupMan().getGroupWithPhoneNo(sGroupName, null)) != null)
                return g;
        }
        gs.sendAck(sClientID, iErrorCode); 
        return null;
    }

    /*------------------------------------------------------------------------
     *
     * Helper classes for gateway protocol.
     *
     *----------------------------------------------------------------------*/

    public static class VMIUnicastStream extends CMState
    {
        /**
         * Holds the prompt inputs for start; it is a public nested state, so it is built from
         * outside this class.
         */
        Boolean bUrgent;
        String sText;
        String sWAVFiles;
        CallMan cm;

        public VMIUnicastStream(CallMan cm, Boolean bUrgent, String sText, String sWAVFiles)
        {
            super("VMIUnicastStream", cm);
            this.bUrgent = bUrgent;
            this.sText = sText;
            this.sWAVFiles = sWAVFiles;
            this.cm = cm;
            // super.start runs CMState's own start, not the override below, after all fields have
            // been set.
            super.start();
        }

        public void start()
        {
            // Plays the message prompt and then moves the call manager to an inactive state.
            prompt(TMessage.getPrompt(bUrgent, sText, sWAVFiles), new InactiveCMState(cm));
        }
    }

    /**
     * Snapshot of one user for a query reply. Its fields are read at construction, so later
     * changes to the user are not reflected.
     */
    private static class VMIUserInfo
    {
        public static final int scNotLoggedIn   = 0;
        public static final int scNotOnline     = 1;
        public static final int scOnline        = 2;

        private int iStatus;
        private int iSerialNo;
        private boolean bVoiceprint;
        private String sLocation;
        private String sDeskPhone;
        private String sPagerPhone;

        public VMIUserInfo(User u)
        {
            iStatus = getStatus(u);
            iSerialNo = u.getSerialNo();
            bVoiceprint = u.isVerifyOnLogin();
            sLocation = u.getQualLocationName(SiteMan.getGlobal());
            sDeskPhone = u.getDeskPhone();
            sPagerPhone = u.getPagerPhone();
        }

        /**
         * Same order of tests as handleMessage: no badge gives 0, badge but not connected gives 1,
         * and both give 2.
         */
        private int getStatus(User u)
        {
            if (!u.isBadgeAssigned())
            {
                return scNotLoggedIn;
            }
            else if (!u.isConnected())
            {
                return scNotOnline;
            }
            else
            {
                return scOnline;
            }
        }

        /**
         * The write order is the wire format the client reads: status, serial number, voiceprint
         * flag, location, desk phone, pager phone.
         */
        public void write(ProtocolDataOutputStream s) throws IOException
        {
            s.writeInt(iStatus);
            s.writeInt(iSerialNo);
            s.writeBoolean(bVoiceprint);
            s.writeUTF(sLocation);
            s.writeUTF(sDeskPhone);
            s.writeUTF(sPagerPhone);
        }

        public String toString()
        {
            return "Status=" + iStatus + " SerialNo=" + iSerialNo +
                " Voiceprint=" + bVoiceprint + " Location=" + sLocation +
                " DeskPhone=" + sDeskPhone + " PagerPhone=" + sPagerPhone;
        }
    }

    /**
     * Group query reply that reports the full member count but lists at most cMaxMembers logins. A
     * group of 250 sends the count 250 followed by 100 names.
     */
    private static class VMIGroupInfo
    {
        public static final int cMaxMembers = 100;

        private int cMembers;
        private StringSet ssMembers;

        public VMIGroupInfo(Group g)
        {
            UserSet us = g.expand();
            cMembers = us.size();
            ssMembers = new StringSet();
            // Caps the number of names copied; the expansion order decides which members are
            // listed.
            int c = Math.min(cMembers, cMaxMembers);
            for (int i=0; i<c; i++)
            {
                ssMembers.addMulti(us.elementAt(i).getLoginName());
            }
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            // The true total goes out before the truncated list, so a client can tell when the
            // list was cut short.
            s.writeInt(cMembers);
            ssMembers.write(s);
        }

        public String toString()
        {
            return "Count Members=" + ssMembers.size();
        }
    }

    /*------------------------------------------------------------------------
     *
     * Classes for real-time gateway protocol.
     *
     *----------------------------------------------------------------------*/

    public static abstract class VMISignal extends Gateway.GatewaySignal
    {
        /**
         * Signal codes, used both on the wire and as indexes into sNames, so the two lists must
         * stay in the same order.
         */
        public static final int siMessage           = 0; // pocket to desktop
        public static final int siAck               = 1; // desktop to pocket
        public static final int siResponse          = 2; // desktop to pocket
        public static final int siDeleteMessage     = 3; // pocket to desktop
        public static final int siAddToGroup        = 4; // pocket to desktop
        public static final int siRemoveFromGroup   = 5; // pocket to desktop
        public static final int siQueryUser         = 6; // pocket to desktop
        public static final int siSetUserInfo       = 7; // desktop to pocket
        public static final int siQueryGroup        = 8; // pocket to desktop
        public static final int siSetGroupInfo      = 9; // desktop to pocket
		public static final int siLogEvent			= 10; // pocket to desktop

        public VMISignal(int iCode)
        {
            // Every VMI signal passes the same first value to GatewaySignal together with its own
            // code.
            super(2, iCode);
        }

        public static final String [] sNames =
        {
            "MessageVMI",
            "AckVMI",
            "ResponseVMI",
            "DeleteMessageVMI",
            "AddToGroupVMI",
            "RemoveFromGroupVMI",
            "QueryUserVMI",
            "SetUserInfoVMI",
            "QueryGroupVMI",
            "SetGroupInfoVMI",
			"LogEvent",
        };

        public String getName()
        {
            // Asserts that the code has a name before indexing.
            Debug.assertx(0 <= iCode && iCode < sNames.length);
            return sNames[iCode];
        }

        /**
         * Builds the signal for a code read from the stream. Only inbound codes are handled; an
         * outbound code such as siAck, or an unknown one, falls out of the switch to "Invalid
         * signal or corrupt stream". Parsing errors other than IOException are wrapped so callers
         * see only IOException.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode) throws IOException
        {
            try
            {
                switch (iCode)
                {
                    case siMessage:
                        return MessageVMISignal.read(s);
                    case siDeleteMessage:
                        return DeleteMessageVMISignal.read(s);
                    case siAddToGroup:
                        return AddToGroupVMISignal.read(s);
                    case siRemoveFromGroup:
                        return RemoveFromGroupVMISignal.read(s);
                    case siQueryUser:
                        return QueryUserVMISignal.read(s);
                    case siQueryGroup:
                        return QueryGroupVMISignal.read(s);
					case siLogEvent:
                        return LogEventVMISignal.read(s);
                }
            }
            catch (IOException ioe)
            {
                throw ioe;
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
            throw new IOException("Invalid signal or corrupt stream.");
        }

        /**
         * Narrows the gateway type so each subclass can override the VMIGateway overload.
         */
        public void dispatch(Gateway g)
        {
            dispatch((VMIGateway)g);
        }

        public void dispatch(VMIGateway g)
        {
            // Outbound-only signals do not override this method, so receiving one for dispatch
            // throws.
            throw new UnsupportedOperationException("Cannot dispatch this signal.");
        }
    }

    /**
     * Inbound text message. It carries everything handleMessage needs except the client ID, which
     * comes from the gateway at dispatch time.
     */
    protected static class MessageVMISignal extends VMISignal
    {
        private int iMessageID;
        private String sLogin;
        private int iRingTone;
        private int iPriority;
        private String sText;
        private String sPhoneNo;
        private String sResponses;
        private String sWAVFiles;

        public MessageVMISignal()
        {
            super(siMessage);
        }

        /**
         * Fields are read in wire order, which differs from the field declaration order: ID,
         * login, text, ring tone, priority, phone, responses, WAV files.
         */
        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            MessageVMISignal ms = new MessageVMISignal();
            ms.iMessageID = s.readInt();
            ms.sLogin = s.readUTF();
            ms.sText = s.readUTF();
            ms.iRingTone = s.readInt();
            ms.iPriority = s.readInt();
            ms.sPhoneNo = s.readUTF();
			ms.sResponses = s.readUTF();
			ms.sWAVFiles = s.readUTF();
            // Priority is checked only after all fields are consumed; a bad value throws, so a
            // signal with an out-of-range priority is never dispatched.
            if (checkPriority(ms.iPriority))
            {
                return ms;
            }
            else
            {
                throw new IOException("Invalid signal or corrupt stream.");
            }
        }

        public void dispatch(VMIGateway g)
        {
            // Routes through the string overload, so the login is resolved to a user or a group
            // there.
            g.getVMIMan().handleMessage(g.getClientID(),
                iMessageID, sLogin, iRingTone, iPriority, sText, sPhoneNo, sResponses, sWAVFiles);
        }

        public String toString()
        {
            return super.toString() +
                " iMessageID=" + iMessageID +
                " Login=" + sLogin +
                " PhoneNo=" + sPhoneNo +
                " Priority=" + iPriority +
                " Responses=" + sResponses +
                " WAVFiles=" + sWAVFiles +
                " Text= " + sText;
        }
    }

    /**
     * Outbound acknowledgement of a message's progress for one user; it has no read method because
     * clients never send it.
     */
    protected static class AckVMISignal extends VMISignal
    {
        private int iMessageID;
        private String sLogin;
        private int iAckCode;

        public AckVMISignal(int iMessageID, String sLogin, int iAckCode)
        {
            super(siAck);
            this.iMessageID = iMessageID;
            this.sLogin = sLogin;
            this.iAckCode = iAckCode;
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            // Base signal fields go first, then message ID, login and ack code, in the order the
            // client expects.
            super.write(s);
            s.writeInt(iMessageID);
            s.writeUTF(sLogin);
            s.writeInt(iAckCode);
        }

        public String toString()
        {
            return super.toString() +
                " iMessageID=" + iMessageID +
                " Login=" + sLogin +
                " AckCode=" + iAckCode;
        }
    }

    /**
     * Outbound user reply to a message; the response has already been unmapped by sendResponse.
     */
    protected static class ResponseVMISignal extends VMISignal
    {
        private int iMessageID;
        private String sLogin;
        private String sResponse;

        public ResponseVMISignal(int iMessageID, String sLogin, String sResponse)
        {
            super(siResponse);
            this.iMessageID = iMessageID;
            this.sLogin = sLogin;
            this.sResponse = sResponse;
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            s.writeInt(iMessageID);
            s.writeUTF(sLogin);
            s.writeUTF(sResponse);
        }

        public String toString()
        {
            return super.toString() +
                " iMessageID=" + iMessageID +
                " Login=" + sLogin +
                " Response=" + sResponse;
        }
    }

    /**
     * Inbound request to delete one message for one login.
     */
    protected static class DeleteMessageVMISignal extends VMISignal
    {
        private int iMessageID;
        private String sLogin;

        public DeleteMessageVMISignal(int iMessageID, String sLogin)
        {
            super(siDeleteMessage);
            this.iMessageID = iMessageID;
            this.sLogin = sLogin;
        }

        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            int iMessageID = s.readInt();
            String sLogin = s.readUTF();
            return new DeleteMessageVMISignal(iMessageID, sLogin);
        }

        public void dispatch(VMIGateway g)
        {
            g.getVMIMan().handleDeleteMessage(g.getClientID(), iMessageID, sLogin);
        }

        public String toString()
        {
            return super.toString() +
                " iMessageID=" + iMessageID +
                " Login=" + sLogin;
        }
    }

    /**
     * Inbound request to add a login to a group, resolved by name or phone number in
     * handleAddToGroup.
     */
    protected static class AddToGroupVMISignal extends VMISignal
    {
        private String sLogin;
        private String sGroupName;

        public AddToGroupVMISignal(String sLogin, String sGroupName)
        {
            super(siAddToGroup);
            this.sLogin = sLogin;
            this.sGroupName = sGroupName;
        }

        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            String sLogin = s.readUTF();
            String sGroupName = s.readUTF();
            return new AddToGroupVMISignal(sLogin, sGroupName);
        }

        public void dispatch(VMIGateway g)
        {
            g.getVMIMan().handleAddToGroup(g.getClientID(), sLogin, sGroupName);
        }

        public String toString()
        {
            return super.toString() +
                " Login=" + sLogin +
                " GroupName=" + sGroupName;
        }
    }

    /**
     * Inbound request to remove a login from a group.
     */
    protected static class RemoveFromGroupVMISignal extends VMISignal
    {
        private String sLogin;
        private String sGroupName;

        public RemoveFromGroupVMISignal(String sLogin, String sGroupName)
        {
            super(siRemoveFromGroup);
            this.sLogin = sLogin;
            this.sGroupName = sGroupName;
        }

        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            String sLogin = s.readUTF();
            String sGroupName = s.readUTF();
            return new RemoveFromGroupVMISignal(sLogin, sGroupName);
        }

        public void dispatch(VMIGateway g)
        {
            g.getVMIMan().handleRemoveFromGroup(g.getClientID(), sLogin, sGroupName);
        }

        public String toString()
        {
            return super.toString() +
                " Login=" + sLogin +
                " GroupName=" + sGroupName;
        }
    }

    /**
     * Inbound request for one user's status and details.
     */
    protected static class QueryUserVMISignal extends VMISignal
    {
        private String sLogin;

        public QueryUserVMISignal(String sLogin)
        {
            super(siQueryUser);
            this.sLogin = sLogin;
        }

        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            String sLogin = s.readUTF();
            return new QueryUserVMISignal(sLogin);
        }

        public void dispatch(VMIGateway g)
        {
            g.getVMIMan().handleQueryUser(g.getClientID(), sLogin);
        }

        public String toString()
        {
            return super.toString() +
                " Login=" + sLogin;
        }
    }

    /**
     * Outbound reply to QueryUserVMI; the user info serializes itself after the base fields.
     */
    protected static class SetUserInfoVMISignal extends VMISignal
    {
        private VMIUserInfo ui;

        public SetUserInfoVMISignal(VMIUserInfo ui)
        {
            super(siSetUserInfo);
            this.ui = ui;
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            ui.write(s);
        }

        public String toString()
        {
            return super.toString() + ui;
        }
    }

    /**
     * Inbound request for a group's membership.
     */
    protected static class QueryGroupVMISignal extends VMISignal
    {
        private String sGroupName;

        public QueryGroupVMISignal(String sGroupName)
        {
            super(siQueryGroup);
            this.sGroupName = sGroupName;
        }

        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            String sGroupName = s.readUTF();
            return new QueryGroupVMISignal(sGroupName);
        }

        public void dispatch(VMIGateway g)
        {
            g.getVMIMan().handleQueryGroup(g.getClientID(), sGroupName);
        }

        public String toString()
        {
            return super.toString() +
                " GroupName=" + sGroupName;
        }
    }

    /**
     * Outbound reply to QueryGroupVMI carrying the member count and at most 100 logins.
     */
    protected static class SetGroupInfoVMISignal extends VMISignal
    {
        private VMIGroupInfo gi;

        public SetGroupInfoVMISignal(VMIGroupInfo gi)
        {
            super(siSetGroupInfo);
            this.gi = gi;
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            gi.write(s);
        }

        public String toString()
        {
            return super.toString() + gi;
        }
    }

    /**
     * Inbound client event that is only logged to ReportLog and acked.
     */
    protected static class LogEventVMISignal extends VMISignal
    {
        private int iEventID;
		private String sEventType;
        private String sEvent;

        public LogEventVMISignal(int iEventID, String sEventType, String sEvent)
        {
			super(siLogEvent);
            this.iEventID = iEventID;
			this.sEventType = sEventType;
            this.sEvent = sEvent;
        }

        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            // Wire order: event ID, event type, event text.
            int iEventID = s.readInt();
 			String sEventType = s.readUTF();
            String sEvent = s.readUTF();
            return new LogEventVMISignal(iEventID, sEventType, sEvent);
        }

        public void dispatch(VMIGateway g)
        {
            g.getVMIMan().handleLogEvent(g.getClientID(), iEventID, sEventType, sEvent);
        }

        public String toString()
        {
            return super.toString() +
                "EventID=" + iEventID +
                " Event=" + sEvent;
        }
    }
	
	/**
	 * Shared guard: a null client ID throws VMINullClientException before any lookup or send, so
	 * every handler treats a missing ID as an error and never sends an ack for it.
	 */
	private final void assertClientIdNotNull( final String clientID )
	{
        if ( clientID == null )
		{
            throw new VMINullClientException();
		}
	}
}
