/*
 * Builds groups with chosen permission bit masks, then checks the masks a GroupSet combines from
 * them and the names its three-way merge keeps.
 */
package server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.GroupInfo.PermissionsInfo;

/**
 * A user's rights come from the groups: the union of their permissions (administration brings
 * all admin rights) less the union of their anti-permissions. Setting a user's groups is a
 * three-way merge: the groups the admin added to what it read are added to the current ones,
 * and those it removed are removed, while other changes made meanwhile stay.
 */
public class GroupSetTest
{
	/**
	 * No owner is given (null), and the three strings are left empty; only the two masks matter
	 * here.
	 */
	static Group makeGroup(String sName, long iPermissions, long iAntiPermissions)
	{
		GroupInfo gi = new GroupInfo();
		gi.pi = new PermissionsInfo(iPermissions, iAntiPermissions, "", "", "");
		return new Group(null, sName, gi);
	}

	@Test
	public void antiPermissionsWithdrawWhatAnyGroupGrants()
	{
		GroupSet gs = new GroupSet(makeGroup("g-nurses", PermissionsInfo.pInternalCalls | PermissionsInfo.pChat,
			PermissionsInfo.pUrgentCall));
		gs.add(makeGroup("g-admins", PermissionsInfo.pAdministration, 0));
		gs.add(makeGroup("g-night", PermissionsInfo.pTollCalls, PermissionsInfo.pChat));
		// Chat comes from g-night's anti-permissions and urgent call from g-nurses', so the union
		// holds both.
		assertEquals(PermissionsInfo.pChat | PermissionsInfo.pUrgentCall, gs.getAntiPermissions());
		// pAdministration shows up as pImpliedAdmin. Chat is missing even though g-nurses grants
		// it, because g-night withdraws it.
		assertEquals((PermissionsInfo.pImpliedAdmin | PermissionsInfo.pInternalCalls | PermissionsInfo.pTollCalls)
			& ~(PermissionsInfo.pChat | PermissionsInfo.pUrgentCall), gs.getPermissions());
	}

	@Test
	public void mergeAppliesTheAdminsChangesToTheCurrentGroups()
	{
		Group gA = makeGroup("g-a", 0, 0);
		Group gB = makeGroup("g-b", 0, 0);
		Group gC = makeGroup("g-c", 0, 0);
		Group gD = makeGroup("g-d", 0, 0);
		GroupSet gsBase = new GroupSet(gA);
		gsBase.add(gB);
		GroupSet gsNew = new GroupSet(gA);	// the admin removed g-b and added g-c
		gsNew.add(gC);
		GroupSet gsOld = gsBase.copy();		// meanwhile g-d was added
		gsOld.add(gD);

		// difference gives what the base has and the new set lacks: only g-b.
		assertEquals(new StringSet("g-b").toString(), gsBase.difference(gsNew).getNames().toString());
		GroupSet gsMerge = gsNew.merge(gsOld, gsBase);
		// The expected names run g-a and g-d from the current set, then the added g-c, with g-b
		// dropped; the string comparison depends on this order.
		assertEquals(new StringSet(new String[] { "g-a", "g-d", "g-c" }).toString(), gsMerge.getNames().toString());
	}
}
