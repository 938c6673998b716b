/*
 * Holds groups in order and derives combined settings from them. Membership tests go through the
 * Vector's contains and removeElement, so they rely on Group's equals. copy, difference and merge
 * build new sets and leave their inputs unchanged. Permissions, cost centres and PINs are gathered
 * from each group's info in list order.
 */
package server;

import java.util.Vector;

/**
 * Ordered list of groups. add skips a group already present, while addMulti allows duplicates.
 */
public class GroupSet
{
	private Vector vGroups;

	public GroupSet()
	{
		vGroups = new Vector();
	}

	public GroupSet(Group g)
	{
		this();
		// Goes through add, so the one-group constructor holds that group exactly once.
		add(g);
	}

	public boolean add(Group g)
	{
		if (vGroups.contains(g))
			return false;
		vGroups.addElement(g);
		return true;
	}

	public void add(GroupSet gs)
	{
		// Each group goes through add, so groups already here are skipped rather than doubled.
		for (int i = 0; i < gs.size(); i++)
			add(gs.elementAt(i));
	}

	public void addMulti(Group g)
	{
		vGroups.addElement(g);
	}

	/**
	 * A null group (e.g. a name that no longer resolves) is skipped.
	 */
	public void addMultiNonNull(Group g)
	{
		if (g != null)
			addMulti(g);
	}

	public void remove(Group g)
	{
		vGroups.removeElement(g);
	}

	public Group elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (Group)vGroups.elementAt(i);
	}

	public int size()
	{
		return vGroups.size();
	}

	public Group find(String sGroupName)
	{
		for (int i = 0; i < size(); i++)
			if (elementAt(i).getName().equals(sGroupName))
				return elementAt(i);
		return null;
	}

	/**
	 * A new list holding the same Group objects.
	 */
	public GroupSet copy()
	{
		GroupSet gs = new GroupSet();
		gs.add(this);
		return gs;
	}

	/**
	 * The groups of this set that gs lacks, in this set's order.
	 */
	public GroupSet difference(GroupSet gs)
	{
		GroupSet gsD = new GroupSet();
		// Reads gs's Vector directly. Because gsD.add skips repeats, a group listed twice here
		// appears once in the result.
		for (int i = 0; i < size(); i++)
			if (!gs.vGroups.contains(elementAt(i)))
				gsD.add(elementAt(i));
		return gsD;
	}

	/**
	 * Three-way merge with this as the new side: the current groups gsOld, plus the groups the new
	 * side added to gsBase, less the groups it removed from gsBase.
	 */
	public GroupSet merge(GroupSet gsOld, GroupSet gsBase)
	{
		// Worked example with base {A,B}, this {B,C} and old {A,D}: the copy is {A,D}, adding
		// this-minus-base {C} gives {A,D,C}, and removing base-minus-this {A} leaves {D,C}.
		GroupSet gsMerge = gsOld.copy();
		gsMerge.add(difference(gsBase));
		GroupSet gsRemoved = gsBase.difference(this);
		for (int i = 0; i < gsRemoved.size(); i++)
			gsMerge.remove(gsRemoved.elementAt(i));
		return gsMerge;
	}

	public StringSet getNames()
	{
		return new EntitySet(this).getNames();
	}

	public StringSet getSortedNames(Server s)
	{
		return Entity.getSortedNames(s, getNames());
	}

	/**
	 * Union of the groups' permissions (with those implied by administration), less the union of
	 * their anti-permissions: one group's anti-permission withdraws what another grants.
	 */
	public long getPermissions()
	{
		long iPermissions = 0;
		for (int i = 0; i < size(); i++)
			iPermissions |= elementAt(i).getGroupInfo().pi.getImpliedPermissions();
		// Example: groups granting 0x3 and 0x4, with one anti-permission 0x1, give 0x7 & ~0x1 =
		// 0x6.
		return iPermissions & ~getAntiPermissions();
	}

	public long getAntiPermissions()
	{
		long iAntiPermissions = 0;
		for (int i = 0; i < size(); i++)
			iAntiPermissions |= elementAt(i).getGroupInfo().pi.iAntiPermissions;
		return iAntiPermissions;
	}

	/**
	 * The groups' non-empty cost centers, each once, in group order.
	 */
	public StringSet getCostCenters()
	{
		StringSet ss = new StringSet();
		for (int i = 0; i < size(); i++)
			ss.addNonEmpty(elementAt(i).getCostCenter());
		return ss;
	}

	/**
	 * The groups' non-empty PINs, each once, in group order.
	 */
	public StringSet getPINs()
	{
		StringSet ss = new StringSet();
		for (int i = 0; i < size(); i++)
			ss.addNonEmpty(elementAt(i).getPIN());
		return ss;
	}
}
