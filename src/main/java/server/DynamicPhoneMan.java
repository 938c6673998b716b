package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for dynamic phone/extension allocation.
 *
 * At a site we may have a range of numbers that can be allocated to users.
 *
 * A dynamic phone number conflicts with:
 * <pre>
 *     Voice Device
 *     Desk Device
 *     Group
 *     System Phone Number
 * </pre>
 */
public class DynamicPhoneMan {
    private static final Logger log = LoggerFactory.getLogger(DynamicPhoneMan.class);

	private Server s;
	private UserMan um;
	private SiteMan sm;
	private GroupMan gm;
	private long iLastAlertTime;									// ms - time this server last sent alert
	private int cAlertSpacingMins;

	private static final long cMillisPerMin = 60 * 1000;
	private static final long cMillisPerHour = cMillisPerMin * 60;
	private static final long cMinRefreshTime = 10 * 1000;			// ms
	private static final int cDefaultAlertSpacingMins = 3 * 24 * 60;

	public DynamicPhoneMan(Server s) {
		this.s = s;
		um = s.getUserMan();
		sm = s.getSiteMan();
		gm = s.getGroupMan();
		cAlertSpacingMins = s.getConfig().getTelephonyDynamicPhoneAlertSpacing(cDefaultAlertSpacingMins);
	}

	/**
	 * Allocates next dynamic phone number on the site, perhaps reusing old ones if necessary.
	 *
	 * If previously assigned number still allocated to user, just use that one.
	 *
	 * Returns "" if site not configured for dynamic phone/extension allocation.
	 */
	public String allocateDynamicPhone(User u) {
		Site sitPBX = u.getSite().getPBXSite();
		TelephonyInfo ti  = sitPBX.getTelephonyInfo();
		String sFirst = ti.dpi.sFirst;
		String sLast = ti.dpi.sLast;
		if (!ti.dpi.bEnabled ||
			sFirst.equals(""))
			return "";

		if (renew(u, sFirst, sLast, sitPBX))
			return u.getDynamicPhone();														// renewal succeeded

		String sLastAlloc = ti.dpi.sLastAllocated;
		// The search resumes just after the last allocated number. If that number lies outside the
		// range, it starts at sLast, so the first candidate is sFirst. For example, range 100-199
		// with last 150 tries 151..199, then 100..150. An empty last value counts as below the
		// range.
		String sStart = isLessThan(sLastAlloc, sFirst) ? sLast : isLessThan(sLastAlloc, sLast) ? sLastAlloc : sLast; // range could have changed
		String sAlloc = sStart;
		do {
			// Each number is tried exactly once, wrapping from sLast to sFirst. The loop ends
			// after sStart itself has been tried.
			sAlloc = sAlloc.equals(sLast) ? sFirst : getNext(sAlloc);					// recycle users/phones after reaching end of range
			if (allocate(u, sAlloc, ti, sitPBX))
				return sAlloc;
		} while (!sAlloc.equals(sStart));

		// failed - all phones currently in use
		log.info("Dynamic extension request failed - all dynamic extensions for site " + sitPBX.getExtName() + " are in use");
		s.getMailMan().sendWarning(
		    Text.format("T.Dynamic extension failed - all dynamic extensions for site %1 are in use", sitPBX.getExtName()),
		    "DynamicExtensions-" + sitPBX.getExtName(),
		    cAlertSpacingMins * 60);
		return "";
	}

	/**
	 * Returns user holding this phone or null if not allocated.
	 *
	 * Returns null if site not configured for dynamic phone/extension allocation.
	 *
	 * To handle an error where 2 users are erroneously assigned to a single dynamic phone,
	 * removes the phone from all but the most recently assigned.
	 */
	public User getUserWithDynamicPhone(String sPhone, Site sitPBX) {
		if (!sitPBX.getTelephonyInfo().dpi.bEnabled)
			return null;
		UserSet us = um.getUsersWithDynamicPhone(sPhone, sitPBX);
		if (us.size() == 0)
			return null;
		if (us.size() == 1)
			return us.elementAt(0);
		// Most recent holder first. Only that holder keeps the phone.
		sort(us);
		log.info("Warning - users " + us +
		         " all have dynamic phone no " + sPhone + ".  Clearing all but for user " + us.elementAt(0));
		for (int i = 1; i < us.size(); i++)
			deallocate(us.elementAt(i));
		return us.elementAt(0);
	}

	/** Returns number of ext. that follows passed ext. */
	private String getNext(String sExt) {
		// Width is kept with leading zeros, so "0099" becomes "0100". All nines grows by one
		// digit, so "999" becomes "0000".
		if (isAllNines(sExt))
			return prependZeroes("", sExt.length() + 1);
		String sNext = "" + (toLong(sExt) + 1);
		return prependZeroes(sNext, sExt.length() - sNext.length());
	}

	private boolean isAllNines(String sExt) {
		for (int i = 0; i < sExt.length(); i++)
			if (sExt.charAt(i) != '9')
				return false;
		return true;
	}

	private String prependZeroes(String sExt, int cZeroes) {
		while (cZeroes-- > 0)
			sExt = "0" + sExt;
		return sExt;
	}

	/**
	 * A shorter string is always less, whatever its digits. So "99" is less than "100", and "0000"
	 * is greater than "999".
	 */
	private boolean isLessThan(String sA, String sB) {
		if (sA.length() == sB.length())
			return toLong(sA) < toLong(sB);
		return sA.length() < sB.length();
	}

	private long toLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			Debug.fail(e);
			return 0;
		}
	}

	/**
	 * Returns true if renewal successful.
	 *
	 * Returns false if user not a dynamic phone holder at this site.
	 */
	private boolean renew(User u, String sFirst, String sLast, Site sitPBX) {
		String sCurrent = u.getDynamicPhone();
		if (sCurrent.equals("") || isLessThan(sCurrent, sFirst) || isLessThan(sLast, sCurrent))		// currently no dynamic phone in range
			return false;
		if (!checkConflict(sCurrent, sitPBX)) {
			return false;
		}
		// Also fails if a more recently assigned user holds the same phone.
		if (getUserWithDynamicPhone(sCurrent, sitPBX) != u)							// conflict with another user
			return false;
		// The time is refreshed only when it is over 10 s old. Within 10 s the stored time is left
		// unchanged.
		if (System.currentTimeMillis() - u.getDynamicPhoneTime() > cMinRefreshTime)	// min duration since last refresh
			um.setDynamicPhone(u.getName(), u.getDynamicPhone());							// refresh time on u
		log.info("Renewing dynamic extension " + sCurrent + " for " + u.getName());
		return true;
	}

	/** Returns true if allocation successful */
	private boolean allocate(User u, String sAlloc, TelephonyInfo ti, Site sitPBX) {
		if (!checkConflict(sAlloc, sitPBX)) {
			return false;
		}

		// check for another user with that dynamic phone
		User uOther = getUserWithDynamicPhone(sAlloc, sitPBX);
		if (uOther != null) {
			// A lifetime of 0 means a held phone is never reclaimed. Otherwise the holder loses it
			// once its time is older than the lifetime. For example, with 8 hours, a holder
			// assigned 9 hours ago is reclaimable.
			if (ti.dpi.cLifetime == 0 ||																		// oops - conflict on a nonreleasable phone
				uOther.getDynamicPhoneTime() >= System.currentTimeMillis() - ti.dpi.getLifetimeHours(s) * cMillisPerHour)	// oops - conflict on a not yet released phone
				return false;
			deallocate(uOther);
		}

		// use this ext.
		log.info("Assigning dynamic extension " + sAlloc + " to " + u.getName());
		um.setDynamicPhone(u.getName(), sAlloc);
		// Records where the next search resumes.
		sm.setLastAllocatedDynamicExt(sitPBX.getName(), sAlloc);
		return true;
	}

	/** Returns false if a conflict with the specified phone exists */
	private boolean checkConflict(String sExt, Site sitPBX) {
		if (um.getUserWithSyvarioPhone(sExt, sitPBX) != null	||		// someone has this as their voice device ext
			um.getUserWithDeskPhone(sExt, sitPBX) != null	||		// someone has this as their desk device ext
			gm.getGroupWithPhoneNo(sExt, sitPBX) != null)			// group has this as their phone no
			return false;

		if (!checkSystemPhoneNoConflict(sExt, sitPBX))				// some system phone no matches this ext's full number
			return false;

 		return true;
	}

	/** Returns false if the specified ext's full number is one of the site's system phone nos. */
	private boolean checkSystemPhoneNoConflict(String sExt, Site sitPBX) {
		TelephonyInfo ti = sitPBX.getTelephonyInfo();
		String sFull = ti.dis.getDIDFullNumber(sExt);
		// A null full number means no system number can match, so there is no conflict.
		return sFull == null || !PhoneNumber.filterPhoneNos(ti.getSystemPhoneNos()).contains(sFull);
	}

	private void deallocate(User u) {
		log.info("Deallocating dynamic extension " + u.getDynamicPhone() + " held by user " + u.getName());
		um.setDynamicPhone(u.getName(), "");
	}

	/** Sorts users by dynamic phone time, most recent first. */
	private void sort(UserSet us) {
		for (int i = 0; i < us.size() - 1; i++) {
			User uI = us.elementAt(i);
			for (int j = i + 1; j < us.size(); j++) {
				User uJ = us.elementAt(j);
				// Orders by descending time. After a swap, uI tracks the new occupant of slot i,
				// so later comparisons use it.
				if (uI.getUserInfo().p.iDynamicPhoneTime < uJ.getUserInfo().p.iDynamicPhoneTime) {
					us.setElementAt(i, uJ);
					us.setElementAt(j, uI);
					uI = uJ;
				}
			}
		}
	}
}
