package server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Builds the UDP port list for the vQoSManager service from the RTP settings in NSSserver.cfg,
 * writes it to the registry and restarts that service on a separate thread.
 */
public class QOSPortMan 
{
	private static final Logger log = LoggerFactory.getLogger(QOSPortMan.class);
	
	public enum Protocol { TCP, UDP, IP };
	
	private static final String sNSSserverConfigFile = "/config/NSSserver.cfg";
	private static final String sServerRtpPort = "server.rtp.port";
	private static final String sServerRtpMaxCountOfSession = "server.rtp.maxCountOfSession";
	private static final String sServerMrcp1RtspMaxCountOfSession = "server.mrcp1.rtsp.maxCountOfSession";
	private static final String sServerMrcp2SipMaxCountOfSession = "server.mrcp2.sip.maxCountOfSession";	
	/**
	 * Defaults used when the config file is missing or incomplete: ports 7500 to 8498, which is
	 * 500 even RTP ports.
	 */
	private int iFirstRtpPort = 7500;
	private int iLastRtpPort = iFirstRtpPort + 1000 - 2;	
	
	private Server s;
	private StringBuffer sPortInfo;

	public QOSPortMan(Server s)
	{
		this.s = s;
	}
		
	public void start()
	{
		// Must run before addPortInfo or getPortInfo are used; each start builds the list afresh.
		sPortInfo = new StringBuffer();

		// Store the RTP port range for use in adding ports to the port list. The RTP port
		// range is used for the vQoSManager port list setings.
		getNuancePortRange();
		
		// Only every second port is listed because the loop steps by 2, so the defaults give
		// UDP/7500, UDP/7502 up to UDP/8498.
		for (int iPort = iFirstRtpPort; iPort <= iLastRtpPort; iPort+=2) 
		{
			addPortInfo(Protocol.UDP, iPort);
		}
		
		// The registry write and service restart run asynchronously, so start returns before they
		// finish.
		updateService();
	}
	
	/**
	 * Returns true only when a positive base port and at least one positive session count are
	 * read. On false the range fields keep their previous values, and start ignores the result.
	 */
	private boolean getNuancePortRange()
	{
		int iRtpPort = 0;
		int iRtpMaxCountOfSession = 0;
		int iRtspMaxCountOfSession = 0;
		int iSipMaxCountOfSession = 0;
		
		// Open the file specified by the registry and process it
		StringBuilder builder = new StringBuilder();
		s.getConfig();
		String sConfigFile = builder.append(ServerConfig.getNSSSVRSDK()).append(sNSSserverConfigFile).toString();
		
		
		FileReader fr = null;
		BufferedReader br = null;
		try
		{
			fr = new FileReader (sConfigFile);
			br = new BufferedReader(fr);
			String sLine;
			while ((sLine = br.readLine()) != null)
			{
				// The configuration file is tab and space delimited. 
				sLine = sLine.trim();
				// Keys are matched by prefix and tested in this order, so a line matches at most
				// one key.
				if (sLine.startsWith(sServerRtpPort)) 
				{
					// The value is the third whitespace-separated token, so lines with fewer than
					// three tokens are skipped.
					String[] arLine = sLine.split("\\s+");
					if (arLine.length >= 3)
					{
						iRtpPort = Integer.parseInt(arLine[2]);
					}					
				}
				else if (sLine.startsWith(sServerRtpMaxCountOfSession)) 
				{
					String[] arLine = sLine.split("\\s+");
					if (arLine.length >= 3)
					{
						iRtpMaxCountOfSession = Integer.parseInt(arLine[2]);
					}					
				}
				else if (sLine.startsWith(sServerMrcp1RtspMaxCountOfSession)) 
				{
					String[] arLine = sLine.split("\\s+");
					if (arLine.length >= 3)
					{
						iRtspMaxCountOfSession = Integer.parseInt(arLine[2]);
					}					
				}
				else if (sLine.startsWith(sServerMrcp2SipMaxCountOfSession)) 
				{
					String[] arLine = sLine.split("\\s+");
					if (arLine.length >= 3)
					{
						iSipMaxCountOfSession = Integer.parseInt(arLine[2]);
					}					
				}
			}
			
			if (iRtpPort > 0 && 
				(iRtpMaxCountOfSession > 0 || iRtspMaxCountOfSession > 0 || iSipMaxCountOfSession > 0))
			{
				// Each session connection uses 2 ports, one for rtp and one for rtp control
				// So for example, 50 concurrent connections range from port 7500 to port 7598.				
				iFirstRtpPort = iRtpPort;
				// The largest of the three session counts sets the size: base 8000 with counts 40,
				// 100 and 0 gives 8000 to 8198.
				iLastRtpPort = iFirstRtpPort + (Math.max(Math.max(iRtpMaxCountOfSession, iRtspMaxCountOfSession), iSipMaxCountOfSession) * 2) - 2;
				log.info("RTP port range: {} to {}.", iFirstRtpPort, iLastRtpPort);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (FileNotFoundException fne)
		{
			log.error("Could not find {}.", sConfigFile);
			return false;
		}
		catch (IOException ioe)
		{
			log.error("Could not read {}.", sConfigFile);
			return false;
		}
		catch (NumberFormatException nfe)
		{
			// A non-numeric value aborts the whole read, so keys later in the file are not parsed
			// either.
			log.error("Could not read the number of threads in {}.", sConfigFile);
			return false;
		}
		finally
		{
			try 
			{
				if (br != null)
					br.close();
				
				if (fr != null)
					fr.close();
			} 
			catch (IOException ioe) 
			{
				log.error("Exception: freeing resources.");
				// Caught the exception, nothing to do...
			}
		}
	}
	
	public void addPortInfo(Protocol p, int iPort)
	{
		// Every entry gets a leading space, and getPortInfo strips the first one, giving "UDP/7500
		// UDP/7502".
		sPortInfo.append(" " + p + "/" + iPort);
	}
	
	public String getPortInfo()
	{
		// Drops the single leading space; an empty list comes back as an empty string.
		if (sPortInfo.length() > 1)
			return sPortInfo.substring(1, sPortInfo.length());
		else 
			return sPortInfo.toString();
	}

	public void updateService()
	{
		class UpdateServiceThread extends Thread
		{
			public UpdateServiceThread()
			{
				super("UpdateServiceThread");
			}
			public void run()  // do this in another thread, the subprocess waits forever
			{
				// If the PortList or DestPort value cannot be written, the service is only
				// stopped, not restarted.
				if (!updateRegistrySettings())					
				{					
					// If we can't update the registry settings, just stop the service if running
					stopService(); 
				}
				else
				{
					restartService();
				} 
			}
		}

		UpdateServiceThread th = new UpdateServiceThread();
		th.start();
	}	

	private boolean updateRegistrySettings()
	{							
		if (!Util.setRegPortListForQOS(getPortInfo())) 
		{ 
			log.warn("Unable to set vQoSManager service PortList parameter.");
			return false;
		}		
		else
		{
			log.info("vQoSManager service PortList parameter set.");
		}
		
		if (!Util.setRegDestPortForQOS(0)) 
		{ 
			log.warn("WARNING: Unable to set vQoSManager service DestPort parameter.");
			return false;
		}		
		else
		{
			log.info("vQoSManager service DestPort parameter set.");
		}
				
		return true;
	}
		
	private void restartService()
	{
		// Start is issued only after stop has finished, because stopService waits for the net
		// command to exit.
		stopService();
		startService();
	}
	
	private void stopService()
	{
		log.info("Stopping vQoSManager service.");
				
		String sStopCommand = "cmd.exe /c net stop vQoSManager";

		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(sStopCommand, null, null);
			// Both output streams are drained on their own threads so the child cannot block on a
			// full pipe before waitFor returns.
			new StreamGobbler(p.getErrorStream(), "ERROR").start();
            new StreamGobbler(p.getInputStream(), "").start();

            // Blocks the update thread until net exits. A nonzero exit is only logged and does not
            // prevent the following start.
            int iExitCode = p.waitFor();
            if (iExitCode != 0)
            {
           		log.info("Stop vQoSManager service completed with exit code: '{}'.", iExitCode);
            }
			// p terminates when the net stop command is complete			
			
		} catch (Exception e) { 
			log.warn("Exception while stopping vQoSManger service '{}': '{}'", e.getLocalizedMessage(), e); 
		} finally {
			// It seems that the process may have opened streams between the Java VM
			// and the process.  We must close those streams to free system resources.
			if (p != null) {
				try {
					p.getErrorStream().close();
					p.getInputStream().close();
					p.getOutputStream().close();
				} catch (IOException e) {
				}
			}
		}		
	}

	private void startService()
	{
		log.info("Starting vQoSManager service.");

		String sStartCommand = "cmd.exe /c net start vQoSManager";

		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(sStartCommand, null, null);
			new StreamGobbler(p.getErrorStream(), "ERROR").start();
            new StreamGobbler(p.getInputStream(), "").start();

            int iExitCode = p.waitFor();
            if (iExitCode != 0)
            {
           		log.info("Start vQoSManager service completed with exit code: '{}'.", iExitCode);
            }
			// p terminates when the net start command is complete			
			
		} catch (Exception e) { 
			log.warn("Exception while starting vQoSManger service '{}': '{}'", e.getLocalizedMessage(), e); 
		} finally {
			// It seems that the process may have opened streams between the Java VM
			// and the process.  We must close those streams to free system resources.
			if (p != null) {
				try {
					p.getErrorStream().close();
					p.getInputStream().close();
					p.getOutputStream().close();
				} catch (IOException e) {
				}
			}
		}
		
	}
}
