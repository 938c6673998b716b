package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import java.security.KeyStore;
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

/**
 * The licensed server's other services, each met from the outside as its peer meets it: the badge
 * firmware updater on UDP, a telephony gateway on TCP, the alert mail a connecting gateway sends
 * (through a GreenMail SMTP server on loopback, at the port the run folder's MailProps setting
 * names), the backup scheduler, an RSIP gateway on TCP and a VMI client on TCP and TLS.
 */
public class ServicesTest
{
	private static File fDrive;
	private static Process p;
	private static int iSMTPPort;
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		fDrive = LicensedStartTest.makeLicensedRunFolder("start-services");
		iSMTPPort = LicensedStartTest.addMailPort(fDrive, "smtp");		// for the test's mail server
		FileUtils.writeStringToFile(new File(fDrive, "syvario/license/test.properties"), "RSIP=1\nVMI=2\n", "UTF-8", true);		// RSIP gateways and two VMI clients licensed
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/properties.txt"), "IPVMISecureEnable=true\n", "UTF-8", true);
		p = LicensedStartTest.startLicensed(fDrive, new StringBuffer());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		p.destroy();
		p.waitFor();
	}

	private ConsoleStream login()
	{
		return LicensedStartTest.openAdminSession(ei, null);
	}

	@Test(timeout = 30000)
	public void updaterAnswersABadgeWithItsFirmwareVersions() throws Exception
	{
		// The updater answers on its own port at the asking address, so the badge binds an address of its own.
		try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress("127.0.0.3", 5400)))
		{
			ds.setSoTimeout(10000);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(bos);
			os.writeInt(Signal.iSignalSignature);
			os.writeShort(1);		// UpdateSignal.siFirmwareVersions
			os.writeInt(77);		// sequence number
			os.flush();
			ds.send(new DatagramPacket(bos.toByteArray(), bos.size(), new InetSocketAddress("127.0.0.1", 5400)));
			DatagramPacket dp = new DatagramPacket(new byte[464], 464);
			ds.receive(dp);
			ProtocolDataInputStream is = new ProtocolDataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
			assertEquals(Signal.iSignalSignature, is.readInt());
			assertEquals(1, is.readShort());
			assertEquals(77, is.readInt());
			assertEquals(0, is.readShort());		// the one firmware image of the run folder, b.fci
			assertEquals(0, is.readInt());			// flash offset
			is.readInt();							// words
			assertEquals(1, is.readShort());		// version 0.1
			assertEquals(-1, is.readShort());
			assertEquals(Version.getMajor() + "." + Version.getMinor() + "." + Version.getRevision() + "." + Version.getBuild(),
				is.readShort() + "." + is.readShort() + "." + is.readShort() + "." + is.readShort());
			assertEquals(-1, is.readShort());
		}
	}

	/**
	 * Connects as a gateway of the global site with 4 lines to iPort from sLocalAddr and reads the Configuration it
	 * is sent: whether enabled, its lines and its lines allowed.
	 */
	private static Socket connectGateway(int iPort, String sLocalAddr, boolean[] abEnabled, int[] acLines, int[] acLinesAllowed)
		throws Exception
	{
		Socket so = new Socket("127.0.0.1", iPort, InetAddress.getByName(sLocalAddr), 0);
		so.setSoTimeout(10000);
		ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
		os.writeInt(Signal.iSignalSignature);
		os.writeShort(PhoneSignal.siInitGateway);
		os.writeInt(4);		// the gateway's capacity
		os.writeInt(0);
		os.writeUTF("");	// the global site
		os.flush();
		ProtocolDataInputStream is = new ProtocolDataInputStream(so.getInputStream());
		assertEquals(Signal.iSignalSignature, is.readInt());
		assertEquals(PhoneSignal.siConfiguration, is.readShort());
		assertEquals(0, is.readInt());
		assertEquals(0, is.readInt());
		abEnabled[0] = is.readBoolean();
		acLines[0] = is.readInt();
		is.readInt();			// interface
		is.readInt();			// protocol
		is.readInt();			// ISDN protocol
		is.readUTF();			// calling party number
		is.readInt();			// framing
		is.readInt();			// line code
		acLinesAllowed[0] = is.readInt();
		is.readUTF();			// call signalling address
		return so;
	}

	@Test(timeout = 30000)
	public void telephonyGatewayIsConfiguredAndListed() throws Exception
	{
		int[] acLinesAllowed = new int[1];
		try (Socket so = connectGateway(5001, "127.0.0.4", new boolean[1], new int[1], acLinesAllowed))
		{
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
			os.writeInt(Signal.iSignalSignature);
			os.writeShort(PhoneSignal.siReady);
			os.writeInt(0);
			os.writeInt(0);
			os.flush();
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
			assertEquals(SiteMan.getGlobal(), ts.sSiteName);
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
			SystemInfo siNew = siBase.copy();
			siNew.mi.sHost = "";		// no mailbox to poll: its password would have to be decrypted
			siNew.mi.sSMTPHost = "127.0.0.1";
			siNew.mi.bSMTPAuthentication = false;
			siNew.mi.sUserName = "syvario";
			siNew.mi.sDomainName = "example.org";
			siNew.mi.sDefaultRecipient = "admin@example.org";
			assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
			cs.disconnect();
			connectGateway(5001, "127.0.0.5", new boolean[1], new int[1], new int[1]).close();
			assertTrue(gm.waitForIncomingEmail(10000, 1));
			MimeMessage m = gm.getReceivedMessages()[0];
			assertEquals("admin@example.org", m.getAllRecipients()[0].toString());
			String sBody = GreenMailUtil.getBody(m);
			assertTrue(sBody, sBody.contains("Telephony Server connected") && sBody.contains("IP: 127.0.0.5"));
			assertTrue(sBody, sBody.contains("Alert sent to: admin@example.org"));
		}
		finally
		{
			gm.stop();
		}
	}

	@Test(timeout = 30000)
	public void scheduledBackupWritesAZip() throws Exception
	{
		ConsoleStream cs = login();
		assertEquals(0, cs.getBackupFileNames(ei).size());
		Calendar c = Calendar.getInstance();
		long msDay = 86400000;
		SystemInfo siBase = cs.getSystemInfo(ei);
		SystemInfo siNew = siBase.copy();
		siNew.bi.bEnabled = true;
		siNew.bi.cFrequency = 1;
		siNew.bi.cMaxFiles = 5;
		siNew.bi.iTime = (System.currentTimeMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET) + 3000) % msDay;		// local time of day, 3 s on
		assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
		StringSet ss = new StringSet();
		for (int i = 0; i < 75 && ss.size() == 0; i++, Thread.sleep(200))
			ss = cs.getBackupFileNames(ei);
		assertTrue(ss.toString(), ss.size() == 1 && ss.elementAt(0).endsWith(".zip"));
		cs.disconnect();
	}

	@Test(timeout = 30000)
	public void rsipGatewayIsGivenItsLines() throws Exception
	{
		boolean[] abEnabled = new boolean[1];
		int[] acLines = new int[1];
		int[] acLinesAllowed = new int[1];
		connectGateway(5003, "127.0.0.6", abEnabled, acLines, acLinesAllowed).close();
		assertTrue(abEnabled[0]);		// licensed
		assertEquals(4, acLines[0]);	// all it has
		assertEquals(4, acLinesAllowed[0]);
	}

	/** Sends a VMI client's ClientID signal and returns the result code of the gateway's ack. */
	private static int sendVMIClientID(Socket so) throws Exception
	{
		so.setSoTimeout(10000);
		ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
		os.writeInt(Signal.iSignalSignature);
		os.writeShort(2);		// ClientID
		os.writeInt(0);			// a control signal of the gateway
		os.writeUTF("desk-" + so.getPort());
		os.writeUTF("1.0");
		os.flush();
		ProtocolDataInputStream is = new ProtocolDataInputStream(so.getInputStream());
		assertEquals(Signal.iSignalSignature, is.readInt());
		assertEquals(0, is.readShort());		// Ack
		assertEquals(0, is.readInt());
		return is.readInt();
	}

	@Test(timeout = 30000)
	public void vmiClientIsAcceptedOnTCPAndTLS() throws Exception
	{
		try (Socket so = new Socket("127.0.0.1", 5005))
		{
			assertEquals(VMIMan.rcAccepted, sendVMIClientID(so));
		}
		KeyStore ks = KeyStore.getInstance("JKS");		// the client trusts the server's own key
		try (InputStream is = getClass().getResourceAsStream("/resources/.keystore"))
		{
			ks.load(is, PKCrypto.getKSPassword().toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ks);
		SSLContext sslc = SSLContext.getInstance("TLS");
		sslc.init(null, tmf.getTrustManagers(), null);
		Socket soTLS = null;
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
			assertEquals(VMIMan.rcAccepted, sendVMIClientID(so));
		}
	}
}
