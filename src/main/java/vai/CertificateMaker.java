/*
 * Interactive console tool that asks for certificate settings and writes a certificate file
 * through VAI.makeCertificateFile. makeCertificate prints usage, then prompts fill the fields,
 * then the file is made; the fields must be set by promptForArgs before the call. Every prompt
 * goes through promptForString, which handles help, defaults and quitting, and readLine and error
 * end the process on I/O failure or a quit request.
 */
package vai;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class CertificateMaker {
	
	public static void main(String rgs[]) {
		CertificateMaker cm = new CertificateMaker(rgs);
		cm.makeCertificate();
	}
	
	public CertificateMaker(String rgsArgs[]) {
		this.saArgs = rgsArgs;
		DataInputStream dis = new DataInputStream(System.in);
		br = new BufferedReader(new InputStreamReader(dis));
	}
		
	public void makeCertificate() {
		printUsage();
		promptForArgs();

		try {
			// saPasswords is null here when the user asked for zero application passwords.
			VAI.makeCertificateFile(sFileName, sAdminLogin, sAdminPassword, saPasswords, bUserIDPassword);
			print("\nMade certificate " + sFileName);
		}
		
		catch (VAIException vaie) {
			// A VAIException only prints its message; the program then ends normally.
			print(vaie.getMessage());
		}

	}
	
	private void printUsage() {
		print("Syvario VAI Certificate File Maker\n\n");
		print("Press enter to accept default value in brackets\n");
		print("Enter Q to quit the application at any time\n\n");		
	}
		
	private void promptForArgs() {
		sFileName =
			promptForString("File name of certificate", "certificate.txt");
		sAdminLogin = 
			promptForString("Administrator Login ID  ", "Administrator");
		sAdminPassword =
			promptForString("Administrator Password  ", "");
		bUserIDPassword = 
			promptForYesOrNo("Allow login using UserID/Password (yes or no)? ", "no");
			
		promptForAppPasswords();
	}
	
	private void promptForAppPasswords() {
		int cPasswords = promptForInt("# of application passwords:  ", 0);
		// promptForInt returns -1 for text that is not a number, so this loop re-asks for both
		// negative and non-numeric input.
		while (cPasswords < 0) {
			print("Please enter a whole number of 0 or more\n");
			cPasswords = promptForInt("# of application passwords:  ", 0);
		}
		
		// Zero passwords leave the array null rather than empty.
		if (cPasswords == 0)
			saPasswords = null;
		else {
			saPasswords = new String[cPasswords];
		
			for (int i = 0; i < cPasswords; i++)
				saPasswords[i] = promptForString("Password #" + (i + 1) + ": ", "");
		}
	}

	private String promptForString(String sPrompt, String sDefault) {
		print(sPrompt + " [" + sDefault + "]: ");
		String sIn = readLine();

		// "?" shows help and asks again with the same prompt and default.
		if (sIn.equals("?")) {
			printHelp();
			return promptForString(sPrompt, sDefault);
		}		
		
		// An empty line takes the default; the default itself is never tested for "Q".
		if (sIn.equals(""))
			return sDefault;

		// "q" or "Q" exits with status 1, so this call does not return.
		if (sIn.toUpperCase().equals("Q"))
			error("Quitting program");
													
		return sIn;
	}	

	private int promptForInt(String sPrompt, int iDefault) {
		int iValue = 0;
		// The default is turned into text, e.g. 0 becomes "0", so pressing Enter parses back to 0.
		String sValue = promptForString(sPrompt, "" + iDefault);

		try {
			return Integer.parseInt(sValue);
		}
		
		catch (Exception e) {
			// -1 marks a parse failure, which the caller's negative check rejects.
			return -1;		
		}
	}

	private boolean promptForYesOrNo(String sPrompt, String sDefault) {
		String sValue = promptForString(sPrompt, sDefault);
		// Only "yes" in any letter case gives true; "y" gives false.
		return sValue.equalsIgnoreCase("yes");
	}

	private String readLine() {
		
		try {
			return br.readLine();
		}
		
		catch (IOException ioe) {
			error(ioe.getMessage());
			// error has already exited the process, so this return is never reached.
			return null;			
		}
	}

	private void printHelp() {
		print("\nPress [Enter] to select default value shown in brackets.\n");
		print("Enter q to quit\n\n");
	}
		
	private void print(String s) {
		System.out.print(s);
	}
	
	private static void error(String s) {
		System.out.println(s);
		System.exit(1);
	}
	
	private String 				saArgs[];	// command line arguments
	private String				sFileName;	// file name for certificate
	private String     			sAdminLogin; // admin login id 
	private String 				sAdminPassword; // admin login id password
	private String 				saPasswords[]; // application password list
	private boolean       		bUserIDPassword;	// ok to login using user id/password
	
	private BufferedReader br;	
}
