/*
 * Keeps one running ADConnector per configuration name in a concurrent map, and routes
 * authentication, user lookup and status queries to it. start launches a separate thread for each
 * enabled configuration in the system info. Each thread adds its connector to the map only after
 * startup returns, so lookups can miss a connector that is still starting. connect and disconnect
 * add and remove connectors on demand and update the config's flags. The map key is the exact
 * config name, so lookups here are case-sensitive.
 */
package server;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMan
{
	private static final Logger log = LoggerFactory.getLogger( ADMan.class );
		
	Server s;
	/**
	 * Written by the startup threads and by connect and disconnect, and read by the query methods.
	 * The concurrent map lets these run at the same time.
	 */
	ConcurrentHashMap<String, ADConnector> hmADConnector;

	/**
	 * Set once every startup thread has been launched, not when they finish.
	 */
	volatile boolean bStarted;

	ADMan(Server s)
	{
		this.s = s;

		hmADConnector = new ConcurrentHashMap<>();
	}

	void start()
	{
		initADConnectors();
	}

	private void initADConnectors()
	{
		SystemInfo si = s.getSystemInfo();

		ADInfo adi = si.adi;
		ADInfo.ConfigSet cs = adi.cs;

		for (int i = 0; i < cs.size(); ++i)
		{
			ADInfo.Config c = cs.get(i);
			// Each enabled config starts in its own thread, so this loop returns without waiting
			// for any startup.
			if (c.bEnabled)
			{
				StartADConnector s = new StartADConnector(c);
				s.start();
			}
		}

		bStarted = true;
	}
	
	class StartADConnector extends Thread
	{
		ADInfo.Config c;
		
		StartADConnector(ADInfo.Config c)
		{
			this.c = c;
		}
		
		@Override
		public void run()
		{
			ADConnector adc = new ADConnector(s, c);
			// startup runs on this thread, and the map gains the entry only after it returns.
			adc.startup();
			addToHash(adc);
		}
	}
	
	private ADConnector getFromHash(String sName)
	{
		return hmADConnector.get(sName);
	}
	
	private void addToHash(ADConnector adc)
	{
		hmADConnector.put(adc.adiConfig.sName, adc);
	}
	
	private void removeFromHash(ADConnector adc)
	{
		ADConnector c = hmADConnector.remove(adc.adiConfig.sName);
	}
	
	void connect(ADInfo.Config adiConfig) throws ADConnector.ADException
	{
		// check if connected
		ADConnector adc = getFromHash(adiConfig.sName);
		if (adc != null)
		{
			// A connector already registered under this name is kept as is, without reconnecting
			// or changing any flags.
			return;
		}
		
		adc = new ADConnector(s, adiConfig);
		// If connect throws ADException, nothing is added to the map, so a later call tries again.
		adc.connect();
		adc.adiConfig.bEnabled = true;
		adc.startup();
		addToHash(adc);
	}

	public void disconnect(ADInfo.Config adiConfig)
	{
		// check if connected
		ADConnector adc = getFromHash(adiConfig.sName);
		if (adc == null)
		{
			log.info("[ADConfigName=" + adiConfig.sName + "][Operation=Disconnect] is not connected.");
			return;
		}
		// After shutdown, the caller's config is marked disabled and deactivated, and then the
		// entry is removed from the map.
		adc.shutdown();
		adiConfig.bEnabled = false;
		adiConfig.bActivated = false;
		removeFromHash(adc);
		adc = null;
	}
	
	ADConnectionStatusList getConnectedStatus()
	{
		ADConnectionStatusList adsl = new ADConnectionStatusList();

		// Walks the concurrent map without locking. Connectors added or removed during the walk
		// may or may not appear.
		Enumeration<ADConnector> eADConnector = hmADConnector.elements();
		while (eADConnector.hasMoreElements())
		{
			ADConnector adc = eADConnector.nextElement();
			adsl.put(adc.adiConfig.sName, adc.getConnectedStatus());
		}
		return adsl;
	}

	public boolean authenticate(ADInfo.Config adiConfig, String sUsername, String sPassword) throws ADConnector.ADException
	{
		ADConnector adc = getFromHash(adiConfig.sName);
		
		// Both the bEnabled flag and a map entry are required. If either is missing, the same
		// ADException is thrown.
		if (!adiConfig.bEnabled || (adc == null))
		{
			throw new ADConnector.ADException(Text.get("T.The AD Config chosen is not active"));
		}
		else
		{
			// The connector receives the principal name, username@domain, rather than the bare
			// username.
			return(adc.authenticate(adiConfig.getPrincipalName(sUsername), sPassword));
		}
	}
	
	public String findUser(ADInfo.Config adiConfig, String sUsername) throws ADConnector.ADException
	{
		ADConnector adc = getFromHash(adiConfig.sName);
		
		if (!adiConfig.bEnabled || (adc == null))
		{
			throw new ADConnector.ADException(Text.get("T.The AD Config chosen is not active"));
		}
		else
		{
			String sLoginID = adc.findUser(sUsername);
			
			return(sLoginID);
		}
	}
	
	public boolean isEnabled(ADInfo.Config adiConfig)
	{
		ADConnector adc = getFromHash(adiConfig.sName);
		
		// Uses the same test as authenticate and findUser, but returns false instead of throwing.
		if (!adiConfig.bEnabled || (adc == null))
		{
			return(false);
		}
		else
		{
			return(true);
		}
	}
	
	public boolean isConnected(ADInfo.Config adiConfig)
	{
		ADConnector adc = getFromHash(adiConfig.sName);
		
		// Unlike isEnabled, this ignores bEnabled and asks the connector itself.
		if ((adc != null) && (adc.isConnected()))
		{
			return(true);
		}
		else
		{
			return(false);
		}
	}
}
