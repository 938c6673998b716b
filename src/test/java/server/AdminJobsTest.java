/*
 * Runs the admin API end to end against one licensed server that startServer starts once per class
 * and stopServer kills. Each test opens its own admin session through login, does a job with it,
 * and checks the result through the same session, the database, the run folder or a local
 * GreenMail server. Helpers write failure details into the ei field, and the assertions show them
 * as the failure text. Where the server finishes work asynchronously, the tests poll in loops of
 * at most 50 tries with short sleeps, so they stay well inside the 60 s timeout.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import badge.BadgeStandIn;
import vai.VAI;
import vai.VAIException;

/**
 * Admin jobs as a console client does them: through the controller on its control port to the
 * licensed server, one session each. The e-mail job sends through a GreenMail SMTP server on
 * loopback, at the port the run folder's MailProps setting names.
 */
public class AdminJobsTest
{
	/**
	 * Root of the run folder shared by every test; data-load files, grammars, report downloads and
	 * the certificate file are all built as paths under it.
	 */
	private static File fDrive;
	/**
	 * The server process, started once in startServer and destroyed in stopServer.
	 */
	private static Process p;
	/**
	 * The port addMailPort wrote into the run folder's mail settings; the e-mail test starts
	 * GreenMail on it so the server's mail arrives there.
	 */
	private static int iSMTPPort;
	/**
	 * JUnit makes a new instance for each test method, so each test starts with a fresh ErrorInfo.
	 * Session calls record their last error here.
	 */
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		fDrive = LicensedStartTest.makeLicensedRunFolder("start-admin");
		iSMTPPort = LicensedStartTest.addMailPort(fDrive, "smtp");		// for the test's mail server
		// Both acronym files are written before the server starts. The custom entry has an empty
		// right side, which is the case the grammar test checks.
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/grammars/en-US/acronyms.txt"),
			"icu -> intensive care unit\n", "UTF-8");		// the US locale's standard acronyms
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/grammars/custom/acronyms.txt"),
			"icu ->\n", "UTF-8");		// and the custom file deletes the key
		// The StringBuffer collects the server's output and is not read afterwards.
		p = LicensedStartTest.startLicensed(fDrive, new StringBuffer());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// waitFor after destroy makes sure the process has exited before the method returns.
		p.destroy();
		p.waitFor();
	}

	private ConsoleStream login()
	{
		// No job-status listener; only the CSV test needs one.
		return login(null);
	}

	private ConsoleStream login(ConsoleStream.Listener l)
	{
		// Every session goes through the helper, so all tests log in the same way; l receives the
		// long-job status reports.
		return LicensedStartTest.openAdminSession(ei, l);
	}

	@Test(timeout = 60000)
	public void sessionLogsInOnlyWithAPassword()
	{
		// A normal admin login is proved to work first, so the refusal below comes from the empty
		// password and not from a dead server.
		login().disconnect();
		ConsoleStream cs = new ConsoleStream("127.0.0.1", "VAI", null);
		// The session itself starts; only the admin login with a blank password is refused, and
		// the reason is read from ei.
		assertTrue(cs.startSession(ei));
		assertFalse(cs.loginAdmin("Administrator", "", ei));
		assertEquals(ControlStream.rcNonBlankPasswordRequired, ei.getResultCode());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void userIsCreatedFoundAndRemoved()
	{
		ConsoleStream cs = login();
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "alee";
		ui.p.sFirst = "Ann";
		ui.p.sLast = "Lee";
		// createUser returns the internal name, or null on failure, in which case ei holds the
		// reason.
		String sName = cs.createUser(ui, ei);
		assertNotNull(ei.getErrorMessage(), sName);
		assertEquals("Ann Lee", cs.getUserInfoForUserName(sName, ei).p.getFullName());
		assertEquals("alee", cs.getUserDataForLoginName("alee", ei).ui.p.sLogin);
		assertTrue(cs.removeUser(sName, ei));
		// After removal, the lookup by login name returns null rather than an empty record.
		assertEquals(null, cs.getUserDataForLoginName("alee", ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void userLogsInOnlyWithTheUsersPassword()
	{
		ConsoleStream cs = login();
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "ulog";
		ui.p.sFirst = "Una";
		ui.p.sLast = "Log";
		// The stored password is the PKCrypto fingerprint of the plain text, while loginUser below
		// is given the plain text itself.
		ui.p.sPassword = PKCrypto.makeFingerPrint("una-pw");
		String sName = cs.createUser(ui, ei);
		assertEquals(sName, cs.loginUser("ulog", "una-pw", ei).sName);
		assertNull(cs.loginUser("ulog", "other-pw", ei));		// the first login's reply is not taken for this one's
		// The failed login leaves its reason in ei as a SessionResult code.
		assertEquals(SessionResult.ErrorBadPassword, ei.getResultCode());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void departmentMembersGetTheDepartment()
	{
		ConsoleStream cs = login();
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "bkim";
		ui.p.sFirst = "Bo";
		ui.p.sLast = "Kim";
		String sUser = cs.createUser(ui, ei);
		String sGroup = cs.createGroup(new GroupInfo(new GroupInfo.Profile(0, GroupInfo.Profile.gtDepartment,
			"Nurses", "Nurse", SiteMan.getGlobal(), false, "")), ei);
		// updateMembers sets the group's members to the given set, here the one new user.
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sUser), ei));
		// Compared as strings, so the department list must hold exactly this one group.
		assertEquals(new StringSet(sGroup).toString(), cs.getDepartmentsForUser(sUser, ei).toString());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void systemConfigurationIsUpdated()
	{
		ConsoleStream cs = login();
		SystemInfo siBase = cs.getSystemInfo(ei);
		// The copy is edited while siBase stays as read from the server; both go to
		// updateSystemInfo.
		SystemInfo siNew = siBase.copy();
		siNew.sCompany = "Example Hospital";
		assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
		assertEquals("Example Hospital", cs.getSystemInfo(ei).sCompany);
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void backupWritesAZip() throws Exception
	{
		ConsoleStream cs = login();
		assertTrue(ei.getErrorMessage(), cs.backup(ei));
		StringSet ss = new StringSet();
		// The backup runs after the call returns. The loop asks up to 50 times, 200 ms apart
		// (about 10 s), until a name appears.
		for (int i = 0; i < 50 && ss.size() == 0; i++, Thread.sleep(200))
			ss = cs.getBackupFileNames(ei);
		// Exactly one backup file, named with a .zip ending.
		assertTrue(ss.toString(), ss.size() == 1 && ss.elementAt(0).endsWith(".zip"));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void locationIsCreatedUpdatedAndRemoved()
	{
		ConsoleStream cs = login();
		LocationInfo li = new LocationInfo();
		li.p.sExtName = "West Wing";
		li.p.sDescription = "Second floor";
		// One access point, which comes back as a MAC set of size 1.
		li.addAP(new MACAddr(0, 0x11, 0x22, 0x33, 0x44, 0x55));
		String sName = cs.createLocation(li, ei);
		assertNotNull(ei.getErrorMessage(), sName);
		LocationInfo liGot = cs.getLocationInfo(sName, ei);
		assertEquals("Second floor", liGot.p.sDescription);
		assertEquals(1, liGot.mas.size());
		liGot.p.sDescription = "Third floor";
		assertTrue(ei.getErrorMessage(), cs.updateLocation(sName, liGot, ei));
		assertEquals("Third floor", cs.getLocationInfo(sName, ei).p.sDescription);
		// Counts of 1 before removal and 0 after it, so no other location may exist at this point;
		// the site test removes the location it creates.
		assertEquals(1, cs.getLocationNameInfo(ei).size());
		assertTrue(ei.getErrorMessage(), cs.removeLocation(sName, ei));
		assertEquals(0, cs.getLocationNameInfo(ei).size());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void deviceIsCreatedUpdatedAndRemoved()
	{
		ConsoleStream cs = login();
		DeviceInfo di = new DeviceInfo(new MACAddr(0, 0x09, 0xef, 0x0a, 0x1b, 0x2c), "S-100", "Cart 1", "", 0, "",
			"", SiteMan.getGlobal(), true);
		String sName = cs.createDevice(di, ei);
		assertNotNull(ei.getErrorMessage(), sName);
		DeviceInfo diGot = cs.getDeviceInfo(sName, ei);
		assertEquals("Cart 1", diGot.p.sLabel);
		// Upper-cased before comparing, so the check does not depend on the case the server uses:
		// the bytes 00 09 ef 0a 1b 2c read as 0009EF0A1B2C.
		assertEquals("0009EF0A1B2C", diGot.getMACAddrString().toUpperCase());
		diGot.p.sLabel = "Cart 2";
		assertTrue(ei.getErrorMessage(), cs.updateDevice(sName, diGot, ei));
		assertEquals("Cart 2", cs.getDeviceInfo(sName, ei).p.sLabel);
		// The lookup by label finds the device only under its new label.
		assertEquals(new StringSet(sName).toString(), cs.getDevicesWithLabel("Cart 2", ei).toString());
		assertTrue(ei.getErrorMessage(), cs.removeDevice(sName, ei));
		assertEquals(0, cs.getDeviceNameInfo(ei).size());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void siteIsCreatedFoundAndItsNamesCounted()
	{
		ConsoleStream cs = login();
		String sSite = cs.createSite(new SiteInfo("North Campus", "Clinics", ""), ei);
		assertNotNull(ei.getErrorMessage(), sSite);
		assertEquals("Clinics", cs.getSiteInfo(sSite, ei).p.sDescription);
		assertTrue(cs.getSiteNameInfo(ei).getNames().contains(sSite));
		assertEquals("North Campus", cs.getNameInfoForEntity(sSite).getExtName());		// from the refreshed cache
		int cNames = cs.getCountNames(sSite, ei);		// the site's and its Everyone group's names
		// The site and its Everyone group give at least two names.
		assertTrue(cNames >= 2);
		LocationInfo li = new LocationInfo();
		li.p.sExtName = "Lobby";
		li.p.sSite = sSite;
		String sLocation = cs.createLocation(li, ei);
		assertEquals(cNames + 2, cs.getCountNames(sSite, ei));		// spoken and spelled "Lobby"
		assertTrue(ei.getErrorMessage(), cs.removeLocation(sLocation, ei));
		cs.disconnect();
	}

	/** A site that shares a PBX with a site sharing back with it is updated. */
	@Test(timeout = 60000)
	public void sitesSharingAPBXWithEachOtherAreUpdated()
	{
		ConsoleStream cs = login();
		String sA = cs.createSite(new SiteInfo("East Campus", "", ""), ei);
		String sB = cs.createSite(new SiteInfo("South Campus", "", ""), ei);
		assertNotNull(ei.getErrorMessage(), sB);
		SiteInfo siBase = cs.getSiteInfo(sA, ei);
		SiteInfo siNew = siBase.copy();
		// A lists B in its telephony site set; B then lists A, so the two sites point at each
		// other.
		siNew.ti.sis.addMulti(sB);
		assertTrue(ei.getErrorMessage(), cs.updateSite(sA, siNew, siBase, ei));
		siBase = cs.getSiteInfo(sB, ei);
		siNew = siBase.copy();
		siNew.ti.sis.addMulti(sA);
		assertTrue(ei.getErrorMessage(), cs.updateSite(sB, siNew, siBase, ei));
		// After both updates, B's set holds A and nothing else.
		assertEquals(sA, cs.getSiteInfo(sB, ei).ti.sis.getSiteNames().toString());
		cs.disconnect();
	}

	/** Hands on the closing status (1 done, 2 done with errors) of each long job of the session. */
	private static class DoneListener implements ConsoleStream.Listener
	{
		/**
		 * Filled from the reporting thread and read by the test with a timed poll.
		 */
		final BlockingQueue<String> qDone = new LinkedBlockingQueue<String>();

		public void handleServerStateChange(int iState)
		{
		}

		public void handleReportStatus(String sTitle, int iStatus, String sStatus, int iPercentDone, String sError)
		{
			// Status 0 reports progress and is dropped. For example, status 1 with the text "Added
			// 2 of 2 users." and an empty error queues "1 Added 2 of 2 users.".
			if (iStatus != 0)
				qDone.add(iStatus + " " + sStatus + sError);
		}
	}

	@Test(timeout = 60000)
	public void usersAreImportedFromCSVAndExported() throws Exception
	{
		DoneListener dl = new DoneListener();
		ConsoleStream cs = login(dl);
		File fDir = new File(fDrive, "syvario/dataload");
		fDir.mkdirs();
		File fIn = new File(fDir, "users.csv");
		// Two rows that give login, last name and first name, with empty middle columns and the
		// site as the last column.
		FileUtils.writeStringToFile(fIn, "cdoe,Doe,Carl,,,,,,,,,,,,,,Global\njroe,Roe,Jane,,,,,,,,,,,,,,Global\n", "UTF-8");
		// loadData returns once the job is accepted; the end of the job arrives later through the
		// listener.
		assertTrue(ei.getErrorMessage(), cs.loadData(0, Loader.loAdd, fIn.getPath(), false, ei));
		// poll returns null after 30 s without a report, which fails the comparison.
		assertEquals("1 Added 2 of 2 users.", dl.qDone.poll(30, TimeUnit.SECONDS));
		UserData ud = cs.getUserDataForLoginName("jroe", ei);
		assertEquals("Jane Roe", ud.ui.p.getFullName());
		assertTrue(cs.getUserNameInfo(ei).getNames().contains(ud.getName()));
		assertFalse(fIn.exists());		// a loaded file is deleted

		File fOut = new File(fDir, "unload.csv");
		// The unload writes the CSV at fOut; its end is reported through the same listener queue.
		assertTrue(ei.getErrorMessage(), cs.unloadData(0, fOut.getPath(), "", ei));
		String sDone = dl.qDone.poll(30, TimeUnit.SECONDS);
		assertTrue(sDone, sDone != null && sDone.startsWith("1 "));
		String sOut = "";
		// Reads the file again until the last user's row is there, up to 50 tries 200 ms apart.
		for (int i = 0; i < 50 && !sOut.contains("jroe,Roe,Jane"); i++, Thread.sleep(200))
			sOut = FileUtils.readFileToString(fOut, "UTF-8");		// the writer may close it after reporting
		assertTrue(sOut, sOut.contains("cdoe,Doe,Carl") && sOut.contains("jroe,Roe,Jane"));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void textMessageReachesTheUserAndIsStored() throws Exception
	{
		ConsoleStream cs = login();
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "dlin";
		ui.p.sFirst = "Dan";
		ui.p.sLast = "Lin";
		String sUser = cs.createUser(ui, ei);
		// Recipients are named by login name. The final true shows up as the msUrgent bit checked
		// below.
		assertTrue(ei.getErrorMessage(), cs.sendTextMessage("", new StringSet("dlin"), "Ward 3", "Bed 12 needs you", true, ei));
		TextMessageSet tms = new TextMessageSet();
		// Polls up to 50 times, 100 ms apart, until the message appears for the user.
		for (int i = 0; i < 50 && tms.size() == 0; i++, Thread.sleep(100))
			tms = cs.getTextMessages(sUser, ei);
		assertEquals(1, tms.size());
		assertEquals("Ward 3", tms.elementAt(0).sHeader);
		assertEquals("Bed 12 needs you", tms.elementAt(0).sText);
		assertTrue((tms.elementAt(0).byStatus & TextMessage.msUrgent) != 0);
		int cStored = 0;
		// Opens a JDBC connection to the server's database; try-with-resources closes it and the
		// statement.
		try (Connection con = LicensedStartTest.connect(); PreparedStatement ps = con.prepareStatement(
			"select count(*) from text_messages where message_to = ?"))
		{
			ps.setString(1, sUser);
			for (int i = 0; i < 50 && cStored == 0; i++, Thread.sleep(100))		// the server's DB queue writes it
				try (ResultSet rs = ps.executeQuery())
				{
					// count(*) always returns one row, so next() is not checked.
					rs.next();
					cStored = rs.getInt(1);
				}
		}
		assertEquals(1, cStored);
		cs.disconnect();
	}

	/**
	 * Joins the warnings one per line, so a test can search them with contains and print them all
	 * when it fails.
	 */
	private static String getWarnings(WarningSet ws)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ws.size(); i++)
			sb.append(ws.elementAt(i)).append('\n');
		return sb.toString();
	}

	@Test(timeout = 60000)
	public void dataCheckWarnsOfAnEmptyDepartment()
	{
		ConsoleStream cs = login();
		String sGroup = cs.createGroup(new GroupInfo(new GroupInfo.Profile(0, GroupInfo.Profile.gtDepartment,
			"Pharmacy", "Pharmacy", SiteMan.getGlobal(), false, "")), ei);
		assertNotNull(ei.getErrorMessage(), sGroup);
		String sWarnings = getWarnings(cs.dataCheck(DataChecker.dcDepartment, ei));
		// A new department with no members is reported with a count of 0.
		assertTrue(sWarnings, sWarnings.contains("Pharmacy has only 0 users"));
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "epak";
		ui.p.sFirst = "Eve";
		ui.p.sLast = "Pak";
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(cs.createUser(ui, ei)), ei));
		sWarnings = getWarnings(cs.dataCheck(DataChecker.dcDepartment, ei));
		// One member is enough to clear every warning that names the department.
		assertFalse(sWarnings, sWarnings.contains("Pharmacy"));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void licenceInfoReportsTheLicensedAndUsedCounts()
	{
		ConsoleStream cs = login();
		LicenseInfo lin = cs.getLicenseInfo(ei);
		assertNotNull(ei.getErrorMessage(), lin);
		SyvarioLicense li = lin.liSyvario;		// as LicensedStartTest wrote it
		// These figures match the licence that LicensedStartTest writes into the run folder.
		assertEquals(1, li.iLicenseNo);
		assertEquals(100, li.cUsers);
		assertEquals(100, li.cDevices);
		assertEquals(10, li.cPhoneAccess);
		assertEquals(4, li.cSpeechPorts);
		assertEquals(10, li.cIPLines);
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "fng";
		ui.p.sFirst = "Fay";
		ui.p.sLast = "Ng";
		assertNotNull(ei.getErrorMessage(), cs.createUser(ui, ei));
		// The used-user count read before creating the user grows by exactly one.
		assertEquals(lin.cUsers + 1, cs.getLicenseInfo(ei).cUsers);
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void eMailIsSentThroughTheConfiguredSMTPServer() throws Exception
	{
		// GreenMail listens on loopback at the port the server was configured with; it is started
		// before the server is pointed at it.
		GreenMail gm = new GreenMail(new ServerSetup(iSMTPPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		gm.start();
		try
		{
			ConsoleStream cs = login();
			SystemInfo siBase = cs.getSystemInfo(ei);
			SystemInfo siNew = siBase.copy();
			siNew.mi.sHost = "";		// no mailbox to poll
			siNew.mi.sSMTPHost = "127.0.0.1";
			siNew.mi.bSMTPAuthentication = false;
			siNew.mi.sUserName = "syvario";
			siNew.mi.sDomainName = "example.org";
			assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
			assertTrue(ei.getErrorMessage(), cs.sendEMail("Front Desk", new StringSet("nurse@example.org"), "Visitor",
				"A visitor is waiting.", false, ei));
			// Waits up to 10 s for one message to arrive.
			assertTrue(gm.waitForIncomingEmail(10000, 1));
			MimeMessage m = gm.getReceivedMessages()[0];
			assertEquals("Visitor", m.getSubject());
			assertEquals("nurse@example.org", m.getAllRecipients()[0].toString());
			assertEquals("syvario@example.org", ((InternetAddress)m.getFrom()[0]).getAddress());
			assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("A visitor is waiting."));
			cs.disconnect();
		}
		finally
		{
			// Stopped in finally so the port is freed even when an assertion fails.
			gm.stop();
		}
	}

	private String createUser(ConsoleStream cs, String sLogin, String sFirst, String sLast)
	{
		// Delegates to the shared helper with this test's ErrorInfo.
		return LicensedStartTest.createUser(cs, ei, sLogin, sFirst, sLast);
	}

	private String createGroup(ConsoleStream cs, int iType, String sName, GroupInfo.PermissionsInfo pi)
	{
		// The same name serves as plural and singular. pi replaces the default permissions only
		// when one is given.
		GroupInfo gi = new GroupInfo(new GroupInfo.Profile(0, iType, sName, sName, SiteMan.getGlobal(), false, ""));
		if (pi != null)
			gi.pi = pi;
		String sGroup = cs.createGroup(gi, ei);
		assertNotNull(ei.getErrorMessage(), sGroup);
		return sGroup;
	}

	/**
	 * A created group's spoken name goes into the group names grammar with the acronyms replaced:
	 * "icu", which the custom acronyms file deletes, stays as it is spoken.
	 */
	@Test(timeout = 60000)
	public void groupNamesGrammarKeepsAnAcronymTheCustomFileDeletes() throws Exception
	{
		ConsoleStream cs = login();
		createGroup(cs, GroupInfo.Profile.gtOrdinary, "ICU Porters", null);
		cs.disconnect();
		String sGrammar = "";
		// Reads every group-names grammar file in the names folder and joins them.
		for (File f : new File(fDrive, "syvario/server/grammars/names").listFiles((f, sName) -> sName.startsWith("groupnames-")))
			sGrammar += FileUtils.readFileToString(f, "UTF-8");
		// The name appears lower-cased and with the acronym kept, because the custom file's empty
		// entry removes the expansion.
		assertTrue(sGrammar, sGrammar.contains("icu porters"));
		// No part of the grammar was built from a missing value.
		assertFalse(sGrammar, sGrammar.contains("null"));
	}

	@Test(timeout = 60000)
	public void userIsLoggedInAndOutOfABadge()
	{
		ConsoleStream cs = login();
		String sUser = createUser(cs, "glo", "Gil", "Lo");
		MACAddr ma = new MACAddr(0, 0x09, 0xef, 0x01, 0x02, 0x03);
		// A MAC address with no user gives an empty user name, not null.
		assertEquals("", cs.getBadgeStatusForMACAddr(ma, ei).sUser);
		assertTrue(ei.getErrorMessage(), cs.loginDeviceUser(sUser, ma, ei));
		BadgeStatus bs = cs.getBadgeStatusForMACAddr(ma, ei);
		assertEquals(sUser, bs.sUser);
		assertEquals(ma, bs.ma);
		assertEquals("Gil Lo", cs.getUserInfoForMACAddr(ma, ei).p.getFullName());
		assertEquals(0, cs.getBadgeStatusSet(new StringSet(sUser), ei).size());		// logged in, but no badge connected
		assertTrue(ei.getErrorMessage(), cs.logoutDeviceUser(sUser, ei));
		assertEquals("", cs.getBadgeStatusForMACAddr(ma, ei).sUser);
		// An unknown user cannot be logged in to a badge.
		assertFalse(cs.loginDeviceUser("no such user", ma, ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void chatRoomHoldsItsUsers()
	{
		ConsoleStream cs = login();
		String sUser = createUser(cs, "hmo", "Hal", "Mo");
		String sRoom = createGroup(cs, GroupInfo.Profile.gtOrdinary, "Night Shift", null);
		// A new group starts with no chat users.
		assertEquals(0, cs.getChatRoomUsers(sRoom, ei).size());
		assertTrue(ei.getErrorMessage(), cs.updateChatRoomUsers(sRoom, new StringSet(sUser), ei));
		assertEquals(new StringSet(sUser).toString(), cs.getChatRoomUsers(sRoom, ei).toString());
		// For an unknown group, the update returns false and the read returns null.
		assertFalse(cs.updateChatRoomUsers("no such group", new StringSet(sUser), ei));
		assertEquals(null, cs.getChatRoomUsers("no such group", ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void groupPermissionsReachItsMembers()
	{
		ConsoleStream cs = login();
		String sUser = createUser(cs, "ino", "Ivy", "No");
		long iBit = GroupInfo.PermissionsInfo.pAdministration;
		// The bit is masked out, so other permissions the user may have do not affect the check.
		assertEquals(0, cs.getUserPermissions(sUser, ei) & iBit);
		GroupInfo.PermissionsInfo pi = new GroupInfo.PermissionsInfo();
		pi.iPermissions = iBit;
		String sGroup = createGroup(cs, GroupInfo.Profile.gtOrdinary, "Supervisors", pi);
		// The group's permissions include the bit at once; the member gets it only after joining,
		// as checked below.
		assertEquals(iBit, cs.getPermissions(new StringSet(sGroup), ei) & iBit);
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sUser), ei));
		assertEquals(iBit, cs.getUserPermissions(sUser, ei) & iBit);
		// -1 marks a group set that cannot be resolved.
		assertEquals(-1, cs.getPermissions(new StringSet("no such group"), ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void callCountsGiveFrequentDepartmentsAndAreCleared()
	{
		ConsoleStream cs = login();
		String sCaller = createGroup(cs, GroupInfo.Profile.gtDepartment, "Surgery", null);
		String sCalled = createGroup(cs, GroupInfo.Profile.gtDepartment, "Radiology", null);
		CallCountSet ccs = new CallCountSet();
		ccs.addMulti(new CallCount(sCaller, sCalled, 3));
		assertTrue(ei.getErrorMessage(), cs.loadCallCounts(ccs, ei));
		CallCountSet ccsGot = cs.getCallCounts("", ei);
		assertEquals(1, ccsGot.size());
		// Joined into one string so a single assertion checks caller, callee and count together.
		assertEquals(sCaller + " " + sCalled + " 3", ccsGot.elementAt(0).sDeptCaller + " " + ccsGot.elementAt(0).sDeptCalled
			+ " " + ccsGot.elementAt(0).cCalls);
		FreqDeptInfoSet fdis = cs.getFreqDeptInfoSet(sCaller, ei);
		assertEquals(1, fdis.size());
		assertEquals(sCalled, fdis.elementAt(0).sDeptName);
		// Clearing the caller's data empties both the frequent-department list and the call
		// counts.
		assertTrue(ei.getErrorMessage(), cs.clearDeptCallInfo(sCaller, ei));
		assertEquals(0, cs.getFreqDeptInfoSet(sCaller, ei).size());
		assertEquals(0, cs.getCallCounts("", ei).size());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void localePersonasRingTonesAndSpeechPacksComeFromTheResources()
	{
		ConsoleStream cs = login();
		LocaleInfoSet lis = cs.getLocaleInfo(ei);
		assertNotNull(ei.getErrorMessage(), lis);
		// The run folder provides exactly one locale.
		assertEquals(1, lis.size());
		LocaleInfo li = lis.elementAt(0);		// as locale.properties describes it
		assertEquals("English (United States)", li.sFullName);
		assertEquals("en", li.sLanguageCode);
		assertEquals("US", li.sCountryCode);
		assertEquals("en-US", li.sGrammarDir);
		assertEquals("Female", li.ssPersonas.toString());
		PersonaInfoSet pis = cs.getPersonaInfo(ei);
		assertNotNull(ei.getErrorMessage(), pis);
		assertEquals(pis.toString(), 1, pis.size());
		assertEquals("Female", pis.elementAt(0).sPersona);
		assertNotNull(ei.getErrorMessage(), cs.getRingTones(ei));
		StringSet ssPacks = cs.getSpeechPacksForDialect("en-US", ei);
		assertNotNull(ei.getErrorMessage(), ssPacks);
		assertEquals("en-US", ssPacks.toString());		// the locale's SpeechLanguageID
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void versionAndClusterStatusAreReported()
	{
		ConsoleStream cs = login();
		VersionInfo vi = cs.getVersionInfo(ei);
		assertNotNull(ei.getErrorMessage(), vi);
		// The reported version data come from the same Version class the server uses.
		assertEquals(Version.getSchemaVersion(), vi.iDB);
		assertEquals(Version.getAnnotatedVersionString(), vi.sProduct);
		ClusterStatusSet css = cs.getClusterStatusAll(ei);
		assertNotNull(ei.getErrorMessage(), css);
		assertEquals(css.getHostNames().toString(), 0, css.size());		// no cluster members configured
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void applicationDataIsWrittenAndReadBack() throws Exception
	{
		ConsoleStream cs = login();
		// A nested KVSet, so the read-back by key path can be checked.
		KVSet kvs = new KVSet();
		kvs.put("Color", "blue");
		KVSet kvsInner = new KVSet();
		kvsInner.put("Size", 3);
		kvs.put("Shape", kvsInner);
		assertTrue(ei.getErrorMessage(), cs.writeApplicationData("paint", "prefs.txt", "", kvs, ei));
		VSet vs = cs.readApplicationData("paint", "prefs.txt", "", ei);
		assertNotNull(ei.getErrorMessage(), vs);
		assertEquals("blue", ((KVSet)vs).get("Color", ""));
		// The path "Shape" reads only the nested set, whose Size is 3.
		assertEquals(3, ((KVSet)cs.readApplicationData("paint", "prefs.txt", "Shape", ei)).get("Size", 0));
		// A file name that leaves the application folder is refused.
		assertFalse(cs.writeApplicationData("paint", "../prefs.txt", "", kvs, ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void appCertificateLetsAnApplicationLogIn()
	{
		ConsoleStream cs = login();
		// The stored admin password is read back and placed in the certificate as it is.
		String sAdminPassword = cs.getSystemInfo(ei).sAdminPassword;
		Certificate c = new Certificate("Administrator", sAdminPassword, new String[] { PKCrypto.makeFingerPrint("app-secret") },
			false);		// passwords kept as fingerprints, like the users' ones
		assertTrue(ei.getErrorMessage(), cs.writeAppCertificateFile("pager", "pager.cert", c, ei));
		// The application password is checked in plain text against the fingerprint in the
		// certificate; the result code goes into the message for diagnosis.
		assertTrue(ei.getResultCode() + " " + ei.getErrorMessage(), cs.checkAdminCredentials("pager", "app-secret", "pager", "pager.cert", ei));
		assertFalse(cs.checkAdminCredentials("pager", "wrong-secret", "pager", "pager.cert", ei));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void reportLogIsDownloaded() throws Exception
	{
		ConsoleStream cs = login();
		createUser(cs, "jpo", "Joe", "Po");		// an audited job
		File fDir = new File(fDrive, "reports-download");
		String sReports = "";
		for (int i = 0; i < 50 && !sReports.contains(",Create,U-Joe Po:jpo,"); i++, Thread.sleep(200))		// saved every 3 s
		{
			// The folder is emptied on each try, so only this download's files are read.
			FileUtils.deleteQuietly(fDir);
			fDir.mkdirs();
			assertTrue(ei.getErrorMessage(), cs.downloadReportLogs(fDir.getPath(), ei));
			sReports = "";
			for (File f : fDir.listFiles())
			{
				// Every downloaded file carries the report prefix.
				assertTrue(f.getName(), f.getName().startsWith("report"));
				sReports += FileUtils.readFileToString(f, "UTF-8");
			}
		}
		assertTrue(sReports, sReports.contains(",Create,U-Joe Po:jpo,"));
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void phoneClientConfigKeyIsMadeAndChecked()
	{
		ConsoleStream cs = login();
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "kqu";
		ui.p.sFirst = "Kim";
		ui.p.sLast = "Qu";
		// The cell number is required: the key check below needs it, and a user without one gets
		// no key.
		ui.p.sCellPhone = "5551234567";
		String sUser = cs.createUser(ui, ei);
		assertNotNull(ei.getErrorMessage(), sUser);
		String sKey = cs.getClientConfigKey(sUser, ei);
		assertNotNull(ei.getErrorMessage(), sKey);
		// The key together with the phone number resolves to the user's name; a changed key gives
		// null.
		assertEquals(sUser, cs.checkClientConfigKey(sKey, "5551234567", ei));
		assertEquals(null, cs.checkClientConfigKey(sKey + "x", "5551234567", ei));
		assertEquals(null, cs.getClientConfigKey(createUser(cs, "lra", "Lu", "Ra"), ei));		// no cell phone
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void listenersHearABadgeLoginAndLogout() throws Exception
	{
		ConsoleStream cs = login();
		String sUser = createUser(cs, "mso", "Mia", "So");
		final BlockingQueue<String> qLogins = new LinkedBlockingQueue<String>();
		// Queues "name true" on a badge login and "name false" on a logout.
		cs.setMessageListener(new ConsoleStream.MessageListener()
		{
			public void notifyLogin(int iListener, String sUserName, boolean bLogin)
			{
				qLogins.add(sUserName + " " + bLogin);
			}
		});
		final BlockingQueue<NotificationEvent> qEvents = new LinkedBlockingQueue<NotificationEvent>();
		// The key "monitor" links this listener to the registration made with the same key below.
		cs.addUserEventListener("monitor", new ConsoleStream.NotificationEventListener()
		{
			public void notifyEvent(int iListener, NotificationEvent ne)
			{
				qEvents.add(ne);
			}
		});
		// The listener ids are kept for unregistering at the end; a negative id means the
		// registration failed.
		int iListener = cs.registerMessageListener(sUser, ei);
		assertTrue(ei.getErrorMessage(), iListener >= 0);
		int iEventListener = cs.registerUserEventListener("monitor", new StringSet(SiteMan.getGlobal()), true, ei);
		assertTrue(ei.getErrorMessage(), iEventListener >= 0);
		assertTrue(ei.getErrorMessage(), cs.loginDeviceUser(sUser, new MACAddr(0, 0x09, 0xef, 0x04, 0x05, 0x06), ei));
		// Waits up to 10 s for the login notice on the registered user.
		assertEquals(sUser + " true", qLogins.poll(10, TimeUnit.SECONDS));
		UserEvent ue = (UserEvent)qEvents.poll(10, TimeUnit.SECONDS);		// presence: the badge is not on line
		assertNotNull(ue);
		assertEquals(sUser, ue.getUserName());
		assertTrue(ei.getErrorMessage(), cs.logoutDeviceUser(sUser, ei));
		assertEquals(sUser + " false", qLogins.poll(10, TimeUnit.SECONDS));
		// Both registrations are undone with the ids they returned.
		assertTrue(ei.getErrorMessage(), cs.unregisterMessageListener(iListener, sUser, ei));
		assertTrue(ei.getErrorMessage(), cs.unregisterNotificationEventListener(iEventListener, SiteMan.getGlobal(), ei));
		cs.disconnect();
	}

	/**
	 * Name info sync, as an admin client keeps its copy of the name directory: registered with the
	 * delta count and server start time of the names it read, it is handed at the sync timer's tick
	 * the deltas that add a user created since, with the new count; registered with another start
	 * time (the stream had none yet), it is told to read all names again (-1).
	 */
	@Test(timeout = 60000)
	public void nameInfoSyncHandsAClientTheNewDeltas() throws Exception
	{
		ConsoleStream cs = login();
		// Each entry is the pair {deltas, new count} from one notification.
		final BlockingQueue<Object[]> qChanges = new LinkedBlockingQueue<Object[]>();
		cs.setNameInfoSyncListener(new ConsoleStream.NameInfoSyncListener()
		{
			public void notifyChanges(NameInfoDeltaSet nids, int iDelta)
			{
				qChanges.add(new Object[] {nids, iDelta});
			}
		});
		Runnable rTick = () ->		// the sync timer ticks at once when its 20 s sleep is interrupted
		{
			// Interrupts every live thread of the sync timer's class, so a tick happens without
			// waiting 20 s.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().equals("server.NameInfoSyncMan$Timer"))
					t.interrupt();
		};
		ConsoleStream.AllNameInfo ani = cs.getAllEntityNameInfo(ei);
		// The start time from this first read does not match the server's, so the first notice is
		// -1.
		cs.registerNameInfoSync(ani.iDelta, ani.iStartTime);
		Object[] ao = null;
		for (int i = 0; i < 50 && ao == null; i++, rTick.run())
			ao = qChanges.poll(100, TimeUnit.MILLISECONDS);
		assertNotNull(ao);
		assertEquals(-1, ao[1]);
		ani = cs.getAllEntityNameInfo(ei);		// all names again, now with the server's start time
		cs.registerNameInfoSync(ani.iDelta, ani.iStartTime);
		String sUser = createUser(cs, "fikon", "Fia", "Ikon");
		assertTrue(ei.getErrorMessage(), cs.refreshNameInfo(ei));
		ao = null;
		for (int i = 0; i < 50 && (ao == null || ao[1].equals(-1)); i++, rTick.run())		// a tick of the first registration may come first
			ao = qChanges.poll(100, TimeUnit.MILLISECONDS);
		assertNotNull(ao);
		NameInfoDeltaSet nids = (NameInfoDeltaSet)ao[0];
		// The new count is the registered count plus the deltas handed over; for example, 40
		// registered with 1 delta gives 41.
		assertEquals(ani.iDelta + nids.size(), ao[1]);
		boolean bAdded = false;
		for (int i = 0; i < nids.size(); i++)
			bAdded |= nids.elementAt(i) instanceof NameInfoDelta.Add
				&& ((NameInfoDelta.Add)nids.elementAt(i)).getNameInfo().getName().equals(sUser);
		assertTrue(nids.toString(), bAdded);
		cs.unregisterNameInfoSync();
		cs.disconnect();
		rTick.run();		// the timer ends with the stream
	}

	/**
	 * The admin API asks a connected badge of a type that keeps logs (a B2000) to upload them: the
	 * badge gets the UploadLogs signal. A badge that has not pinged is refused.
	 */
	@Test(timeout = 60000)
	public void badgeIsAskedToUploadItsLogs() throws Exception
	{
		ConsoleStream cs = login();
		MACAddr ma = MACAddr.fromHexString("0009ef0500b4");		// badge 180, in the B2000 range
		BadgeStandIn b = null;
		try
		{
			b = new BadgeStandIn("127.0.0.180", "127.0.0.1", 5002, ma);
			// The first ping makes the badge connected; without it the request is refused as for
			// badge 181.
			b.ping(BadgeMan.usFirstPing);
			assertTrue(ei.getErrorMessage(), cs.uploadBadgeLogs(ma, ei));
			assertNotNull(b.waitFor("UploadLogs", 10000));
			assertFalse(cs.uploadBadgeLogs(MACAddr.fromHexString("0009ef0500b5"), ei));		// badge 181
			// The refusal's reason is read from ei.
			assertEquals(ControlStream.rcNoConnectedDevice, ei.getResultCode());
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * The console tool CertificateMaker, answered on its standard input, writes a certificate file for
	 * the administrator's password and one application password: VAI opens a session with the file
	 * and that password, and is refused with another.
	 */
	@Test(timeout = 60000)
	public void certificateMakerWritesACertificateThatOpensWithTheAppPassword() throws Exception
	{
		ConsoleStream cs = login();
		SystemInfo siBase = cs.getSystemInfo(ei);
		SystemInfo siNew = siBase.copy();
		// The admin password is stored as the fingerprint of "admin-pw"; CertificateMaker below is
		// given the plain text.
		siNew.sAdminPassword = PKCrypto.makeFingerPrint("admin-pw");
		assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
		cs.disconnect();
		File fCert = new File(fDrive, "app.cert");
		// The Surefire class path is used when set, so the child JVM loads the same classes as the
		// test.
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Error output is merged into standard output, so one read gathers all the tool's
		// messages.
		Process pMaker = new ProcessBuilder("java", "-cp", sClassPath, "vai.CertificateMaker").redirectErrorStream(true).start();
		try (OutputStream os = pMaker.getOutputStream())
		{
			// The tool's answers, one per line and in its order: the certificate path, the admin
			// name, the admin password, two further answers, and the application password. Closing
			// the stream ends the input.
			os.write((String.join("\n", fCert.getPath(), "Administrator", "admin-pw", "no", "1", "app-secret") + "\n")
				.getBytes(StandardCharsets.UTF_8));
		}
		// All output is read before waitFor; a full pipe could otherwise block the child.
		String sOut = IOUtils.toString(pMaker.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(sOut, 0, pMaker.waitFor());
		assertTrue(sOut, sOut.contains("Made certificate " + fCert.getPath()));
		VAI vai = new VAI();
		// openWithCertificateFile throws VAIException when it is refused, so returning proves the
		// login.
		vai.openWithCertificateFile("127.0.0.1", "Administrator", "app-secret", fCert.getPath(), null);
		vai.close();
		try
		{
			vai.openWithCertificateFile("127.0.0.1", "Administrator", "wrong-secret", fCert.getPath(), null);
			fail("opened with a wrong password");
		}
		catch (VAIException e)
		{
			// The refusal carries ErrorBadCredentials as its result code.
			assertEquals(e.getMessage(), SessionResult.ErrorBadCredentials, e.getResultCode());
		}
	}
}
