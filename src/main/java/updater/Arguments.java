/*
 * Turns the command-line options into one shared Arguments instance, which the rest of the updater
 * reads through get(). parse() builds the instance, logs the raw arguments, reads the flags and
 * then applies defaults. Any failure logs the arguments and the usage text and exits the process
 * with status 1. sArgs is static, so it belongs to whichever instance was built last.
 */
package updater;

import java.io.IOException;
import java.net.InetAddress;

import util.Util;

public class Arguments {

	/**
	 * The instance is stored before parsing, so get() already returns it during parsing. A bad
	 * argument ends the process inside parse(), so this method then never returns.
	 */
	public static Arguments parse(String[] sArgs) {
		instance = new Arguments(sArgs);
		instance.logArguments();
		instance.parse();
		return instance;
	}

	// ================ Accessors =============================================
	
	public static Arguments get() {
		return instance;
	}

	public boolean isVerbose() {
		return bVerbose;
	}

	public int getDiscardMillis() {
		return msDiscard;
	}

	public int getWriters() {
		return nWriters;
	}

	public InetAddress getServerIPAddress() {
		return inaServer;
	}

	private Arguments(String[] sArgs) {
		if (sArgs == null)
			sArgs = new String[0];

		Arguments.sArgs = sArgs;
		msDiscard = 500;
		return;
	}

	/**
	 * A value flag given as the last argument makes sArgs[++i] run past the end and is reported as
	 * "Argument missing at end". A non-numeric -discard or -w fails in Integer.parseInt and
	 * reaches the RuntimeException branch. A host that can't be resolved reaches the IOException
	 * branch.
	 */
	private void parse() {
		try {
			parseTheArgs();
			validateTheArgs();
		} catch (IndexOutOfBoundsException e) {
			exceptionCleanUp("Argument missing at end");
		} catch (IOException ie) {
			exceptionCleanUp(ie.toString());
		} catch (RuntimeException rte) {
			exceptionCleanUp(rte.toString());
		}
	}

	private static void exceptionCleanUp(String sText) {
		log("Args: " + Util.stringArrayToString(sArgs));
		log(sText);
		printArgumentsHelp();
		System.exit(1);
		return;
	}

	static final String[] sArgsHelp =
		{
			"usage: java config.bcu ",
			"    [-uunp UUNPFileName] [-ipserver ipAddressPrimaryBCUServer] [-discard #] [-w #]",
			"",
			"    -ipserver is address to bind to (required if cpu is multi-homed)",
			"    -discard specifies # millis to ignore a duplicate Signal. Default is 500.",
			"    -w specifies # writers. Default is 1." 
		};

	private static void printArgumentsHelp() {
		for (int i = 0; i < sArgsHelp.length; i++) {
			log(sArgsHelp[i]);
		}
	}
	
	public String getUUNPFileName() {
		return sUUNPFileName;
	}

	public void logArguments() {
		if (sArgs != null)
			log("Args: " + Util.stringArrayToString(sArgs));
	}

	/**
	 * Flags match case-insensitively, and each flag that takes a value consumes the next element
	 * by pre-incrementing i. For example, {"-w","3"} sets nWriters to 3 and the loop resumes after
	 * "3". If a flag repeats, its last value wins.
	 */
	private void parseTheArgs() throws IOException {
		for (int i = 0; i < sArgs.length; i++) {
			String sArg = sArgs[i];

			if (sArg.equalsIgnoreCase("-uunp"))
				sUUNPFileName = sArgs[++i];

			else if (sArg.equalsIgnoreCase("-discard"))
				msDiscard = Integer.parseInt(sArgs[++i]);

			else if (sArg.equalsIgnoreCase("-verbose"))
				bVerbose = true;
				
			else if (sArg.equalsIgnoreCase("-w"))
				nWriters = Integer.parseInt(sArgs[++i]);
				
			else if (sArg.equalsIgnoreCase("-ipServer") || sArg.equalsIgnoreCase("-ip"))
				inaServer = InetAddress.getByName(sArgs[++i]);

			else
				throw new RuntimeException("Can't recognize argument: " + sArg);
		}
	}

	private void validateTheArgs() {
		if (msDiscard == 0) 
			msDiscard = 500;
	}
	
	static private void log(String s) {
		System.out.println(s);
	}
	
	// ================ Data Members ==========================================
	
	static Arguments instance;
	static String[] sArgs;
	private String sUUNPFileName;
	private InetAddress inaServer;
	private int msDiscard;
	private int nWriters;
	private boolean bVerbose;
}
