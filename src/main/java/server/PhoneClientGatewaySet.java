/*
 * Keeps the gateways that PhoneClientGateway adds at InitGateway and removes when its connection
 * fails, and routes dial events by IP address. The aggregate queries walk every gateway in turn:
 * cluster info updates, available line counts and address sets.
 */
package server;

import java.util.Vector;

/**
 * The connected phone client gateways. Gateways are compared by identity, and lookups scan the
 * list in insertion order.
 */
public class PhoneClientGatewaySet
{
	private Vector vGateways = new Vector();
	private PhoneClientMan pcm;

	public PhoneClientGatewaySet(PhoneClientMan pcm)
	{
		this.pcm = pcm;
	}

	public PhoneClientGateway elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (PhoneClientGateway) vGateways.elementAt(i);
	}

	public boolean add(PhoneClientGateway g)
	{
		if (contains(g))
			return false;
		vGateways.addElement(g);
		return true;
	}

	public void remove(PhoneClientGateway g)
	{
		vGateways.removeElement(g);
	}

	public int size()
	{
		return vGateways.size();
	}

	/**
	 * The test is by identity, not equals, so two gateways from the same address count as
	 * different; a reconnect is detected by find's address match.
	 */
	public boolean contains(PhoneClientGateway g)
	{
		for (int i = 0; i < size(); i++)
			if (g == elementAt(i))
				return true;
		return false;
	}

	public PhoneClientGateway find(String sIPAddr)
	{
		// The first gateway in insertion order with that address wins.
		for (int i = 0; i < size(); i++)
			if (elementAt(i).getDottedIPAddr().equals(sIPAddr))
				return elementAt(i);
		return null;
	}

	/**
	 * A phone client is dialled through the gateway it is connected through, the one at the
	 * event's address.
	 */
	public void dial(PhoneClientMan.DialEvent ev)
	{
		PhoneClientGateway g = find(ev.getDottedIPAddr());
		// With no gateway at the event's address, the dial fails through pcm at once.
		if (g == null)
			pcm.allocFailed(ev);
		else
			g.dial(ev);
	}

	public void updateClusterInfo()
	{
		for (int i = 0; i < size(); i++)
			elementAt(i).updateClusterInfo();
	}

	public int getCountLinesAvailable()
	{
		int cLines = 0;
		for (int i = 0; i < size(); i++)
			cLines += elementAt(i).getCountLinesAvailable();
		return cLines;
	}

	public StringSet getIPAddrs()
	{
		StringSet ssIP = new StringSet();
		for (int i = 0; i < size(); i++)
			ssIP.add(elementAt(i).getDottedIPAddr());
		return ssIP;
	}

	/**
	 * @return the addresses of the gateways of the site with the given external name
	 */
	public StringSet getIPAddrsBySite(String sExtSiteName)
	{
		StringSet ssIP = new StringSet();
		// getSite is null only for a gateway whose site never resolved, and such a gateway never
		// joins the set, because handleInitGateway returns before add.
		for (int i = 0; i < size(); i++)
			if (elementAt(i).getSite().getExtName().equals(sExtSiteName))
				ssIP.add(elementAt(i).getDottedIPAddr());
		return ssIP;
	}
}
