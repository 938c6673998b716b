/*
 * Copies one field, the government code, from a server licence record into a read-only client
 * object.
 */
package vai;

/**
 * The licence facts a VAI client reads, taken from the server's LicenseInfo.
 */
public class LicenseInfo
{
/**
 * Government code of the licence: PasswordChecker.gcNone or gcDoD.
 */
public final int iGovernment;

LicenseInfo(server.LicenseInfo li)
{
	iGovernment = li.liSyvario.iGovernment;
}

} // LicenseInfo
