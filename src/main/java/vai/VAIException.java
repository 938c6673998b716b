/*
 * An exception that carries an integer result code next to its message, so callers can branch on
 * the kind of failure by comparing getResultCode() with the rc constants instead of parsing text.
 * The code is stored once in the constructor and read back unchanged.
 */
package vai;

public class VAIException
	extends Exception
	{
	/**
	 * Callers match these codes by their integer value, not by name. The numbering has gaps and is
	 * not in order below, so check every existing value before adding a code.
	 */
	public static final int rcCannotConnect = 1;
	public static final int rcServerNotReady = 2;
	public static final int rcTimeout = 3;
	public static final int rcUserExists = 4;
	public static final int rcInvalidUser = 5;
	public static final int rcInvalidPassword = 6;
	public static final int rcInvalidGroup = 7;
	public static final int rcRecursiveGroup = 8;
	public static final int rcInvalidLocation = 9;
	public static final int rcGroupExists = 10;
	public static final int rcLicenseLimit = 11;
	public static final int rcLocationExists = 12;
	public static final int rcNoRecipients = 13;
	public static final int rcNoPermission = 14;

	public static final int rcServerAlreadyStarted = 15;
	public static final int rcServerAlreadyStopped = 16;
	public static final int rcLoginLimit = 17;
	public static final int rcSiteExists = 18;
	public static final int rcInvalidSite = 19;
	public static final int rcTooManySites = 20;
	public static final int rcConnectionRefused = 21;
	public static final int rcMasterUnknown = 22;
	public static final int rcInterfaceNotOpen = 23;
	public static final int rcInvalidInternalName = 24;

	public static final int rcInvalidMACAddr = 25;
	public static final int rcInvalidKey = 26;
	public static final int rcEveryoneGroup = 27;  // tried to delete or add user to Everyone
	public static final int rcInvalidValue = 28;
	public static final int rcCannotReadCertificate = 29;
	public static final int rcInvalidCertificate = 30;
	public static final int rcNonBlankPasswordRequired = 31;  // controlled password can't be blank
	public static final int rcFileIOError = 35;
	public static final int rcDictError = 37;

	public static final int rcUnknownApplicationServer = 38;

	public static final int rcOperationFailed = 44; // catch-all error
	public static final int rcTooManyLoginAttempts = 45;

	/**
	 * These two are out of numeric order: 34 and 41 fall into gaps between the codes declared
	 * above.
	 */
	public static final int rcInvalidDevice = 34;
	public static final int rcNoConnectedDevice = 41;

	private int iResultCode;

	/**
	 * Package-private, so only classes in package vai can create this exception.
	 */
	VAIException(String sMessage, int iResultCode)
		{
		super(sMessage);
		this.iResultCode = iResultCode;
		}

	public String getMessage()
		{
		return super.getMessage();
		}

	/**
	 * Returns the code passed to the constructor, which no shown method changes afterwards.
	 */
	public int getResultCode()
		{
		return this.iResultCode;
		}
	}
