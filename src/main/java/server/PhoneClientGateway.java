/*
 * Manages one gateway connection from its InitGateway handshake to connection failure.
 * handleInitGateway binds the site, closes any earlier connection from the same address, joins
 * PhoneClientMan's gateway set, allocates licenses and creates the lines. dial keeps a DialEvent
 * in ht under its session number until handleDialResult or disconnect removes it. Lines move
 * between alloc and free, which keep cLinesAvailable counted. handleConnectionFailed undoes all of
 * this.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Connection to a phone client gateway (VCG). The badge signals of the phone clients behind it
 * travel wrapped in PhoneSignal.PhoneClient; a phone client gets an audio line by being dialled
 * (its MAC address is the dial string) and keeps it until either side hangs up.
 */
public class PhoneClientGateway extends TelGateway
{
	private static final Logger log = LoggerFactory.getLogger(PhoneClientGateway.class);
	private PhoneClientMan pcm;
	private Site sit;

	public PhoneClientGateway(Server s)
	{
		super("PhoneClientGateway", s, s.getConfig().getBasePhoneClientPortNo());
		pcm = s.getPhoneClientMan();
	}

	/**
	 * @return the site named by the gateway's InitGateway, or null before it
	 */
	public Site getSite()
	{
		return sit;
	}

	protected void handleInitGateway(int cLines, String sExtSiteName)
	{
		log.info("Received Phone Client Gateway InitGateway signal for site " + sExtSiteName + " [" + getDottedIPAddr() + "] cLines=" + cLines);
		// An empty external site name binds to the global site. An unknown name leaves sit null
		// and the gateway out of the set.
		if (sExtSiteName.equals(""))
			sit = s.getSiteMan().getGlobalSite();
		else
			sit = s.getSiteMan().getSiteWithExtName(sExtSiteName);
		if (sit == null)
		{
			log.info("Phone Client Gateway attempted to connect with unknown site name: " + sExtSiteName + " - ignoring");
			return;
		}

		PhoneClientGatewaySet gs = pcm.getGatewaySet();
		PhoneClientGateway gExisting = gs.find(getDottedIPAddr());
		if (gExisting != null)
		{
			log.info("Phone Client Gateway [" + getDottedIPAddr() + "] connected again - closing previous connection");
			// The earlier connection is closed through its own failure path, which removes it from
			// the set before this gateway is added.
			gExisting.handleConnectionFailed(new TelGateway.ClientReconnectedException("Phone Client Gateway reconnected"));
		}
		gs.add(this);

		// Every line of the gateway exists, but only the licensed number may be in use at once.
		cLicenses = pcm.allocLicenses(cLines);
		cLinesAvailable = cLicenses;
		for (int i = 0; i < cLines; i++)
			ls.add(new Line(this, i, iBasePort + i));

		c = new TelGateway.Configuration(true, cLicenses);
		sendSignal(new PhoneSignal.Configuration(c));
		updateClusterInfo();
		iReadyCode = rcInitializing;

		logLinesAvailable();
		pcm.notifyPhoneClientUpdate();
	}

	/**
	 * Dials a phone client for an audio line. The result comes back in handleDialResult.
	 */
	public void dial(PhoneClientMan.DialEvent ev)
	{
		// Session numbers are odd: cSessions 0, 1, 2 give 1, 3, 5, and cSessions is incremented
		// after it is read.
		int iSession = 1 + cSessions++ * 2;
		ev.setSession(iSession);
		ev.setGateway(this);
		// When the gateway is not ready, the event fails at once and is never stored in ht.
		if (!isReady())
			pcm.allocFailed(ev);
		else
		{
			// The key is the session as a string, the same form that handleDialResult and
			// disconnect(int) use to look it up.
			ht.put("" + iSession, ev);
			sendSignal(new PhoneSignal.Dial(ev.getDialString(), ev.isAutoAnswer(), ev.getCallerInfo(), false, iSession));
		}
	}

	/**
	 * The dial event gets the line, if any, and its result; whoever dialled takes the line.
	 */
	protected void handleDialResult(int iLine, int iSession, int iDialResult)
	{
		// Removing the entry means each result is used once; a result for an unknown or cancelled
		// session is dropped.
		PhoneClientMan.DialEvent ev = (PhoneClientMan.DialEvent) ht.remove("" + iSession);
		if (ev == null)
			return;
		// -1 means no line; any other index outside ls fails the dial.
		if (iLine != -1 && !isLineIndex(iLine))
		{
			pcm.allocFailed(ev);
			return;
		}
		ev.setDialResult(iDialResult);
		// The result is set before the check, so the event carries it even when the allocation
		// fails.
		if (iDialResult == Phone.drNoLineAvailable)
		{
			pcm.allocFailed(ev);
			return;
		}
		// With no line (-1) the event is still dispatched, carrying only the result.
		if (iLine != -1)
		{
			Line l = getLine(iLine);
			l.setSessionNo(iSession);
			ev.setLine(l);
		}
		ev.dispatch();
	}

	/**
	 * Hangs up the given line and frees it.
	 */
	public void disconnect(Line l)
	{
		sendSignal(new PhoneSignal.HangUp(l));
		// free dereferences the signal manager, so it runs only for a line that one holds.
		if (l.getSignalMan() != null)
			l.free();
	}

	/**
	 * Cancels a dial still waiting for its result.
	 */
	public void disconnect(int iSession)
	{
		ht.remove("" + iSession);
		// Line -1 asks for the hang-up by session number alone.
		sendSignal(new PhoneSignal.HangUp(-1, iSession, 0));
	}

	/**
	 * Phone clients are only called, never call in: an incoming call is refused.
	 */
	protected void handleIncomingCall(int iLine, int iSession, String sCallerID, String sDID)
	{
		log.info(this + " refused incoming call. Line: " + iLine + " Session: " + iSession + " CallerID: " + sCallerID + " DID: " + sDID);
		sendSignal(new PhoneSignal.HangUp(iLine, iSession, 0));
	}

	protected void handleErrorMessage(int iLine, int iSession, int iErrorCode, String sError)
	{
		log.warn(this + " Error. Line: " + iLine + " Session: " + iSession + " Error Code: " + iErrorCode + " Error: " + sError);
	}

	protected void handleDTMF(int iLine, int iSession, char chDTMF)
	{
		// Tones for line indices outside ls, or for lines no manager holds, are ignored.
		if (!isLineIndex(iLine))
			return;
		PhoneClientSignalMan sm = getLine(iLine).getSignalMan();
		if (sm != null)
			sm.handleDTMF(chDTMF);
	}

	/**
	 * The phone client's call has ended: the line is freed and the user's state is told.
	 */
	protected void handleHangUp(int iLine, int iSession, int iReason)
	{
		if (!isLineIndex(iLine))
			return;
		Line l = getLine(iLine);
		PhoneClientSignalMan sm = l.getSignalMan();
		if (sm == null)
			return;
		// The line is released before the manager is told, so the available count is already back
		// up when handleHangUp runs.
		l.free();
		sm.handleHangUp();
	}

	/**
	 * Decodes a relayed badge signal: the MAC address and the signal come as hex strings.
	 */
	public void handlePhoneClientSignal(String sMACAddr, String sIPAddr, String sHexSignal)
	{
		try
		{
			// Only NumberFormatException is caught here, and the warning logs the raw MAC string.
			handlePhoneClientSignal(MACAddr.fromHexString(sMACAddr), sIPAddr, Util.hexToByteArray(sHexSignal));
		}
		catch (NumberFormatException e)
		{
			log.warn("Received corrupt phone client signal from " + sMACAddr + " [" + sIPAddr + "] via " + this);
		}
	}

	/**
	 * The badge signal of a phone client is handled as a badge's, with this gateway as the address
	 * it came from and sIPAddr as the phone client's own address.
	 */
	public void handlePhoneClientSignal(MACAddr ma, String sIPAddr, byte[] baSignal)
	{
		try
		{
			ProtocolDataInputStream is = new ProtocolDataInputStream(new ByteArrayInputStream(baSignal));
			// The parsed signal is cast to BadgeSignal and passed on only when it is not null.
			BadgeSignal si = (BadgeSignal) BadgeSignal.read(is, getIPAddr(), sIPAddr);
			if (si != null)
				ClientSignalMan.receiveSignal(si);
		}
		catch (IOException ioe)
		{
			log.warn("Received corrupt phone client signal from " + ma + " [" + sIPAddr + "] via " + this + ": " + ioe.getMessage());
		}
	}

	protected void handleConnectionFailed(IOException ioe)
	{
		log.info(this + " Connection failed: " + ioe.getMessage());
		// The connection is closed first, so it is shut even when the gateway never joined the
		// set.
		close();
		PhoneClientGatewaySet gs = pcm.getGatewaySet();
		// A gateway that never joined the set, or already left it, has nothing more to undo.
		if (!gs.contains(this))
			return;
		gs.remove(this);

		setReadyCode(rcError);
		for (int i = 0; i < ls.size(); i++)
		{
			Line l = getLine(i);
			PhoneClientSignalMan sm = l.getSignalMan();
			if (sm != null)
			{
				// Each held line is freed before its manager hears linkFailed, in the same order
				// as handleHangUp.
				l.free();
				sm.linkFailed();
			}
		}
		// With ls emptied, isLineIndex rejects every later line signal for this gateway.
		ls.clear();

		// Every dial still waiting for a result fails, so no caller is left waiting on this
		// connection.
		Enumeration e = ht.elements();
		while (e.hasMoreElements())
			pcm.allocFailed((PhoneClientMan.DialEvent) e.nextElement());
		ht.clear();

		// The licenses go back to pcm, and both counts drop to zero.
		pcm.freeLicenses(cLicenses);
		cLicenses = cLinesAvailable = 0;
		pcm.notifyPhoneClientUpdate();
	}

	public Line getLine(int iLine)
	{
		return (Line) ls.elementAt(iLine);
	}

	private boolean isLineIndex(int iLine)
	{
		return iLine >= 0 && iLine < ls.size();
	}

	protected void logLinesAvailable()
	{
		log.info("Lines available for Phone Client Gateway [" + getDottedIPAddr() + "]: " + cLinesAvailable);
	}

	public String toString()
	{
		return "Phone Client Gateway [" + getDottedIPAddr() + "]";
	}

	/**
	 * An audio line to a phone client, held by that client's signal manager while in use.
	 */
	public class Line extends TelGateway.TelLine
	{
		private PhoneClientSignalMan sm;

		public Line(PhoneClientGateway g, int iLine, int iPort)
		{
			super(g, iLine, iPort);
		}

		public PhoneClientGateway getGateway()
		{
			return (PhoneClientGateway) g;
		}

		public PhoneClientSignalMan getSignalMan()
		{
			return sm;
		}

		/**
		 * alloc links the manager to the line and lowers the outer gateway's cLinesAvailable, and
		 * free reverses both. Each alloc must be matched by exactly one free, or the count drifts.
		 */
		public void alloc(PhoneClientSignalMan sm)
		{
			sm.setLine(this);
			this.sm = sm;
			cLinesAvailable--;
			logLinesAvailable();
		}

		public void free()
		{
			// Requires a holder, because sm is null on a line that was never allocated.
			sm.setLine(null);
			sm = null;
			cLinesAvailable++;
			logLinesAvailable();
		}
	}
}
