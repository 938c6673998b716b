/*
 * Sends alerts to users and groups and handles the delivery receipts, read receipts and responses
 * for alert and VMI messages. The public sendAlert resolves the sender and the recipient
 * identifiers, then hands each name to the private sendAlert overloads: the name-based one expands
 * groups and the user-based one records a status code in the caller's AlertResult.Set and writes a
 * report line. Users with status 0 are then gathered for a possible voice broadcast, and one
 * PostAlert per user is queued on the server for delivery later. The acknowledgement and response
 * methods send VMI messages from non-CWE clients to the VMI manager and everything else to the
 * alert manager.
 */
package server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonMessageMan
{
    private static final Logger log = LoggerFactory.getLogger(CommonMessageMan.class);
    /**
     * Indexed by priority number: 0 is Normal, 1 High and 2 Urgent. The broadcast step likewise
     * treats priority 2 as urgent.
     */
    public static final String[] saPriorityCodes = new String[]{"Normal","High","Urgent"};
    Server s;
    
    public CommonMessageMan(Server s)
    	{
    	this.s = s;
    	}
    	
    /**
     * Returns 5 only when a non-empty sender matches no user, and returns 0 otherwise. Failures
     * for single recipients are reported through the status codes in ars, not through the return
     * value.
     */
    public int sendAlert(String sClientID,int iMessageID,String sFrom,StringSet ssTo,int iPriority,String sHeader,
    	String sText,String sPhoneNo,String sResponses,String sWAVFiles,AlertResult.Set ars)
    	{
    	// Computed once, so every per-user blocking check and every posted alert see the same
    	// client type.
    	boolean bCWEClient = TMessage.isCWEClient(s,sClientID);
        User u = null;
        // An empty sender skips the lookup and is passed on unchanged. Otherwise the resolved
        // user's name replaces the identifier in every alert.
        if (sFrom.equals(""))
        	{
	        }
        else
	        if ((u = s.getUserMan().getUserWithGenericIdentifier(sFrom)) == null)
		        return 5;
        int[] iSubTypes = new int[]{0,3};
        // Each requested identifier maps to an entity name, or to null when nothing matched. A
        // null value records status 2 for that key and sends nothing.
        LinkedHashMap<String, String> lEntries = Entity.getEntityNamesWithGenericIdentifier(s,ssTo,iSubTypes);
        UserSet us = new UserSet();
        for (Map.Entry<String, String> e : lEntries.entrySet())
            {
            if (e.getValue() != null)
                sendAlert(sClientID,iMessageID,u == null ? sFrom : u.getName(),e.getValue(),iPriority,
                    sHeader,sText,sPhoneNo,sResponses,sWAVFiles,ars,bCWEClient);
            else
                ars.add(e.getKey(),2);
            }
        
        // Now extract all the recipients to do the broadcast calculation.
        for(int i=0; i<ars.size(); i++)
            {
            // Only entries with status 0 become recipients. The scan covers every entry in ars,
            // including any the caller had already added.
            if (ars.elementAt(i).iStatusCode == 0)
	            {
	            String sTo = (ars.elementAt(i)).sUserName;
	            us.addMulti(s.getUserMan().getUser(sTo));
	            }
            }
        VMI vmi = new VMI(s,sClientID,SiteMan.getGlobal());
        UserSet usB = s.getVMIMan().getBroadcastMembers(us,sResponses,iPriority,vmi);
        // A broadcast needs at least two members. With one member or none, the alert goes out only
        // through the per-user posts below.
        boolean bBroadcast = usB.size() > 1;
        if (bBroadcast)
	        {
	    	// Each broadcast gets its own group, named with a random UUID.
	    	Group g = new Group(s,"g-"+UUID.randomUUID().toString(),new GroupInfo());
			g.getGroupInfo().p.bOffSiteBroadcasts = true;
			boolean bUrgent = iPriority == 2;
			// Putting the VMI call manager into the broadcast state starts the voice side. The
			// same bBroadcast flag then goes into every PostAlert.
			vmi.getCallMan().setState(new MessageBroadcastCMState(vmi.getCallMan(),g,
				bUrgent,usB,TMessage.getPrompt(bUrgent,sText,sWAVFiles)));
			}
		// Posting defers the real delivery to the server's event queue, where PostAlert.dispatch
		// runs it later.
		for(int i=0; i<us.size(); i++)
			{
			s.post(new PostAlert(us.elementAt(i),sClientID,iMessageID,u == null ? sFrom : u.getName(),iPriority,sHeader,
				sText,sPhoneNo,sResponses,sWAVFiles,bBroadcast,bCWEClient));
			}
        return 0;
        }
    
    /**
     * An ordinary user is alerted directly. Otherwise the name is tried as a group and every
     * expanded member is alerted. A name that resolves to neither gets status 2, as does a
     * non-ordinary user with no group of the same name.
     */
    private void sendAlert(String sClientID,int iMessageID,String sFrom,String sTo,int iPriority,
        String sHeader,String sText,String sPhoneNo,String sResponses,String sWAVFiles,
        AlertResult.Set ars,boolean bCWEClient)
    	{
        User uTo = s.getUserMan().getUser(sTo);
        if (uTo != null && uTo.isOrdinary())
        	{
            sendAlert(uTo,sClientID,iMessageID,sFrom,iPriority,sHeader,sText,sPhoneNo,sResponses,sWAVFiles,ars,bCWEClient);
        	}
        else
	        {
            Group gTo = s.getGroupMan().getGroup(sTo);
            if (gTo == null)
	            {
                ars.add(sTo,2);
            	}
			else
				{
	            // Members are sent one by one, so a user reached through two listed names gets one
	            // ars entry per occurrence.
	            UserSet us = gTo.expand();
    	        for (int i = 0; i < us.size(); i++)
        	        {
            	    sendAlert(us.elementAt(i),sClientID,iMessageID,sFrom,iPriority,sHeader,sText,sPhoneNo,sResponses,sWAVFiles,ars,bCWEClient);
            		}
            	}
        	}
    	}
    
    /**
     * The checks run in order and the first one that fails decides the code: no badge gives 3, not
     * connected gives 4, and a CWE client whose target blocks VMI messages at this priority gives
     * 5. Otherwise the code is 0, and every outcome is also logged.
     */
    private void sendAlert(User u,String sClientID,int iMessageID,String sFrom,int iPriority,
        String sHeader,String sText,String sPhoneNo,String sResponses,String sWAVFiles,
        AlertResult.Set ars,boolean bCWEClient)
    	{
    	if (!u.isBadgeAssigned())
    		{
    		ars.add(u.getName(),3);
    		report(sClientID,iMessageID,u,"Rejected",3,iPriority,sHeader,sText);
    		}
        else
        if (!u.isConnected())
        	{
            ars.add(u.getName(),4);
    		report(sClientID,iMessageID,u,"Rejected",4,iPriority,sHeader,sText);
        	}
        else
        if (bCWEClient && VMIMan.isBlockingVMIMessages(s.getSystemInfo(),u,iPriority))
		    {
		    ars.add(u.getName(),5);
            report(sClientID,iMessageID,u,"Rejected",5,iPriority,sHeader,sText);
		    }
		else
        	{
            ars.add(u.getName(),0);
            report(sClientID,iMessageID,u,"Accepted","",iPriority,sHeader,sText);
        	}
    	}

	// ***************************************************************************
	// *** Class PostAlert
	// ***************************************************************************

    private class PostAlert extends Q.Event
    	{
    	private User u;
    	private String sClientID;
    	private int iMessageID;
    	private String sFrom;
    	private int iPriority;
    	private String sHeader;
        private String sText;
        private String sPhoneNo;
        private String sResponses;
        private String sWAVFiles;
        private boolean bBroadcast;
        private boolean bCWEClient;
        
        public PostAlert(User u,String sClientID,int iMessageID,String sFrom,int iPriority,String sHeader,
        	String sText,String sPhoneNo,String sResponses,String sWAVFiles,boolean bBroadcast,boolean bCWEClient)
	        {
	    	this.u = u;
	    	this.sClientID = sClientID;
	    	this.iMessageID = iMessageID;
	    	this.sFrom = sFrom;
	    	this.iPriority = iPriority;
	    	this.sHeader = sHeader;
	    	this.sText = sText;
	    	this.sPhoneNo = sPhoneNo;
	    	this.sResponses = sResponses;
	    	this.sWAVFiles = sWAVFiles;
	    	this.bBroadcast = bBroadcast;
	    	this.bCWEClient = bCWEClient;
	    	}
        
    	/**
    	 * Non-CWE clients use message type 4. CWE clients take their type from the priority, and
    	 * an empty or missing header is replaced by the VMI manager's header before posting.
    	 */
    	@Override
        public void dispatch()
        	{
        	int iType = 4;
        	if (bCWEClient)
	        	{
	        	
				iType = VMIMan.getVMIType(iPriority);
	        	if (sHeader == null || sHeader.length() == 0)
		        	sHeader = s.getVMIMan().getHeader();
		        }
            u.getTMessageMan().postMessage(iType,sFrom,sHeader,sText,iMessageID,iPriority,sPhoneNo,sResponses,sWAVFiles,sClientID,
            	bBroadcast);
        	}
    	}

	// ***************************************************************************
	// *** Reporting
	// ***************************************************************************
	
    private void report(String sClientID,int iMessageID,Entity e,String sAction,int iStatusCode,
        int iPriority,String sHeader,String sText)
    	{
        // Turns the numeric status into its text through AlertResult before formatting.
        report(sClientID,iMessageID,e,sAction,AlertResult.getStatusString(iStatusCode),iPriority,sHeader,sText);
    	}

    private void report(String sClientID,int iMessageID,Entity e,String sAction,String sDetail,
        int iPriority,String sHeader,String sText)
    	{
    	// Writes one comma-separated detail line: client, action, detail, priority name, header
    	// and text. For example, priority 1 with header "Fire, east" gives ...,High,"Fire,
    	// east",...
    	ReportLog.log(
    		"Alert",iMessageID,e,
	    	sClientID+","+
	    	sAction+","+
        	sDetail+","+
    		getPriorityString(iPriority)+","+
	    	getQuoted(sHeader)+","+
    		getQuoted(sText));
    	}

    private void report(String sClientID,int iMessageID,Entity e,String sAction)
    	{
    	ReportLog.log("Alert",iMessageID,e,sClientID+","+sAction);
    	}
    	    
    /**
     * A priority of -1 yields an empty field. Any other value indexes saPriorityCodes directly, so
     * only 0 to 2 are valid.
     */
    private String getPriorityString(int iPriority)
    	{
    	if (iPriority == -1)
	    	return "";
    	return saPriorityCodes[iPriority];
    	}

    /**
     * Wraps the value in double quotes only when it contains a comma, so a,b becomes "a,b" while
     * ab stays unchanged.
     */
    private String getQuoted(String sText)
    	{
    	if (sText.indexOf(",") != -1)
	    	sText = "\""+sText+"\"";
    	return sText;
    	}

    /**
     * Sends a delivery notification only on the first status that reports delivery when no
     * delivery ack exists yet; the returned status then has bit 0x40 set. A read notification goes
     * out once, when the status first reports read.
     */
    public int checkSendVMIOrAlertAck(TMessage m,User u,int iStatus)
		{
        if (m.isVMI() || m.isAlert())
        	{
            if (!m.isDelivered() && TMessage.isDelivered(iStatus) && !m.isDeliveryAcked())
	            {
                if (m.isVMI() && !TMessage.isCWEClient(s,m.getClientID()))
	                s.getVMIMan().notifyDelivered(m,u);
                else
					s.getAlertMan().notifyDelivered(m,u);
                iStatus |= 0x40;
				}

            if (!m.isRead() && TMessage.isRead(iStatus))
	            {
                if (m.isVMI() && !TMessage.isCWEClient(s,m.getClientID()))
	                s.getVMIMan().notifyRead(m,u);
                else
		            s.getAlertMan().notifyRead(m,u);
				}
			}
        return iStatus;
		}
		
    /**
     * For VMI messages from non-CWE clients, this also checks for an RSIP gateway registered to
     * the message's client ID. The user's state always receives the response last, together with
     * that flag.
     */
    public void handleMessageResponse(TMessage m,User u,String sResponse)
		{
        boolean bRSIP = false;
		if (m.isVMI() && !TMessage.isCWEClient(s,m.getClientID()))
    	    {
        	s.getVMIMan().sendResponse(m,u,sResponse);
        	RSIPMan r = s.getRSIPMan();
    		RSIPGateway gw = r.getGatewaySet().findVMIClientID(m.getClientID());
    		if (gw != null)
    			bRSIP = true;
    		}
 		else
			s.getAlertMan().sendResponse(m,u,sResponse);
		u.getState().handleMessageResponse(m,sResponse,bRSIP);
    	}

    /**
     * Returns true only after forwarding to the presence manager. That happens when the message is
     * neither an alert nor a VMI, a VMP page gateway is registered, and the message is not email
     * or email routing to VMP is enabled.
     */
    public boolean notifyIncomingTextMessage(TMessage m,User u)
    	{
    	if (!m.isAlert() && !m.isVMI() && s.getVMPPageMan().isGatewayRegistered() &&
    		(!m.isEMail() || s.getConfig().isRouteEMailToVMP()))
	    	{
	    	s.getPresenceMan().notifyIncomingTextMessage(u,m.toTextMessage(u),m.getClientID());
	    	return true;
    		}
    	return false;
    	}
    }
