/*
 * Routes a phone client's badge signals and its call audio. Signals reach send, which writes them
 * out as hex and hands them to the phone client manager for the gateway at the signal's address.
 * sendSignal first copies audio starts and address changes onto the held line. An audio port is
 * requested by allocAudioPort, whose dial event comes back to handleDialed. The field l then holds
 * the line until endCall hangs it up, and hang-ups and DTMF digits from the line go straight to
 * the user's current state.
 */
package server;

import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.call.manager.state.CMState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Signal manager of a phone client. Its badge signals travel through the phone client gateway
 * that the client is connected through (the user's IP address), and its audio goes over a line of
 * that gateway, which is dialled when a state needs an audio port and held until the call ends.
 */
public class PhoneClientSignalMan extends ClientSignalMan
{
	private static final Logger log = LoggerFactory.getLogger(PhoneClientSignalMan.class);
	/**
	 * The line carrying the client's audio; null when no line is held, which every reader checks
	 * first.
	 */
	private PhoneClientGateway.Line l;

	public PhoneClientSignalMan(User u)
	{
		super(u);
	}

	public boolean isPhoneClient()
	{
		return true;
	}

	/**
	 * The port of the held line; 0 while the client has no line.
	 */
	public int getPortNo()
	{
		return l == null ? 0 : l.getPortNo();
	}

	public int getLineNo()
	{
		return l == null ? 0 : l.getLineNo();
	}

	void setLine(PhoneClientGateway.Line l)
	{
		this.l = l;
	}

	/**
	 * Audio starts and address changes also go to the held line's gateway, which carries the
	 * audio.
	 */
	public void sendSignal(BadgeSignal si)
	{
		if (l != null)
		{
			// Without a held line these signals go only through the normal send path below; with
			// one they go both to the line and through that path.
			if (si instanceof BadgeSignal.StartAudio)
				s.getPhoneClientMan().startAudio(l, ((BadgeSignal.StartAudio) si).getAudioSettings());
			else if (si instanceof BadgeSignal.ChangeIPAddr)
				s.getPhoneClientMan().changeIPAddr(l, ((BadgeSignal.ChangeIPAddr) si).getOldIPAddr(),
					((BadgeSignal.ChangeIPAddr) si).getNewIPAddr());
		}
		super.sendSignal(si);
	}

	/**
	 * The signal goes as hex to the gateway at the signal's address, for the client with the
	 * signal's MAC address and the user's phone client address.
	 */
	protected void send(BadgeSignal si)
	{
		InetAddress ina = si.getInetAddr();
		if (ina == null)
		{
			log.info("Attempted to send signal to phone client with no gateway address: {}", si);
			return;
		}
		try
		{
			// The signal is first written in its binary protocol form into memory, then those
			// bytes become a hex string for the gateway message.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			si.write(new ProtocolDataOutputStream(bos));
			s.getPhoneClientMan().sendPhoneClientSignal(new PhoneSignal.PhoneClient(0, 0, si.getMACAddr().toHexString(),
				u.getBadgeMan().getDottedPhoneClientIPAddr(), Util.byteArrayToHex(bos.toByteArray())), ina.getHostAddress());
		}
		catch (IOException ioe)
		{
			// An IOException can only come from writing the signal; it is passed to Debug.fail
			// instead of being thrown.
			Debug.fail(ioe);
		}
	}

	/**
	 * Dials the client for an audio line; cs is told through handleAudioPortAllocated whether it
	 * got one.
	 */
	public void allocAudioPort(CMState cs, boolean bAutoAnswer)
	{
		s.getPhoneClientMan().dial(new AudioPortDialEvent(cs, bAutoAnswer));
	}

	/**
	 * The line is kept only when the client answered and the requesting state is still alive;
	 * otherwise it is hung up at once.
	 */
	private void handleDialed(AudioPortDialEvent ev)
	{
		PhoneClientGateway.Line lDialed = ev.getLine();
		// Any dial result other than drHuman, or a missing line, counts as a refusal.
		boolean bAccepted = lDialed != null && ev.getDialResult() == Phone.drHuman;
		if (ev.cs.isDead() || !bAccepted)
		{
			// A dialled line is hung up even when the state has died, so no line stays open with
			// nobody to use it.
			if (lDialed != null)
				s.getPhoneClientMan().disconnect(lDialed);
			// A dead state is not told the outcome, since it no longer handles results.
			if (!ev.cs.isDead())
				ev.cs.handleAudioPortAllocated(false);
			return;
		}
		// Any line held from an earlier call is hung up before the new one is taken, so the client
		// never holds two.
		endCall();
		lDialed.alloc(this);
		ev.cs.handleAudioPortAllocated(true);
	}

	/**
	 * Hangs up the client's line, if it holds one.
	 */
	public void endCall()
	{
		if (l != null)
		{
			s.getPhoneClientMan().disconnect(l);
			// Clearing l makes the port and line numbers read 0 and lets a second endCall do
			// nothing.
			l = null;
		}
	}

	public void sendEndCall()
	{
		endCall();
	}

	/**
	 * The client hung up its line.
	 */
	void handleHangUp()
	{
		u.getState().handleHangUp();
	}

	void handleDTMF(char chDTMF)
	{
		u.getState().handleDTMF(chDTMF);
	}

	private class AudioPortDialEvent extends PhoneClientMan.DialEvent
	{
		private CMState cs;

		public AudioPortDialEvent(CMState cs, boolean bAutoAnswer)
		{
			// The dial targets the user's IP and MAC addresses and carries the user's caller info.
			super(u.getDottedIPAddr(), u.getMACAddr(), bAutoAnswer, u.getCallerInfo());
			this.cs = cs;
		}

		public void dispatch()
		{
			// Runs when the dial finishes, handing the result back to the manager that asked for
			// it.
			handleDialed(this);
		}

		public String toString()
		{
			return "Phone client audio port dial: " + u;
		}
	}
}
