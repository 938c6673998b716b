/*
 * Starts one controller process on a licensed run folder for the whole class, then drives it
 * through admin ConsoleStream sessions, a ControlPanelStream and a LauncherStream. The static
 * fields are shared by all tests. The POP3 port is fixed in the properties before the controller
 * starts, and the launcher test replaces p with a fresh process so that stopServer still ends a
 * live one. Tests wait in polling loops or on blocking queues and rely on their timeouts to fail
 * rather than hang.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Jobs on a licensed server that the controller runs from r.txt, as a restore needs. Those that read
 * a stored password back (PKCrypto decrypts it with the server's private key): a backup is restored
 * with its data; the mailbox whose password was set through updateSystemInfo is polled (a GreenMail
 * POP3 server on loopback, at the port the run folder's MailProps names); an AD configuration with
 * a service account password connects to the in-memory directory of ADToolTest, and an AD user logs
 * in with the directory's password and not with another. And the control panel (on the NTSystem
 * stand-in, which the build's test run patches in) gets the log lines and stops and starts the
 * server; the launcher starts it, and its stop ends the server and the controller.
 */
public class ControllerRunTest
{
	private static File fDrive;
	private static Process p;
	private static int iPOP3Port;
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		fDrive = LicensedStartTest.makeLicensedRunFolder("start-controller-run");
		iPOP3Port = LicensedStartTest.addMailPort(fDrive, "pop3");		// the test's mailbox,
		// The true flag appends, so the MailProps line that addMailPort wrote stays. The 500 ms
		// minimum lets the mailbox test's 500 ms interval take effect.
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/properties.txt"), "MailMinCheckInterval=500\n", "UTF-8", true);		// polled at once
		// Under the build's test runner the surefire property holds the test class path; otherwise
		// the JVM's own class path is used.
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// start returns only once the controller logs its change to 'Server started', so every
		// test finds the server up.
		p = ServerStartTest.start(fDrive, sClassPath, "server.ServerController", "to 'Server started'", new StringBuffer());
		ADToolTest.startDirectory();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ADToolTest.stopDirectory();
		// waitFor blocks until the destroyed process has ended, so nothing of it outlives the
		// class.
		p.destroy();
		p.waitFor();
	}

	private ConsoleStream login()
	{
		return LicensedStartTest.openAdminSession(ei, null);
	}

	/** Sets the system's configuration as fnChange changes it. */
	private void updateSystemInfo(ConsoleStream cs, Consumer<SystemInfo> fnChange)
	{
		// The unchanged siBase goes along with the changed copy, so the copy must come from this
		// same read.
		SystemInfo siBase = cs.getSystemInfo(ei);
		SystemInfo siNew = siBase.copy();
		fnChange.accept(siNew);
		assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
	}

	@Test(timeout = 120000)
	public void backupIsRestoredWithItsData() throws Exception
	{
		ConsoleStream cs = login();
		String sName = LicensedStartTest.createUser(cs, ei, "rlee", "Rae", "Lee");
		assertTrue(ei.getErrorMessage(), cs.backup(ei));
		StringSet ss = new StringSet();
		// Polls up to 50 times, 200 ms apart (about 10 s), until a backup name is listed.
		for (int i = 0; i < 50 && ss.size() == 0; i++, Thread.sleep(200))
			ss = cs.getBackupFileNames(ei);
		assertEquals(1, ss.size());
		// The user is removed after the backup, so only the restore can bring it back. The user
		// created next exists only after the backup, so the restore must drop it.
		assertTrue(ei.getErrorMessage(), cs.removeUser(sName, ei));
		LicensedStartTest.createUser(cs, ei, "skim", "Sol", "Kim");		// after the backup
		assertTrue(ei.getErrorMessage(), cs.restore(ss.elementAt(0), ei));
		cs.disconnect();
		UserData ud = null;
		// Each try opens a new session, since the old one ends with the restarting server. The
		// loop ends only when the restored user is found; otherwise the timeout ends the test.
		while (ud == null)		// the controller restarts the server on the backup
		{
			Thread.sleep(500);
			cs = new ConsoleStream("127.0.0.1", null);
			if (cs.startSession(ei) && cs.loginAdmin("", "", ei) && cs.refreshNameInfo(ei))
				ud = cs.getUserDataForLoginName("rlee", ei);
			cs.disconnect();
		}
		assertEquals(sName, ud.sName);
		cs = login();
		assertNull(cs.getUserDataForLoginName("skim", ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void mailboxIsPolledWithTheStoredPassword() throws Exception
	{
		// The message is delivered before the mail settings are changed, so the first poll already
		// finds it.
		GreenMail gm = new GreenMail(new ServerSetup(iPOP3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
		gm.start();
		try
		{
			MimeMessage m = new MimeMessage((javax.mail.Session)null);
			m.setFrom(new InternetAddress("desk@example.org"));
			m.setSubject("[mpak] Lab results");		// the login it is for
			m.setText("Results are ready.");
			// setUser creates the POP3 account whose user name and password the settings below
			// repeat.
			gm.setUser("syvario@example.org", "syvario", "mail-pw").deliver(m);
			ConsoleStream cs = login();
			String sName = LicensedStartTest.createUser(cs, ei, "mpak", "Max", "Pak");
			updateSystemInfo(cs, si -> {
				si.mi.sServerType = "pop3";
				si.mi.sHost = "127.0.0.1";
				si.mi.sUserName = "syvario";
				// The password is stored encrypted, so the poll only succeeds if the server
				// decrypts it correctly.
				si.mi.sPassword = PKCrypto.encryptString("mail-pw");
				si.mi.iCheckIntervalMillis = 500;
			});
			TextMessageSet tms = new TextMessageSet();
			// Up to 100 tries, 100 ms apart, about 10 s in all.
			for (int i = 0; i < 100 && tms.size() == 0; i++, Thread.sleep(100))
				tms = cs.getTextMessages(sName, ei);
			assertEquals(1, tms.size());
			assertTrue(tms.elementAt(0).sText, tms.elementAt(0).sText.startsWith("Results are ready."));
			updateSystemInfo(cs, si -> si.mi.sHost = "");		// no more polling
			cs.disconnect();
		}
		finally
		{
			// Stops GreenMail even when an assertion fails, freeing its port.
			gm.stop();
		}
	}

	@Test(timeout = 60000)
	public void adUserLogsInWithTheDirectorysPassword() throws Exception
	{
		// The entry goes into the directory shared with ADToolTest; its userPassword is the one
		// the login below must match.
		ADToolTest.ds.add("dn: cn=tng,dc=example,dc=org", "objectClass: user", "cn: tng", "sAMAccountName: tng",
			"userPrincipalName: tng@example.org", "userPassword: tng-pw");
		ADInfo.Config adc = new ADInfo.Config("Corp", "127.0.0.1", "", ADToolTest.ds.getListenPort(), false, "example.org",
			"dc=example,dc=org", "svc", PKCrypto.encryptString("s3cret"), "sAMAccountName", false, true);
		ConsoleStream cs = login();
		String sName = LicensedStartTest.createUser(cs, ei, "tng", "Tia", "Ng");
		// The configuration is stored first, so loginADUser can find it by the name "Corp".
		updateSystemInfo(cs, si -> si.adi.cs.add(adc));
		assertTrue(ei.getErrorMessage(), cs.connectADConfig(adc, ei));
		StringBuffer sbName = new StringBuffer();
		// On success, sbName receives the internal name, which must be the one createUser returned
		// for the same login.
		assertNotNull(ei.getErrorMessage(), cs.loginADUser("tng", "tng-pw", sbName, "Corp", ei));
		assertEquals(sName, sbName.toString());
		// A wrong password returns null and leaves ErrorBadPassword in ei.
		assertNull(cs.loginADUser("tng", "other-pw", new StringBuffer(), "Corp", ei));
		assertEquals(SessionResult.ErrorBadPassword, ei.getResultCode());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void controlPanelGetsLogLinesAndStopsAndStartsTheServer() throws Exception
	{
		// The queues hand the listener's callbacks to the test thread, whose take blocks until a
		// value arrives.
		BlockingQueue<String> qLines = new LinkedBlockingQueue<String>();
		BlockingQueue<Integer> qStates = new LinkedBlockingQueue<Integer>();
		ControlPanelStream cps = new ControlPanelStream(new ControlPanelStream.Listener()
		{
			public void handleServerStateChange(int iState)
			{
				qStates.add(iState);
			}

			public void handleClusterModeChange(int iClusterMode)
			{
			}

			public void handleServerLogLine(String sLogLine)
			{
				qLines.add(sLogLine);
			}

			public void handleDisplayLevelChange(int iDisplayLevel)
			{
			}

			public void handleDisplayErrorMessage(String sError)
			{
			}
		});
		assertTrue(cps.getErrorInfo().getErrorMessage(), cps.startSession());
		// Log lines are requested before the stop, so the lines of the later start reach qLines.
		cps.startLogLines();
		assertTrue(cps.getErrorInfo().getErrorMessage(), cps.stopServer(0, 4));
		// Other states are skipped until ssStopped arrives; a state that never comes is caught
		// only by the timeout.
		while (qStates.take() != ServerController.ssStopped)
			;
		assertTrue(cps.getErrorInfo().getErrorMessage(), cps.startServer());
		while (qStates.take() != ServerController.ssStarted)
			;
		// Lines logged before the stop may still be queued; the loop drains them until the
		// restarted server's Ready line.
		while (!qLines.take().contains("server.Server - Ready"))		// the log lines of the new start
			;
		cps.disconnect();
	}

	/**
	 * The launcher starts the server that an admin session stopped, and its stop ends the server and
	 * the controller with the exit code Stop. The controller is started again for the other tests.
	 */
	@Test(timeout = 120000)
	public void launcherStartsTheServerAndStopsItWithTheController() throws Exception
	{
		BlockingQueue<Integer> qStates = new LinkedBlockingQueue<Integer>();
		LauncherStream ls = new LauncherStream(qStates::add);
		assertTrue(ls.startSession());
		ConsoleStream cs = login();
		// The stop goes through an admin session, so the launcher's startServer below acts on a
		// stopped server.
		assertTrue(ei.getErrorMessage(), cs.stopServer(ei));
		cs.disconnect();
		while (qStates.take() != ServerController.ssStopped)
			;
		assertTrue(ls.startServer());
		while (qStates.take() != ServerController.ssStarted)
			;
		// A login proves that the restarted server accepts sessions before the launcher stops it.
		login().disconnect();
		assertTrue(ls.stopServer());
		assertEquals(Server.ecStop, p.waitFor());
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// A new controller keeps p alive for the other tests and for stopServer, whatever order
		// they run in.
		p = ServerStartTest.start(fDrive, sClassPath, "server.ServerController", "to 'Server started'", new StringBuffer());
	}
}
