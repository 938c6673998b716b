/*
 * Holds the connected RSIP gateways, with lookups by dotted IP address and by VMI client ID and
 * sums over all members. Membership is by object identity, and add refuses a gateway already
 * present.
 */
package server;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSIPGatewaySet
{
	private static final Logger log = LoggerFactory.getLogger(RSIPGatewaySet.class);
	private Vector vGateways = new Vector();
	private RSIPMan rsm;

	public RSIPGatewaySet(RSIPMan rsm)
	{
		this.rsm = rsm;
	}

	public RSIPGateway elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (RSIPGateway) vGateways.elementAt(i);
	}

	public boolean add(RSIPGateway g)
	{
		if (contains(g))
			return false;
		vGateways.addElement(g);
		return true;
	}

	public void remove(RSIPGateway g)
	{
		vGateways.removeElement(g);
	}

	public int size()
	{
		return vGateways.size();
	}

	public boolean contains(RSIPGateway g)
	{
		for (int i=0; i<size(); i++)
			if (g == elementAt(i))
				return true;
		return false;
	}

	/**
	 * Linear scan returning the first gateway whose ID equals the argument; gateways with no ID
	 * yet are logged as errors and skipped, and null comes back with a warning if none match.
	 */
	public RSIPGateway findVMIClientID(String sVMIClientID)
	{
		log.info("findVMIClientID - number of RSIP gateways: {}", size());
		for (int i = 0; i < size(); i++)
		{
			String sRSIPVMIClientID = elementAt(i).getVMIClientID();
			if (sRSIPVMIClientID != null)
			{
				if (sRSIPVMIClientID.equals(sVMIClientID))
				{
					return elementAt(i);
				}
			}
			else
			{
				log.error("findVMIClientID - RSIP gateway missing VMICLientID");
			}
		}
		
		log.warn("findVMIClientID - unable to find an RSIP gateway with VMICLientID: {}", sVMIClientID);
		return null;
	}
	
	/**
	 * Returns the first gateway with that address; handleInitGateway uses it to find a previous
	 * connection from the same IP.
	 */
	public RSIPGateway find(String sIPAddr)
	{
		for (int i=0; i<size(); i++)
			if (elementAt(i).getDottedIPAddr().equals(sIPAddr))
				return elementAt(i);
		return null;
	}

	public void updateClusterInfo()
	{
		for (int i=0; i<size(); i++)
			elementAt(i).updateClusterInfo();
	}

	/**
	 * Sums the available lines of every gateway; zero when the set is empty.
	 */
	public int getCountLinesAvailable()
	{
		int cLines = 0;
		for (int i=0; i<size(); i++)
			cLines += elementAt(i).getCountLinesAvailable();
		return cLines;
	}
}
