package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import badge.BadgeStandIn;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.call.manager.state.CMState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.IOUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Voice jobs as a badge does them, through the badge stand-in on the signal port and the speech
 * engine stand-in: an unassigned badge logs in by saying a user's name; a logged-in badge calls
 * another by name, logs out and asks who it is from the main menu; it starts and ends a break
 * and ends its shift (EVS stand-in), broadcasts to a group, sends a voice message, asks the time,
 * asks for help and says goodbye; it plays and deletes voice messages, has text messages read,
 * turns announce-through-speaker on, blocks calls from a user, joins and leaves a group, asks
 * where another user is, sets a reminder and places an urgent call. In a call it holds and
 * rejoins, and invites a third badge; it sends a panic broadcast, talks in a chat room, records
 * the user's name, learns and unlearns a name and plays the welcome. It records, plays and
 * erases a greeting, dictates, records and plays a group's notes, learns and unlearns the commands,
 * plays and broadcasts the test tone, hears the new features at login, beams up and turns the
 * funny genie on. It transfers a call, forwards its calls (to a user, to another number, its
 * group calls), asks who called, turns auto answer on, connects to another site, joins and leaves
 * several groups at once and asks what chat it is in and who is in it; it asks where it is,
 * locates a group's members, tours and assigns an access point to a location. Through a
 * telephony gateway played on its TCP port, it dials and redials an extension, sends touch tones
 * in the phone call and transfers a call to an extension. It sends an e-mail (to a GreenMail SMTP
 * server on loopback) and turns pages on and sends a page through a VMP paging gateway of an admin
 * session. Through the admin API, a third-party call reaches a badge and an utterance file is
 * recognised for a badge's user.
 */
public class BadgeVoiceTest
{
	private static Process p;
	private static File fDrive;
	private static int iSMTPPort;
	private ErrorInfo ei = new ErrorInfo();

	@BeforeClass
	public static void startServer() throws Exception
	{
		fDrive = LicensedStartTest.makeLicensedRunFolder("start-badge-voice");
		iSMTPPort = LicensedStartTest.addMailPort(fDrive, "smtp");		// for the test's mail server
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
	static BadgeStandIn logIn(int iBadge, String sName, String sFullName) throws Exception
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
	 * B holds A's broadcast to their group with DND and does nothing past the one-minute hold
	 * timeout; the broadcast goes on, so it stays on hold and B's next DND rejoins it.
	 */
	@Test(timeout = 120000)
	public void badgeRejoinsABroadcastHeldPastTheTimeout() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "zhaa", "Zia", "Haa");
		String sNameB = createUser(cs, "zhab", "Zed", "Hab");
		String sGroup = createGroup(cs, "Hold timeout crew", "Hold timeout crew member", GroupInfo.PermissionsInfo.pBroadcast, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA, sNameB), ei));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(200, sNameA, "Zia Haa");
			bB = logIn(201, sNameB, "Zed Hab");
			command(bA, "snAction=Broadcast;snName1=" + sGroup);
			assertNotNull(bB.waitFor("StartAudio 127.230.", 20000));
			bB.touch(CMState.tcDND);
			assertNotNull(bB.waitFor("Hint Prompt: holding", 20000));
			Thread.sleep(65000);		// past the hold timeout of 60 s
			bB.touch(CMState.tcDND);
			assertEquals("Hint Prompt: rejoining call on hold", bB.waitFor("Hint Prompt:", 20000));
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

	/** B, who has A as buddy, says "block all calls except from buddies": A's call to B is still offered. */
	@Test(timeout = 60000)
	public void badgeBlocksAllCallsExceptFromBuddies() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "zivy", "Ivy", "Zorn");
		String sNameB = LicensedStartTest.createUser(cs, ei, "zora", "Ora", "Zell", ui -> ui.sc.bsBuddies.add(new Buddy(sNameA, "")));
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Buddy screeners", "Buddy screener",
			GroupInfo.PermissionsInfo.pBlockAndAccept, ""), new StringSet(sNameB), ei));		// may block and accept
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(190, sNameA, "Ivy Zorn");
			bB = logIn(191, sNameB, "Ora Zell");
			command(bB, "snAction=Screen;snBlock=1;snExcept=1;snBuddies=1");
			assertNotNull(bB.waitFor("Hint Prompt: blocking calls except from", 20000));
			assertNotNull(bB.waitFor("EndCall", 20000));
			command(bA, "snAction=Call;snName1=" + sNameB);
			assertEquals("CallerName Ivy Zorn", bB.waitFor("CallerName", 20000));		// the buddy gets through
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

	/** A calls B and B accepts; A holds the call and touches for the main menu. */
	private static void callAndHold(BadgeStandIn bA, int iBadgeA, BadgeStandIn bB, int iBadgeB, String sNameB) throws Exception
	{
		callAndAccept(bA, iBadgeA, bB, iBadgeB, sNameB);
		bA.touch(CMState.tcDND);
		assertNotNull(bA.waitFor("Hint Prompt: holding", 20000));
		bA.touch(CMState.tcCallPress);		// the main menu, with the call on hold
		assertNotNull(bA.waitFor("StartAudio 127.0.0.1:", 20000));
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
			callAndHold(bA, 42, bB, 43, sNameB);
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

	/**
	 * In a call between A and B, A holds it and says "transfer to C" at the main menu: A leaves
	 * the call, and C is offered the call from B, accepts, and B and C hear each other.
	 */
	@Test(timeout = 60000)
	public void badgeTransfersACall() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "aames", "Ada", "Ames");
		String sNameB = createUser(cs, "bash", "Bo", "Ash");
		String sNameC = createUser(cs, "cayer", "Cal", "Ayer");
		BadgeStandIn bA = null, bB = null, bC = null;
		try
		{
			bA = logIn(60, sNameA, "Ada Ames");
			bB = logIn(61, sNameB, "Bo Ash");
			bC = logIn(62, sNameC, "Cal Ayer");
			callAndHold(bA, 60, bB, 61, sNameB);
			bA.say("snAction=Transfer;snName1=" + sNameC);
			assertNotNull(bA.waitFor("Hint Prompt: transferring to", 20000));
			assertEquals("CallerName Bo Ash", bC.waitFor("CallerName", 20000));
			assertNotNull(bC.waitFor("Hint YesOrNo", 20000));		// asked to accept
			bC.touch(CMState.tcCallPress);
			assertTrue(waitForAudioFrom(bC, 61));
			assertTrue(waitForAudioFrom(bB, 62));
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
	 * A, who may forward to badges, says "forward my calls to B" and "all" when asked when: a
	 * call from C to A then reaches B.
	 */
	@Test(timeout = 60000)
	public void badgeForwardsCallsToAUser() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "dbain", "Dee", "Bain");
		String sNameB = createUser(cs, "eball", "Eli", "Ball");
		String sNameC = createUser(cs, "fbaum", "Fran", "Baum");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Forwarders", "Forwarder",
			GroupInfo.PermissionsInfo.pForwardToBadges, ""), new StringSet(sNameA), ei));
		BadgeStandIn bA = null, bB = null, bC = null;
		try
		{
			bA = logIn(63, sNameA, "Dee Bain");
			bB = logIn(64, sNameB, "Eli Ball");
			bC = logIn(65, sNameC, "Fran Baum");
			command(bA, "snAction=ForwardToName;snName1=" + sNameB);
			assertNotNull(bA.waitFor("Hint Prompt: forwarding your calls to", 20000));
			assertNotNull(bA.waitFor("Hint Prompt: Eli Ball", 20000));
			bA.say("snWhen=all");		// forward when?
			assertNotNull(bA.waitFor("Hint Prompt: forwarding all", 20000));
			assertNotNull(bA.waitFor("EndCall", 20000));
			command(bC, "snAction=Call;snName1=" + sNameA);
			assertEquals("CallerName Fran Baum", bB.waitFor("CallerName", 20000));		// B is offered C's call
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
	 * "Forward my calls to extension 2345": the user, who may forward to internal numbers,
	 * confirms the number and says "unanswered"; the admin API shows the forwarding.
	 */
	@Test(timeout = 60000)
	public void badgeForwardsCallsToAnotherNumber() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "gbock", "Gia", "Bock");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Number forwarders", "Number forwarder",
			GroupInfo.PermissionsInfo.pForwardToInternal, ""), new StringSet(sName), ei));
		BadgeStandIn b = null;
		try
		{
			b = logIn(66, sName, "Gia Bock");
			command(b, "snAction=ForwardToOther;snPhoneNumberType=Extension;snExtension=2345");
			assertNotNull(b.waitFor("Hint Prompt: is this correct", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: forwarding your calls", 20000));
			b.say("snWhen=unanswered");		// forward when?
			assertNotNull(b.waitFor("Hint Prompt: forwarding unanswered", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			UserInfo.ForwardingInfo fi = cs.getUserInfoForUserName(sName, ei).fi;
			assertEquals(UserInfo.ForwardingInfo.foOtherPhone, fi.iForwarding);
			assertEquals("2345", fi.sForwardingNo);
			assertEquals(UserInfo.ForwardingInfo.fwUnanswered, fi.iForwardWhen);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A member of group G, who may forward to badges, says "forward group calls to B" and then
	 * names G: the admin API shows A's calls for G forwarded to B.
	 */
	@Test(timeout = 60000)
	public void badgeForwardsGroupCalls() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "hboyd", "Hugo", "Boyd");
		String sNameB = createUser(cs, "ibray", "Ivy", "Bray");
		String sGroup = createGroup(cs, "Bakers", "Baker", GroupInfo.PermissionsInfo.pForwardToBadges, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA), ei));
		BadgeStandIn b = null;
		try
		{
			b = logIn(67, sNameA, "Hugo Boyd");
			command(b, "snAction=ForwardGroupCalls;snName1=" + sNameB);
			assertNotNull(b.waitFor("Hint Prompt: forwarding your group calls to", 20000));
			assertNotNull(b.waitFor("Hint Prompt: say the name of the group or all", 20000));
			b.say("snName1=" + sGroup);
			assertNotNull(b.waitFor("Hint Prompt: forwarding group calls for group", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			UserInfo.ForwardingInfo fi = cs.getUserInfoForUserName(sNameA, ei).fi;
			assertEquals(sNameB, fi.sUserNameGC);
			assertEquals(sGroup, fi.sGroupNameGC);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** A calls B, who has no badge; B then logs in and asks "who called": A's call is named. */
	@Test(timeout = 60000)
	public void badgeAsksWhoCalled() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "jbush", "Jon", "Bush");
		String sNameB = createUser(cs, "kbudd", "Kim", "Budd");
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(68, sNameA, "Jon Bush");
			command(bA, "snAction=Call;snName1=" + sNameB);
			assertNotNull(bA.waitFor("Hint Prompt: is not logged in", 20000));
			bB = logIn(69, sNameB, "Kim Budd");
			command(bB, "snAction=WhoCalled");
			assertNotNull(bB.waitFor("Hint Prompt: you had a call from", 20000));
			assertNotNull(bB.waitFor("Hint Prompt: Jon Bush", 20000));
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
	 * A, who may log in as another user, leaves Z a voice message and says "log in as Z": for Z, who
	 * has the auto who-called option, the call goes on into who left a message instead of ending.
	 */
	@Test(timeout = 60000)
	public void badgeLogsInAsAUserWithNewMessages() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "zuri", "Uri", "Zeno");
		String sNameZ = LicensedStartTest.createUser(cs, ei, "zelda", "Elda", "Zorro", ui -> ui.o.iOptions = UserInfo.Options.boAutoWhoCalled);
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Relief staff", "Relief",
			GroupInfo.PermissionsInfo.pLogInAsAnotherUser, ""), new StringSet(sNameA), ei));		// may log in as another
		BadgeStandIn b = null;
		try
		{
			b = logIn(192, sNameA, "Uri Zeno");
			sendVoiceMessage(b, sNameZ);
			command(b, "snAction=LogIn;snName1=" + sNameZ);
			assertNotNull(b.waitFor("Hint Prompt: logging in as", 20000));
			String sNext;
			do
				sNext = b.waitFor("", 20000);
			while (sNext != null && !sNext.equals("EndCall") && !sNext.startsWith("Hint Prompt: you had"));
			assertEquals("Hint Prompt: you had a message from", sNext);		// the call went on; not ended first
			assertNotNull(b.waitFor("Hint Prompt: Uri Zeno", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** B turns auto answer on; A's call to B is then put through without B being asked. */
	@Test(timeout = 60000)
	public void badgeTurnsAutoAnswerOn() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "mabbot", "Max", "Abbot");
		String sNameB = createUser(cs, "lavon", "Lea", "Avon");
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(70, sNameA, "Max Abbot");
			bB = logIn(71, sNameB, "Lea Avon");
			command(bB, "snAction=AutoAnswer;snOn=1");
			assertNotNull(bB.waitFor("Hint Prompt: autoanswer on", 20000));
			assertNotNull(bB.waitFor("EndCall", 20000));
			command(bA, "snAction=Call;snName1=" + sNameB);
			assertEquals("CallerName Max Abbot", bB.waitFor("CallerName", 20000));
			assertNotNull(bB.waitFor("StartAudio 127.0.0.70:", 20000));		// B hears A, unasked
			assertNotNull(bA.waitFor("StartAudio 127.0.0.71:", 20000));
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
	 * A user who may connect to other sites says "connect to Bay Campus": the site is named and
	 * the main menu offered there; connecting to it again is answered "you are already connected".
	 */
	@Test(timeout = 60000)
	public void badgeConnectsToAnotherSite() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "nbligh", "Ned", "Bligh");
		String sSite = cs.createSite(new SiteInfo("Bay Campus", "Wards", ""), ei);
		assertNotNull(ei.getErrorMessage(), sSite);
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Travellers", "Traveller",
			GroupInfo.PermissionsInfo.pIntersite, ""), new StringSet(sName), ei));
		BadgeStandIn b = null;
		try
		{
			b = logIn(72, sName, "Ned Bligh");
			command(b, "snAction=ConnectTo;snName1=" + sSite);
			assertNotNull(b.waitFor("Hint Prompt: Bay Campus", 20000));
			b.say("snAction=ConnectTo;snName1=" + sSite);		// to the main menu at the site
			assertNotNull(b.waitFor("Hint Prompt: you are already connected to", 20000));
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
	 * "Add me to multiple groups": the user names two groups, each after its beep, and touches;
	 * the admin API shows the user in both. "Remove me from multiple groups" likewise takes the
	 * user out of both.
	 */
	@Test(timeout = 60000)
	public void badgeJoinsAndLeavesMultipleGroups() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "obates", "Ola", "Bates");
		String sGroup1 = createGroup(cs, "Archers", "Archer", 0, GroupMan.getEveryone());
		String sGroup2 = createGroup(cs, "Bowlers", "Bowler", 0, GroupMan.getEveryone());
		BadgeStandIn b = null;
		try
		{
			b = logIn(73, sName, "Ola Bates");
			command(b, "snAction=AddToMultipleGroups");
			assertNotNull(b.waitFor("Hint Prompt: say a group name at tone", 20000));
			b.say("snName1=" + sGroup1);
			b.say("snName1=" + sGroup2);
			for (int i = 0; i < 3; i++)		// the third beep asks for another group
				assertNotNull(b.waitFor("Hint Prompt: beep", 20000));
			b.touch(CMState.tcCallPress);		// no more
			assertNotNull(b.waitFor("Hint Prompt: adding to groups", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEquals(new StringSet(sName), cs.getMembers(sGroup1, true, ei));
			assertEquals(new StringSet(sName), cs.getMembers(sGroup2, true, ei));
			command(b, "snAction=RemoveFromMultipleGroups");
			assertNotNull(b.waitFor("Hint Prompt: say a group name at tone", 20000));
			b.say("snName1=" + sGroup1);
			b.say("snName1=" + sGroup2);
			for (int i = 0; i < 3; i++)
				assertNotNull(b.waitFor("Hint Prompt: beep", 20000));
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("Hint Prompt: removing from groups", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEquals(0, cs.getMembers(sGroup1, true, ei).size());
			assertEquals(0, cs.getMembers(sGroup2, true, ei).size());
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A and B enter the chat room for G; A asks "what chat am I in" and hears G's chat room, and
	 * "who is in the chat" and hears that B, one of the two, is listening.
	 */
	@Test(timeout = 60000)
	public void badgeAsksWhatChatAndWhoIsInIt() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "pbanks", "Pam", "Banks");
		String sNameB = createUser(cs, "rburr", "Rod", "Burr");
		String sGroup = createGroup(cs, "Bellringers", "Bellringer", GroupInfo.PermissionsInfo.pChat, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA, sNameB), ei));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(74, sNameA, "Pam Banks");
			bB = logIn(75, sNameB, "Rod Burr");
			command(bA, "snAction=Chat;snName1=" + sGroup);
			assertNotNull(bA.waitFor("EndCall", 20000));
			command(bB, "snAction=Chat;snName1=" + sGroup);
			assertNotNull(bB.waitFor("EndCall", 20000));
			bA.say("snAction=WhatChat");
			bA.touch(CMState.tcCallPress);		// in a chat room a tap (press and release) is the main menu
			bA.touch(CMState.tcCallRelease);
			assertNotNull(bA.waitFor("Hint Prompt: you are in the chat room for", 20000));
			assertNotNull(bA.waitFor("Hint Prompt: Bellringers", 20000));
			assertNotNull(bA.waitFor("EndCall", 20000));
			bA.say("snAction=WhoIsInChat");
			bA.touch(CMState.tcCallPress);
			bA.touch(CMState.tcCallRelease);
			assertNotNull(bA.waitFor("Hint Prompt: of", 20000));		// "1 of 2 is currently listening"
			assertEquals("Hint Prompt: 2", bA.waitFor("Hint Prompt:", 20000));
			assertNotNull(bA.waitFor("Hint Prompt: is currently listening", 20000));
			assertNotNull(bA.waitFor("Hint Prompt: Rod Burr", 20000));
			assertNotNull(bA.waitFor("EndCall", 20000));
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
	 * A telephony gateway of the global site, which gets 4 IP lines: it connects from 127.0.0.iAddr
	 * as ServicesTest's connectGateway does and reports ready; a thread answers the server's
	 * heartbeats and records each signal the server sends as a line ("Dial 1234 <session>",
	 * "DTMF 4", ...), which waitFor returns.
	 */
	private static class Gateway implements Runnable
	{
		private String sAddr;
		private Socket so;
		private LinkedBlockingQueue<String> qReceived = new LinkedBlockingQueue<String>();

		Gateway(ConsoleStream cs, ErrorInfo ei, int iAddr) throws Exception
		{
			SiteInfo siBase = cs.getSiteInfo(SiteMan.getGlobal(), ei);
			SiteInfo siNew = siBase.copy();
			siNew.ti.iInterface = 2;		// IP, as the licence's lines are
			siNew.ti.cLines = 4;
			assertTrue(ei.getErrorMessage(), cs.updateSite(SiteMan.getGlobal(), siNew, siBase, ei));
			sAddr = "127.0.0." + iAddr;
			so = ServicesTest.connectGateway(5001, sAddr, new boolean[1], new int[1], new int[1]);
			so.setSoTimeout(0);
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
			send(PhoneSignal.siReady, 0, 0);
			assertNotNull(waitFor("Heartbeat"));		// the server's first, once it has the gateway ready
		}

		/** Sends the signal with the given ints as its body. */
		synchronized void send(int iCode, int iLine, int iSession, int... aiBody) throws IOException
		{
			ProtocolDataOutputStream os = new ProtocolDataOutputStream(so.getOutputStream());
			os.writeInt(Signal.iSignalSignature);
			os.writeShort(iCode);
			os.writeInt(iLine);
			os.writeInt(iSession);
			for (int i : aiBody)
				os.writeInt(i);
			os.flush();
		}

		/** The next recorded line that starts with sPrefix, or null after 20 s. */
		String waitFor(String sPrefix) throws InterruptedException
		{
			long tEnd = System.currentTimeMillis() + 20000;
			for (String s; (s = qReceived.poll(tEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
			{
				if (s.startsWith(sPrefix))
					return s;
			}
			return null;
		}

		/** Takes the server's Dial of sNumber and answers it as connected on line 0; returns its session. */
		int answerDial(String sNumber) throws Exception
		{
			String sDial = waitFor("Dial ");
			assertNotNull(sDial);
			assertTrue(sDial, sDial.startsWith("Dial " + sNumber + " "));
			int iSession = Integer.parseInt(sDial.substring(("Dial " + sNumber + " ").length()));
			send(PhoneSignal.siDialResult, 0, iSession, Phone.drHuman);
			return iSession;
		}

		public void run()
		{
			try
			{
				ProtocolDataInputStream is = new ProtocolDataInputStream(so.getInputStream());
				while (true)
				{
					is.readInt();
					int iCode = is.readShort();
					String sLine = PhoneSignal.sNames[iCode];
					is.readInt();		// line
					int iSession = is.readInt();
					switch (iCode)
					{
						case PhoneSignal.siHeartbeat:
							send(PhoneSignal.siHeartbeat, 0, 0);
							break;
						case PhoneSignal.siSetServerIPAddrs:
							is.readUTF();
							break;
						case PhoneSignal.siDial:
							sLine += " " + is.readUTF() + " " + iSession;
							is.readBoolean();		// auto answer
							is.readUTF();			// caller info
							is.readBoolean();		// ringback
							break;
						case PhoneSignal.siStartAudio:
							is.readShort();			// mode
							is.readShort();			// vocoder
							for (int c = is.readShort(); c > 0; c--)
							{
								is.readInt();
								is.readShort();
							}
							is.readShort();			// packets per chunk
							is.readBoolean();		// force speaker
							break;
						case PhoneSignal.siHangUp:
							is.readInt();
							break;
						case PhoneSignal.siDTMF:
							sLine += " " + (char) is.readShort();
							break;
					}
					qReceived.add(sLine);
				}
			}
			catch (IOException e)
			{
				// closed
			}
		}

		void close() throws IOException
		{
			so.close();
		}
	}

	/**
	 * The badge says "dial extension <sNumber>" and confirms it; the gateway is asked to dial it and
	 * answers it as connected, and the badge then hears the gateway's line. Returns the session.
	 */
	private static int dialAndConnect(BadgeStandIn b, Gateway g, String sNumber) throws Exception
	{
		command(b, "snAction=Dial;snPhoneNumberType=Extension;snExtension=" + sNumber);
		assertNotNull(b.waitFor("Hint YesOrNo", 20000));		// is this correct?
		b.say("snYesOrNo=yes");
		int iSession = g.answerDial(sNumber);
		assertNotNull(b.waitFor("StartAudio " + g.sAddr + ":5300", 20000));		// line 0
		return iSession;
	}

	/**
	 * "Dial extension 1234": the gateway dials 1234 and, once connected, the badge hears the line;
	 * after the far end hangs up, "redial" has the gateway dial 1234 again and the badge hears it.
	 */
	@Test(timeout = 60000)
	public void badgeDialsAndRedialsAnExtension() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "aebb", "Ada", "Ebb");
		BadgeStandIn b = null;
		Gateway g = new Gateway(cs, ei, 110);
		try
		{
			b = logIn(100, sName, "Ada Ebb");
			int iSession = dialAndConnect(b, g, "1234");
			g.send(PhoneSignal.siHangUp, 0, iSession, 0);		// the far end hangs up
			assertNotNull(b.waitFor("EndCall", 20000));
			Thread.sleep(1500);		// a touch in the second after a call ends is ignored
			command(b, "snAction=Redial");
			g.answerDial("1234");
			assertNotNull(b.waitFor("StartAudio " + g.sAddr + ":5300", 20000));
		}
		finally
		{
			if (b != null)
				b.close();
			g.close();
			cs.disconnect();
		}
	}

	/**
	 * In a phone call, a double touch asks for touch tones: the user says 4 2 and confirms them,
	 * and the gateway is sent DTMF 4 and then DTMF 2.
	 */
	@Test(timeout = 60000)
	public void badgeSendsDTMFInAPhoneCall() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "bfinn", "Ben", "Finn");
		BadgeStandIn b = null;
		Gateway g = new Gateway(cs, ei, 111);
		try
		{
			b = logIn(101, sName, "Ben Finn");
			dialAndConnect(b, g, "1234");
			b.touch(CMState.tcDND);
			b.touch(CMState.tcDND);
			assertNotNull(b.waitFor("StartAudio 127.0.0.1:", 20000));		// the digits are asked for
			b.say("snPhoneNumberType=Extension;snExtension=42");
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));		// was that 4 2?
			b.say("snYesOrNo=yes");
			assertEquals("DTMF 4", g.waitFor("DTMF"));
			assertEquals("DTMF 2", g.waitFor("DTMF"));
		}
		finally
		{
			if (b != null)
				b.close();
			g.close();
			cs.disconnect();
		}
	}

	/**
	 * In a call between A and B, A holds it, touches for the main menu, says "transfer to extension
	 * 2345" and confirms it: the gateway dials 2345 and, once connected, B hears the line.
	 */
	@Test(timeout = 60000)
	public void badgeTransfersACallToAnExtension() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "cfoy", "Cat", "Foy");
		String sNameB = createUser(cs, "dely", "Dan", "Ely");
		BadgeStandIn bA = null, bB = null;
		Gateway g = new Gateway(cs, ei, 112);
		try
		{
			bA = logIn(102, sNameA, "Cat Foy");
			bB = logIn(103, sNameB, "Dan Ely");
			callAndHold(bA, 102, bB, 103, sNameB);
			bA.say("snAction=TransferToExt;snPhoneNumberType=Extension;snExtension=2345");
			assertNotNull(bA.waitFor("Hint YesOrNo", 20000));		// is this correct?
			bA.say("snYesOrNo=yes");
			g.answerDial("2345");
			assertNotNull(bB.waitFor("StartAudio " + g.sAddr + ":5300", 20000));		// B hears the line
		}
		finally
		{
			if (bA != null)
				bA.close();
			if (bB != null)
				bB.close();
			g.close();
			cs.disconnect();
		}
	}

	/**
	 * "Send an e-mail to B": A speaks the message after the beep and confirms sending; the mail
	 * reaches B's address through the configured SMTP server, from A, with the recording attached.
	 */
	@Test(timeout = 60000)
	public void badgeSendsAnEMail() throws Exception
	{
		GreenMail gm = new GreenMail(new ServerSetup(iSMTPPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		gm.start();
		ConsoleStream cs = openAdminSession();
		BadgeStandIn b = null;
		try
		{
			SystemInfo siBase = cs.getSystemInfo(ei);
			SystemInfo siNew = siBase.copy();
			siNew.mi.sHost = "";		// no mailbox to poll
			siNew.mi.sSMTPHost = "127.0.0.1";
			siNew.mi.bSMTPAuthentication = false;
			siNew.mi.sUserName = "syvario";
			siNew.mi.sDomainName = "example.org";
			assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
			String sNameA = createUser(cs, "agold", "Amy", "Gold");
			String sNameB = LicensedStartTest.createUser(cs, ei, "bhart", "Ben", "Hart", ui -> ui.p.sEMail = "ben.hart@example.org");
			String sAudio = "e-mail audio, longer than the 44 bytes of a WAV header";
			b = logIn(120, sNameA, "Amy Gold");
			b.say("snAction=SendEMail;snName1=" + sNameB);
			b.say(sAudio);		// recorded until no more comes
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("Hint Prompt: recording an email for", 20000));
			assertNotNull(b.waitFor("Hint Prompt: record message at beep", 20000));
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));		// send it?
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: message sent", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertTrue(gm.waitForIncomingEmail(10000, 1));
			MimeMessage m = gm.getReceivedMessages()[0];
			assertEquals("ben.hart@example.org", m.getAllRecipients()[0].toString());
			assertEquals("Voice Message from Amy Gold [agold]", m.getSubject());
			BodyPart bp = ((MimeMultipart)m.getContent()).getBodyPart(1);
			assertEquals("voicemessage.wav", bp.getFileName());
			assertEquals(sAudio, IOUtils.toString(bp.getInputStream(), "UTF-8"));		// the recording
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
			gm.stop();
		}
	}

	/**
	 * B turns pages on by voice, as the admin API then shows. A says "send a page to B", whose
	 * pager is a VMP one: the paging gateway registered on an admin session gets the page from A
	 * to B, with A's desk phone to call back, and answers it delivered; A is told so.
	 */
	@Test(timeout = 60000)
	public void badgeEnablesAndSendsAPageThroughTheVMPGateway() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = LicensedStartTest.createUser(cs, ei, "cgunn", "Cat", "Gunn", ui -> ui.p.sDeskPhone = "2130");		// to call back
		String sNameB = LicensedStartTest.createUser(cs, ei, "dhale", "Dan", "Hale", ui -> ui.p.sPagerPhone = "w2131");		// a VMP pager
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Pager users", "Pager user",
			GroupInfo.PermissionsInfo.pTollPager, ""), new StringSet(sNameB), ei));		// may be paged
		BlockingQueue<String> qPages = new LinkedBlockingQueue<>();
		ConsoleStream csGateway = openAdminSession();
		csGateway.setPageListener(new ConsoleStream.PageListener()
		{
			public int sendPage(String sFrom, StringSet ssTo, String sHeader, String sText, boolean bHasCallbackNo)
			{
				qPages.add(sFrom + " to " + ssTo.toString() + ": " + sHeader + ", " + sText);
				return VMPPageMan.rcDeliveredToDevice;
			}
		});
		assertTrue(ei.getErrorMessage(), csGateway.registerPageGateway(ei, "127.0.0.1"));
		BadgeStandIn bA = null, bB = null;
		try
		{
			bB = logIn(121, sNameB, "Dan Hale");
			command(bB, "snAction=EnablePages;snEnable=1");
			assertNotNull(bB.waitFor("Hint Prompt: enabling pages", 20000));
			assertNotNull(bB.waitFor("EndCall", 20000));
			assertTrue((cs.getUserInfoForUserName(sNameB, ei).o.iOptions & UserInfo.Options.boEnablePages) != 0);
			bA = logIn(122, sNameA, "Cat Gunn");
			command(bA, "snAction=SendPage;snName1=" + sNameB);
			assertNotNull(bA.waitFor("Hint Prompt: paging", 20000));
			assertEquals(sNameA + " to " + new StringSet(sNameB) + ": Alert from Syvario User, 2130",		// A's number to call back
				qPages.poll(20, TimeUnit.SECONDS));
			assertNotNull(bA.waitFor("Hint Prompt: page sent and delivered", 20000));
			assertNotNull(bA.waitFor("EndCall", 20000));
		}
		finally
		{
			if (bA != null)
				bA.close();
			if (bB != null)
				bB.close();
			csGateway.unregisterPageGateway(ei);		// text messages go to badges again
			csGateway.disconnect();
			cs.disconnect();
		}
	}

	/** "Where am I" at an access point of the location "Ivy Hall": the server says the user is near Ivy Hall. */
	@Test(timeout = 60000)
	public void badgeAsksWhereItIs() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "aives", "Ada", "Ives");
		LocationInfo li = new LocationInfo();
		li.p.sExtName = "Ivy Hall";
		MACAddr maAP = new MACAddr(0, 0x11, 0x22, 0x33, 0x8c, 0x8c);
		li.addAP(maAP);
		assertNotNull(ei.getErrorMessage(), cs.createLocation(li, ei));
		BadgeStandIn b = null;
		try
		{
			b = logIn(140, sName, "Ada Ives");
			b.ping(BadgeMan.usStandby, maAP);
			assertEquals("APName Ivy Hall", b.waitFor("APName", 20000));
			command(b, "snAction=WhereAmI");
			assertNotNull(b.waitFor("Hint Prompt: you are near", 20000));
			assertNotNull(b.waitFor("Hint Prompt: Ivy Hall", 20000));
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
	 * "Locate members of group G near Jade Room": of G's members, only A, whose badge is at an access
	 * point of Jade Room, is named; the caller, a member at no access point, is not.
	 */
	@Test(timeout = 60000)
	public void badgeLocatesMembersOfAGroup() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "bjay", "Bob", "Jay");
		String sNameC = createUser(cs, "ckahn", "Cid", "Kahn");
		LocationInfo li = new LocationInfo();
		li.p.sExtName = "Jade Room";
		MACAddr maAP = new MACAddr(0, 0x11, 0x22, 0x33, 0x8d, 0x8d);
		li.addAP(maAP);
		String sLocation = cs.createLocation(li, ei);
		assertNotNull(ei.getErrorMessage(), sLocation);
		String sGroup = createGroup(cs, "Kin Finders", "Kin Finder", GroupInfo.PermissionsInfo.pLocateCommands, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA, sNameC), ei));
		BadgeStandIn bA = null, bC = null;
		try
		{
			bA = logIn(141, sNameA, "Bob Jay");
			bA.ping(BadgeMan.usStandby, maAP);
			assertEquals("APName Jade Room", bA.waitFor("APName", 20000));
			bC = logIn(142, sNameC, "Cid Kahn");
			command(bC, "snAction=Locate;snName1=" + sGroup + ";snLocation=" + sLocation);
			assertNotNull(bC.waitFor("Hint Prompt: Bob Jay", 20000));
			assertNotNull(bC.waitFor("Hint Prompt: is near", 20000));
			assertNotNull(bC.waitFor("Hint Prompt: Jade Room", 20000));
			assertNotNull(bC.waitFor("EndCall", 20000));
		}
		finally
		{
			if (bA != null)
				bA.close();
			if (bC != null)
				bC.close();
			cs.disconnect();
		}
	}

	/**
	 * "Begin tour" (an administrator's command) says where the badge is; on the tour, moving to an
	 * access point of no location asks to assign it, and the user assigns it to "Jute Hall", which
	 * then holds the access point. "End tour" ends it.
	 */
	@Test(timeout = 60000)
	public void badgeToursAndAssignsALocation() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "dkord", "Dee", "Kord");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Kiln Guides", "Kiln Guide",
			GroupInfo.PermissionsInfo.pAdministration, ""), new StringSet(sName), ei));		// may tour and assign
		LocationInfo li = new LocationInfo();
		li.p.sExtName = "Kiln Room";
		MACAddr maAP = new MACAddr(0, 0x11, 0x22, 0x33, 0x8f, 0x8f);
		li.addAP(maAP);
		assertNotNull(ei.getErrorMessage(), cs.createLocation(li, ei));
		LocationInfo liNew = new LocationInfo();
		liNew.p.sExtName = "Jute Hall";
		String sLocationNew = cs.createLocation(liNew, ei);
		assertNotNull(ei.getErrorMessage(), sLocationNew);
		MACAddr maAPNew = new MACAddr(0, 0x11, 0x22, 0x33, 0x8f, 0x90);		// in no location yet
		BadgeStandIn b = null;
		try
		{
			b = logIn(143, sName, "Dee Kord");
			b.ping(BadgeMan.usStandby, maAP);
			assertEquals("APName Kiln Room", b.waitFor("APName", 20000));
			command(b, "snAction=Tour;snBegin=1");
			assertNotNull(b.waitFor("Hint Prompt: beginning tour", 20000));
			assertNotNull(b.waitFor("Hint Prompt: you are near", 20000));
			assertNotNull(b.waitFor("Hint Prompt: Kiln Room", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertTrue(cs.getUserInfoForUserName(sName, ei).o.hasOptions(UserInfo.Options.boTour));
			b.ping(BadgeMan.usStandby, maAPNew);		// the tour goes on at the next access point
			assertNotNull(b.waitFor("Hint Prompt: you are near", 20000));
			assertNotNull(b.waitFor("Hint Prompt: ask assign location", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: what location", 20000));
			b.say("snName1=" + sLocationNew);
			assertNotNull(b.waitFor("Hint Prompt: assigning ap to location", 20000));
			assertNotNull(b.waitFor("Hint Prompt: Jute Hall", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertTrue(cs.getLocationInfo(sLocationNew, ei).mas.contains(maAPNew));
			command(b, "snAction=Tour");
			assertNotNull(b.waitFor("Hint Prompt: ending tour", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertFalse(cs.getUserInfoForUserName(sName, ei).o.hasOptions(UserInfo.Options.boTour));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A third-party call set up through the admin API for a user on a badge, to another user: the
	 * user's badge places the call and the other's badge is offered it (CallerName, asked to accept).
	 */
	@Test(timeout = 60000)
	public void thirdPartyCallOffersTheOtherBadgeTheCall() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "rmott", "Rex", "Mott");
		String sNameB = createUser(cs, "snagy", "Sue", "Nagy");
		BadgeStandIn bA = null, bB = null;
		try
		{
			bA = logIn(160, sNameA, "Rex Mott");
			bB = logIn(161, sNameB, "Sue Nagy");
			assertTrue(ei.getErrorMessage(), cs.setupThirdPartyCall(new ThirdPartyCallInfo(sNameA, "", sNameB, CallEntityCMState.opCall), ei));
			assertEquals("CallerName Rex Mott", bB.waitFor("CallerName", 20000));
			assertNotNull(bB.waitFor("Hint YesOrNo", 20000));		// asked to accept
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
	 * recognizeUtterance runs the main menu recogniser of a user on a badge on a recorded .wav file:
	 * the speech engine is handed the file's audio as 750 ms blocks of speech data (the badge says
	 * nothing), and the session is sent the result, Rejected, as the stand-in finds no words in audio.
	 */
	@Test(timeout = 60000)
	public void utteranceFileIsRecognisedForABadgeUser() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "tlowe", "Tom", "Lowe");
		BadgeStandIn b = null;
		try
		{
			b = logIn(162, sName, "Tom Lowe");
			File f = new File(fDrive, "utterance.wav");
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2 * 9000]), new AudioFormat(8000, 16, 1, true, false),
				9000), AudioFileFormat.Type.WAVE, f);		// 1.125 s of 8 kHz 16 bit mono: 2 blocks
			final BlockingQueue<SRTResult> qResults = new LinkedBlockingQueue<SRTResult>();
			cs.setSRTResultListener(new ConsoleStream.SRTResultListener()
			{
				public void notifySRTResult(SRTResult r)
				{
					qResults.add(r);
				}
			});
			assertTrue(ei.getErrorMessage(), cs.recognizeUtterance(new SRTParms(sName, f.getPath()), ei));
			SRTResult r = qResults.poll(20, TimeUnit.SECONDS);
			assertNotNull(r);
			assertEquals(sName + " " + f.getPath() + " Rejected ", r.sUserName + " " + r.sFileName + " " + r.sType + " " + r.sText);
			String sLog = "";
			for (int i = 0; i < 50 && !sLog.contains(" got 2 blocks of speech data (grammar mainmenu)"); i++, Thread.sleep(100))		// as the log is written
			{
				sLog = "";
				for (File fLog : new File(fDrive, "syvario/logs").listFiles((fDir, sFile) -> sFile.startsWith("log-")))
					sLog += new String(Files.readAllBytes(fLog.toPath()), "UTF-8");
			}
			assertTrue(sLog.contains(" got 2 blocks of speech data (grammar mainmenu)"));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/** Speaks sAudio into the recording under way and, once the temp folder holds it, touches to stop. */
	private static void recordAndTouch(BadgeStandIn b, String sAudio) throws Exception
	{
		b.say(sAudio);
		boolean bHeld = false;
		for (int i = 0; i < 50 && !bHeld; i++)
		{
			for (File f : new File(fDrive, "syvario/temp").listFiles(File::isFile))
				bHeld |= sAudio.equals(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			if (!bHeld)
				Thread.sleep(100);
		}
		assertTrue(bHeld);
		b.touch(CMState.tcCallPress);
	}

	/**
	 * "Record my greeting": the take becomes the user's greeting file; "play my greeting" plays
	 * that file, and "erase my greeting", confirmed, deletes it.
	 */
	@Test(timeout = 60000)
	public void badgeRecordsPlaysAndErasesAGreeting() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "acruz", "Ada", "Cruz");
		String sAudio = "greeting audio, longer than the 44 bytes of a WAV header";
		File fGreeting = new File(fDrive, "syvario/data/prompts/" + sName + "-Greeting.wav");
		BadgeStandIn b = null;
		try
		{
			b = logIn(80, sName, "Ada Cruz");
			command(b, "snAction=RecordGreeting");
			assertNotNull(b.waitFor("Hint Prompt: record greeting at beep", 20000));
			recordAndTouch(b, sAudio);
			assertNotNull(b.waitFor("Hint Prompt: greeting saved", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEquals(sAudio, new String(Files.readAllBytes(fGreeting.toPath()), "UTF-8"));
			command(b, "snAction=PlayGreeting");
			assertNotNull(b.waitFor("Hint Prompt: " + sName + "-Greeting", 20000));		// the file, not "you have no greeting"
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=EraseGreeting");
			assertNotNull(b.waitFor("Hint Prompt: confirm erase greeting", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: erased greeting", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertFalse(fGreeting.exists());
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * Dictation, for a user with a dictation profile once the option is on: the user answers yes to
	 * both of the profile's yes/no fields, records after the beep and saves; the job's data file is
	 * written from the template and its wav holds the recording.
	 */
	@Test(timeout = 60000)
	public void badgeDictates() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "bdunn", "Ben", "Dunn");
		String sAudio = "dictation audio, longer than the 44 bytes of a WAV header";
		File fDict = new File(fDrive, "syvario/data/dictation");
		File fOut = new File(fDict, "jobs");
		assertTrue(fOut.mkdirs());
		Files.write(new File(fDict, "Ward.cfg").toPath(), ("UserProfileFields=UserID,Config\nDataFields=Urgent,Stat\n"
			+ "Urgent-Type=Y\nUrgent-Prompt=Is it urgent\nStat-Type=Y\nStat-Prompt=Is it stat\n"		// a second yes is counted too
			+ "OutputDirectory=" + fOut.getPath() + "\n").getBytes("UTF-8"));
		Files.write(new File(fDict, "Ward.template").toPath(), "$UserID$ $Urgent$ $Stat$ $WaveFileName$\n".getBytes("UTF-8"));
		Files.write(new File(fDict, "userprofiles.csv").toPath(), "bdunn,Ward\n".getBytes("UTF-8"));
		SystemInfo siBase = cs.getSystemInfo(ei);
		SystemInfo siNew = siBase.copy();
		siNew.iOptions |= 16;		// dictation; loads the profiles
		assertTrue(ei.getErrorMessage(), cs.updateSystemInfo(siNew, siBase, ei));
		BadgeStandIn b = null;
		try
		{
			b = logIn(81, sName, "Ben Dunn");
			command(b, "snAction=Dictation");
			assertNotNull(b.waitFor("Hint Prompt: Is it urgent", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: Is it stat", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("CallerName Recorder", 20000));
			recordAndTouch(b, sAudio);
			assertNotNull(b.waitFor("Hint Prompt: say record action", 20000));
			b.say("snAction=Save");
			assertNotNull(b.waitFor("Hint Prompt: confirm save recording", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: dictation job id number is", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			File[] afData = fOut.listFiles((fDir, sFile) -> sFile.endsWith(".data"));
			assertEquals(1, afData.length);
			String sWAVName = afData[0].getName().replace(".data", ".wav");
			assertEquals("bdunn Yes Yes " + sWAVName, new String(Files.readAllBytes(afData[0].toPath()), "UTF-8").trim());
			assertEquals(sAudio, new String(Files.readAllBytes(new File(fOut, sWAVName).toPath()), "UTF-8"));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * "Record notes for G": the recording, saved, becomes the group's newest notes file; "play
	 * notes for G" names the group and plays it to its end.
	 */
	@Test(timeout = 60000)
	public void badgeRecordsAndPlaysNotes() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "ccole", "Cy", "Cole");
		String sGroup = createGroup(cs, "Dialysis", "Dialysis nurse", 0, "");
		String sAudio = "notes audio, longer than the 44 bytes of a WAV header";
		BadgeStandIn b = null;
		try
		{
			b = logIn(82, sName, "Cy Cole");
			command(b, "snAction=RecordNotes;snName1=" + sGroup);
			assertNotNull(b.waitFor("Hint Prompt: recording notes for", 20000));
			assertNotNull(b.waitFor("CallerName Recorder", 20000));
			recordAndTouch(b, sAudio);
			assertNotNull(b.waitFor("Hint Prompt: say record action", 20000));
			b.say("snAction=Save");
			assertNotNull(b.waitFor("Hint Prompt: confirm save recording", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: final record", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			File[] afNotes = new File(fDrive, "syvario/data/notes").listFiles((fDir, sFile) -> sFile.startsWith("notes-" + sGroup + "#"));
			assertEquals(1, afNotes.length);
			assertEquals(sAudio, new String(Files.readAllBytes(afNotes[0].toPath()), "UTF-8"));
			command(b, "snAction=PlayNotes;snName1=" + sGroup);
			assertNotNull(b.waitFor("Hint Prompt: Dialysis", 20000));
			assertNotNull(b.waitFor("CallerName Player", 20000));
			assertNotNull(b.waitFor("Hint Prompt: beep", 20000));		// played to its end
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
	 * "Learn commands", confirmed: the user says each of the 20 basic commands after its beep, and
	 * an enrollment is stored for each; "unlearn commands", confirmed, removes them all.
	 */
	@Test(timeout = 60000)
	public void badgeLearnsAndUnlearnsCommands() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "ddiaz", "Dan", "Diaz");
		StringSet ssPhrases = new StringSet(new String[] { "k-call", "k-play_messages", "k-play_old_messages", "k-page",
			"k-broadcast_to", "k-dial_extension", "k-log_out", "k-yes", "k-no", "k-one", "k-two", "k-three", "k-four",
			"k-five", "k-six", "k-seven", "k-eight", "k-nine", "k-zero", "k-oh" });
		BadgeStandIn b = null;
		try
		{
			b = logIn(83, sName, "Dan Diaz");
			command(b, "snAction=LearnCommands");
			assertNotNull(b.waitFor("Hint Prompt: confirm learn commands", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: repeat the following words", 20000));
			for (int i = 0; i < ssPhrases.size(); i++)
				b.say("command " + i);
			assertNotNull(b.waitFor("Hint Prompt: commands learned", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEnrollmentNames(ssPhrases, sName);
			command(b, "snAction=UnlearnCommands");
			assertNotNull(b.waitFor("Hint Prompt: confirm unlearn commands", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: commands unlearned", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			assertEnrollmentNames(new StringSet(), sName);
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * "Learn commands", confirmed, cancelled by DND after the first command: the cancel prompt
	 * (the phrases learned so far are remembered) is said once, then goodbye, with no "commands
	 * learned" prompt before it.
	 */
	@Test(timeout = 60000)
	public void badgeCancelsLearningCommands() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "zlane", "Zed", "Lane");
		BadgeStandIn b = null;
		try
		{
			b = logIn(210, sName, "Zed Lane");
			command(b, "snAction=LearnCommands");
			assertNotNull(b.waitFor("Hint Prompt: confirm learn commands", 20000));
			b.say("snYesOrNo=yes");
			assertNotNull(b.waitFor("Hint Prompt: repeat the following words", 20000));
			b.say("command 0");
			assertNotNull(b.waitFor("Hint Prompt: play messages", 20000));		// the second command
			b.touch(CMState.tcDND);
			assertEquals("Hint Prompt: cancelled learn commands remembering", b.waitFor("Hint Prompt: c", 20000));
			assertEquals("Hint Prompt: bye", b.waitFor("Hint Prompt:", 20000));		// said once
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
	 * A user who may administer says "play the test tone": it plays over and over until DND
	 * cancels it. "Broadcast the test tone" ends the call and the tone comes back to the badge as
	 * a broadcast on a multicast address.
	 */
	@Test(timeout = 60000)
	public void badgePlaysAndBroadcastsTheTestTone() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "ecato", "Eli", "Cato");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(createGroup(cs, "Tone testers", "Tone tester",
			GroupInfo.PermissionsInfo.pAdministration, ""), new StringSet(sName), ei));
		BadgeStandIn b = null;
		try
		{
			b = logIn(84, sName, "Eli Cato");
			command(b, "snAction=PlayTestTone");
			assertNotNull(b.waitFor("Hint Prompt: playing test tone", 20000));
			assertNotNull(b.waitFor("Hint Prompt: test tone", 20000));
			assertNotNull(b.waitFor("Hint Prompt: beep", 20000));		// and again
			assertNotNull(b.waitFor("Hint Prompt: test tone", 20000));
			b.touch(CMState.tcDND);
			assertNotNull(b.waitFor("Hint Prompt: cancelled play test tone", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=PlayTestTone;snBroadcast=1");
			assertNotNull(b.waitFor("CallerName TestTone", 20000));		// the broadcast's caller
			String sAudio = b.waitFor("StartAudio", 20000);
			assertTrue(sAudio, sAudio.startsWith("StartAudio 127.230."));
		}
		finally
		{
			if (b != null)
				b.close();
			cs.disconnect();
		}
	}

	/**
	 * A user not yet told of the new features hears them at login, once, as the admin API then
	 * shows; "beam me up" answers "beam up", and "funny genie on" makes the main menu say "ee genie".
	 */
	@Test(timeout = 60000)
	public void badgeHearsNewFeaturesBeamsUpAndTurnsFunnyGenieOn() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = LicensedStartTest.createUser(cs, ei, "gdale", "Gia", "Dale", ui ->
		{
			ui.p.bNewFeaturesAnnounced = false;
			ui.o.iOptions = UserInfo.Options.boVerbalGenieGreeting;		// the main menu says "genie"
		});
		BadgeStandIn b = new BadgeStandIn("127.0.0.86", "127.0.0.1", 5002, getMACAddr(86));
		try
		{
			b.ping(BadgeMan.usFirstPing);
			command(b, "snName1=" + sName);
			assertNotNull(b.waitFor("Hint Prompt: new features", 20000));
			assertNotNull(b.waitFor("Hint YesOrNo", 20000));		// record your name?
			b.say("snYesOrNo=no");
			assertNotNull(b.waitFor("EndCall", 20000));
			assertTrue(cs.getUserInfoForUserName(sName, ei).p.bNewFeaturesAnnounced);
			command(b, "snAction=BeamMeUp");
			assertNotNull(b.waitFor("Hint Prompt: genie", 20000));
			assertNotNull(b.waitFor("Hint Prompt: beam up", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=FunnyGenie;snOn=1");
			assertNotNull(b.waitFor("Hint Prompt: funny genie on", 20000));
			assertNotNull(b.waitFor("EndCall", 20000));
			command(b, "snAction=WhoAmI");
			assertNotNull(b.waitFor("Hint Prompt: ee genie", 20000));
			assertNotNull(b.waitFor("Hint Prompt: Gia Dale", 20000));
		}
		finally
		{
			b.close();
			cs.disconnect();
		}
	}

	/**
	 * A and B, members of group G, forward G's calls to each other, and only A has a badge: C's
	 * call to G follows the loop once and reaches A.
	 */
	@Test(timeout = 60000)
	public void groupCallForwardedInALoopReachesAMember() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sNameA = createUser(cs, "qadams", "Ada", "Quinn");
		String sNameB = LicensedStartTest.createUser(cs, ei, "qbaker", "Bo", "Quade", ui -> ui.fi.sUserNameGC = sNameA);
		String sNameC = createUser(cs, "qcole", "Cy", "Quist");
		UserInfo uiA = cs.getUserInfoForUserName(sNameA, ei), uiNew = uiA.copy();
		uiNew.fi.sUserNameGC = sNameB;
		assertTrue(ei.getErrorMessage(), cs.updateUser(sNameA, uiNew, uiA, ei));
		String sGroup = createGroup(cs, "Quilters", "Quilter", 0, "");
		assertTrue(ei.getErrorMessage(), cs.updateMembers(sGroup, new StringSet(sNameA, sNameB), ei));
		BadgeStandIn bA = null, bC = null;
		try
		{
			bA = logIn(170, sNameA, "Ada Quinn");
			bC = logIn(171, sNameC, "Cy Quist");
			command(bC, "snAction=Call;snName1=" + sGroup);
			assertEquals("CallerName Cy Quist", bA.waitFor("CallerName", 20000));
		}
		finally
		{
			if (bA != null)
				bA.close();
			if (bC != null)
				bC.close();
			cs.disconnect();
		}
	}

	/**
	 * "Record my voice print" on a system without voice prints: the user hears that voice prints
	 * are not enabled (the system check is reached) and the call ends.
	 */
	@Test(timeout = 60000)
	public void badgeAsksToRecordAVoiceprintWithoutTheOption() throws Exception
	{
		ConsoleStream cs = openAdminSession();
		String sName = createUser(cs, "qdale", "Dee", "Quon");
		BadgeStandIn b = null;
		try
		{
			b = logIn(172, sName, "Dee Quon");
			command(b, "snAction=RecordVoiceprint");
			assertNotNull(b.waitFor("Hint Prompt: voice prints not enabled", 20000));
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
