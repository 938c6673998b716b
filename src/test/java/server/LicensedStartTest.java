/*
 * Shared helpers prepare a licensed run folder on a cleared database, start the controller and
 * server, pick mail ports, open admin sessions, create users and type console commands;
 * ControllerRunTest uses them too. The tests read each process's merged output through
 * ServerStartTest.start into a StringBuffer that a background thread keeps filling. They assert on
 * log lines, open ports and database rows.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Behind the licence check (the test's LicenseUtils double hands LicenseMan the licence this test
 * writes), the server and its controller start on an empty database and reach Ready: the global
 * site is stored, the badge, updater and gateway listeners are open and the controller has the
 * server's session. A second start loads the stored entities back, and "q" typed on the console
 * stops it.
 */
public class LicensedStartTest
{
	/**
	 * Every table listed is emptied before a run; a table left out would keep rows from an earlier
	 * run.
	 */
	static final String[] saTables = { "version", "system_info", "user_info", "refs", "voice_messages",
		"voice_reminders", "text_messages", "groups", "group_members", "locations", "devices", "sites",
		"enrollments", "dept_call_info" };

	static Connection connect() throws Exception
	{
		// Loads the driver class so that DriverManager can find a driver for the URL.
		Class.forName("org.gjt.mm.mysql.Driver");
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/syvario802_11", "nuance", PKCrypto.getDBPassword());
	}

	/** Makes a licensed run folder on an empty database. */
	static File makeLicensedRunFolder(String sName) throws Exception
	{
		// Rows are deleted rather than tables dropped, so the schema stays for the server.
		try (Connection con = connect(); Statement st = con.createStatement())
		{
			for (String sTable : saTables)
				st.executeUpdate("delete from " + sTable);
		}
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		File fDrive = ServerStartTest.makeRunFolder(sName, sClassPath);
		// The licence is written after makeRunFolder, which deletes and rebuilds the folder.
		try (FileWriter fw = new FileWriter(new File(fDrive, "syvario/license/test.properties")))
		{
			fw.write("LicenseNo=1\nUsers=100\nLogins=100\nDevices=100\nPhoneAccess=10\nSpeechPorts=4\nLanguages=1\n"
				+ "IPLines=10\nAnalogLines=0\nDigitalLines=0\nDictation=10\nVMI=1\nVRS=0\nGovernmentCode=0\nExpiration=never\n");
		}
		return fDrive;
	}

	/** Starts controller and server in one process and waits for the controller to see it started. */
	static Process startLicensed(File fDrive, StringBuffer sbOut) throws Exception
	{
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = ServerStartTest.start(fDrive, sClassPath, "server.DebugController", "to 'Server started'", sbOut);
		// start has already read up to the controller's 'Server started' line, so the server's
		// Ready line must be in sbOut by then.
		assertTrue(sbOut.toString(), sbOut.indexOf("server.Server - Ready") >= 0);
		return p;
	}

	/**
	 * Picks a free loopback port for a test's mail server of sProtocol (smtp, pop3) and names it in
	 * the run folder's MailProps.
	 */
	static int addMailPort(File fDrive, String sProtocol) throws Exception
	{
		int iPort;
		// Port 0 lets the system choose a free loopback port. The socket is closed when the block
		// ends, so the test's mail server can bind it.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			iPort = ss.getLocalPort();
		}
		// Appends one MailProps line; for pop3 on port 40000 it reads
		// MailProps=pop3.port=40000,pop3.connectiontimeout=10000,pop3.timeout=10000.
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/properties.txt"), "MailProps=" + sProtocol + ".port=" + iPort
			+ "," + sProtocol + ".connectiontimeout=10000," + sProtocol + ".timeout=10000\n", "UTF-8", true);
		return iPort;
	}

	/** Opens an admin session on the server through the controller. */
	static ConsoleStream openAdminSession(ErrorInfo ei, ConsoleStream.Listener l)
	{
		ConsoleStream cs = new ConsoleStream("127.0.0.1", l);
		// The && chain stops at the first failing step, whose reason is left in ei; login and
		// password are empty.
		assertTrue(ei.getErrorMessage(), cs.startSession(ei) && cs.loginAdmin("", "", ei) && cs.refreshNameInfo(ei));
		return cs;
	}

	/** Creates the user through an admin session and returns its internal name. */
	static String createUser(ConsoleStream cs, ErrorInfo ei, String sLogin, String sFirst, String sLast)
	{
		// The empty consumer leaves the other fields at their defaults.
		return createUser(cs, ei, sLogin, sFirst, sLast, ui -> {});
	}

	/** Creates the user, with the other fields that cu sets, and returns its internal name. */
	static String createUser(ConsoleStream cs, ErrorInfo ei, String sLogin, String sFirst, String sLast, Consumer<UserInfo> cu)
	{
		UserInfo ui = new UserInfo();
		ui.p.sLogin = sLogin;
		ui.p.sFirst = sFirst;
		ui.p.sLast = sLast;
		cu.accept(ui);
		// A null name means the server refused; the assertion shows ei's reason.
		String sName = cs.createUser(ui, ei);
		assertNotNull(ei.getErrorMessage(), sName);
		return sName;
	}

	static void assertPortInUse(int iPort)
	{
		// The bind succeeds only if nothing holds the port. fail throws an AssertionError, which
		// is not an Exception, so it escapes the catch; any other failure must be a BindException.
		try (DatagramSocket ds = new DatagramSocket(iPort))
		{
			fail("UDP port " + iPort + " is not open");
		}
		catch (Exception e)
		{
			assertTrue(e.toString(), e instanceof BindException);
		}
	}

	@Test(timeout = 180000)
	public void licensedStartReachesReadyAndReloads() throws Exception
	{
		File fDrive = makeLicensedRunFolder("start-licensed");
		StringBuffer sbFirst = new StringBuffer();
		Process p = startLicensed(fDrive, sbFirst);
		try
		{
			// "Is Virgin: true" shows that the server found the database empty.
			assertTrue(sbFirst.toString(), sbFirst.indexOf("Is Virgin: true") >= 0);
			assertTrue(sbFirst.toString(), sbFirst.indexOf("peer stream protocol version 8") >= 0);
			assertPortInUse(5002);		// badges
			assertPortInUse(5400);		// updater
			// The gateway port is TCP, so a connect checks it instead of a bind.
			new Socket("127.0.0.1", 5001).close();		// telephony gateways
			try (Connection con = connect(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select site_name from sites"))
			{
				// At least one sites row shows that the global site was stored.
				assertTrue(rs.next());
			}
		}
		finally
		{
			// Destroying in finally keeps a failed first start from holding ports during the
			// second.
			p.destroy();
			p.waitFor();
		}

		StringBuffer sbSecond = new StringBuffer();
		p = startLicensed(fDrive, sbSecond);
		// The second start runs on the same folder and database, so the server must now see it as
		// not empty.
		assertTrue(sbSecond.toString(), sbSecond.indexOf("Is Virgin: false") >= 0);
		assertTrue(sbSecond.toString(), sbSecond.indexOf("Loading sites into memory") >= 0);
		p.getOutputStream().write("q\n".getBytes());		// typed on the server's console
		p.getOutputStream().flush();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(Server.ecNormal, p.exitValue());
	}

	/** Waits until sbOut holds sText at or after iFrom, and returns the index after it. */
	static int waitForOutput(StringBuffer sbOut, String sText, int iFrom) throws InterruptedException
	{
		int i;
		// Polls every 100 ms with no limit; the test timeout ends a wait that never matches. The
		// returned end index lets the next wait start past this match, so a repeated text is not
		// found twice.
		while ((i = sbOut.indexOf(sText, iFrom)) < 0)
			Thread.sleep(100);
		return i + sText.length();
	}

	/** Types sCommand on the server's console and gives the console's thread time to take it. */
	static void type(Process p, String sCommand) throws Exception
	{
		p.getOutputStream().write((sCommand + "\n").getBytes());
		p.getOutputStream().flush();
		// Without the pause, the next step could run before the command takes effect.
		Thread.sleep(500);
	}

	/** Creates a user through an admin session. */
	static void createUser(String sLogin)
	{
		ErrorInfo ei = new ErrorInfo();
		ConsoleStream cs = openAdminSession(ei, null);
		createUser(cs, ei, sLogin, "Con", sLogin);
		cs.disconnect();
	}

	/**
	 * Started as bin/start starts it (bin/run, here on the test class path): logall shows the debug
	 * lines on the console, lognone hides the info lines, lognormal shows them again; "r" typed,
	 * then restartServer through the controller, each end the process for a restart, and bin/run
	 * brings the server back to Ready; "q" ends it for good.
	 */
	@Test(timeout = 180000)
	public void consoleCommandsSetTheDisplayLevelAndRestart() throws Exception
	{
		File fDrive = makeLicensedRunFolder("start-console");
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		StringBuffer sbOut = new StringBuffer();
		// bin/run gets the test class path, so the controller started through it can still use the
		// test's licence.
		Process p = ServerStartTest.start(fDrive, new ProcessBuilder(new File(ServerStartTest.fRepo, "bin/run").getPath(), sClassPath,
			"server.DebugController"), "to 'Server started'", sbOut);
		try
		{
			type(p, "logall");
			createUser("cona");
			// Some [D] line must appear once logall is on; the search for the new user's local
			// site line starts from there.
			int i = waitForOutput(sbOut, "[D] ", 0);
			assertTrue(sbOut.substring(i), sbOut.indexOf("Local site for u-ccona", i) >= 0);
			type(p, "lognone");
			createUser("conb");
			// With lognone there is no line to wait for, so the test waits for the user's row to
			// appear in the database instead.
			try (Connection con = connect(); PreparedStatement ps = con.prepareStatement("select 1 from user_info where user_name = ?"))
			{
				ps.setString(1, "u-cconb");
				while (!ps.executeQuery().next())		// the DB queue has logged its "Adding user" line
					Thread.sleep(100);
			}
			type(p, "lognormal");
			createUser("conc");
			i = waitForOutput(sbOut, "Adding user. UserName=u-cconc", i);
			// The line for the user created under lognone never appears.
			assertTrue(sbOut.indexOf("UserName=u-cconb") < 0);

			type(p, "r");
			// Searching from i finds only the 'Server started' of the restart, not the first one.
			i = waitForOutput(sbOut, "to 'Server started'", i);
			ErrorInfo ei = new ErrorInfo();
			ConsoleStream cs = openAdminSession(ei, null);
			assertTrue(ei.getErrorMessage(), cs.restartServer(ei));
			cs.disconnect();
			// restartServer must bring another 'Server started' after the one the "r" restart
			// produced.
			waitForOutput(sbOut, "to 'Server started'", i);
			type(p, "q");
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertEquals(Server.ecNormal, p.exitValue());
		}
		finally
		{
			p.destroy();		// bin/run stops the program
			p.waitFor();
		}
	}
}
