/*
 * Converts server badge status records into client objects, resolving the user and local site
 * through VAI lookups and rendering the MAC address as hex. getBadgeStatusArray builds one object
 * per record and drops any record whose lookups fail.
 */
package vai;

import java.util.ArrayList;

import server.BadgeStatusSet;

//********************************* Class BadgeStatus ******************************************

public class BadgeStatus {

	private BadgeStatus(VAI vai, server.BadgeStatus bs) throws VAIException {
		// A failed lookup throws VAIException out of the constructor, which the builder catches to
		// skip the record.
		u = User.getUserWithInternalName(vai, bs.sUser);
		sIPAddr = bs.sIPAddr;
		sLocation = bs.sLocation;
		bDND = bs.bDND;
		bHold = bs.bHold;
		sCallState = bs.sCallState;
		siLocalSite = Site.getSiteWithInternalName(vai, bs.sLocalSite);
		sMACAddr = bs.ma.toHexString();
	}	
	
	static BadgeStatus[] getBadgeStatusArray(VAI vai, BadgeStatusSet bss) throws VAIException {
		ArrayList<BadgeStatus> bsal = new ArrayList<BadgeStatus>();
		
		for (int i = 0; i < bss.size(); i++) {
			try {
				bsal.add(new BadgeStatus(vai, bss.elementAt(i)));
			}
			
			// Skip entries that cannot be resolved
			catch (VAIException e) {
			}
		}
		
		// The array is sized to the survivors, e.g. 5 records with 1 failure give length 4.
		return (BadgeStatus[])bsal.toArray(new BadgeStatus[bsal.size()]);
	}

	public User   u;
	public String sIPAddr; 
	public String sLocation;
	
	public boolean bDND;		// do not disturb
	public boolean bHold;	    // on hold
	
	public String sCallState;
	public Site siLocalSite;
	public String sMACAddr;
}
