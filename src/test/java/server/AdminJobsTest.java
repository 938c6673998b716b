package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Admin jobs as a console client does them: through the controller on its control port to the
 * licensed server, one session each.
 */
public class AdminJobsTest
{
	private static Process p;
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		File fDrive = LicensedStartTest.makeLicensedRunFolder("start-admin");
		p = LicensedStartTest.startLicensed(fDrive, new StringBuilder());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		p.destroy();
		p.waitFor();
	}

	private ConsoleStream login()
	{
		ConsoleStream cs = new ConsoleStream("127.0.0.1", null);
		assertTrue(ei.getErrorMessage(), cs.startSession(ei) && cs.loginAdmin("", "", ei) && cs.refreshNameInfo(ei));
		return cs;
	}

	@Test(timeout = 60000)
	public void sessionLogsInOnlyWithAPassword()
	{
		login().disconnect();
		ConsoleStream cs = new ConsoleStream("127.0.0.1", "VAI", null);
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
		String sName = cs.createUser(ui, ei);
		assertNotNull(ei.getErrorMessage(), sName);
		assertEquals("Ann Lee", cs.getUserInfoForUserName(sName, ei).p.getFullName());
		assertEquals("alee", cs.getUserDataForLoginName("alee", ei).ui.p.sLogin);
		assertTrue(cs.removeUser(sName, ei));
		assertEquals(null, cs.getUserDataForLoginName("alee", ei));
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
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sUser), ei));
		assertEquals(new StringSet(sGroup).toString(), cs.getDepartmentsForUser(sUser, ei).toString());
		cs.disconnect();
	}

	@Test(timeout = 60000)
	public void systemConfigurationIsUpdated()
	{
		ConsoleStream cs = login();
		SystemInfo siBase = cs.getSystemInfo(ei);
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
		for (int i = 0; i < 50 && ss.size() == 0; i++, Thread.sleep(200))
			ss = cs.getBackupFileNames(ei);
		assertTrue(ss.toString(), ss.size() == 1 && ss.elementAt(0).endsWith(".zip"));
		cs.disconnect();
	}
}
