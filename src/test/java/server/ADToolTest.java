/*
 * Starts one in-memory LDAP directory for the whole class, then runs ADTest as a child JVM under
 * script(1) so it has a terminal. runADTest feeds the child a fixed answer list and reads back the
 * results file it leaves in a freshly emptied folder. The directory holds a base entry and one
 * service account, and its bind interceptor is what lets the child's name@domain binds reach that
 * account.
 */
package server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * The console tool ADTest, given a terminal by script(1), writes its results file against
 * UnboundID's in-memory directory on a loopback port: connection, service account bind and search
 * base all true, and a wrong password fails the bind. ADConnector binds as name@example.org (the
 * service account svc@example.org), which the in-memory server cannot parse as a DN, so an
 * interceptor maps such a name to the entry cn=name, as Active Directory does with a UPN.
 */
public class ADToolTest
{
	/**
	 * Shared by both class hooks and by runADTest, which hands its listen port to the child.
	 */
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig dsc = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// Port 0 lets the system pick a free port; the chosen one is read back with getListenPort.
		dsc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		dsc.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
		{
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest ibr)
			{
				SimpleBindRequest sbr = ibr.getRequest();
				if (sbr.getBindDN().endsWith("@example.org"))
					ibr.setRequest(new SimpleBindRequest("cn=" + sbr.getBindDN().replace("@example.org", ",dc=example,dc=org"),
						sbr.getPassword().getValue()));
			}
		});
		dsc.setSchema(null);		// entries may carry Active Directory's attributes (ControllerRunTest)
		ds = new InMemoryDirectoryServer(dsc);
		ds.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		// The password stored here is what the first run answers with; any other value fails the
		// bind.
		ds.add("dn: cn=svc,dc=example,dc=org", "objectClass: person", "cn: svc", "sn: svc", "userPassword: s3cret");
		ds.startListening();
	}

	@AfterClass
	public static void stopDirectory()
	{
		ds.shutDown(true);
	}

	/**
	 * Answers every prompt (the DNS look-up asks 127.0.0.1, where no DNS server answers, so it
	 * fails at once) and returns the results file, with the padding before each ':' taken out.
	 * The child is stopped at "Press ENTER": its JVM would linger a minute on an idle pool thread.
	 */
	static String runADTest(String sPassword) throws Exception
	{
		// Skips the test, rather than failing it, where script(1) is absent.
		Assume.assumeTrue(new File("/usr/bin/script").canExecute());
		File fDir = new File("target/adtool");
		// Emptied first so a results file left by an earlier run can never satisfy the assertions.
		FileUtils.deleteDirectory(fDir);
		fDir.mkdirs();
		// Surefire's own test class path is preferred so the child sees the same classes as this
		// test; outside Surefire the JVM's class path is used.
		String sClassPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder("script", "-qec", "java -cp '" + sClassPath + "' server.ADTest", "/dev/null").directory(fDir).redirectErrorStream(true).start();
		// The order must match ADTest's prompts exactly; a shifted answer lands on the wrong
		// question.
		String sAnswers = String.join("\n", "example.org", "127.0.0.1", "127.0.0.1", "", "false", "" + ds.getListenPort(), "example.org",
				"dc=example,dc=org", "svc", sPassword, "", "");
		// Closing standard input after the write tells the child no more answers will come.
		try (OutputStream os = p.getOutputStream())
		{
			os.write((sAnswers + "\n").getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder sbOut = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Reading stops at the exit prompt without answering it; the output collected so far
		// becomes the failure message if no results file exists.
		for (String sLine; (sLine = br.readLine()) != null && !sLine.contains("Press ENTER to exit"); )
			sbOut.append(sLine).append('\n');
		p.destroy();
		// waitFor makes sure the child has exited before its file is read and before a later run
		// deletes the folder.
		p.waitFor();
		File fResults = new File(fDir, "adtestconnectionresults.txt");
		assertTrue(sbOut.toString(), fResults.exists());
		// The regex collapses any spaces before a colon to one, e.g. "Establish Connection
		// :true" becomes "Establish Connection :true", the form the assertions match.
		return new String(Files.readAllBytes(fResults.toPath()), StandardCharsets.UTF_8).replaceAll(" +:", " :");
	}

	@Test(timeout = 60000)
	public void resultsFileShowsConnectionBindAndSearchBase() throws Exception
	{
		String sResults = runADTest("s3cret");
		assertTrue(sResults, sResults.contains("Establish Connection :true\n"));
		assertTrue(sResults, sResults.contains("Authenticate Service Account :true\n"));
		assertTrue(sResults, sResults.contains("Verify Search Base :true(dc=example,dc=org)\n"));

		// Same run with a wrong password; the rewritten bind to cn=svc then fails.
		sResults = runADTest("wrong");
		assertTrue(sResults, sResults.contains("Authenticate Service Account :false\n"));
	}
}
