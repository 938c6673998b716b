/*
 * Handles a subscriber number as an external line: the area code from ti is prefixed to sDigits to
 * look up an access code and toll-free status, with fallbacks when a lookup returns null.
 */
package server;

////////////////////////////////////////////////////////////////////////////////
//
//  Subscriber - a 7 or 10 digit U.S. phone number
//
//  sPhoneNo may or may not have non-digit characters.
//
class Subscriber extends PhoneNumber
{
	public Subscriber(Site sit, String sSubscriber, String sPost, String sPIN)
	{
		super(5, sit, sSubscriber, sPost, sPIN);
	}

	public String getAccessCode()
	{
		String sAccessCode = ti.acs.getAccessCode(ti.sAreaCode + sDigits);
		if (sAccessCode != null)
			return sAccessCode;
		return ti.sLocalAccess;
	}

	public String getPhoneNo()
	{
		if (ti.bSevenDigit)
			return sPhoneNo;
		return ti.sAreaCode + sPhoneNo;
	}

	public boolean isInternal()
	{
		return false;
	}

	public boolean isTollFree()
	{
		Boolean bTollFree = ti.tis.isTollFree(ti.sAreaCode + sDigits);
		// A null lookup result counts as toll-free.
		return bTollFree == null || bTollFree.booleanValue();
	}
}
