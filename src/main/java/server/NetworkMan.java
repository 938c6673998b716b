/*
 * Static helpers for host addressing. init stores the host address, which is the local host when
 * single-hosted and the configured address otherwise, and the first non-loopback IPv4 address
 * found on any interface. getHostName, isThisHost and getLocalHostIPv4 read those stored fields,
 * so init must run before them. The remaining methods convert IPv4 addresses to and from packed
 * ints and dotted strings, and compare host names by resolving them. Depending on the method, a
 * failed resolution becomes 0, null or false, and some methods also report it through Debug or
 * DebugX.
 */
package server;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetworkMan {
	public static void init() {
		setHostIPAddr();
		setLocalHostIPv4();
	}

    private static void setHostIPAddr() {
    	inaHost = null;
        if (ServerConfig.isSingleHosted()) {
            try {
                inaHost = InetAddress.getLocalHost();
            } catch (Exception e) {
            	DebugX.fail(e);
            }
        } else {
            inaHost = ServerConfig.getHostInetAddress();
        }
    }

    public static InetAddress getHostInetAddr() {
    	return inaHost;
    }

	// Gets the IP address of a TCP/IP host for inclusion in message packets.
	// Returns 0 if the host cannot be resolved to an IP address.
	public static int getIPAddr(String sHost)
	{
		try
		{
			return getIPAddr(InetAddress.getByName(sHost));
		}
		catch (UnknownHostException e)
		{
			return 0;
		}
	}

	public static int getIPAddr(InetAddress ina)
	{
		if (ina instanceof Inet4Address) {
			byte[] by = ina.getAddress();
			Debug.assertx(by.length==4);
			return toUnsigned(by[0])<<24 | toUnsigned(by[1])<<16 | toUnsigned(by[2])<<8 | toUnsigned(by[3]);
		} else {
			// IPv6 addresses have no 32-bit form and give 0, the same value as an unresolvable
			// host.
			return 0;
		}
	}

	public static String getDottedAddr(int ipAddr)
	{
		// Widening to an unsigned long first makes the shift by 24 give 128 to 255 rather than a
		// sign-extended value; for example, -1 prints as 255.255.255.255.
		long i = toUnsigned(ipAddr);
		return ""+(i>>24)+'.'+((i>>16) & 0xFFL)+'.'+((i>>8) & 0xFFL)+'.'+(i & 0xFFL);
	}

	public static InetAddress getInetAddr(String sHost) {
    	try {
			return InetAddress.getByName(sHost);
		} catch (Exception e) {
			Debug.fail(e);
			return null;
		}
    }

	public static boolean isValidIPAddr(String sIPAddr) {
		return getInetAddr(sIPAddr) != null;
	}

  	public static String getHostName() {
   		return inaHost.getHostAddress();
   	}

	public static boolean isThisHost(String sHost) {
    	try {
 			return inaHost.equals(InetAddress.getByName(sHost));
		} catch (UnknownHostException e) {
			return false;
       	}
	}

   	public static boolean areSameHost(String sHostA, String sHostB) {
   		boolean bResult = true;
   		// Identical strings match without any name lookup.
   		if (sHostA.equals(sHostB))
   			return bResult;
   		try {
	    	InetAddress iaHostA = getInetAddr(sHostA);
	    	InetAddress iaHostB = getInetAddr(sHostB);
	   		// If either name fails to resolve, getInetAddr returns null and the hosts are treated
	   		// as different.
	   		bResult = iaHostA != null && iaHostA.equals(iaHostB);
   		} catch (Exception e) {
   			Debug.fail(e);
   		}
   		return bResult;
   	}

 	public static StringSet difference(StringSet ssHostA, StringSet ssHostB) {
 		StringSet ssDif = new StringSet();
 		// Uses exact string comparison, unlike contains, which resolves names through areSameHost.
 		for (int i=0;i<ssHostA.size();i++)
 			if (!ssHostB.contains(ssHostA.elementAt(i)))
 				ssDif.add(ssHostA.elementAt(i));
 		return ssDif;
 	}

 	public static boolean contains(StringSet ssHost, String sHost) {
 		for (int i=0;i<ssHost.size();i++)
 			if (areSameHost(sHost, ssHost.elementAt(i)))
 				return true;
 		return false;
 	}

    private static int toUnsigned(byte by) {
    	return by<0 ? by+256 : (int) by;
    }

    private static long toUnsigned(int i) {
    	return i<0 ? i+(1L<<32) : (long)i;
    }

    private static byte toByte(int i) {
    	// Maps 0 to 255 back to a signed byte, so 200 becomes -56.
    	return (byte) (i>127 ? i-256 : i);
    }

    // Increments the IP address by c.
    public static InetAddress incInetAddr(InetAddress ina, int c) {
    	InetAddress inaResult = null;
    	byte[] byaAddress = ina.getAddress();
    	int i = byaAddress.length-1;
    	while (c>0 && i>=0) {
    		c += toUnsigned(byaAddress[i]);
    		byaAddress[i] = toByte(c % 256);
    		c >>= 8;
    		--i;
    	}
    	try {
    		inaResult = InetAddress.getByAddress(byaAddress);
    	} catch (Exception e) {
    		Debug.fail();
    	}
    	return inaResult;
    }

    public static void setLocalHostIPv4() {
    	try {
    		inaHostIPv4 = null;
        	Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        	while(e.hasMoreElements())
        	{
        	    NetworkInterface n = e.nextElement();
        	    Enumeration ee = n.getInetAddresses();
        	    while (ee.hasMoreElements())
        	    {
        	        InetAddress i = (InetAddress) ee.nextElement();
        	        // Interfaces and their addresses are taken in enumeration order, and the first
        	        // non-loopback IPv4 address wins.
        	        if (i.isLoopbackAddress())
        	        	continue;
        	        if (i instanceof Inet4Address) {
        	        	inaHostIPv4 = i;
        	        	return;
        	        }
        	    }
        	}
        	// Non-IPv4. Just use hostname to get the IP address.
        	inaHostIPv4 = InetAddress.getLocalHost();
    	} catch (Exception ex) {
    		DebugX.fail(ex);
    	}
    }

    public static String getLocalHostIPv4() {
    	return inaHostIPv4.getHostAddress();
    }

    public static Boolean isIPv6Address(String sHost) {
    	try {
        	if (InetAddress.getByName(sHost) instanceof Inet6Address)
        		return true;
        	else
        		return false;
    	} catch (Exception e) {
    		return false;
    	}
    }

	/**
	 * null until init runs, or if the local host lookup fails; getHostName and isThisHost
	 * dereference it directly.
	 */
	private static InetAddress inaHost;
	private static InetAddress inaHostIPv4;

// Test methods

    public static class _test_incInetAddr {
    	/**
    	 * Takes a base address and a count from the command line and prints the incremented
    	 * address followed by the base.
    	 */
    	public static void main(String[] saArgs) {
    		NetworkMan.init();
    		try {
		    	InetAddress inaBase = InetAddress.getByName(saArgs[0]);
		    	int c = Integer.parseInt(saArgs[1]);
		    	InetAddress ina = NetworkMan.incInetAddr(inaBase, c);
		    	System.out.println(ina.getHostAddress());
		    	System.out.println(inaBase.getHostAddress());
       		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
