/*
 * Site list over a Vector, checking duplicates by equals; it is built empty, from one site, or
 * from an entity set.
 */
package server;

import java.util.Vector;

/**
 * Ordered list of sites. add skips a site already present, while addMulti allows duplicates.
 */
public class SiteSet
{
	private Vector vSites;

	public SiteSet()
	{
		vSites = new Vector();
	}

	public SiteSet(Site sit)
	{
		this();
		add(sit);
	}

	/**
	 * Every member of es must be a Site.
	 */
	public SiteSet(EntitySet es)
	{
		this();
		for (int i = 0; i < es.size(); i++)
			add((Site)es.elementAt(i));
	}

	public boolean add(Site sit)
	{
		if (vSites.contains(sit))
			return false;
		vSites.addElement(sit);
		return true;
	}

	public void addMulti(Site sit)
	{
		vSites.addElement(sit);
	}

	public boolean contains(Site sit)
	{
		return vSites.contains(sit);
	}

	public Site elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (Site)vSites.elementAt(i);
	}

	public int size()
	{
		return vSites.size();
	}

	public StringSet getNames()
	{
		// Names come from viewing this set as an EntitySet.
		return new EntitySet(this).getNames();
	}
}
