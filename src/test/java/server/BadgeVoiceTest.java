package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import badge.BadgeStandIn;

import com.syvario.voice.server.call.manager.state.CMState;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
 * asks for help and says goodbye; it plays and deletes voice messages, has text messages read,
 * turns announce-through-speaker on, blocks calls from a user, joins and leaves a group, asks
 * where another user is, sets a reminder and places an urgent call. In a call it holds and
 * rejoins, and invites a third badge; it sends a panic broadcast, talks in a chat room, records
 * the user's name, learns and unlearns a name and plays the welcome.
 */
public class BadgeVoiceTest
{
	private static Process p;
	private static File fDrive;
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		fDrive = LicensedStartTest.makeLicensedRunFolder("start-badge-voice");
		p = LicensedStartTest.startLicensed(fDrive, new StringBuffer());
	}

	/** Stops the server; no prompt of the voice jobs was spoken as "null" (a prompt without its text). */
	@AfterClass
	public static void stopServer() throws Exception
	{
		p.destroy();
		p.waitFor();
		for (File f : new File(fDrive, "syvario/logs").listFiles((f, sName) -> sName.startsWith("log-")))
			for (String sLine : Files.readAllLines(f.toPath()))
				assertFalse(sLine, sLine.startsWith("<speak") && sLine.matches(".*\\bnull\\b.*"));
	}

	/** An admin session on the server. */
	private ConsoleStream openAdminSession() throws Exception
	{
		return LicensedStartTest.openAdminSession(ei, null);
	}

	/** Creates the user and returns its internal name. */
	private String createUser(ConsoleStream cs, String sLogin, String sFirst, String sLast)
	{
		return LicensedStartTest.createUser(cs, ei, sLogin, sFirst, sLast);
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
			assertTrue(sAudio, sAudio.startsWith("StartAudio 127.230."));		// the run folder's loopback base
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

	/** A sends B a voice message as badgeSendsAVoiceMessage does; its audio is longer than a WAV header. */
	private static void sendVoiceMessage(BadgeStandIn bA, String sNameB) throws Exception
	{
		bA.say("snAction=SendMessage;snName1=" + sNameB);
		bA.say("message audio, longer than the 44 bytes of a WAV header");
		bA.touch(CMState.tcCallPress);
		assertNotNull(bA.waitFor("Hint YesOrNo", 20000));
		bA.say("snYesOrNo=yes");
		assertNotNull(bA.waitFor("Hint Prompt: message sent", 20000));
		assertNotNull(bA.waitFor("EndCall", 20000));
	}

	/**
	 * B declines the voice message from A when it is offered; then "play my messages" plays it,
	 * from A, and "delete my messages" deletes it once B says yes.
	 */
	@Test(timeout = 60000)
	public void badgePlaysAndDeletesVoiceMessages() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "nmoe", "Ned", "Moe");
		String sNameB = createUser(cs, "opak", "Oz", "Pak");
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(20, sNameA, "Ned Moe");
			bB = logIn(21, sNameB, "Oz Pak");
			sendVoiceMessage(bA, sNameB);
			assertEquals("CallerName Ned Moe", bB.waitFor("CallerName", 20000));		// offered at once
			bB.say("snYesOrNo=no");
			assertNotNull(bB.waitFor("EndCall", 20000));
			VMessage vm = cs.getVMessageSet(sNameB, ei).elementAt(0);
			command(bB, "snAction=PlayMessages");
			assertNotNull(bB.waitFor("Hint Prompt: message from", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: Ned Moe", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: " + vm.getPromptName(), 20000));		// the recording, not "missing file"
			assertNotNull(bB.waitFor("Hint Prompt: that was your last new voice message", 20000));
			assertNotNull(bB.waitFor("EndCall", 20000));
			assertFalse(cs.getVMessageSet(sNameB, ei).elementAt(0).isDeleted());
			command(bB, "snAction=DeleteMessages");
			assertNotNull(bB.waitFor("Hint YesOrNo", 20000));		// delete all your voice messages?
			bB.say("snYesOrNo=yes");
			assertNotNull(bB.waitFor("Hint Prompt: deleted voice messages", 20000));
			assertNotNull(bB.waitFor("EndCall", 20000));
			assertTrue(cs.getVMessageSet(sNameB, ei).elementAt(0).isDeleted());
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

	/** An admin sends the user a text message; "play my text messages" reads it to the badge. */
	@Test(timeout = 60000)
	public void badgePlaysTextMessages() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "pray", "Pia", "Ray");
		BadgeStandIn b = null;
		try
		{
			b = logIn(22, sName, "Pia Ray");
			assertTrue(ei.getErrorMessage(), cs.sendTextMessage("", new StringSet("pray"), "Ward 3", "Bed 12 needs you", false, ei));
			assertNotNull(b.waitFor("Message", 20000));		// shown on the badge
			command(b, "snAction=PlayMessages;snText=1");
			assertNotNull(b.waitFor("Hint Prompt: Bed ", 20000));		// the text, its number read as one
			assertNotNull(b.waitFor("Hint Prompt: 12", 20000));
			assertNotNull(b.waitFor("Hint Prompt:  needs you", 20000));
			assertNotNull(b.waitFor("Hint Prompt: that was your last new text message", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** "Announce through speaker on" sets the user's option, as the admin API then shows. */
	@Test(timeout = 60000)
	public void badgeTurnsAnnounceThroughSpeakerOn() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "qbo", "Quin", "Bo");
		BadgeStandIn b = null;
		try
		{
			b = logIn(23, sName, "Quin Bo");
			assertEquals(0, cs.getUserInfoForUserName(sName, ei).o.iOptions & UserInfo.Options.boAnnounceThroughSpeaker);
			command(b, "snAction=AnnounceThroughSpeaker;snOn=1");
			assertNotNull(b.waitFor("Hint Prompt: announce through speaker on", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertTrue((cs.getUserInfoForUserName(sName, ei).o.iOptions & UserInfo.Options.boAnnounceThroughSpeaker) != 0);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** "Block calls from A": B's screening blocks A, as the admin API then shows. */
	@Test(timeout = 60000)
	public void badgeBlocksCallsFromAUser() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "rcho", "Rae", "Cho");
		String sNameB = createUser(cs, "sdee", "Sam", "Dee");
		BadgeStandIn b = null;
		try
		{
			assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Screeners", "Screener",
				GroupInfo.PermissionsInfo.pBlockAndAccept, ""), new StringSet(sNameB), ei));		// may block and accept
			b = logIn(24, sNameB, "Sam Dee");
			command(b, "snAction=Screen;snBlock=1;snName1=" + sNameA);
			assertNotNull(b.waitFor("Hint Prompt: blocking calls from", 20000));
			assertNotNull(b.waitFor("Hint Prompt: Rae Cho", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			UserInfo ui = cs.getUserInfoForUserName(sNameB, ei);
			assertEquals(UserInfo.Screening.cscAccept, ui.sc.iCallScreening);		// others still get through
			assertEquals(new StringSet(sNameA), ui.sc.ssBlock);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** Creates a group with the given member permissions and member-domain group; returns its name. */
	private String createGroup(ConsoleStream cs, String sName, String sSingular, long iPermissions, String sMemberDomain)
	{
		String sGroup = cs.createGroup(new GroupInfo(new GroupInfo.Profile(0, GroupInfo.Profile.gtOrdinary,
			sName, sSingular, SiteMan.getGlobal(), false, ""), new GroupInfo.MemberSet(), new GroupInfo.ForwardingInfo(),
			new GroupInfo.PermissionsInfo(iPermissions, 0, "", sMemberDomain, "")), ei);
		assertNotNull(ei.getErrorMessage(), sGroup);
		return sGroup;
	}

	/**
	 * "Add me to group X" and "remove me from group X", for a group whose member domain is
	 * everyone: the admin API shows the user joining and then leaving it.
	 */
	@Test(timeout = 60000)
	public void badgeJoinsAndLeavesAGroup() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "tyu", "Tia", "Yu");
		String sGroup = createGroup(cs, "Cooks", "Cook", 0, GroupMan.getEveryone());
		BadgeStandIn b = null;
		try
		{
			b = logIn(25, sName, "Tia Yu");
			command(b, "snAction=AddToGroup;snName1=" + sGroup);
			assertNotNull(b.waitFor("Hint Prompt: adding to group", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEquals(new StringSet(sName), cs.getMembers(sGroup, true, ei));
			command(b, "snAction=RemoveFromGroup;snName1=" + sGroup);
			assertNotNull(b.waitFor("Hint Prompt: removing from group", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEquals(0, cs.getMembers(sGroup, true, ei).size());
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A's badge moves to an access point of the location "West Wing"; B, who may use the locate
	 * commands, asks where A is and hears A is near West Wing.
	 */
	@Test(timeout = 60000)
	public void badgeAsksWhereAnotherIs() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "uvo", "Uma", "Vo");
		String sNameB = createUser(cs, "vwei", "Val", "Wei");
		LocationInfo li = new LocationInfo();
		li.p.sExtName = "West Wing";
		MACAddr maAP = new MACAddr(0, 0x11, 0x22, 0x33, 0x44, 0x66);
		li.addAP(maAP);
		assertNotNull(ei.getErrorMessage(), cs.createLocation(li, ei));
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Finders", "Finder",
			GroupInfo.PermissionsInfo.pLocateCommands, ""), new StringSet(sNameB), ei));		// may locate
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(26, sNameA, "Uma Vo");
			bA.ping(BadgeMan.usStandby, maAP);
			assertEquals("APName West Wing", bA.waitFor("APName", 20000));		// the badge shows where it is
			bB = logIn(27, sNameB, "Val Wei");
			command(bB, "snAction=WhereIs;snName1=" + sNameA);
			assertNotNull(bB.waitFor("Hint Prompt: Uma Vo", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: is near", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: West Wing", 20000));
			assertNotNull(bB.waitFor("EndCall", 20000));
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
	 * "Send a reminder" (to oneself): the user says "in 30 minutes", confirms it, records the
	 * reminder after the beep and confirms sending; the server stores it for 30 minutes on. "Delete
	 * my reminders" plays them one by one and ends with "that was your last scheduled reminder".
	 */
	@Test(timeout = 60000)
	public void badgeSetsAReminder() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "wxu", "Wes", "Xu");
		BadgeStandIn b = null;
		try
		{
			b = logIn(28, sName, "Wes Xu");
			command(b, "snAction=SendReminder");
			b.say("Type=relative;interval=minutes;minuteNumber=30");		// when?
			long tBefore = System.currentTimeMillis();
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: in  30 minutes", 20000));		// is this correct?
			assertNotNull(b.waitFor("Hint Prompt: reminder record", 20000));
			b.say("reminder audio, longer than the 44 bytes of a WAV header");		// recorded until no more comes
			assertNotNull(b.waitFor("Hint Prompt: reminder confirm send", 20000));
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));
			long tAfter = System.currentTimeMillis();
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: reminder sent", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			try (Connection con = LicensedStartTest.connect(); PreparedStatement ps = con.prepareStatement(
				"select message_from, start_time from voice_reminders where message_to = ?"))
			{
				ps.setString(1, sName);
				boolean bStored = false;
				for (int i = 0; i < 50 && !bStored; i++)		// the server's DB queue writes it
				{
					try (ResultSet rs = ps.executeQuery())
					{
						if (bStored = rs.next())
						{
							assertEquals(sName, rs.getString(1));
							long tStart = rs.getLong(2);
							assertTrue(tStart >= tBefore + 30 * 60000 - 1000 && tStart <= tAfter + 30 * 60000 + 1000);
						}
					}
					if (!bStored)
						Thread.sleep(100);
				}
				assertTrue(bStored);
			}
			command(b, "snAction=DeleteReminders");		// played one by one, to be deleted
			assertNotNull(b.waitFor("Hint Prompt: that was your last scheduled reminder", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A, who may place urgent calls, says "urgent call <B>": B is told it is urgent and is put
	 * through without being asked to accept, and each hears the other.
	 */
	@Test(timeout = 60000)
	public void badgePlacesAnUrgentCall() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "xyo", "Xia", "Yo");
		String sNameB = createUser(cs, "yzed", "Yul", "Zed");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Urgent callers", "Urgent caller",
			GroupInfo.PermissionsInfo.pUrgentCall, ""), new StringSet(sNameA), ei));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(29, sNameA, "Xia Yo");
			bB = logIn(30, sNameB, "Yul Zed");
			command(bA, "snAction=Call;snUrgent=1;snName1=" + sNameB);
			assertEquals("CallerName Xia Yo", bB.waitFor("CallerName", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: urgent", 20000));
			assertNotNull(bB.waitFor("StartAudio 127.0.0.29:", 20000));		// B hears A, unasked
			assertNotNull(bA.waitFor("StartAudio 127.0.0.30:", 20000));		// and A hears B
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

	/** A calls B by name and B accepts; each then hears the other. */
	private static void callAndAccept(BadgeStandIn bA, int iBadgeA, BadgeStandIn bB, int iBadgeB, String sNameB) throws Exception
	{
		command(bA, "snAction=Call;snName1=" + sNameB);
		assertNotNull(bB.waitFor("Hint YesOrNo", 20000));		// asked to accept
		bB.touch(CMState.tcCallPress);
		assertNotNull(bA.waitFor("StartAudio 127.0.0." + iBadgeB + ":", 20000));
		assertNotNull(bB.waitFor("StartAudio 127.0.0." + iBadgeA + ":", 20000));
	}

	/**
	 * In a call between A and B, A touches DND: A's call is on hold ("holding", Hold true) and B
	 * is asked to hold; a second touch rejoins it: Hold false, B hears the new-party beep and A again.
	 */
	@Test(timeout = 60000)
	public void badgeHoldsAndRejoinsACall() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "zang", "Zoe", "Ang");
		String sNameB = createUser(cs, "abel", "Abe", "Bel");
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(40, sNameA, "Zoe Ang");
			bB = logIn(41, sNameB, "Abe Bel");
			callAndAccept(bA, 40, bB, 41, sNameB);
			bA.touch(CMState.tcDND);
			assertNotNull(bA.waitFor("Hold true", 20000));
			assertNotNull(bA.waitFor("Hint Prompt: holding", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: please hold", 20000));
			bA.touch(CMState.tcDND);
			assertNotNull(bA.waitFor("Hold false", 20000));
			assertNotNull(bA.waitFor("Hint Prompt: rejoining call on hold", 20000));
			assertNotNull(bA.waitFor("StartAudio 127.0.0.41:", 20000));		// A hears B again
			assertNotNull(bB.waitFor("PlayPrompt new_party", 20000));		// a beep the badge plays
			assertNotNull(bB.waitFor("StartAudio 127.0.0.40:", 20000));		// and B hears A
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

	/** Waits for a StartAudio that names each of the given badges as a peer; false after 20 s. */
	private static boolean waitForAudioFrom(BadgeStandIn b, int... aiBadges) throws Exception
	{
		long tEnd = System.currentTimeMillis() + 20000;
		for (String s; (s = b.waitFor("StartAudio", Math.max(1, tEnd - System.currentTimeMillis()))) != null; )
		{
			boolean bAll = true;
			for (int iBadge : aiBadges)
				bAll &= s.contains(" 127.0.0." + iBadge + ":");
			if (bAll)
				return true;
		}
		return false;
	}

	/**
	 * In a call between A and B, A holds it, touches for the main menu and says "invite C": C is
	 * offered the call from A and accepts; A rejoins, and each of the three hears the other two.
	 */
	@Test(timeout = 60000)
	public void badgeInvitesAThirdIntoACall() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "bcox", "Bea", "Cox");
		String sNameB = createUser(cs, "cdoe", "Cal", "Doe");
		String sNameC = createUser(cs, "deng", "Dot", "Eng");
		BadgeStandIn bA = null, bB = null, bC = null;
		try
		{
			bA = logIn(42, sNameA, "Bea Cox");
			bB = logIn(43, sNameB, "Cal Doe");
			bC = logIn(44, sNameC, "Dot Eng");
			callAndAccept(bA, 42, bB, 43, sNameB);
			bA.touch(CMState.tcDND);
			assertNotNull(bA.waitFor("Hint Prompt: holding", 20000));
			bA.touch(CMState.tcCallPress);		// the main menu, with the call on hold
			assertNotNull(bA.waitFor("StartAudio 127.0.0.1:", 20000));
			bA.say("snAction=Invite;snName1=" + sNameC);
			assertNotNull(bA.waitFor("Hint Prompt: inviting", 20000));
			assertEquals("CallerName Bea Cox", bC.waitFor("CallerName", 20000));
			assertNotNull(bC.waitFor("Hint YesOrNo", 20000));		// asked to accept
			bC.touch(CMState.tcCallPress);
			assertTrue(waitForAudioFrom(bC, 42, 43));
			assertTrue(waitForAudioFrom(bA, 43, 44));
			assertTrue(waitForAudioFrom(bB, 42, 44));
		}
		finally
		{
			if (bA != null)
				bA.close();
			if (bB != null)
				bB.close();
			if (bC != null)
				bC.close();
			cs.disconnect();
		}
	}

	/**
	 * A is a member of a group whose panic group holds B: at the main menu, A double-presses the
	 * call button and the panic broadcast reaches B, with A as the caller, on A's audio address.
	 */
	@Test(timeout = 60000)
	public void badgeSendsAPanicBroadcast() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "efry", "Eve", "Fry");
		String sNameB = createUser(cs, "fgil", "Fay", "Gil");
		String sPanic = createGroup(cs, "Responders", "Responder", 0, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sPanic, new StringSet(sNameB), ei));
		String sGroup = cs.createGroup(new GroupInfo(new GroupInfo.Profile(0, GroupInfo.Profile.gtOrdinary,
			"Night staff", "Night staff member", SiteMan.getGlobal(), false, sPanic), new GroupInfo.MemberSet(),
			new GroupInfo.ForwardingInfo(), new GroupInfo.PermissionsInfo(0, 0, "", "", "")), ei);		// panics go to Responders
		assertNotNull(ei.getErrorMessage(), sGroup);
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA), ei));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(45, sNameA, "Eve Fry");
			bB = logIn(46, sNameB, "Fay Gil");
			bA.touch(CMState.tcCallPress);
			assertNotNull(bA.waitFor("StartAudio 127.0.0.1:", 20000));		// the main menu
			bA.touch(CMState.tcCallDoublePress);
			assertEquals("CallerName Eve Fry", bB.waitFor("CallerName", 20000));
			String sAudio = bB.waitFor("StartAudio", 20000);
			assertNotNull(sAudio);
			assertEquals(sAudio, bA.waitFor(sAudio, 20000));		// B hears what A speaks into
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
	 * A and B, who may chat, each say "enter the chat room for G"; A presses and holds the call
	 * button: B is put in the chat call with A sending, on the (multicast) audio address A has.
	 */
	@Test(timeout = 60000)
	public void badgeTalksInAChatRoom() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "ghay", "Gil", "Hay");
		String sNameB = createUser(cs, "hito", "Hana", "Ito");
		String sGroup = createGroup(cs, "Runners", "Runner", GroupInfo.PermissionsInfo.pChat, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA, sNameB), ei));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(47, sNameA, "Gil Hay");
			bB = logIn(48, sNameB, "Hana Ito");
			command(bA, "snAction=Chat;snName1=" + sGroup);
			assertNotNull(bA.waitFor("Hint Prompt: you are entering chat room for", 20000));
			assertNotNull(bA.waitFor("EndCall", 20000));
			command(bB, "snAction=Chat;snName1=" + sGroup);
			assertNotNull(bB.waitFor("Hint Prompt: you are entering chat room for", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: other is listening", 20000));		// A
			assertNotNull(bB.waitFor("EndCall", 20000));
			bA.touch(CMState.tcCallPress);		// push to talk
			bA.touch(CMState.tcCallHeld);
			String sAudio = bB.waitFor("StartAudio", 20000);
			assertNotNull(sAudio);
			assertEquals(sAudio, bA.waitFor(sAudio, 20000));		// B hears what A speaks into
			assertNotNull(bA.waitFor("CallerName SENDING", 20000));
			bA.touch(CMState.tcCallRelease);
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
	 * "Record my name": the user speaks the full name and then the first name, each after its
	 * beep, hears each take played back and confirms it; the takes become the user's name prompt
	 * files.
	 */
	@Test(timeout = 60000)
	public void badgeRecordsTheUsersName() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "iju", "Ike", "Ju");
		String sFullName = "full name audio, longer than the 44 bytes of a WAV header";
		String sFirstName = "first name audio, longer than the 44 bytes of a WAV header";
		BadgeStandIn b = null;
		try
		{
			b = logIn(49, sName, "Ike Ju");
			b.say("snAction=RecordName");
			b.say(sFullName);		// recorded until no more comes
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("Hint Prompt: say your first and last name at tone", 20000));
			assertNotNull(b.waitFor("Hint Prompt: i heard", 20000));
			assertEquals("Hint Prompt: " + sName, b.waitFor("Hint Prompt:", 20000));		// the take played back
			assertNotNull(b.waitFor("Hint Prompt: confirm recording", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: say your first name at tone", 20000));
			b.say(sFirstName);
			assertNotNull(b.waitFor("Hint Prompt: i heard", 20000));
			assertEquals("Hint Prompt: " + sName + "-First-Name", b.waitFor("Hint Prompt:", 20000));
			assertNotNull(b.waitFor("Hint Prompt: confirm recording", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: final record", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			File fPrompts = new File(fDrive, "syvario/data/prompts");
			assertEquals(sFullName, new String(Files.readAllBytes(new File(fPrompts, sName + ".wav").toPath()), "UTF-8"));
			assertEquals(sFirstName, new String(Files.readAllBytes(new File(fPrompts, sName + "-First-Name.wav").toPath()), "UTF-8"));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** The names of the enrollments the user has, as the enrollments table holds them. */
	private static StringSet getEnrollmentNames(String sUserName) throws Exception
	{
		StringSet ss = new StringSet();
		try (Connection con = LicensedStartTest.connect(); PreparedStatement ps = con.prepareStatement(
			"select name from enrollments where user_name = ?"))
		{
			ps.setString(1, sUserName);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					ss.add(rs.getString(1));
			}
		}
		return ss;
	}

	/** Waits up to 5 s for the server's DB queue to bring the user's enrollments to ssExpected. */
	private static void assertEnrollmentNames(StringSet ssExpected, String sUserName) throws Exception
	{
		StringSet ss = getEnrollmentNames(sUserName);
		for (int i = 0; i < 50 && !ss.equals(ssExpected); i++)
		{
			Thread.sleep(100);
			ss = getEnrollmentNames(sUserName);
		}
		assertEquals(ssExpected, ss);
	}

	/**
	 * "Learn a user name": A spells B's name, confirms it and says it after the beep; the
	 * enrollment is stored for A. "Unlearn a user name" with B spelled and confirmed removes it.
	 */
	@Test(timeout = 60000)
	public void badgeLearnsAndUnlearnsAName() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "jkeo", "Jan", "Keo");
		String sNameB = createUser(cs, "klum", "Kit", "Lum");
		BadgeStandIn b = null;
		try
		{
			b = logIn(50, sNameA, "Jan Keo");
			assertEquals(0, getEnrollmentNames(sNameA).size());
			command(b, "snAction=LearnName;snLearn=user");
			b.say("snName1=" + sNameB);		// spelled
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));
			assertNotNull(b.waitFor("Hint Prompt: you spelled", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: say the name each time", 20000));
			b.say("kit lum");
			assertNotNull(b.waitFor("Hint Prompt: name learned", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEnrollmentNames(new StringSet(sNameB), sNameA);
			command(b, "snAction=UnlearnName;snUnlearn=user");
			b.say("snName1=" + sNameB);
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));
			assertNotNull(b.waitFor("Hint Prompt: you spelled", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: name unlearned", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEnrollmentNames(new StringSet(), sNameA);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * "Play the welcome": the walkthrough plays, a touch goes on past each wait for the button;
	 * the practice "call Tom Jones" is recognised and the simulated call and the farewell follow.
	 */
	@Test(timeout = 60000)
	public void badgePlaysTheWelcome() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "lmay", "Liv", "May");
		BadgeStandIn b = null;
		try
		{
			b = logIn(51, sName, "Liv May");
			command(b, "snAction=PlayWelcome");
			assertNotNull(b.waitFor("Hint Prompt: welcome welcome", 20000));
			b.touch(CMState.tcCallPress);		// press the button when ready
			assertNotNull(b.waitFor("Hint Prompt: welcome explain yes or no", 20000));
			assertNotNull(b.waitFor("Hint Prompt: welcome can do more than make calls", 20000));
			assertNotNull(b.waitFor("Hint Prompt: welcome your turn", 20000));
			b.say("snName=0");		// "call Tom Jones"
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("Hint Prompt: welcome this is tom", 20000));
			assertNotNull(b.waitFor("Hint Prompt: welcome final", 20000));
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
