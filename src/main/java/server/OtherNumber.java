/*
 * Phone number of a site that is never internal; it is toll-free only when the toll-free lookup
 * for its number answers true.
 */
package server;

class OtherNumber extends PhoneNumber {


	//----------------------------------------------------------------------
	// OtherNumber methods
	//----------------------------------------------------------------------

	public OtherNumber(Site sit, String sPhoneNo, String sPost, String sPIN) {
		super(6, sit, sPhoneNo, sPost, sPIN);
	}


	//----------------------------------------------------------------------
	// Accessors/Modifiers
	//----------------------------------------------------------------------

	public boolean isInternal() {
		return false;
	}

	public boolean isTollFree() {
		Boolean bTollFree = ti.tis.isTollFree(sPhoneNo);

		// A null answer counts as not toll-free.
		return bTollFree != null && bTollFree.booleanValue();
	}
}
