/*
 * Builds small access-code, toll and DID tables by hand and checks the lookups on them, with each
 * expected answer traced to the entry that should match first. An empty table answers null rather
 * than a default.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import server.TelephonyInfo.AccessCodeInfo;
import server.TelephonyInfo.AccessCodeInfoSet;
import server.TelephonyInfo.DIDInfo;
import server.TelephonyInfo.DIDInfoSet;
import server.TelephonyInfo.TollInfo;
import server.TelephonyInfo.TollInfoSet;

/**
 * Dialing takes its access code and toll rule from the first table entry whose number range
 * matches (the area code, then a prefix or a range where a shorter number is the smaller); a DID
 * number maps to the extension after its prefix, and an extension in a DID range to its DID number.
 */
public class TelephonyInfoTest
{
	@Test
	public void firstMatchingRangeGivesAccessCodeAndTollRule()
	{
		AccessCodeInfoSet acs = new AccessCodeInfoSet();
		TollInfoSet tis = new TollInfoSet();
		// Three entries in order: area 617 with prefix 555, area 617 with the range 2000000 to
		// 4999999, and a catch-all with everything empty.
		String[][] saRanges = { { "617", "555", "" }, { "617", "2000000", "4999999" }, { "", "", "" } };
		for (int i = 0; i < saRanges.length; i++)
		{
			AccessCodeInfo aci = new AccessCodeInfo();
			aci.nr.sAreaCode = saRanges[i][0];
			// Match type 1 selects the From–To range for the middle entry; the others match on
			// prefix.
			aci.nr.iMatchType = i == 1 ? 1 : 0;
			aci.nr.sStartsWith = i == 1 ? "" : saRanges[i][1];
			aci.nr.sFrom = saRanges[i][1];
			aci.nr.sTo = saRanges[i][2];
			// The access codes are "7", "8" and "9" by table position.
			aci.sAccessCode = "" + (i + 7);
			acs.addMulti(aci);
			TollInfo ti = new TollInfo();
			// Each toll entry shares its access-code entry's number range object, and only the
			// range entry is toll free.
			ti.nr = aci.nr;
			ti.bTollFree = i == 1;
			tis.addMulti(ti);
		}
		// After area code 617 the rest, 5551234, starts with 555, so the first entry matches.
		assertEquals("7", acs.getAccessCode("6175551234"));
		// The rest, 3001234, does not start with 555 but lies between 2000000 and 4999999, so the
		// second entry matches.
		assertEquals("8", acs.getAccessCode("6173001234"));
		assertEquals(Boolean.TRUE, tis.isTollFree("6173001234"));
		// The rest, 300123, has six digits, so it counts as smaller than 2000000 and only the
		// catch-all matches.
		assertEquals("9", acs.getAccessCode("617300123"));	// shorter than the range
		assertEquals("9", acs.getAccessCode("6175001234"));
		// Area 508 matches only the catch-all, which is not toll free, so the answer is FALSE
		// rather than null.
		assertEquals(Boolean.FALSE, tis.isTollFree("5083001234"));
		assertNull(new AccessCodeInfoSet().getAccessCode("5085001234"));
		assertNull(new TollInfoSet().isTollFree("6175551234"));
	}

	@Test
	public void didNumberMapsToItsExtensionAndBack()
	{
		DIDInfoSet dis = new DIDInfoSet();
		DIDInfo di = new DIDInfo();
		di.nr.iMatchType = 1;
		di.nr.sFrom = "2000";
		di.nr.sTo = "2999";
		di.sPrefix = "617555";
		dis.addMulti(di);
		// The punctuation is ignored. After prefix 617555 the extension 2345 lies in 2000–2999.
		assertEquals("2345", dis.getDIDExtension("(617) 555-2345"));
		assertNull(dis.getDIDExtension("617555-3345"));
		assertNull(dis.getDIDExtension("508555-2345"));
		assertEquals("6175552345", dis.getDIDFullNumber("2345"));
		// "345" is shorter than the range bounds, so it is out of range.
		assertNull(dis.getDIDFullNumber("345"));
	}
}
