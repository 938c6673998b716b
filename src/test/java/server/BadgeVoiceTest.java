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
 * A voice job as a badge does it, through the badge stand-in on the signal port and the speech
 * engine stand-in: an unassigned badge logs in by saying a user's name.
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

	@Test(timeout = 60000)
	public void badgeLogsInByVoice() throws Exception
	{
		ConsoleStream cs = new ConsoleStream("127.0.0.1", null);
		assertTrue(ei.getErrorMessage(), cs.startSession(ei) && cs.loginAdmin("", "", ei) && cs.refreshNameInfo(ei));
		UserInfo ui = new UserInfo();
		ui.p.sLogin = "cday";
		ui.p.sFirst = "Cy";
		ui.p.sLast = "Day";
		String sName = cs.createUser(ui, ei);
		assertNotNull(ei.getErrorMessage(), sName);

		MACAddr ma = MACAddr.fromHexString("0009ef000001");
		BadgeStandIn b = new BadgeStandIn("127.0.0.2", "127.0.0.1", 5002, ma);
		try
		{
			b.ping(BadgeMan.usFirstPing);
			b.say("snName1=" + sName);
			b.touch(CMState.tcCallPress);
			assertNotNull(b.waitFor("StartAudio", 15000));
			assertEquals("Name " + sName + " Cy Day", b.waitFor("Name " + sName, 30000));
			assertEquals(ma, cs.getUserInfoForUserName(sName, ei).ma);
		}
		finally
		{
			b.close();
			cs.disconnect();
		}
	}
}
