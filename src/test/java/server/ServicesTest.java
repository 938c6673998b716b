/*
 * Starts one licensed server process for the whole class from a fresh run folder, then drives each
 * of its listeners over loopback the way a peer would. Wire messages are written by hand with
 * ProtocolDataOutputStream and the replies are read back field by field. The static run folder,
 * process and SMTP port are shared by every test, and each instance gets its own ErrorInfo. Every
 * peer binds its own 127.0.0.x source address, so the server sees each gateway or badge as a
 * separate device. Admin work goes through a fresh session from login, which each test disconnects
 * when it is done.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import badge.BadgeStandIn;

import com.syvario.voice.server.call.manager.state.CMState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import util.Util;

/**
 * The licensed server's other services, each met from the outside as its peer meets it: the badge
 * firmware updater on UDP, a telephony gateway on TCP, the alert mail a connecting gateway sends
 * (through a GreenMail SMTP server on loopback, at the port the run folder's MailProps setting
 * names), the backup scheduler, an RSIP gateway on TCP, a VMI client on TCP and TLS, the TCP
 * audio relay, a phone client behind its gateway, a contact call placed when the user calls in,
 * the disk-space and licence-expiry warnings in the report log, and the auto logout of an idle
 * badge.
 */
public class ServicesTest
{
	/**
	 * Run folder made in startServer. getReportLogs also downloads into it, and its path appears
	 * in the expected disk-space warning.
	 */
	private static File fDrive;
	/**
	 * Server process. It is destroyed and waited for once all tests have run.
	 */
	private static Process p;
	/**
	 * Mail port registered in the run folder before the start. The GreenMail server in the alert
	 * test binds this same port, so the server's alert mail reaches it.
	 */
	private static int iSMTPPort;
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh ErrorInfo. Its message is the
	 * text shown when an admin call returns false or null.
	 */
	private ErrorInfo ei = new ErrorInfo();

	/**
	 * Both files are appended to (the final true) before startLicensed, so the lines
	 * makeLicensedRunFolder wrote are kept and the extra settings are already there when the
	 * process starts.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		fDrive = LicensedStartTest.makeLicensedRunFolder("start-services");
		iSMTPPort = LicensedStartTest.addMailPort(fDrive, "smtp");		// for the test's mail server
		// Three days ahead is the number the licence-expiry test expects in its "expires in 3
		// day(s)" alert.
		FileUtils.writeStringToFile(new File(fDrive, "syvario/license/test.properties"), "RSIP=1\nVMI=2\nExpiration="
			+ LocalDate.now().plusDays(3) + "\n", "UTF-8", true);		// RSIP gateways and two VMI clients licensed; it ends within the warning days
		// The threshold value reappears verbatim in the disk-space test's expected "below
		// 2000000000 MB" text.
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/properties.txt"), "IPVMISecureEnable=true\nSysTCPAudioProvider=true\n"
			+ "SysFreeDiskSpaceWarningThreshold=2000000000\n", "UTF-8", true);		// TLS VMI; the TCP audio relay; more free disk than any has: the checker warns
		p = LicensedStartTest.startLicensed(fDrive, new StringBuffer());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// destroy only signals the process; waitFor blocks until it has ended, so its ports are
		// released before the test JVM moves on.
		p.destroy();
		p.waitFor();
	}

	private ConsoleStream login()
	{
		// Each call opens a new session; the caller must disconnect it.
		return LicensedStartTest.openAdminSession(ei, null);
	}

	/**
	 * The request is signature, code 1 and sequence 77. The reply echoes all three, then describes
	 * the firmware image and the server version.
	 */
	@Test(timeout = 30000)
	public void updaterAnswersABadgeWithItsFirmwareVersions() throws Exception
	{
		// The updater answers on its own port at the asking address, so the badge binds an address of its own.
		try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress("127.0.0.3", 5400)))
		{
			// A missing reply fails as a SocketTimeoutException after 10 s, well inside the 30 s
			// test limit.
			ds.setSoTimeout(10000);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(bos);
			os.writeInt(Signal.iSignalSignature);
			os.writeShort(1);		// UpdateSignal.siFirmwareVersions
			os.writeInt(77);		// sequence number
			os.flush();
			ds.send(new DatagramPacket(bos.toByteArray(), bos.size(), new InetSocketAddress("127.0.0.1", 5400)));
			// receive cuts any datagram longer than 464 bytes down to the buffer size.
			DatagramPacket dp = new DatagramPacket(new byte[464], 464);
			ds.receive(dp);
			// Only getLength bytes are parsed, not the whole 464-byte buffer.
			ProtocolDataInputStream is = new ProtocolDataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
			assertEquals(Signal.iSignalSignature, is.readInt());
			assertEquals(1, is.readShort());
			assertEquals(77, is.readInt());
			assertEquals(0, is.readShort());		// the one firmware image of the run folder, b.fci
			assertEquals(0, is.readInt());			// flash offset
			// The word count is read to step past it but is not checked.
			is.readInt();							// words
			assertEquals(1, is.readShort());		// version 0.1
			assertEquals(-1, is.readShort());
			// Java evaluates the four readShort calls left to right, so they pair with major,
			// minor, revision and build in that order.
			assertEquals(Version.getMajor() + "." + Version.getMinor() + "." + Version.getRevision() + "." + Version.getBuild(),
				is.readShort() + "." + is.readShort() + "." + is.readShort() + "." + is.readShort());
			assertEquals(-1, is.readShort());
		}
	}

	/**
	 * Connects as a gateway of the global site with 4 lines to iPort from sLocalAddr and reads the Configuration it
	 * is sent: whether enabled, its lines and its lines allowed.
	 */
	static Socket connectGateway(int iPort, String sLocalAddr, boolean[] abEnabled, int[] acLines, int[] acLinesAllowed)
		throws Exception
	{
		// Local port 0 lets the system pick one. The chosen source address is what the server
		// reports as the gateway's IP, which the listing and mail tests look for.
		Socket so = new Socket("127.0.0.1", iPort, InetAddress.getByName(sLocalAddr), 0);
		// Every read below fails after 10 s rather than hanging until the test timeout.
		so.setSoTimeout(10000);
		ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
		os.writeInt(Signal.iSignalSignature);
		os.writeShort(PhoneSignal.siInitGateway);
		os.writeInt(4);		// the gateway's capacity
		os.writeInt(0);
		os.writeUTF("");	// the global site
		os.flush();
		ProtocolDataInputStream is = new ProtocolDataInputStream(so.getInputStream());
		// The reply must be a Configuration with zero line and session.
		assertEquals(Signal.iSignalSignature, is.readInt());
		assertEquals(PhoneSignal.siConfiguration, is.readShort());
		assertEquals(0, is.readInt());
		assertEquals(0, is.readInt());
		abEnabled[0] = is.readBoolean();
		acLines[0] = is.readInt();
		// Fields that are not returned are still read, in order, so the stream stays aligned up to
		// the lines-allowed field and the call signalling address.
		is.readInt();			// interface
		is.readInt();			// protocol
		is.readInt();			// ISDN protocol
		is.readUTF();			// calling party number
		is.readInt();			// framing
		is.readInt();			// line code
		acLinesAllowed[0] = is.readInt();
		is.readUTF();			// call signalling address
		// The socket is handed back still open. The caller closes it, and the one-element arrays
		// carry the parsed values out.
		return so;
	}

	@Test(timeout = 30000)
	public void telephonyGatewayIsConfiguredAndListed() throws Exception
	{
		int[] acLinesAllowed = new int[1];
		try (Socket so = connectGateway(5001, "127.0.0.4", new boolean[1], new int[1], acLinesAllowed))
		{
			// Ready is sent on the same connection, with line and session zero.
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
			os.writeInt(Signal.iSignalSignature);
			os.writeShort(PhoneSignal.siReady);
			os.writeInt(0);
			os.writeInt(0);
			os.flush();
			// The session is opened only after Ready has been sent.
			ConsoleStream cs = login();
			TelStatus ts = null;
			for (int i = 0; i < 50 && (ts == null || !ts.sReadyStatus.endsWith("Ready")); i++, Thread.sleep(100))
			{
				TelStatusSet tss = cs.getTelStatusSet(ei);
				assertNotNull(ei.getErrorMessage(), tss);
				ts = null;
				for (int j = 0; j < tss.size(); j++)
					if (tss.elementAt(j).sIPAddr.equals("127.0.0.4"))
						ts = tss.elementAt(j);
			}
			assertNotNull(ts);
			// The gateway announced the empty site name in connectGateway, which the server lists
			// as the global site.
			assertEquals(SiteMan.getGlobal(), ts.sSiteName);
			// The licence count shown in the listing must equal the lines-allowed value sent in
			// the gateway's Configuration.
			assertEquals(acLinesAllowed[0], ts.cLicenses);
			assertTrue(ts.sReadyStatus, ts.sReadyStatus.endsWith("Ready"));		// T.Ready
			cs.disconnect();
		}
	}

	@Test(timeout = 30000)
	public void alertMailTellsTheDefaultRecipientOfAConnectedGateway() throws Exception
	{
		GreenMail gm = new GreenMail(new ServerSetup(iSMTPPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		gm.start();
		try
		{
			ConsoleStream cs = login();
			SystemInfo siBase = cs.getSystemInfo(ei);
			// updateSystemInfo is given both the edited copy and the base it was copied from.
			SystemInfo siNew = siBase.copy();
			siNew.mi.sHost = "";		// no mailbox to poll: its password would have to be decrypted
			siNew.mi.sSMTPHost = "127.0.0.1";
			siNew.mi.bSMTPAuthentication = false;
			siNew.mi.sUserName = "syvario";
			siNew.mi.sDomainName = "example.org";
			siNew.mi.sDefaultRecipient = "admin@example.org";
			assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
			cs.disconnect();
			// Connecting a gateway is what triggers the alert; the socket is closed as soon as its
			// Configuration has been read.
			connectGateway(5001, "127.0.0.5", new boolean[1], new int[1], new int[1]).close();
			// Waits up to 10 s for exactly one message.
			assertTrue(gm.waitForIncomingEmail(10000, 1));
			MimeMessage m = gm.getReceivedMessages()[0];
			assertEquals("admin@example.org", m.getAllRecipients()[0].toString());
			String sBody = GreenMailUtil.getBody(m);
			assertTrue(sBody, sBody.contains("Telephony Server connected") && sBody.contains("IP: 127.0.0.5"));
			assertTrue(sBody, sBody.contains("Alert sent to: admin@example.org"));
		}
		finally
		{
			// Stopped in finally, so the SMTP port is released even when an assertion fails.
			gm.stop();
		}
	}

	@Test(timeout = 30000)
	public void scheduledBackupWritesAZip() throws Exception
	{
		ConsoleStream cs = login();
		// Expects no backup to exist yet in the fresh run folder.
		assertEquals(0, cs.getBackupFileNames(ei).size());
		Calendar c = Calendar.getInstance();
		long msDay = 86400000;
		SystemInfo siBase = cs.getSystemInfo(ei);
		SystemInfo siNew = siBase.copy();
		siNew.bi.bEnabled = true;
		siNew.bi.cFrequency = 1;
		siNew.bi.cMaxFiles = 5;
		// UTC milliseconds plus zone and DST offsets give local epoch time. Taking that modulo a
		// day gives milliseconds since local midnight, and 3000 more schedules the backup 3 s
		// ahead. For example, at local 23:59:58.000 this is (86398000 + 3000) % 86400000 = 1000,
		// which is 00:00:01.
		siNew.bi.iTime = (System.currentTimeMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET) + 3000) % msDay;		// local time of day, 3 s on
		assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
		StringSet ss = new StringSet();
		// Polls up to 75 times at 200 ms (about 15 s) until at least one backup name is listed.
		for (int i = 0; i < 75 && ss.size() == 0; i++, Thread.sleep(200))
			ss = cs.getBackupFileNames(ei);
		// Exactly one file is expected, and it must be a zip.
		assertTrue(ss.toString(), ss.size() == 1 && ss.elementAt(0).endsWith(".zip"));
		cs.disconnect();
	}

	@Test(timeout = 30000)
	public void rsipGatewayIsGivenItsLines() throws Exception
	{
		boolean[] abEnabled = new boolean[1];
		int[] acLines = new int[1];
		int[] acLinesAllowed = new int[1];
		// Port 5003 takes RSIP gateways, which startServer licensed with RSIP=1. The socket is
		// closed as soon as the Configuration has been read.
		connectGateway(5003, "127.0.0.6", abEnabled, acLines, acLinesAllowed).close();
		assertTrue(abEnabled[0]);		// licensed
		assertEquals(4, acLines[0]);	// all it has
		assertEquals(4, acLinesAllowed[0]);
	}

	/** Sends a VMI client's ClientID signal and returns the result code of the gateway's ack. */
	private static int sendVMIClientID(Socket so) throws Exception
	{
		// A missing ack fails after 10 s instead of at the test timeout.
		so.setSoTimeout(10000);
		ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
		os.writeInt(Signal.iSignalSignature);
		os.writeShort(2);		// ClientID
		os.writeInt(0);			// a control signal of the gateway
		// The client name is built from the remote port, so the plain and TLS clients identify
		// themselves as "desk-5005" and "desk-5007".
		os.writeUTF("desk-" + so.getPort());
		os.writeUTF("1.0");
		os.flush();
		ProtocolDataInputStream is = new ProtocolDataInputStream(so.getInputStream());
		assertEquals(Signal.iSignalSignature, is.readInt());
		// The reply must be an Ack (code 0) with a zero int; the int after it is the result code
		// returned.
		assertEquals(0, is.readShort());		// Ack
		assertEquals(0, is.readInt());
		return is.readInt();
	}

	@Test(timeout = 30000)
	public void vmiClientIsAcceptedOnTCPAndTLS() throws Exception
	{
		// Port 5005 is the plain TCP VMI listener, enabled together with TLS by the properties
		// written in startServer.
		try (Socket so = new Socket("127.0.0.1", 5005))
		{
			assertEquals(VMIMan.rcAccepted, sendVMIClientID(so));
		}
		// The truststore is the keystore bundled on the test classpath, opened with the password
		// PKCrypto supplies.
		KeyStore ks = KeyStore.getInstance("JKS");		// the client trusts the server's own key
		try (InputStream is = getClass().getResourceAsStream("/resources/.keystore"))
		{
			ks.load(is, PKCrypto.getKSPassword().toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext sslc = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate, and null selects the
		// default SecureRandom.
		sslc.init(null, tmf.getTrustManagers(), null);
		Socket soTLS = null;
		// Retries every 100 ms while the connection is refused and rethrows on the 51st refusal
		// (about 5 s). Any other exception ends the test at once.
		for (int i = 0; soTLS == null; i++, Thread.sleep(100))		// the TLS listener binds in its thread, once it has the keystore
			try
			{
				soTLS = sslc.getSocketFactory().createSocket("127.0.0.1", 5007);
			}
			catch (ConnectException e)
			{
				if (i == 50)
					throw e;
			}
		try (Socket so = soTLS)
		{
			// The TLS handshake runs on the first write inside sendVMIClientID, so a handshake
			// failure surfaces there.
			assertEquals(VMIMan.rcAccepted, sendVMIClientID(so));
		}
	}

	/**
	 * The TCP audio relay: a B2000 badge, whose audio may come over TCP, touches and connects to port
	 * 5100 from its own address; the 172-byte frame it sends there reaches its speech port as a
	 * datagram, so the name it holds logs the badge in.
	 */
	@Test(timeout = 30000)
	public void tcpAudioRelayCarriesABadgesSpeech() throws Exception
	{
		ConsoleStream cs = login();
		String sName = LicensedStartTest.createUser(cs, ei, "eijo", "Eli", "Ijo");
		BadgeStandIn b = new BadgeStandIn("127.0.0.140", "127.0.0.1", 5002, MACAddr.fromHexString("0009ef05008c"));
		try
		{
			b.ping(BadgeMan.usFirstPing);
			// The call press brings up the voice login dialog, which sends StartAudio.
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("StartAudio", 20000));		// the login dialog has the badge's speech port
			// The TCP connection is bound to the badge's own address; that is how the relay ties
			// it to this badge.
			try (Socket so = new Socket("127.0.0.1", 5100, InetAddress.getByName("127.0.0.140"), 0))
			{
				// Arrays.copyOf pads the text with zero bytes to exactly 172, and it would also
				// truncate a longer text.
				so.getOutputStream().write(Arrays.copyOf(("snName1=" + sName).getBytes(StandardCharsets.UTF_8), 172));
				assertEquals("Name " + sName + " Eli Ijo", b.waitFor("Name", 20000));
			}
		}
		finally
		{
			// Closed in finally, so a failed wait does not leave the badge or the session open.
			b.close();
			cs.disconnect();
		}
	}

	/**
	 * A phone client gateway on 5006 gets its Configuration; a phone client behind it pings through
	 * it (a PhoneClient signal carrying the badge signal in hex) and is acked, and once an admin logs a
	 * user in on the client's MAC address the client, acking each signal, gets the user's Name.
	 */
	@Test(timeout = 30000)
	public void phoneClientPingsAndLogsInThroughItsGateway() throws Exception
	{
		boolean[] abEnabled = new boolean[1];
		int[] acLinesAllowed = new int[1];
		// This MAC is used only as the phone client's identity.
		MACAddr ma = MACAddr.fromHexString("0000000000a3");		// no badge: a phone client
		ConsoleStream cs = login();
		String sUser = LicensedStartTest.createUser(cs, ei, "plund", "Pia", "Lund");
		// Port 5006 takes phone client gateways.
		try (Socket so = connectGateway(5006, "127.0.0.162", abEnabled, new int[1], acLinesAllowed))
		{
			assertTrue(abEnabled[0]);
			assertEquals(4, acLinesAllowed[0]);
			// The ping body is built once. It travels only with the first signal, because abBody
			// is emptied after each reply.
			ByteArrayOutputStream bosPing = new ByteArrayOutputStream();
			ProtocolDataOutputStream osPing = new ProtocolDataOutputStream(bosPing);
			osPing.writeShort(BadgeMan.usFirstPing);
			osPing.writeInt(0);				// options
			osPing.writeBoolean(false);		// DND
			MACAddr.maNull.write(osPing);	// AP
			osPing.writeBoolean(false);		// in charger
			osPing.writeUTF("");			// user name
			osPing.writeUTF("");			// full name
			osPing.write(new byte[20]);		// message status
			osPing.writeInt(0);				// server names hash
			osPing.writeInt(0);				// first pings; a phone client sends no label hash
			osPing.flush();
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
			ProtocolDataInputStream is = new ProtocolDataInputStream(so.getInputStream());
			// Loop state: iCode is the badge signal to send next (the ping first, then Acks, with
			// 0 meaning send nothing), and iSerialNo is the serial to send it with.
			int iCode = BadgeSignal.siPing;
			int iSerialNo = 1;
			byte[] abBody = bosPing.toByteArray();
			String sSignals = "";
			// Runs until a Name has been seen. Every pass reads one gateway signal, so a server
			// that never sends Name ends the test at the 30 s timeout.
			while (!sSignals.contains(" Name"))
			{
				if (iCode != 0)		// the ping, then an Ack of each server signal
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ProtocolDataOutputStream osBadge = new ProtocolDataOutputStream(bos);
					// The anonymous subclass lets the BadgeSignal header be written directly; the
					// body bytes follow it.
					new BadgeSignal(iCode, iSerialNo, ma, null, 1) {}.write(osBadge);
					osBadge.write(abBody);
					osBadge.flush();
					// The badge bytes travel as hex inside a PhoneClient gateway signal with line
					// and session zero.
					os.writeInt(Signal.iSignalSignature);
					os.writeShort(PhoneSignal.siPhoneClient);
					os.writeInt(0);
					os.writeInt(0);
					os.writeUTF(ma.toHexString());
					os.writeUTF("127.0.0.163");		// the phone client's own address
					os.writeUTF(Util.byteArrayToHex(bos.toByteArray()));
					os.flush();
				}
				assertEquals(Signal.iSignalSignature, is.readInt());
				int iGatewayCode = is.readShort();
				is.readInt();		// line
				is.readInt();		// session
				// A server address list is not a badge signal, so it is read past and nothing is
				// sent on the next pass.
				if (iGatewayCode == PhoneSignal.siSetServerIPAddrs)
				{
					is.readUTF();
					iCode = 0;
					continue;
				}
				assertEquals(PhoneSignal.siPhoneClient, iGatewayCode);
				assertEquals(ma.toHexString(), is.readUTF());
				String sIPAddr = is.readUTF();		// the client's, once its ping is handled
				ProtocolDataInputStream isBadge = new ProtocolDataInputStream(new ByteArrayInputStream(Util.hexToByteArray(is.readUTF())));
				assertEquals(Signal.iSignalSignature, isBadge.readInt());
				int iBadgeCode = isBadge.readShort();
				isBadge.readInt();		// version
				// The serial of the server's signal is kept so the next Ack can echo it.
				iSerialNo = isBadge.readInt();
				assertEquals(ma, MACAddr.read(isBadge));
				// Each signal's name is appended, with Acks also carrying their serial. The ping's
				// ack therefore reads " Ack1", because the ping was sent with serial 1.
				sSignals += " " + BadgeSignal.sNames[iBadgeCode] + (iBadgeCode == BadgeSignal.siAck ? iSerialNo : "");
				// The admin login happens once, right after the ping is acked; sSignals equals "
				// Ack1" only at that point.
				if (sSignals.equals(" Ack1"))		// the ping's
					assertTrue(ei.getErrorMessage(), cs.loginDeviceUser(sUser, ma, ei));
				if (iBadgeCode == BadgeSignal.siName)
					assertEquals("127.0.0.163 " + sUser + " Pia Lund", sIPAddr + " " + isBadge.readUTF() + " " + isBadge.readUTF());
				// Acks are never acked back; every other signal is answered with an Ack of its
				// serial.
				iCode = iBadgeCode == BadgeSignal.siAck ? 0 : BadgeSignal.siAck;
				abBody = new byte[0];
			}
			// The first signal from the server must be the ack of the ping.
			assertTrue(sSignals, sSignals.startsWith(" Ack1"));
		}
		finally
		{
			cs.disconnect();
		}
	}

	/**
	 * A contact call set up through the admin API for a user is placed when the user next calls the
	 * site's voice menu number from the cell phone: the gateway's incoming call goes straight to the
	 * contact, whose badge is offered the call.
	 */
	@Test(timeout = 60000)
	public void contactCallIsPlacedWhenTheUserCallsIn() throws Exception
	{
		ConsoleStream cs = login();
		SiteInfo siBase = cs.getSiteInfo(SiteMan.getGlobal(), ei);
		SiteInfo siNew = siBase.copy();
		// Together with the line count, this sets the global site up for the incoming call.
		siNew.ti.iInterface = 2;		// IP lines, as licensed
		siNew.ti.cLines = 4;
		// This voice menu number is the DID the incoming call below dials.
		siNew.ti.sGeniePhoneNo = "5550100";
		assertTrue(ei.getErrorMessage(), cs.updateSite(SiteMan.getGlobal(), siNew, siBase, ei));
		GroupInfo.PermissionsInfo pi = new GroupInfo.PermissionsInfo();
		// Members of the group are given voice menu access recognised by caller ID.
		pi.iPermissions = GroupInfo.PermissionsInfo.pGenieAccessWithCallerID;
		GroupInfo gi = new GroupInfo(new GroupInfo.Profile(0, GroupInfo.Profile.gtOrdinary, "Callers", "Callers", SiteMan.getGlobal(), false, ""));
		gi.pi = pi;
		String sGroup = cs.createGroup(gi, ei);
		// The lambda edits the new user before creation. The cell phone number is the caller ID
		// sent below, and phone access is switched on.
		String sCaller = LicensedStartTest.createUser(cs, ei, "umann", "Uma", "Mann", ui ->
		{
			ui.p.sCellPhone = "5551230160";
			ui.o.setOptions(UserInfo.Options.boPhoneAccess, true);
		});
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sCaller), ei));
		String sContact = LicensedStartTest.createUser(cs, ei, "vnoel", "Val", "Noel");
		MACAddr ma = MACAddr.fromHexString("0009ef0000a4");
		// The contact is logged in on the badge's MAC before the badge first pings.
		assertTrue(ei.getErrorMessage(), cs.loginDeviceUser(sContact, ma, ei));
		BadgeStandIn b = new BadgeStandIn("127.0.0.164", "127.0.0.1", 5002, ma);
		try (Socket so = connectGateway(5001, "127.0.0.165", new boolean[1], new int[1], new int[1]))
		{
			b.ping(BadgeMan.usFirstPing);
			// The contact call is set up only after the gateway is connected and the badge has
			// pinged.
			assertTrue(ei.getErrorMessage(), cs.setupContactCall(new ContactCallInfo(sCaller, CallEntityCMState.opCall, sContact, ""), ei));
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
			os.writeInt(Signal.iSignalSignature);
			os.writeShort(PhoneSignal.siIncoming);
			os.writeInt(0);			// line
			os.writeInt(1);			// session
			os.writeUTF("5551230160");	// caller ID
			os.writeUTF("5550100");		// DID
			os.flush();
			// The contact's badge is shown the caller's full name.
			assertEquals("CallerName Uma Mann", b.waitFor("CallerName", 20000));
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));		// asked to accept
		}
		finally
		{
			b.close();
			cs.disconnect();
		}
	}

	/** Downloads the report logs through an admin session until they hold sText (saved every 3 s), and returns them. */
	private String getReportLogs(String sText) throws Exception
	{
		// Each round empties the download folder, downloads all report logs into it and joins
		// their text. Up to 50 rounds at 200 ms (about 10 s).
		ConsoleStream cs = login();
		File fDir = new File(fDrive, "reports-download");
		String sReports = "";
		for (int i = 0; i < 50 && !sReports.contains(sText); i++, Thread.sleep(200))
		{
			FileUtils.deleteQuietly(fDir);
			fDir.mkdirs();
			assertTrue(ei.getErrorMessage(), cs.downloadReportLogs(fDir.getPath(), ei));
			sReports = "";
			for (File f : fDir.listFiles())
				sReports += FileUtils.readFileToString(f, "UTF-8");
		}
		cs.disconnect();
		// Returns the last download even if sText never appeared, so the caller's assertion
		// message shows what was logged.
		return sReports;
	}

	/** The disk-space checker of the start finds less free disk than the warning threshold and reports an alert. */
	@Test(timeout = 30000)
	public void diskSpaceCheckerWarnsOfLowDiskSpace() throws Exception
	{
		// Waits for the warning's prefix, then checks the full text, with the run folder's path
		// and the threshold written in startServer.
		String sReports = getReportLogs(",Alert,0,,WARNING: LOW DISK SPACE.");
		assertTrue(sReports, sReports.contains(",Alert,0,,WARNING: LOW DISK SPACE. Free space on data drive " + fDrive.getPath()
			+ " is below 2000000000 MB."));
	}

	/** The licence expiry check of the start finds the licence ending in 3 days and reports an alert. */
	@Test(timeout = 30000)
	public void licenceExpiryCheckWarnsOfTheLicenceEnding() throws Exception
	{
		// The 3 days come from the Expiration that startServer set three days after today.
		String sReports = getReportLogs(",Alert,0,,WARNING: Syvario license expires in");
		assertTrue(sReports, sReports.contains(",Alert,0,,WARNING: Syvario license expires in 3 day(s)"));
	}

	/**
	 * Auto logout on, with a period of 0 minutes (the shortest; a period is whole minutes and the
	 * check runs every half period): a badge logged in by voice, which has not pinged since, is
	 * logged out (LogOut, and the admin API shows the user without a badge).
	 */
	@Test(timeout = 30000)
	public void inactiveBadgeIsLoggedOutAutomatically() throws Exception
	{
		ConsoleStream cs = login();
		String sName = LicensedStartTest.createUser(cs, ei, "hdoyle", "Hu", "Doyle");
		BadgeStandIn b = BadgeVoiceTest.logIn(87, sName, "Hu Doyle");
		// siBase stays null until it has been read, so the finally block restores settings only
		// when there is something to restore.
		SystemInfo siBase = null;
		try
		{
			siBase = cs.getSystemInfo(ei);
			SystemInfo siNew = siBase.copy();
			siNew.ali = new SystemInfo.AutoLogoutInfo(true, 0);
			assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
			assertNotNull(b.waitFor("LogOut", 20000));
			// maNull as the user's MAC means no badge is attached to the user any more.
			assertEquals(MACAddr.maNull, cs.getUserInfoForUserName(sName, ei).ma);
		}
		finally
		{
			if (siBase != null)
			{
				// The stored settings have changed since siBase was read, so the current ones
				// serve as the base; only the auto logout part is put back.
				SystemInfo siOn = cs.getSystemInfo(ei);
				SystemInfo siOff = siOn.copy();
				siOff.ali = siBase.ali;		// off again
				assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siOff, siOn, ei));
			}
			b.close();
			cs.disconnect();
		}
	}
}
