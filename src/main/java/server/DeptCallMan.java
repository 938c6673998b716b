/*
 * init must run once before any instance is used, because it sets the static server and limits
 * that every method reads. Each department group owns one instance, whose table maps called
 * department names to records. Every change goes through addCallInfo, updateCallInfo or
 * removeCallInfo, which update the table, write the change to the database in its own transaction
 * and notify the cluster. addDeptCallInfo counts live calls, updateFreqDeptInfoSet and
 * loadCallCounts replace records in bulk, and the static getFreqDeptInfoSet methods sum current
 * records over departments into ranked probabilities.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the calls that members of one department made to other departments, one DeptCallInfo
 * per called department, in memory, in the database and across the cluster. From them come the
 * departments a caller most likely calls (FreqDeptInfoSet), which weight the user names grammar.
 */
public class DeptCallMan
{
	private static final Logger log = LoggerFactory.getLogger(DeptCallMan.class);

	/**
	 * Shared by all instances. Until init runs, s is null and the limits are 0.
	 */
	private static Server s;
	private static int cMaxFreqDepts;
	private static int cMinFreqCalls;
	private static long cFreqCallsPeriodMillis;
	private static int iMaxProbRatio;

	public static final int cDefaultMaxFreqDepts = 5;
	public static final int cDefaultMinFreqCalls = 1;
	public static final long cDefaultFreqCallsPeriodMillis = 0;	// 0: calls never expire
	public static final int cDefaultMaxProbRatio = 4;

	private Group g;
	private Hashtable htCallInfo;	// called department name -> DeptCallInfo

	/**
	 * The limits are read only here, so a configuration change takes effect on the next init.
	 */
	public static void init(Server s)
	{
		DeptCallMan.s = s;
		ServerConfig sc = s.getConfig();
		cMaxFreqDepts = sc.getMaxFreqDepts(cDefaultMaxFreqDepts);
		cMinFreqCalls = sc.getMinFreqCalls(cDefaultMinFreqCalls);
		cFreqCallsPeriodMillis = sc.getFreqCallsPeriod(cDefaultFreqCallsPeriodMillis);
		iMaxProbRatio = sc.getMaxProbRatio(cDefaultMaxProbRatio);
	}

	public DeptCallMan(Group g)
	{
		this.g = g;
		htCallInfo = new Hashtable();
	}

	/** Load the call records of the department from the database. Other groups have none. */
	public void load()
	{
		if (!g.isDepartment())
			return;
		// Records go straight into the table, with no database write or cluster notice, because
		// they come from the database.
		DeptCallInfoSet dcis = s.getDB().getDeptCallInfoSet(g.getName());
		for (int i = 0; i < dcis.size(); i++)
			htCallInfo.put(dcis.elementAt(i).sDeptName, dcis.elementAt(i));
	}

	/** Take the call records of a group just created (restored, imported or synchronised). */
	public void load(DeptCallInfoSet dcis)
	{
		// Unlike load(), each record goes through addCallInfo, so it is also written to the
		// database and sent to the cluster. A second record for the same department replaces the
		// first.
		for (int i = 0; i < dcis.size(); i++)
			addCallInfo(dcis.elementAt(i));
	}

	public DeptCallInfoSet getDeptCallInfoSet()
	{
		DeptCallInfoSet dcis = new DeptCallInfoSet();
		// A new set holding the same record objects, in the table's order, which Hashtable leaves
		// unspecified.
		for (Enumeration e = htCallInfo.elements(); e.hasMoreElements();)
			dcis.addMulti((DeptCallInfo)e.nextElement());
		return dcis;
	}

	/**
	 * Records one call from a member of this department to the named entities: one more call to
	 * each department they are (or are in). A count older than the frequent calls period starts
	 * again from 1.
	 */
	public void addDeptCallInfo(StringSet ssNames)
	{
		StringSet ssDepts = new StringSet();
		for (int i = 0; i < ssNames.size(); i++)
		{
			Entity e = Entity.getEntity(s, ssNames.elementAt(i));
			if (e == null)
				continue;
			// A named department counts itself. Any other entity counts each department it belongs
			// to, so a user in two departments adds a call to both.
			if (e.isGroup() && ((Group)e).isDepartment())
				ssDepts.add(e.getName());
			else
				ssDepts.add(s.getGroupMan().getDepartmentsWithMember(e.getName()).getNames());
		}

		long iNow = System.currentTimeMillis();
		for (int i = 0; i < ssDepts.size(); i++)
		{
			DeptCallInfo dci = (DeptCallInfo)htCallInfo.get(ssDepts.elementAt(i));
			// Example: with a one-day period, a record of 4 calls last stamped two days ago gives
			// 1, not 5. With period 0 it gives 5.
			int cCalls = dci != null && isCurrent(dci, iNow) ? dci.cCalls + 1 : 1;
			updateCallInfo(new DeptCallInfo(ssDepts.elementAt(i), cCalls, iNow));
		}
	}

	/** Remove all call records of the department. */
	public void clearDeptCallInfo()
	{
		if (htCallInfo.size() == 0)
			return;
		// The records are copied out before clearing so each can still be reported to the cluster
		// as removed. The database drops them all in one call.
		DeptCallInfoSet dcis = getDeptCallInfoSet();
		htCallInfo.clear();
		DB db = s.getDB();
		db.pushTrans();
		db.removeDeptCallInfo(g.getName());
		db.popTrans();
		for (int i = 0; i < dcis.size(); i++)
			s.getClusterMan().notifyRemoveCallInfo(g.getName(), dcis.elementAt(i));
	}

	/**
	 * Sets the call records from frequent departments given by the administration in percent:
	 * each becomes a record of that many calls (rounded), and the records of other departments
	 * go. As probabilities come from the counts, a set totalling less than 100 percent is scaled
	 * up to 100 percent.
	 */
	public void updateFreqDeptInfoSet(FreqDeptInfoSet fdis)
	{
		long iNow = System.currentTimeMillis();
		StringSet ssKept = new StringSet();
		for (int i = 0; i < fdis.size(); i++)
		{
			FreqDeptInfo fdi = fdis.elementAt(i);
			// Example: 12.4 becomes 12 calls. 0.4 becomes 0 and is skipped, so that department's
			// old record is removed below.
			int cCalls = (int)Math.round(fdi.dProbability);
			if (cCalls > 0)
			{
				updateCallInfo(new DeptCallInfo(fdi.sDeptName, cCalls, iNow));
				ssKept.add(fdi.sDeptName);
			}
		}

		// The set is taken after the updates, so it includes the new records. Each department not
		// kept is then removed, including one whose percentage rounded to 0.
		DeptCallInfoSet dcis = getDeptCallInfoSet();
		for (int i = 0; i < dcis.size(); i++)
			if (!ssKept.contains(dcis.elementAt(i).sDeptName))
				removeCallInfo(dcis.elementAt(i));
	}

	/** Add a call record; one for the same called department is replaced. */
	public void addCallInfo(DeptCallInfo dci)
	{
		// addCallInfo and updateCallInfo hand off to each other on this key test. It cannot loop,
		// because each one passes on only the case the other handles directly.
		if (htCallInfo.containsKey(dci.sDeptName))
		{
			updateCallInfo(dci);
			return;
		}
		htCallInfo.put(dci.sDeptName, dci);
		// Order of steps: the table first, then the database inside its own transaction, then the
		// cluster. updateCallInfo and removeCallInfo keep the same order.
		DB db = s.getDB();
		db.pushTrans();
		db.addDeptCallInfo(g.getName(), dci);
		db.popTrans();
		s.getClusterMan().notifyAddCallInfo(g.getName(), dci);
	}

	/** Replace the call record of a called department; one not yet held is added. */
	public void updateCallInfo(DeptCallInfo dci)
	{
		if (!htCallInfo.containsKey(dci.sDeptName))
		{
			addCallInfo(dci);
			return;
		}
		// Records are replaced, never changed: the database queue holds them uncopied.
		htCallInfo.put(dci.sDeptName, dci);
		DB db = s.getDB();
		db.pushTrans();
		db.replaceDeptCallInfo(g.getName(), dci);
		db.popTrans();
		s.getClusterMan().notifyUpdateCallInfo(g.getName(), dci);
	}

	public void removeCallInfo(DeptCallInfo dci)
	{
		// A record that is not in the table is still removed from the database and announced to
		// the cluster.
		htCallInfo.remove(dci.sDeptName);
		DB db = s.getDB();
		db.pushTrans();
		db.removeDeptCallInfo(g.getName(), dci);
		db.popTrans();
		s.getClusterMan().notifyRemoveCallInfo(g.getName(), dci);
	}

	/**
	 * The departments the members of gsDepts most likely call, for the user names grammar of the
	 * sites ssSites: probabilities are fractions of all their current calls. Empty when the
	 * frequent department preference is off.
	 */
	public static FreqDeptInfoSet getFreqDeptInfoSet(GroupSet gsDepts, StringSet ssSites)
	{
		// When the preference is off, no records are read at all.
		if (!s.getSystemInfo().fdi.bEnable)
			return new FreqDeptInfoSet();
		return getFreqDeptInfoSet(gsDepts, ssSites, 1.0);
	}

	/**
	 * The frequent departments of one department at any site, probabilities in percent, as the
	 * administration shows and sets them.
	 */
	public static FreqDeptInfoSet getFreqDeptCallCounts(Group g)
	{
		// dScale 100 turns fractions into percents, and a null site set skips the site and
		// partition tests.
		return getFreqDeptInfoSet(new GroupSet(g), null, 100.0);
	}

	/**
	 * The called departments with at least cMinFreqCalls current calls, most called first, at most
	 * cMaxFreqDepts of them. Each probability is its share of all current calls, reduced in
	 * proportion so that together they stay within iMaxProbRatio to 1 of the other calls. With
	 * ssSites (null: any site), only departments at those sites that have a names grammar
	 * partition count.
	 */
	private static FreqDeptInfoSet getFreqDeptInfoSet(GroupSet gsDepts, StringSet ssSites, double dScale)
	{
		GroupMan gm = s.getGroupMan();
		final Hashtable htCalls = new Hashtable();	// called department name -> Integer
		long iNow = System.currentTimeMillis();
		int cTotal = 0;
		for (int i = 0; i < gsDepts.size(); i++)
		{
			DeptCallInfoSet dcis = gsDepts.elementAt(i).getDeptCallMan().getDeptCallInfoSet();
			for (int j = 0; j < dcis.size(); j++)
			{
				DeptCallInfo dci = dcis.elementAt(j);
				if (!isCurrent(dci, iNow))
					continue;
				cTotal += dci.cCalls;
				// Counts are summed per called department across all the given callers. cTotal
				// includes every current record, even ones the filters below drop, and it is the
				// denominator for every probability.
				htCalls.put(dci.sDeptName, new Integer(dci.cCalls + getCalls(htCalls, dci.sDeptName)));
			}
		}
		// With no current calls there are no probabilities. The check also keeps cTotal from being
		// 0 in the division below.
		if (cTotal <= 0)
			return new FreqDeptInfoSet();

		List<String> lDepts = new ArrayList<String>();
		for (Enumeration e = htCalls.keys(); e.hasMoreElements();)
		{
			String sDept = (String)e.nextElement();
			Group gCalled = gm.getGroup(sDept);
			// A department is kept if it has enough calls and its group still exists as a
			// department. When sites are given, it must also be at one of them with a partition
			// index of 0 or more. Here && binds before ||.
			if (getCalls(htCalls, sDept) >= cMinFreqCalls && gCalled != null && gCalled.isDepartment() &&
				(ssSites == null || ssSites.contains(gCalled.getSiteName()) &&
									gm.getDeptPartition(sDept, gCalled.getSiteName()) >= 0))
				lDepts.add(sDept);
		}
		Collections.sort(lDepts, new Comparator<String>()
		{
			public int compare(String s1, String s2)
			{
				int c = getCalls(htCalls, s2) - getCalls(htCalls, s1);
				// Most calls first. Ties go by name, so the result does not depend on the table's
				// order.
				return c != 0 ? c : s1.compareTo(s2);
			}
		});
		if (lDepts.size() > cMaxFreqDepts)
			lDepts = lDepts.subList(0, Math.max(cMaxFreqDepts, 0));

		int cFreq = 0;
		for (int i = 0; i < lDepts.size(); i++)
			cFreq += getCalls(htCalls, lDepts.get(i));
		// Example: a ratio of 4 gives dMax 0.8. With cTotal 100 and the kept departments holding
		// 90 calls, dFactor is 80/90, so a department with 45 calls gets 0.4 instead of 0.45 and
		// the kept ones total 0.8. If they held 70 calls, the factor would stay 1.
		double dMax = (double)iMaxProbRatio / (iMaxProbRatio + 1);
		double dFactor = cFreq > dMax * cTotal ? dMax * cTotal / cFreq : 1.0;

		FreqDeptInfoSet fdis = new FreqDeptInfoSet();
		for (int i = 0; i < lDepts.size(); i++)
			fdis.addMulti(new FreqDeptInfo(lDepts.get(i),
										   dScale * dFactor * getCalls(htCalls, lDepts.get(i)) / cTotal));
		return fdis;
	}

	private static int getCalls(Hashtable htCalls, String sDept)
	{
		Integer c = (Integer)htCalls.get(sDept);
		return c == null ? 0 : c.intValue();
	}

	// A record counts while its last call is within the frequent calls period (0: always).
	private static boolean isCurrent(DeptCallInfo dci, long iNow)
	{
		return cFreqCallsPeriodMillis <= 0 || iNow - dci.iTimeStamp <= cFreqCallsPeriodMillis;
	}

	/**
	 * Replaces the call records of all departments at the sites of the callers with the given
	 * counts. Counts whose caller is not a department are skipped.
	 */
	public static void loadCallCounts(CallCountSet ccs)
	{
		GroupMan gm = s.getGroupMan();
		// Every site is cleared first, so a department with no count in ccs is left with no
		// records.
		StringSet ssSites = ccs.getSiteNames(s);
		log.info("Loading " + ccs.size() + " call counts for sites " + ssSites);
		for (int i = 0; i < ssSites.size(); i++)
			gm.clearDeptCallInfoForSite(ssSites.elementAt(i));

		long iNow = System.currentTimeMillis();
		for (int i = 0; i < ccs.size(); i++)
		{
			CallCount cc = ccs.elementAt(i);
			Group g = gm.getGroup(cc.sDeptCaller);
			if (g != null && g.isDepartment())
				g.getDeptCallMan().updateCallInfo(new DeptCallInfo(cc.sDeptCalled, cc.cCalls, iNow));
		}
	}

	/** The call records of the departments at a site ("" = all sites) as call counts. */
	public static CallCountSet getCallCounts(String sSiteName)
	{
		GroupMan gm = s.getGroupMan();
		CallCountSet ccs = new CallCountSet();
		StringSet ssDepts = gm.getDepartmentNames(sSiteName);
		for (int i = 0; i < ssDepts.size(); i++)
		{
			DeptCallInfoSet dcis = gm.getGroup(ssDepts.elementAt(i)).getDeptCallMan().getDeptCallInfoSet();
			for (int j = 0; j < dcis.size(); j++)
				ccs.addMulti(new CallCount(ssDepts.elementAt(i), dcis.elementAt(j).sDeptName, dcis.elementAt(j).cCalls));
		}
		return ccs;
	}
}
