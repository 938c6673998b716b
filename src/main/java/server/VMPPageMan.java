/*
 * Tracks check-pageable and page requests sent through one registered gateway session, and routes
 * each asynchronous answer back to the CMState that asked. checkPageable and sendPage record a
 * Request under a fresh tracking ID, schedule a timeout event with s.post, and then send the
 * request over the server stream with the gateway's session number. The gateway's answer and the
 * timeout both call the matching handle method, which removes the Request through removeRequest.
 * The second of the two to arrive finds nothing and is dropped. The static helpers classify VMP
 * result codes.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

import java.util.Vector;

//
// VMP Page Manager.
//

public class VMPPageMan
{
  /**
   * Fallbacks passed to the config getters in the constructor; both are five seconds.
   */
  private static final long iDefaultCheckPageableTimeoutMillis = 5000;
  private static final long iDefaultPageTimeoutMillis = 5000;

    
    // Result codes from VMP.

    public static final int rcTimeout                 = -1;
    /**
     * rcTimeout above is not sent by VMP: sendPage's timeout event passes it when no answer
     * arrives in time.
     */
    public static final int rcSenderNotFound          = 0;
    public static final int rcRuntime                 = 1;
    public static final int rcAuthorizationFailed     = 2;
    public static final int rcUserDeviceDisabled      = 3;
    public static final int rcError                   = 4;
    public static final int rcUnknownUser             = 5;
    public static final int rcFailed                  = 6;
    /**
     * isPageSent treats 7 to 11 (queued, sent, delivered, opened, responded) as a sent page;
     * isPageSentAndDelivered accepts only 9 to 11.
     */
    public static final int rcQueued                  = 7;
    public static final int rcSent                    = 8;
    public static final int rcDeliveredToDevice       = 9;
    public static final int rcOpened                  = 10;
    public static final int rcResponded               = 11;
    public static final int rcExpired                 = 12;
    public static final int rcCancelled               = 13;
    
    private Server s;
    /**
     * Gateway session number passed with every request; 0 means no gateway is registered.
     */
    private int iSession;
    private String sClientIP; // IP address of peer if gateway is registered
    /**
     * Read once in the constructor; after this delay a check-pageable request is answered as not
     * pageable.
     */
    private long iCheckPageableTimeoutMillis;
    /**
     * Delay after which a page is answered with rcTimeout.
     */
    private long iPageTimeoutMillis;
    /**
     * Pending requests; each is removed on its answer or on its timeout.
     */
    private RequestSet rs;
    
    /**
     * Last tracking ID handed out; it starts at 0, so the first request gets 1.
     */
    private volatile int iTrackingNo;

    /**
     * One pending request: sName is the name the answer must quote, and cs receives the result.
     */
    private class Request
    {
        public final static int rtCheckPageable  = 0;
        public final static int rtPage           = 1;

        public int    iTrackingID;
        public int    iType;
        public String sName;
        public CMState cs;

        public Request(int iTrackingID, int iType, String sName, CMState cs)
        {
            this.iTrackingID = iTrackingID;
            this.iType = iType;
            this.sName = sName;
            this.cs = cs;
        }
    }

    /**
     * Unordered list of pending requests, searched linearly by tracking ID and name.
     */
    private class RequestSet
    {
        private Vector vRequests;

        public RequestSet() 
        {
            vRequests = new Vector();
        }

        public Request elementAt(int i) 
        {
            Debug.assertx(0 <= i && i < size());
            return (Request)vRequests.elementAt(i);
        }

        public void addMulti(Request r) 
        {
            vRequests.addElement(r);
        }

        public void remove(Request r)
        {
            vRequests.removeElement(r);
        }

        /**
         * Returns the first request matching both the tracking ID and the name, or null; an answer
         * quoting the right ID with a different name finds nothing and is ignored.
         */
        public Request find(int iTrackingID, String sName)
        {
            for (int i = 0; i < size(); i++)
            {
                Request r = elementAt(i);
                if (r.iTrackingID == iTrackingID &&
                    r.sName.equals(sName))
                {
                    return elementAt(i);
                }
            }

            return null;
        }

        public int size() { return vRequests.size(); }
    }
    
    /**
     * Timeouts come from the config, which falls back to the five-second defaults when it has no
     * value.
     */
    public VMPPageMan(Server s)
    {
        this.s = s;
        this.iCheckPageableTimeoutMillis = s.getConfig().getCheckPageableTimeoutMillis(iDefaultCheckPageableTimeoutMillis);
        this.iPageTimeoutMillis          = s.getConfig().getPageTimeoutMillis(iDefaultPageTimeoutMillis);
        this.rs = new RequestSet();
    }

    /**
     * Sets the session to 0, so isGatewayRegistered becomes false, and forgets the peer IP.
     */
    public void unRegisterGateway(int iSession)
    {
        this.iSession = 0;
        this.sClientIP = null;
    }

    public void registerGateway(int iSession, String sClientIP)
    {
        this.iSession = iSession;
        this.sClientIP = sClientIP;
    }

    public boolean isGatewayRegistered()
    {
        return (iSession != 0);
    }

    /**
     * Gives an empty string, never null, when no IP is known.
     */
    public String getGatewayIP()
    {
      return sClientIP == null ? "" : sClientIP;
    }

    /**
     * Sent means queued or sent (7 or 8), or any of the delivered codes; for example rcOpened (10)
     * falls through to isPageSentAndDelivered and yields true, while rcTimeout (-1) yields false.
     */
    public static boolean isPageSent(int iResult)
    {
        switch (iResult)
        {
          case rcQueued:
          case rcSent:
            return true;
        }

        return isPageSentAndDelivered(iResult);
    }

    /**
     * True only for delivered, opened or responded (9 to 11).
     */
    public static boolean isPageSentAndDelivered(int iResult)
    {
        switch (iResult)
        {
          case rcDeliveredToDevice:
          case rcOpened:
          case rcResponded:
            return true;

          default:
            return false;
        }
    }

    public static boolean isSenderUnknown(int iResult)
    {
        return (iResult == rcSenderNotFound);
    }

    public static boolean isRecipientUnknown(int iResultCode)
    {
        return (iResultCode == rcUnknownUser);
    }

    /**
     * A pager number marks a VMP target by a leading w or W, so "w123" gives true; an empty string
     * gives false.
     */
    public static boolean isVMPPagerPhone(String sPagerPhone)
    {
        return (sPagerPhone.startsWith("w") || sPagerPhone.startsWith("W"));
    }

    /**
     * Starts an asynchronous check; the answer reaches cs through handleCheckPageableResult,
     * coming either from the gateway or from the timeout.
     */
    public void checkPageable(final String sName, CMState cs)
    {
        int iTrackingID = addRequest(Request.rtCheckPageable, sName, cs);
        
        // Local event class that captures sName; its dispatch reports a timeout as not pageable.
        class Timeout extends Q.Event
        {
            int iTrackingID;
            Timeout(int iTrackingID)
            {
                this.iTrackingID = iTrackingID;
            }
            public void dispatch()
            {
                handleCheckPageableResult(iTrackingID, sName, false); // timeout
            }
        }
        
        // Scheduled before the request is sent; if the answer arrives first, the timeout's later
        // dispatch finds no request and does nothing.
        s.post(iCheckPageableTimeoutMillis, new Timeout(iTrackingID));

        // Uses iSession as it is at this moment, which is 0 when no gateway is registered.
        s.getServerStream().checkPageable(iSession, iTrackingID, sName);
    }

    /**
     * Called by both the gateway answer and the timeout; removeRequest lets only the first of the
     * two through, and a dead CMState is skipped.
     */
    public void handleCheckPageableResult(int iTrackingID, String sName, boolean bPageable)
    {
        Request r = removeRequest(iTrackingID, sName);
        // Null means the request was already answered or has timed out.
        if (r == null || r.iType != Request.rtCheckPageable)
        {
            return;
        }
        
        if (!r.cs.isDead()) 
        {
            r.cs.handleCheckPageableResult(bPageable);
        }
    }

    /**
     * Sends sHeader and sText from sFrom to the single recipient sTo; the request is tracked under
     * sFrom, so the answer must quote the sender's name.
     */
    public void sendPage(
        final String sFrom, 
        String sTo, 
        String sHeader,
        String sText,
        CMState cs)
    {
        int iTrackingID = addRequest(Request.rtPage, sFrom, cs);
        
        class Timeout extends Q.Event
        {
            int iTrackingID;
            Timeout(int iTrackingID)
            {
                this.iTrackingID = iTrackingID;
            }
            public void dispatch()
            {
                handlePageResult(iTrackingID, sFrom, rcTimeout); // timeout
            }
        }
        
        s.post(iPageTimeoutMillis, new Timeout(iTrackingID));

        // The stream call takes a recipient set, so the one recipient is wrapped in a StringSet.
        StringSet ssTo = new StringSet();
        ssTo.add(sTo);

        s.getServerStream().sendPage(iSession, iTrackingID, sFrom, ssTo, sHeader, sText, true);
    }

    /**
     * Delivers iResult, which may be rcTimeout, to the waiting CMState; only page requests are
     * delivered, and other types are removed and dropped.
     */
    public void handlePageResult(int iTrackingID, String sName, int iResult)
    {
        Request r = removeRequest(iTrackingID, sName);
        if (r == null)
        {
            return;
        }
        
        switch (r.iType)
        {
            case Request.rtPage:
                if (!r.cs.isDead()) r.cs.handlePageResult(iResult);
                break;

            default:
                break;
        }
    }

    /**
     * Numbers requests 1, 2, 3 and so on in order of creation; the returned ID is what the caller
     * puts in both its request and its timeout.
     */
    public int addRequest(int iType, String sName, CMState cs)
    {
        iTrackingNo++;
        rs.addMulti(new Request(iTrackingNo, iType, sName, cs));
        return iTrackingNo;
    }

    /**
     * Returns the removed request, or null if none matched.
     */
    public Request removeRequest(int iTrackingID, String sName)
    {
        Request r = rs.find(iTrackingID, sName);
        if (r != null)
        {
            rs.remove(r);
        }
        return r;
    }
}
