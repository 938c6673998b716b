package vai;

/**
* A password checker.
*/
public class PasswordChecker extends server.PasswordChecker
{
public static final int gcNone = 0;
public static final int gcDoD = 1;

/**
 * Creates a new password checker
 * @param vai the VAI connection to use
 */
public PasswordChecker(VAI vai)
{
	// The government setting is read from the license only here, when the checker is built, and
	// handed to the base class.
	super(vai.getLicenseInfo().iGovernment);
}

/**
* Returns whether a password is acceptable or not.
* @param sPassword the password to check.
* @param sbError on return, set to a human readable string describing
* the problem if there is one.
* @return true if the password is acceptable.
*/
public boolean check(String sPassword, StringBuffer sbError)
{
	return super.check(sPassword, sbError);
}

/**
* Returns whether a password is acceptable or not. Passing true for
* <code>bRequired</code> is equivalent to calling
* <code>check(sPassword, sbError)</code>. Passing false for
* <code>bRequired</code> allows a zero-length password to be considered
* acceptable.
* @param sPassword the password to check.
* @param bRequired true if a non-zero-length password is required;
* false to disable the requirement.
* @param sbError on return, set to a human readable string describing
* the problem if there is one.
* @return true if the password is acceptable.
*/
public boolean check(String sPassword, boolean bRequired, StringBuffer sbError)
{
	// With bRequired false, a zero-length password can pass. With true, this behaves like
	// check(sPassword, sbError).
	return super.check(sPassword, bRequired, sbError);
}

public int getMaxLength()
{
	return super.getMaxLength();
}

public int getGovernmentCode()
{
	return super.getGovernmentCode();
}

} // PasswordChecker
