package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The plain start, with the refusing licence verifier of stubs/, stops at the licence check: the
 * server says "Invalid Syvario License" and exits normally, and the controller that started it
 * stops it there instead of restarting it.
 */
public class ServerStartTest
{
	static final File fRepo = new File(System.getProperty("user.dir"));

	/** The main class path, without the test classes (where the licence double lives). */
	static String getMainClassPath()
	{
		StringBuilder sb = new StringBuilder();
		for (String s : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
		{
			if (!s.endsWith("test-classes"))
				sb.append(sb.length() == 0 ? "" : File.pathSeparator).append(s);
		}
		return sb.toString();
	}

	/** Makes the run folder dir/syvario with bin/run-folder; r.txt starts the server on sClassPath. */
	static File makeRunFolder(String sName, String sClassPath) throws Exception
	{
		File fDrive = new File(fRepo, "target/" + sName);
		FileUtils.deleteDirectory(fDrive);
		Process p = new ProcessBuilder("bin/run-folder", fDrive.getPath(), sClassPath).directory(fRepo).inheritIO().start();
		assertEquals(0, p.waitFor());
		return fDrive;
	}

	/** Starts a main class in the run folder and reads its output until sUntil, or the end. */
	static Process start(File fDrive, String sClassPath, String sMain, String sUntil, StringBuffer sbOut) throws Exception
	{
		return start(fDrive, new ProcessBuilder("java", "-cp", sClassPath, sMain), sUntil, sbOut);
	}

	/** Starts pb's command in the run folder and reads its output until sUntil; the rest goes on into sbOut. */
	static Process start(File fDrive, ProcessBuilder pb, String sUntil, StringBuffer sbOut) throws Exception
	{
		pb.directory(new File(fDrive, "syvario")).redirectErrorStream(true);
		pb.environment().put("SYVARIO_DRIVE", fDrive.getPath());
		pb.environment().put("SYVARIO_LOCAL_HOST_ADDRESS", "127.0.0.1");
		pb.environment().put("NUANCE_LOCAL_HOST_ADDRESS", "127.0.0.1");
		Process p = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String sLine; (sLine = br.readLine()) != null; )
		{
			sbOut.append(sLine).append('\n');
			if (sLine.contains(sUntil))
				break;
		}
		Thread t = new Thread(() -> {
			try
			{
				for (String sLine; (sLine = br.readLine()) != null; )
					sbOut.append(sLine).append('\n');
			}
			catch (Exception e)
			{
			}
		});
		t.setDaemon(true);
		t.start();		// the process must not block on a full output pipe
		return p;
	}

	@Test(timeout = 120000)
	public void plainStartStopsAtTheLicenceCheck() throws Exception
	{
		String sClassPath = getMainClassPath();
		File fDrive = makeRunFolder("start-plain", sClassPath);

		StringBuffer sbServer = new StringBuffer();
		Process pServer = start(fDrive, sClassPath, "server.Server", "\u0000", sbServer);
		assertTrue(pServer.waitFor(60, TimeUnit.SECONDS));
		assertTrue(sbServer.toString(), sbServer.indexOf("Stopping server: Invalid Syvario License") >= 0);
		assertEquals(Server.ecNormal, pServer.exitValue());

		StringBuffer sbController = new StringBuffer();
		Process pController = start(fDrive, sClassPath, "server.ServerController", "to 'Server stopped'", sbController);
		pController.destroy();
		pController.waitFor();
		assertTrue(sbController.toString(), sbController.indexOf("Server stopped with exit code: 'Normal' (0)") >= 0);
	}

	/**
	 * A server exit code with no name in Server.saExitCode (7) is logged as unknown, and the
	 * controller goes on to the stopped state.
	 */
	@Test(timeout = 60000)
	public void unknownExitCodeIsLoggedAndTheServerIsStopped() throws Exception
	{
		String sClassPath = getMainClassPath();
		File fDrive = makeRunFolder("start-exit7", sClassPath);
		FileUtils.writeStringToFile(new File(fDrive, "syvario/server/r.txt"), "sh -c exit${IFS}7\n", "UTF-8");		// the appended properties are $0
		StringBuffer sbController = new StringBuffer();
		Process pController = start(fDrive, sClassPath, "server.ServerController", "Fail: ", sbController);		// the controller's queue thread stops at a failure
		pController.destroy();
		pController.waitFor();
		String sOut = sbController.toString();
		assertTrue(sOut, sOut.contains("Server stopped with exit code: 'unknown' (7)"));
		assertTrue(sOut, sOut.contains("from state 'Server starting' to 'Server stopped'"));
	}
}
