package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import badge.BadgeStandIn;

import com.syvario.voice.server.call.manager.state.CMState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Voice jobs as a badge does them, through the badge stand-in on the signal port and the speech
 * engine stand-in: an unassigned badge logs in by saying a user's name; a logged-in badge calls
 * another by name, logs out and asks who it is from the main menu; it starts and ends a break
 * and ends its shift (EVS stand-in), broadcasts to a group, sends a voice message, asks the time,
 * asks for help and says goodbye.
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

	/** Says the main-menu command and touches, so the badge's next dialog runs it. */
	private static void command(BadgeStandIn b, String sInterp) throws Exception
	{
		b.say(sInterp);
		b.touch(CMState.tcCallPress);
	}

	/**
	 * "Start my break" puts the user on break in the EVS workforce service; a second start is
	 * refused as already on break; "end my break" ends it, and "end my shift" ends the shift.
	 */
	@Test(timeout = 60000)
	public void badgeStartsAndEndsBreakAndShift() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "fhay", "Flo", "Hay");
		BadgeStandIn b = null;
		try
		{
			b = logIn(7, sName, "Flo Hay");
			command(b, "snAction=StartBreak");
			assertNotNull(b.waitFor("Hint Prompt: evs starting break", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=StartBreak");
			assertNotNull(b.waitFor("Hint Prompt: evs you already started break", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=EndBreak");
			assertNotNull(b.waitFor("Hint Prompt: evs ending break", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=EndShift");
			assertNotNull(b.waitFor("Hint Prompt: evs ending shift", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A broadcasts to a group of A and B whose members may broadcast: B gets the call with A as
	 * the caller, on the same (multicast) audio address as A; the badges send nothing to it.
	 */
	@Test(timeout = 60000)
	public void badgeBroadcastsToAGroup() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "gray", "Gus", "Ray");
		String sNameB = createUser(cs, "hsun", "Hal", "Sun");
		String sGroup = cs.createGroup(new GroupInfo(new GroupInfo.Profile(0, GroupInfo.Profile.gtOrdinary,
			"Porters", "Porter", SiteMan.getGlobal(), false, ""), new GroupInfo.MemberSet(), new GroupInfo.ForwardingInfo(),
			new GroupInfo.PermissionsInfo(GroupInfo.PermissionsInfo.pBroadcast, 0, "", "", "")), ei);		// members may broadcast
		assertNotNull(ei.getErrorMessage(), sGroup);
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA, sNameB), ei));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(8, sNameA, "Gus Ray");
			bB = logIn(9, sNameB, "Hal Sun");
			command(bA, "snAction=Broadcast;snName1=" + sGroup);
			assertEquals("CallerName Gus Ray", bB.waitFor("CallerName", 20000));
			String sAudio = bB.waitFor("StartAudio", 20000);
			assertNotNull(sAudio);
			assertEquals(sAudio, bA.waitFor(sAudio, 20000));		// B hears the broadcast A speaks into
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

	/**
	 * A sends B a voice message: A says "send a message to B", speaks it after the beep and
	 * confirms sending; B then has one voice message.
	 */
	@Test(timeout = 60000)
	public void badgeSendsAVoiceMessage() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "ilin", "Ida", "Lin");
		String sNameB = createUser(cs, "jroe", "Jo", "Roe");
		BadgeStandIn bA = null;
		try
		{
			bA = logIn(10, sNameA, "Ida Lin");
			assertEquals(0, cs.getVMessageSet(sNameB, ei).size());
			bA.say("snAction=SendMessage;snName1=" + sNameB);
			bA.say("message audio");		// recorded until no more comes
			bA.touch(CMState.tcCallPress);
			assertNotNull(bA.waitFor("Hint Prompt: record message at beep", 20000));
			assertNotNull(bA.waitFor("Hint YesOrNo", 20000));		// send it?
			bA.say("snYesOrNo=yes");
			assertNotNull(bA.waitFor("Hint Prompt: message sent", 20000));
			assertNotNull(bA.waitFor("EndCall", 20000));
			VMessageSet vms = cs.getVMessageSet(sNameB, ei);
			assertEquals(1, vms.size());
			assertEquals(sNameA, vms.elementAt(0).getFrom());
		}
		finally
		{
			if (bA != null)
				bA.close();
			cs.disconnect();
		}
	}

	/** "What time is it" at the main menu: the server speaks the day and time, then ends the call. */
	@Test(timeout = 60000)
	public void badgeAsksTheTime() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "kwu", "Kay", "Wu");
		BadgeStandIn b = null;
		try
		{
			b = logIn(11, sName, "Kay Wu");
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, h:mm a", Locale.US);		// SpokenTimeDateFormat
			String sBefore = "Hint Prompt: " + sdf.format(new Date());
			command(b, "snAction=WhatTimeIsIt");
			String sTime = b.waitFor("Hint Prompt: " + sdf.format(new Date()).substring(0, 3), 20000);
			String sAfter = "Hint Prompt: " + sdf.format(new Date());
			assertTrue(sTime, sBefore.equals(sTime) || sAfter.equals(sTime));
			assertNotNull(b.waitFor("EndCall", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** "Help" at the main menu: the help is spoken and the main menu offered again. */
	@Test(timeout = 60000)
	public void badgeAsksForHelp() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "lng", "Lu", "Ng");
		BadgeStandIn b = null;
		try
		{
			b = logIn(12, sName, "Lu Ng");
			command(b, "snAction=Help");
			assertNotNull(b.waitFor("Hint Prompt: help top level", 20000));
			b.say("snAction=WhoAmI");		// to the main menu that follows
			assertNotNull(b.waitFor("Hint Prompt: Lu Ng", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** "Goodbye" at the main menu: a farewell, and the call ends. */
	@Test(timeout = 60000)
	public void badgeSaysGoodbye() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "mli", "Max", "Li");
		BadgeStandIn b = null;
		try
		{
			b = logIn(13, sName, "Max Li");
			command(b, "snAction=Goodbye");
			assertNotNull(b.waitFor("Hint Prompt: live long", 20000));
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
