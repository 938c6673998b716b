// Stand-in for the licence verifier (com.syvario.license), which can't be had. It verifies no
// licence: every load is refused, so the server's start ends at "Invalid Syvario License".
package com.syvario.license;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Loads the licence keys of a product from a licence folder; here it always refuses.
 */
public class LicenseUtils
{
	/**
	 * @throws LicenseException always: no licence is verified here.
	 */
	public static List<Map<String, String>> loadXMLLicenseKeys(String sProduct, File fDir)
		throws LicenseException
	{
		throw new LicenseException("No licence verifier: the " + sProduct + " licence in " + fDir
			+ " can't be verified");
	}
}
