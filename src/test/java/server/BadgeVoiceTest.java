package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import badge.BadgeStandIn;

import com.syvario.voice.server.call.manager.state.CMState;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Voice jobs as a badge does them, through the badge stand-in on the signal port and the speech
 * engine stand-in: an unassigned badge logs in by saying a user's name; a logged-in badge calls
 * another by name, logs out and asks who it is from the main menu.
 */
public class BadgeVoiceTest
{
	private static Process p;
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		File fDrive = LicensedStartTest.makeLicensedRunFolder("start-badge-voice");
		p = LicensedStartTest.startLicensed(fDrive, new StringBuilder());
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		p.destroy();
		p.waitFor();
	}

	/** An admin session on the server. */
	private ConsoleStream openAdminSession() throws Exception
	{
		ConsoleStream cs = new ConsoleStream("127.0.0.1", null);
		assertTrue(ei.getErrorMessage(), cs.startSession(ei) && cs.loginAdmin("", "", ei) && cs.refreshNameInfo(ei));
		return cs;
	}

	/** Creates the user and returns its internal name. */
	private String createUser(ConsoleStream cs, String sLogin, String sFirst, String sLast)
	{
		UserInfo ui = new UserInfo();
		ui.p.sLogin = sLogin;
		ui.p.sFirst = sFirst;
		ui.p.sLast = sLast;
		String sName = cs.createUser(ui, ei);
		assertNotNull(ei.getErrorMessage(), sName);
		return sName;
	}

	/** The MAC address of badge number iBadge. */
	private static MACAddr getMACAddr(int iBadge)
	{
		return MACAddr.fromHexString(String.format("0009ef0000%02x", iBadge));
	}

	/**
	 * Badge number iBadge (address 127.0.0.iBadge) registers, touches and logs in by saying the
	 * user's name; it declines to record its name, so the call ends and the badge is idle.
	 */
	private BadgeStandIn logIn(int iBadge, String sName, String sFullName) throws Exception
	{
		BadgeStandIn b = new BadgeStandIn("127.0.0." + iBadge, "127.0.0.1", 5002, getMACAddr(iBadge));
		b.ping(BadgeMan.usFirstPing);
		b.say("snName1=" + sName);
		b.touch(CMState.tcCallPress);
		assertNotNull(b.waitFor("StartAudio", 20000));
		assertEquals("Name " + sName + " " + sFullName, b.waitFor("Name " + sName, 20000));
		assertNotNull(b.waitFor("Hint YesOrNo", 20000));
		b.say("snYesOrNo=no");
		assertNotNull(b.waitFor("EndCall", 20000));
		return b;
	}

	@Test(timeout = 60000)
	public void badgeLogsInByVoice() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "cday", "Cy", "Day");
		BadgeStandIn b = null;
		try
		{
			b = logIn(2, sName, "Cy Day");
			assertEquals(getMACAddr(2), cs.getUserInfoForUserName(sName, ei).ma);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** A says "call <B>" at the main menu; B is offered the call, accepts, and each hears the other. */
	@Test(timeout = 60000)
	public void badgeCallsAnotherByName() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "alee", "Ann", "Lee");
		String sNameB = createUser(cs, "bkim", "Bo", "Kim");
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(3, sNameA, "Ann Lee");
			bB = logIn(4, sNameB, "Bo Kim");
			bA.say("snAction=Call;snName1=" + sNameB);
			bA.touch(CMState.tcCallPress);
			assertEquals("CallerName Ann Lee", bB.waitFor("CallerName", 20000));
			assertNotNull(bB.waitFor("Hint YesOrNo", 20000));		// asked to accept
			bB.touch(CMState.tcCallPress);
			assertNotNull(bA.waitFor("StartAudio 127.0.0.4:", 20000));		// A hears B
			assertNotNull(bB.waitFor("StartAudio 127.0.0.3:", 20000));		// and B hears A
		}
		finally
		{
			if (bA != null)
				bA.close();
			if (bB != null)
				bB.close();
			cs.disconnect();
		}
	}

	/** "Log out" at the main menu: the badge gets LogOut and the user has no badge any more. */
	@Test(timeout = 60000)
	public void badgeLogsOutByVoice() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "dfox", "Di", "Fox");
		BadgeStandIn b = null;
		try
		{
			b = logIn(5, sName, "Di Fox");
			assertEquals(getMACAddr(5), cs.getUserInfoForUserName(sName, ei).ma);
			b.say("snAction=LogOut");
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("LogOut", 20000));
			assertEquals(MACAddr.maNull, cs.getUserInfoForUserName(sName, ei).ma);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** "Who am I" at the main menu: the server speaks the user's name. */
	@Test(timeout = 60000)
	public void badgeAsksWhoItIs() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "egay", "Ed", "Gay");
		BadgeStandIn b = null;
		try
		{
			b = logIn(6, sName, "Ed Gay");
			b.say("snAction=WhoAmI");
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("Hint Prompt: Ed Gay", 20000));		// the user's spoken name
			assertNotNull(b.waitFor("EndCall", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}
}
