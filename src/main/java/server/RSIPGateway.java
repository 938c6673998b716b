/*
 * Handles one RSIP gateway connection. It becomes usable only after an InitGateway signal passes
 * the RSIP license check, resolves a site, joins the manager's RSIPGatewaySet and creates one Line
 * per reported line. VMI response results arrive as signals and are stored under a message-ID and
 * DID key until getVMIResponseResult takes each one out. On connection failure it closes, tells
 * phones on its lines, fails pending dial events and leaves the gateway set.
 */
package server;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSIPGateway extends PhoneGateway
{
	private static final Logger log = LoggerFactory.getLogger(RSIPGateway.class);
	/**
	 * Age after which a stored VMI response result may be purged: 300000 ms is five minutes, e.g.
	 * an entry stamped at 1000 can go on any put after 301000.
	 */
	private static final long cPurgeResponseResultTimeoutMillis = 300000L;
	private RSIPMan rsm;
	private String vmiclientid;
	private Map<String, ResponseResult> mResponseResult;
	/**
	 * Result codes returned by getVMIResponseResult; rrUnknown means no result is stored for the
	 * key.
	 */
	public static final int rrUnknown = 0;
	public static final int rrAccepted = 1;
	public static final int rrRejected = 2;
	public static final int rrUnavailable = 3;
	
	@SuppressWarnings("unchecked")
	public RSIPGateway(Server s) {
		super("RSIPGateway", s);
		this.rsm = s.getRSIPMan();
		this.sit = s.getSiteMan().getGlobalSite(); // Temporarily assigned until the InitGateway is received
		// The third constructor argument makes the LinkedHashMap access-ordered, and
		// synchronizedMap synchronizes each call. removeEldestEntry runs after each put and drops
		// at most the single least recently accessed entry, and only if it is past the timeout, so
		// older entries behind a fresh eldest stay.
		this.mResponseResult = Collections.synchronizedMap(new LinkedHashMap<String, ResponseResult>(32, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, ResponseResult> eldest)
			{
				long currenttime = System.currentTimeMillis();
				if(currenttime > eldest.getValue().getTimestamp() + cPurgeResponseResultTimeoutMillis)
				{
					log.trace("Purging VMI response result key: {}, of result: {}, timestamp: {}.", 
							eldest.getKey(), eldest.getValue().getResult(), eldest.getValue().getTimestamp());
					return true; 
				}
				else
				{
					return false; 
				}
			}
		});
	}
	
	public String getVMIClientID()
	{
		return vmiclientid;
	}
	
	/**
	 * Pairs a result code with the time it was stored or last set; setResult refreshes the
	 * timestamp, which restarts the purge timeout.
	 */
	private class ResponseResult
	{
		private int result;
		private long timestamp;
		
		public ResponseResult(int result) 
		{
			this.result = result;
			this.timestamp = System.currentTimeMillis();
		}
		
		int getResult() 
		{
			return result;
		}
		
		void setResult(int result) 
		{
			this.result = result;
			this.timestamp = System.currentTimeMillis();
		}
		
		long getTimestamp() 
		{
			return timestamp;
		}
	}	
		
	/**
	 * If unlicensed, a disabled zero-line configuration is sent back and nothing is registered. An
	 * empty site name selects the global site; an unknown name leaves sit null, so the gateway is
	 * never added to the set.
	 */
	protected void handleInitGateway(int cLines, String sExtSiteName)
	{
		if (!s.getLicenseMan().isRSIP())
		{
			log.warn("RSIP Gateway attempted to connect - not licensed");
			c = new TelGateway.Configuration(false, 0);
			sendSignal(new PhoneSignal.Configuration(c));
			return;
		}
	
		log.info("Received RSIP InitGateway signal for site " + sExtSiteName + "[" + getDottedIPAddr() + "] cLines=" + cLines);
		if (sExtSiteName.equals("")) 
		{
			sit = s.getSiteMan().getGlobalSite();
		}
		else 
		{
			sit = s.getSiteMan().getSiteWithExtName(sExtSiteName);
		}
		if (sit == null)
		{
			log.info("RSIP Gateway attempted to connect with unknown site name: " + sExtSiteName + " - ignoring");
			return;
		}
	
		RSIPGatewaySet gs = rsm.getGatewaySet();
		// If a gateway connects with the same address as an existing one, close the previous one
		RSIPGateway gExisting = gs.find(getDottedIPAddr());
		// A second connection from the same dotted IP fails the older one with
		// ClientReconnectedException, which removes it from the set, before this one is added.
		if (gExisting != null)
		{
			log.info("RSIP [" + getDottedIPAddr() + "] connected again - closing previous connection");
			gExisting.handleConnectionFailed(new TelGateway.ClientReconnectedException("RSIP reconnected"));
		}
		gs.add(this);
	
		// Line i gets port iBasePort + i, so 4 lines give ports iBasePort to iBasePort + 3.
		cLicenses = cLines;
		cLinesAvailable = cLicenses;
		for (int i = 0; i < cLinesAvailable; i++)
			ls.add(new PhoneGateway.Line(this, i, iBasePort + i));
	
		c = new TelGateway.Configuration(true, cLicenses);
		sendSignal(new PhoneSignal.Configuration(c));
		updateClusterInfo();
		iReadyCode = 0;
	
		logLinesAvailable();
		s.getMailMan().sendWarning(Text.format("T.Syvario RSIP Gateway connected. Site: %1 IP: %2", sExtSiteName, getDottedIPAddr()), "RSIP" + getDottedIPAddr(), cWarningInterval);
	}

	protected void handleSetVMIClientID(String sVMIClientID)
	{
		log.info("Received RSIP SetVMIClientID signal. VMIClientID: {}", sVMIClientID);
		this.vmiclientid = sVMIClientID;
	}
	
	private void printVMIResponseResults() 
	{
		log.info("printVMIResponseResults - count: {}", mResponseResult.size());
	}
	
	/**
	 * Builds the same key as handleVMIResponseResult (message 42 and DID "100" give "42-100") and
	 * removes the entry, so each result can be read once; a second call returns rrUnknown.
	 */
	public int getVMIResponseResult(Integer iVMIMessageID, String sDID)
	{
		printVMIResponseResults();		
		String key = iVMIMessageID + "-" + sDID;
		ResponseResult rr = mResponseResult.remove(key);
		if (rr == null)
		{
			log.warn("VMI response result for (MessageID: {}, DID {}) does not exist.", iVMIMessageID, sDID);
			return rrUnknown;
		}
		else
		{
			log.info("VMI response result for (MessageID: {}, DID {}) is Result: {}, Timestamp: {}.", 
					iVMIMessageID, sDID, rr.getResult(), rr.getTimestamp());
			return rr.getResult();
		}
	}

	protected void handleVMIResponseResult(int iVMIMessageID, String sCallerID, String sDID, int iResult)
	{
		log.info("Received RSIP VMIResponseResult signal. VMIMessageID: {}, CallerID: {}, DID: {}, Result: {}", 
				iVMIMessageID, sCallerID, sDID, iResult);		
		
		String key = iVMIMessageID + "-" + sDID;
		ResponseResult rr = new ResponseResult(iResult);
		// A later result for the same key replaces the earlier one, with a fresh timestamp.
		ResponseResult previous = mResponseResult.put(key, rr);
		if (previous != null)
		{
			log.warn("Already received RSIP VMIResponseResult signal. VMIMessageID: {}, DID: {}, overwrote existing Result: {}, Timestamp: {}.", 
					iVMIMessageID, sDID, previous.getResult(), previous.getTimestamp());
		}

		printVMIResponseResults();
	}
	
	public void sendInitiateIncoming(int iVMIMessageID, String sUserID)
	{
		sendSignal(new PhoneSignal.InitiateIncoming(iVMIMessageID, sUserID));
	}
	
	public void handleIncomingCall(int iLine, int iSession, String sCallerID, String sDID)
	{
		log.info("Received IncomingCall signal. Line: {}, Session: {}, CallerID: {}, DID: {}", 
				iLine, iSession, sCallerID, sDID);		

		// The session number and phone are attached to the line before the phone state learns of
		// the incoming call.
		Line l = getLine(iLine);
		l.setSessionNo(iSession);
		log.info("handleIncomingCall - setting session to {} for line: {}", iSession, iLine);
		Phone ph = new Phone(s, l, sCallerID, sDID, null);
		l.alloc(ph);
		ph.report(null, "Incoming");
		ph.getState().handleIncomingPhone();  // Will queue the wakeup
	}
	
	public void handleErrorMessage(int iLine, int iSession, int iErrorCode, String sError)
	{
		// A negative line or a session of zero or less is left out, so the -1, -1 call from
		// handleConnectionFailed reports only address, lines in use and error.
		String sLine = (iLine >= 0) ? ("Line: " + iLine) : "";
		String sSession = (iSession > 0) ? ("Session: " + iSession) : "";
		String sMessage = new String("[" + getDottedIPAddr() + "] " + sLine + " " + sSession + " Lines in Use: " + getCountLinesInUse() + " Error Code: " + iErrorCode + " Error: " + sError);
		s.getMailMan().sendWarning(Text.format("T.Syvario RSIP Gateway Error. %1", sMessage), "RSIP" + getDottedIPAddr(), cWarningInterval);
	}
	
	// Called when connection fails or terminate called
	protected void handleConnectionFailed(IOException ioe)
	{
		log.info(this + " Connection failed: " + ioe.getMessage());
		handleErrorMessage(-1, -1, 0, "Connection failed.");
		close(); // flush pending output, stop worker threads

		if (sit == null)
			// If we couldn't associate name with a site, we didn't add it to the gateway set
			return;

		// Each phone still on a line is told of the link failure before the lines are cleared,
		// every pending dial event in ht is reported to PhoneMan as an allocation failure, and
		// last the gateway leaves the set so lookups no longer return it.
		setReadyCode(2);
		for (int i = 0; i < ls.size(); i++)
			{
			Phone ph = getLine(i).getPhone();
			if (ph != null)
				{
				// Show the line's phone that the gateway went down
				ph.report(null, "GatewayFailed");
				ph.getState().handleLinkFailed();
				}
			}
		ls.clear();

		Enumeration e = ht.elements();
		while (e.hasMoreElements())
			s.getPhoneMan().allocFailed((PhoneMan.DialEvent) e.nextElement());
		ht.clear();

		// remove ourselves
		RSIPGatewaySet gs = rsm.getGatewaySet();
		gs.remove(this);
	}	
		
	public void logLinesAvailable()
	{
		log.info("Lines available for RSIP [" + getDottedIPAddr() + "]: " + cLinesAvailable);
	}
	
	public String toString()
	{
		return "RSIP [" + getDottedIPAddr() + "]";
	}
}
