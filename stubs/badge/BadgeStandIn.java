// Stand-in for a wearable badge (a device, not in this repo): a small
// UDP client speaking the badge side of server.BadgeSignal on the signal port (IPSignalPortNo, 5002).
package badge;

import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.BadgeMan;
import server.BadgeSignal;
import server.MACAddr;

/**
 * One badge: pings to register its MAC address, touches, acks every server signal and records each
 * one as a line ("Name alee Ann Lee", "StartAudio 192.0.2.2:40000", ...). When StartAudio names the
 * audio peer (a speech port), the utterances queued with say() go to it as datagrams, each the
 * recogniser's interpretation "slot=value;slot=value". The server sends to the badge's address on
 * the signal port, so the badge binds a loopback address of its own (e.g. 127.0.0.2).
 */
public class BadgeStandIn implements Runnable
{
	private static final int cRetries = 5;
	private static final long cAckMillis = 1000;

	private DatagramSocket ds;
	private InetSocketAddress isaServer;
	private MACAddr ma;
	private int iLastSerialTx;
	private Set<Integer> setAcked = new HashSet<Integer>();
	private String sUserName = "";
	private String sFullName = "";
	private int iOptions;
	private MACAddr maAP = MACAddr.maNull;
	private InetSocketAddress isaPeer;
	private Vector<String> ssUtterances = new Vector<String>();
	private LinkedBlockingQueue<String> qReceived = new LinkedBlockingQueue<String>();

	public BadgeStandIn(String sBadgeAddr, String sServerAddr, int iPort, MACAddr ma) throws IOException
	{
		this.ma = ma;
		ds = new DatagramSocket(new InetSocketAddress(sBadgeAddr, iPort));
		isaServer = new InetSocketAddress(sServerAddr, iPort);
		Thread t = new Thread(this, "BadgeStandIn " + ma);
		t.setDaemon(true);
		t.start();
	}

	/** Pings in the given BadgeMan.us* state; the first ping of a badge is BadgeMan.usFirstPing. */
	public void ping(int iBadgeState) throws IOException
	{
		ping(iBadgeState, maAP);
	}

	/** Pings as associated with the access point maAP (its BSSID), which later pings keep. */
	public void ping(int iBadgeState, MACAddr maAP) throws IOException
	{
		this.maAP = maAP;
		send(BadgeSignal.siPing, s ->
		{
			s.writeShort(iBadgeState);
			s.writeInt(iOptions);
			s.writeBoolean(false);		// DND
			maAP.write(s);				// AP
			s.writeBoolean(false);		// in charger
			s.writeUTF(sUserName);
			s.writeUTF(sFullName);
			s.write(new byte[20]);		// message status
			s.writeInt(0);				// server names hash
			s.writeInt(0);				// first pings
			s.writeInt(0);				// label hash
		});
	}

	/** Touches with a CMState.tc* code (tcCallPress = 0 starts a voice dialog). */
	public void touch(int iTouchCode) throws IOException
	{
		send(BadgeSignal.siTouch, s -> s.writeShort(iTouchCode));
	}

	/** Speaks sText to the audio peer now, or at the next StartAudio when there is none yet. */
	public synchronized void say(String sText) throws IOException
	{
		if (isaPeer == null)
			ssUtterances.add(sText);
		else
			sendUtterance(sText);
	}

	private void sendUtterance(String sText) throws IOException
	{
		byte[] by = sText.getBytes(StandardCharsets.UTF_8);
		ds.send(new DatagramPacket(by, by.length, isaPeer));
		System.out.println("Badge " + ma + " said \"" + sText + "\" to " + isaPeer);
	}

	/** The next received line that starts with sPrefix, or null after cMillis. */
	public String waitFor(String sPrefix, long cMillis) throws InterruptedException
	{
		long tEnd = System.currentTimeMillis() + cMillis;
		for (String s; (s = qReceived.poll(tEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			if (s.startsWith(sPrefix))
				return s;
		}
		return null;
	}

	public void close()
	{
		ds.close();
	}

	private interface Body
	{
		void write(ProtocolDataOutputStream s) throws IOException;
	}

	/** The signal's header written by BadgeSignal (version 1: never a mismatch), then its body. */
	private static byte[] getBytes(int iCode, int iSerialNo, MACAddr ma, Body b) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ProtocolDataOutputStream s = new ProtocolDataOutputStream(bos);
		new BadgeSignal(iCode, iSerialNo, ma, null, 1) {}.write(s);
		b.write(s);
		return bos.toByteArray();
	}

	/** Writes the signal and waits for its ack, resending as a badge does. */
	private void send(int iCode, Body b) throws IOException
	{
		int iSerialNo = ++iLastSerialTx;
		byte[] by = getBytes(iCode, iSerialNo, ma, b);
		synchronized (setAcked)
		{
			for (int i = 0; i < cRetries && !setAcked.contains(iSerialNo); i++)
			{
				ds.send(new DatagramPacket(by, by.length, isaServer));
				try
				{
					setAcked.wait(cAckMillis);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
			}
			if (!setAcked.contains(iSerialNo))
				throw new IOException("No ack for " + BadgeSignal.sNames[iCode] + " [" + iSerialNo + "]");
		}
	}

	/** Receives, acks and records server signals until closed. */
	public void run()
	{
		byte[] by = new byte[1500];
		while (!ds.isClosed())
		{
			try
			{
				DatagramPacket dp = new DatagramPacket(by, by.length);
				ds.receive(dp);
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(by, 0, dp.getLength()));
				if (is.readInt() != server.Signal.iSignalSignature)
					continue;
				int iCode = is.readShort();
				is.readInt();		// version
				int iSerialNo = is.readInt();
				MACAddr.read(is);
				if (iCode == BadgeSignal.siAck)
				{
					synchronized (setAcked)
					{
						setAcked.add(iSerialNo);
						setAcked.notifyAll();
					}
					continue;
				}
				byte[] byAck = getBytes(BadgeSignal.siAck, iSerialNo, ma, s -> {});	// an Ack has no body
				ds.send(new DatagramPacket(byAck, byAck.length, isaServer));
				String sLine = BadgeSignal.sNames[iCode] + read(iCode, is, dp.getLength() - 20);
				System.out.println("Badge " + ma + " received [" + iSerialNo + "] " + sLine);
				qReceived.add(sLine);
			}
			catch (Exception e)
			{
				if (!ds.isClosed())
					System.out.println("Badge " + ma + " receive failed: " + e);
			}
		}
	}

	/** The body as text, as far as the badge keeps it; StartAudio sets the audio peer. */
	private synchronized String read(int iCode, DataInputStream is, int cbBody) throws IOException
	{
		switch (iCode)
		{
			case BadgeSignal.siName:
				sUserName = is.readUTF();
				sFullName = is.readUTF();
				return " " + sUserName + " " + sFullName;
			case BadgeSignal.siOptions:
				iOptions = is.readInt();
				return " " + iOptions;
			case BadgeSignal.siAPName:
			case BadgeSignal.siCallerName:
			case BadgeSignal.siPlayPrompt:
			case BadgeSignal.siHint:
			case BadgeSignal.siLabel:
				return " " + is.readUTF();
			case BadgeSignal.siStartAudio:
				is.readShort();		// mode
				is.readShort();		// vocoder
				int cOthers = is.readShort();
				if (cOthers == 0)
					return "";
				// 4 address bytes each in the IPv4 form, 16 in the IPv6 form (6 + 18n + 3 bytes).
				// The first is the peer; the line names them all.
				String sPeers = "";
				for (int i = 0; i < cOthers; i++)
				{
					byte[] byAddr = new byte[cbBody >= 6 + 18 * cOthers + 3 ? 16 : 4];
					is.readFully(byAddr);
					InetSocketAddress isa = new InetSocketAddress(InetAddress.getByAddress(byAddr), is.readUnsignedShort());
					if (i == 0)
						isaPeer = isa;
					sPeers += " " + isa.getAddress().getHostAddress() + ":" + isa.getPort();
				}
				for (String s : ssUtterances)
					sendUtterance(s);
				ssUtterances.clear();
				return sPeers;
			case BadgeSignal.siHold:
				return " " + is.readBoolean();
			case BadgeSignal.siEndCall:
				isaPeer = null;
				return "";
			default:
				return "";
		}
	}

	/**
	 * Usage: BadgeStandIn badgeAddr serverAddr macHex [utterance ...]. Registers the badge, touches
	 * it, speaks the utterances at StartAudio and prints what it receives for a minute.
	 */
	public static void main(String[] as) throws Exception
	{
		BadgeStandIn b = new BadgeStandIn(as[0], as[1], 5002, MACAddr.fromHexString(as[2]));
		b.ping(BadgeMan.usFirstPing);
		for (int i = 3; i < as.length; i++)
			b.say(as[i]);
		b.touch(0);
		Thread.sleep(60000);
		b.close();
	}
}
