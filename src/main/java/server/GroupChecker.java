/*
 * Validates user and group configuration and adds warnings to a shared WarningSet. check() posts a
 * CheckEvent, which handles one user or group name per dispatch and then posts itself again, so
 * the whole scan is spread across many server events. After the last name, the supplied evDone
 * event is posted. The caller must wait for evDone before reading the warnings as complete.
 */
package server;

/**
 * Check group settings.
 */
public class GroupChecker extends DataChecker {
    private Server s;
    private WarningSet ws;
    private Q.Event evDone;

    public GroupChecker(Server s, WarningSet ws, Q.Event evDone)
    {
        this.s = s;
        this.ws = ws;
        this.evDone = evDone;
    }

    public void check()
    {
        s.post(new CheckEvent());
    }

    private class CheckEvent extends Q.Event {
        private StringSet ssNames;
        private int iName;

        public CheckEvent()
        {
            // The names are captured once, when the event is created; names added later are not
            // checked in this scan.
            this.ssNames = s.getNameInfoMan().getUserAndGroupNames();
        }

        public void log()
        {
        }

        /**
         * Example: with 3 names, dispatches 1 to 3 each check one entity, and dispatch 4 finds
         * iName equal to size and posts evDone. An empty name set posts evDone on the first
         * dispatch.
         */
        public void dispatch()
        {
            if ( iName == ssNames.size() )
                s.post(evDone);
            else {
                Entity e = Entity.getEntity(s, ssNames.elementAt(iName++));

                // Any entity that is not a user is cast to Group.
                if ( e.isUser() )
                    checkUser((User) e);
                else
                    checkGroup((Group) e);

                s.post(this);
            }
        }
    }

    private void checkUser(User u)
    {
        // Warns only when the user's immediate group set has exactly one entry.
        if ( u.getImmediateGroups().size() == 1 )
            ws.addMulti(
              new Warning(0, Text.format("T.%1 has not been added to any groups",
                                         u.getQualDisplayName()), ""));
    }

    private void checkGroup(Group g)
    {
        // The everyone group is exempt from all of the group checks below.
        if ( g.isEveryone() )
            return;

        if ( !g.isForwarding() && !g.isForwardingToPager() )
            ws.addMulti(
              new Warning(0, Text.format("T.%1 has no forwarding setting", g.getQualDisplayName()),
                          Text.get("T.Consider setting forwarding information for this group")));

        if ( g.isDepartment() ) {
            // Adds one code-2 warning for each department that has this department as a member.
            GroupSet gs = s.getGroupMan().getDepartmentsWithMember(g.getName());

            for ( int i = 0; i < gs.size(); i++ )
                ws.addMulti(
                  new Warning(2, Text.format("T.Department %1 is nested within another department (%2)",
                                             g.getQualDisplayName(), gs.elementAt(i).getQualDisplayName()),
                              Text.get("T.Reorganize departments so that no department is nested within another")));
        }

        // Auto-remove groups may have no members without a warning.
        if ( !g.isAutoRemove() && g.getImmediateMembers().size() == 0 )
            ws.addMulti(
              new Warning(0, Text.format("T.%1 has no members", g.getQualDisplayName()),
                          Text.get("T.Consider removing this group or adding members")));
    }
}
