// Test double of the licence verifier: on the test class path it comes before the refusing
// replacement of stubs/, and hands LicenseMan the licence maps that a test wrote as .properties
// files into the licence folder. No main code, setting or file reaches it.
package com.syvario.license;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LicenseUtils
{
	/**
	 * Loads each .properties file in fDir into its own key-to-value map; the list order follows
	 * listFiles, which the platform does not fix.
	 */
	public static List<Map<String, String>> loadXMLLicenseKeys(String sProduct, File fDir)
		throws LicenseException
	{
		List<Map<String, String>> lMaps = new ArrayList<Map<String, String>>();
		// A missing folder makes listFiles return null, which the loop guard turns into an empty
		// list instead of a NullPointerException.
		File[] fa = fDir.listFiles((f, sName) -> sName.endsWith(".properties"));
		for (int i = 0; fa != null && i < fa.length; i++)
		{
			Properties p = new Properties();
			try (FileInputStream fis = new FileInputStream(fa[i]))
			{
				p.load(fis);
			}
			catch (Exception e)
			{
				// One unreadable file fails the whole load, not just that file, with the cause's
				// text as the message.
				throw new LicenseException(e.toString());
			}
			Map<String, String> map = new HashMap<String, String>();
			for (String sKey : p.stringPropertyNames())
				map.put(sKey, p.getProperty(sKey));
			lMaps.add(map);
		}
		return lMaps;
	}
}
