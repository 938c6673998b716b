/*
 * Runs the department size checks as a chain of events on the server's queue rather than in one
 * pass. check posts a CheckEvent, and each dispatch looks at one department and reposts the same
 * event. The last dispatch posts evDone. Warnings collect in the WarningSet the caller passed in,
 * so that set is complete only once evDone has been posted.
 */
package server;

/**
 * Check department sizes: departments with fewer users than SysDataCheckerSmallDeptSize or more
 * than SysDataCheckerLargeDeptSize.
 */
public class DepartmentChecker extends DataChecker {
    private Server s;
    private WarningSet ws;
    private Q.Event evDone;

    public DepartmentChecker(Server s, WarningSet ws, Q.Event evDone)
    {
        this.s = s;
        this.ws = ws;
        this.evDone = evDone;
    }

    /**
     * One department is checked per dispatch, and the event reposts itself until all are done.
     * Then evDone is posted.
     */
    public void check()
    {
        s.post(new CheckEvent());
    }

    private class CheckEvent extends Q.Event {
        private StringSet ssNames;
        private int iName;

        public CheckEvent()
        {
            // The names are taken once, when the event is built, so a department added later is
            // not checked in this run. The empty site name covers all sites.
            this.ssNames = s.getGroupMan().getDepartmentNames("");
        }

        public void log()
        {
        }

        public void dispatch()
        {
            // iName starts at 0 as a field default, so when there are no departments the first
            // dispatch posts evDone at once.
            if ( iName == ssNames.size() )
                s.post(evDone);
            else {
                // A department removed since the names were taken is skipped.
                Group g = s.getGroupMan().getGroup(ssNames.elementAt(iName++));
                if ( g != null && g.isDepartment() )
                    checkDepartment(g);

                s.post(this);
            }
        }
    }

    private void checkDepartment(Group g)
    {
        int cUsers = g.getDepartmentMembers().size();
        // By default only empty departments count as small, and a department is large when it
        // needs a user names grammar partition bigger than the others.
        int cSmall = s.getConfig().getDataCheckerSmallDeptSize(1);
        // The large limit defaults to the configured users per partition. With, say, 1000 users
        // per partition and the small default of 1, a department with 0 users gets warning 0 and
        // one with 1001 users gets warning 1.
        int cLarge = s.getConfig().getDataCheckerLargeDeptSize(s.getConfig().getCountUsersPerPartition());

        // The two tests are independent, so if the configured limits overlap, one department can
        // get both warnings.
        if ( cUsers < cSmall )
            ws.addMulti(
              new Warning(0, Text.format("T.Department %1 has only %2 users", g.getQualDisplayName(), new Integer(cUsers)),
                          Text.get("T.Consider adding users to this department or merging it with another")));

        if ( cUsers > cLarge )
            ws.addMulti(
              new Warning(1, Text.format("T.Department %1 has %2 users", g.getQualDisplayName(), new Integer(cUsers)),
                          Text.get("T.Consider dividing this department into smaller departments")));
    }
}
