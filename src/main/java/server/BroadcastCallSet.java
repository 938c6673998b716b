/*
 * Keeps the live broadcast calls in insertion order and finds the call that a group or user
 * belongs to, scanning linearly and returning the first match. add ignores a call already present.
 * BroadcastCall.isFinished depends on these lookups, so removing a call is what marks it finished.
 * The user lookups read a call's caller groups and panic groups, which the non-panic constructor
 * leaves null, so such calls match only by group.
 */
package server;

import java.util.Vector;

//  BroadcastCallSet
// -------------------------------------------------------------------------------------------------

public class BroadcastCallSet
{
        private Vector vBroadcastCall = new Vector();

        public boolean add(BroadcastCall c)
        {
                // Duplicates are rejected so that remove, which drops only the first match, fully
                // unregisters a call.
                if (vBroadcastCall.contains(c))
                        return false;

                vBroadcastCall.addElement(c);
                return true;
        }

        public void remove(BroadcastCall c)
        { vBroadcastCall.removeElement(c); }

        public boolean contains(BroadcastCall c)
        {
                // Compares by reference, unlike add, which relies on the Vector's contains.
                for (int i = 0; i < size(); i++)
                        if (c == elementAt(i))
                                return true;
                return false;
        }

        public BroadcastCall elementAt(int i)
        {
                Debug.assertx(0 <= i && i < size());
                return (BroadcastCall)vBroadcastCall.elementAt(i);
        }

        public void setElementAt(BroadcastCall c, int i)
        {
                Debug.assertx(0 <= i && i <= size());
                vBroadcastCall.setElementAt(c, i);
        }

        public int size()
        { return vBroadcastCall.size(); }

        /**
         * Matches by group identity; a null g matches the first call whose group is null.
         */
        public BroadcastCall find(Group g)
        {
                int c = size();
                for (int i = 0; i < c; i++)
                        if (g == elementAt(i).getGroup())
                                return elementAt(i);
                return null;
        }

        /**
         * Returns a call only when bCaller is true, u is that call's caller, and u belongs to one
         * of the call's groups. For example, with bCaller false it always returns null.
         */
        public BroadcastCall find(User u, boolean bCaller)
        {
                int c = size();
                for (int i = 0; i < c; i++)
                {
                        GroupSet gsCall = elementAt(i).getGroups();

                        for(int j = 0; gsCall != null && j < gsCall.size(); j++)
                        {
                                // The condition does not depend on j, so the first group
                                // containing u decides the match.
                                if( u != null && gsCall.elementAt(j).hasMember(u) && u == elementAt(i).pCaller.getUser() && bCaller)
                                {
                                        return elementAt(i);
                                }
                        }
                }

                return null;
        }

        /**
         * Finds the first call in which u belongs to a panic group but is not the caller, meaning
         * the user is a target rather than the originator.
         */
        public BroadcastCall findActiveCall(User u)
        {
                int c = size();
                for (int i = 0; i < c; i++)
                {

                        GroupSet gs2Call = elementAt(i).getPanicGroups();

                        for(int j = 0; gs2Call != null && j < gs2Call.size(); j++)
                        {
                                if( u != null && gs2Call.elementAt(j).hasMember(u) && u != elementAt(i).pCaller.getUser())
                                {
                                        return elementAt(i);
                                }
                        }

                }

                return null;
        }

        /**
         * Each call is tested three ways in order: u is a non-caller member of its groups; u's
         * panic groups include its main group by name; or u's panic groups include one of its
         * panic groups by name.
         */
        public BroadcastCall find(User u)
        {
                int c = size();
                if (u == null)
                {
                        return null;
                }

                for (int i = 0; i < c; i++)
                {
                        GroupSet gsPanicFrom = elementAt(i).getGroups();
                        GroupSet gsPanicTo = elementAt(i).getPanicGroups();
                        Group gSite = elementAt(i).getGroup();

                        if(gsPanicFrom != null) {

                                for(int j = 0; j < gsPanicFrom.size(); j++)
                                {
                                        if(gsPanicFrom.elementAt(j).hasMember(u) && u != elementAt(i).pCaller.getUser())
                                        {
                                                return elementAt(i);
                                        }
                                }
                        }

                        // Matches by group name through u's panic groups rather than by identity,
                        // unlike find(Group).
                        if (gSite != null && u.getPanicGroups() != null && u.getPanicGroups().find(gSite.getGroupName()) != null) {
                                return elementAt(i);
                        }

                        if(gsPanicTo != null) {

                                for(int k = 0; k < gsPanicTo.size(); k++)
                                {
                                        if(u.getPanicGroups() != null && u.getPanicGroups().find(gsPanicTo.elementAt(k).getGroupName()) != null)
                                        {
                                                return elementAt(i);
                                        }
                                }
                        }

                }

                return null;
        }

}
