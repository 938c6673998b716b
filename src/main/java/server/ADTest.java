/*
 * Console tool that checks Active Directory connection settings without starting the server, so it
 * needs an interactive console for every prompt. It first asks for a domain and a DNS server and
 * looks up the domain controllers through DNS. It then shows each Config field with that value as
 * the default, so the user can keep or change it. The finished Config goes to
 * ADConnector.testConnection, and one report block per returned connection result is written to
 * adtestconnectionresults.txt. All prompts go through getValue: blank input keeps the default, "-"
 * or "_" clears it, mandatory fields ask again, and passwords are encrypted.
 */
package server;

import java.io.Console;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import server.ADConnector.ADConnectionInfo;
import server.ADConnector.ADConnectionInfoList;
import server.ADInfo.Config;
import util.DNSSRVInfo;
import util.Util;

import static server.ADConnector.toDC;

/*
 * This is a Admin Tool. It can be used for testing Active Directory Server credentials without having to start the application,
 */
public class ADTest {

	public static void main(String[] args) {
		ADTest adm = new ADTest();
		adm.testConnectionFromConsole();

		// After the report file is written, the program waits for ENTER before it ends.
		Console c = System.console();
		c.format("\nPress ENTER to exit. \n");
		c.readLine();
	}

	private void testConnectionFromConsole() {
		// The DNS discovery result supplies the bracketed defaults at each later prompt. If the
		// lookup throws, an empty sample Config supplies them instead.
		ADInfo.Config adiConfig = createADConfigFromDNS();

		//Now have the tester change any fields that are not correct 
		adiConfig = createADConfigFromConsole(adiConfig);

		// ADConnector returns one ADConnectionInfo per server it tried. The list object can also
		// tell whether a given address was configured as primary.
		ADConnectionInfoList aDConnectionInfoList = testConnection(adiConfig);
		List<ADConnectionInfo> aDConnectionInfos = aDConnectionInfoList.alADConnectionList;

		aDConnectionInfos.toString();

		try {
			// Overwrites adtestconnectionresults.txt in the working directory, as UTF-8. The
			// IOException catch covers both an unsupported encoding and a file that cannot be
			// created.
			PrintWriter writer = new PrintWriter("adtestconnectionresults.txt", "UTF-8");

			for (int i = 0; i < aDConnectionInfos.size(); i++) {
				ADConnectionInfo aDConnectionInfo = aDConnectionInfos.get(i);

				//Resolve server name to IP address
				InetAddress inetAddress = null;
				String sHostAddress = "";
				try {
					// Resolves the entry's address to an IP for the heading. When the name cannot
					// be resolved, the raw address string is printed instead.
					inetAddress = InetAddress.getByName(aDConnectionInfo.adiConfig.sPrimaryAddresses);
					sHostAddress = inetAddress.getHostAddress();
				} catch (UnknownHostException uhe) {
					sHostAddress = aDConnectionInfo.adiConfig.sPrimaryAddresses;
				}

				String sServer = sHostAddress;
				if (aDConnectionInfo.si != null)
					sServer += " [" + aDConnectionInfo.si.sHostname + "]";
				// Any address the list does not report as primary is labelled Secondary.
				boolean bPrimary = aDConnectionInfoList.isPrimary(aDConnectionInfo.adiConfig.sPrimaryAddresses);
				String sServers = "";
				if (bPrimary)
					sServers = "Primary";
				else
					sServers = "Secondary";

				writer.println("------Connection Info for " + sServer + "------------");
				writer.println("Servers                      :" + sServers);
				writer.println("Establish Connection         :" + aDConnectionInfo.bConnected);
				writer.println("Verify Certificate           :" + aDConnectionInfo.bConnectedUntrusted);
				writer.println("Authenticate Service Account :" + aDConnectionInfo.bUserBindSuccess);
				writer.println("Authnetication Time          :" + aDConnectionInfo.cBindTimeInMillis + " ms");
				String sSearchBase = "";

				// The search base is printed in parentheses only when one was configured, e.g.
				// "true(DC=x,DC=y)"; otherwise only the boolean is printed.
				if (!adiConfig.sSearchContext.equals(""))
					sSearchBase = "(" + adiConfig.sSearchContext + ")";
				writer.println("Verify Search Base           :" + aDConnectionInfo.bSearchContextFound + sSearchBase);

				writer.println("Error Summary                :" + aDConnectionInfo.sErrorMessage);
				writer.println("Error Details                :" + aDConnectionInfo.sDiagnosticMessage);
				writer.println();

				// The support section is written only for servers that returned server details.
				if (aDConnectionInfo.si != null) {
					writer.println("------Support Information----------");
					writer.println("VendorVersion               :" + aDConnectionInfo.si.sVendorVersion);
					writer.println("FastConcurrentBindSupport   :" + aDConnectionInfo.si.bFastConcurrentBindSupport);
					writer.println("WhoAmISupport               :" + aDConnectionInfo.si.bWhoAmISupport);
					writer.println("LDAP3                       :" + aDConnectionInfo.si.bLDAP3);
					writer.println("HostName                    :" + aDConnectionInfo.si.sHostname);
					writer.println("BaseDN                      :" + aDConnectionInfo.si.sBaseDN);
					writer.println("ConnectTime                 :" + aDConnectionInfo.si.cConnectTime + " ms");
					writer.println("------Support Information Ends------");
				}
				writer.println();
				writer.println("------Connection Information End----------------------");
				writer.println();
			}

			writer.close();
		} catch (IOException e) {
			System.out.println("IOException " + e.getMessage());
		}
	}

	/**
	 * Delegates straight to the static ADConnector.testConnection and reads nothing from the
	 * console.
	 */
	public ADConnectionInfoList testConnection(Config adiConfig) {
		return ADConnector.testConnection(adiConfig);
	}

	/**
	 * Asks for each field, with the current default shown in brackets. Returns null if any step
	 * throws, for example when a non-numeric port makes Integer.parseInt fail.
	 */
	private Config createADConfigFromConsole(Config adDefault) {
		Console c = System.console();
		try {

			System.out.println("\n");
			String sPrimary = getValue(
					c.readLine("\nEnter Primary Server Addresses(Comma seperated) [%s]:", adDefault.sPrimaryAddresses), adDefault.sPrimaryAddresses);
			// Secondary servers are optional, so an empty answer with an empty default yields "".
			String sSecondary = getValue(
					c.readLine("\nEnter Secondary Server Addresses(Comma seperated) [%s]:", adDefault.sSecondaryAddresses), adDefault.sSecondaryAddresses,
					false, false, true);
			// Boolean.parseBoolean turns any answer other than "true" (any case) into false, so
			// SSL is turned off.
			String sSSL = getValue(c.readLine("\nEnter SSL [%s]:", Boolean.valueOf(adDefault.bSSL)), String.valueOf(adDefault.bSSL));
			String sPort = getValue(c.readLine("\nEnter Port [%d]:", Integer.valueOf(adDefault.iPort)), String.valueOf(adDefault.iPort));
			String sDomain = getValue(c.readLine("\nEnter Domain [%s]:", adDefault.sDomain), adDefault.sDomain);
			// The search base default comes from the domain just entered, not from adDefault, so
			// entering a new domain changes the suggested base.
			String sSearchContext = getValue(c.readLine("\nEnter Search Base [%s]:", adDefault.sSearchContext), toDC(sDomain), false, false, true);
			String sAdminUsername = getValue(c.readLine("\nEnter AD Service Account ID [%s]:", adDefault.sAdminUsername), adDefault.sAdminUsername);
			// The password is mandatory and not echoed. getValue returns it already encrypted and
			// prints asterisks in its place.
			String sAdminPassword = getValue(String.valueOf(c.readPassword("\nEnter AD Service Account Password: ")), "", true, true, true);
			String sLoginMapField = getValue(c.readLine("\nEnter Login Map field [%s]:", adDefault.sLoginMapField), adDefault.sLoginMapField);

			Config adiConfig = new Config("Test", sPrimary, sSecondary, Integer.parseInt(sPort), Boolean.parseBoolean(sSSL), sDomain, sSearchContext,
					sAdminUsername, sAdminPassword, sLoginMapField);

			return adiConfig;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Shorthand for a mandatory, non-password field whose result is echoed.
	 */
	private String getValue(String sValue, String sDefault) {
		return getValue(sValue, sDefault, true, false, true);
	}

	/**
	 * Picks a value: null or empty input takes sDefault, "-" or "_" gives "", and anything else is
	 * used as typed. E.g. default 636 with empty input gives "636", and "-" on an optional field
	 * gives "".
	 */
	private String getValue(String sValue, String sDefault, boolean bMandatory, boolean bPassword, boolean bPrintValue) {
		String sResult = "";
		if (sValue == null || sValue.equals("")) {
			sResult = sDefault;
		} else if (sValue.equals("-") || sValue.equals("_")) {
			sResult = "";
		} else {
			sResult = sValue;
		}

		// A blank mandatory result asks again with ">" and recurses with the same default. The
		// inner call passes bPassword and bPrintValue as false, so it returns the plain, unprinted
		// value. This call then does the encryption and the echo.
		if (bMandatory && sResult.trim().equals("")) {
			System.out.println("This is a mandatory field");
			Console c = System.console();
			if (bPassword)
				sResult = getValue(String.valueOf(c.readPassword(">")), sDefault, bMandatory, false, false);
			else
				sResult = getValue(c.readLine(">"), sDefault, bMandatory, false, false);
		}

		// A non-empty password is replaced by its PKCrypto encryption. The echo shows one "*" per
		// plaintext character, counted from the encrypted value.
		if (bPassword && !Util.isNullOrEmpty(sResult)) {
			sResult = PKCrypto.encryptString(sResult);
			StringBuilder sb = new StringBuilder("");
			for (int i = 0; i < PKCrypto.getPlainTextLength(sResult); i++)
				sb.append("*");

			printValue(sb.toString(), bPrintValue);

		} else {
			printValue(sResult, bPrintValue);
		}

		return sResult;
	}

	void printValue(String sValue, boolean bPrint) {
		if (bPrint)
			System.out.println(" >" + sValue);
	}

	/**
	 * The domain is mandatory and the DNS server IP is optional. Any exception, including one from
	 * the SRV lookup, falls back to the empty sample Config.
	 */
	private Config createADConfigFromDNS() {
		System.out
				.println("\n Please enter the following information to discover the domain controller names using DNS");
		System.out.println("\n\n");

		try {
			Console c = System.console();
			String sDomain = getValue(c.readLine("Enter Domain name [%s]:", ""), "");
			String sDNSIP = getValue(c.readLine("Enter DNS IP [%s]:", ""), "", false, false, true);
			// Standard SRV name for domain controllers; e.g. domain corp.local gives
			// _ldap._tcp.dc._msdcs.corp.local.
			String sSRVRecordName = "_ldap._tcp.dc._msdcs." + sDomain;
			StringSet ssServerSet = DNSSRVInfo.getServerSet(sSRVRecordName, sDNSIP);
			return createADConfigSample(ssServerSet, sDomain);
		} catch (Exception e) {
			System.out.println("\n  Error occured while querying DNS. [" + e.getMessage() + "]");
			System.out.println("   Defaults are sample values");
			return createADConfigSample();
		}

	}

	private Config createADConfigSample() {
		return createADConfigSample(null, null);
	}

	/**
	 * Builds sample defaults: port 636 with SSL on, and samAccountName as the login field. Servers
	 * found by DNS become a comma-joined primary list, and a non-empty domain also yields a search
	 * base through toDC.
	 */
	private Config createADConfigSample(StringSet ssServers, String sDomainName) {
		String sPrimary = "";
		String sSecondary = "";
		String sDomain = "";
		String sSearchBase = "";
		String sAdminID = "";
		String sAdminPassword = "";
		int iPort = 636;
		String sLoginMapField = "samAccountName";

		if (ssServers != null)
			sPrimary = ssServers.toDelimited(",");
		if (!Util.isNullOrEmpty(sDomainName)) {
			sDomain = sDomainName;
			sSearchBase = toDC(sDomain);
		}

		Config adiConfig = new Config("TEST", sPrimary, sSecondary, iPort, true, sDomain, sSearchBase, sAdminID, sAdminPassword, sLoginMapField);

		return adiConfig;
	}
}
