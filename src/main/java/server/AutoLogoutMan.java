package server;

import com.syvario.logging.LoggingUtils;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs out users whose last ping is older than the autologout period. Checks run as events on the
 * server queue.
 */
public class AutoLogoutMan 
{
    private static final Logger log = LoggerFactory.getLogger(AutoLogoutMan.class);

	public static final int cDefaultPeriod = 60;  // minutes
	
	public static final long cMinCheckInterval = 10;
	
	private Server s;	
	private SystemInfo.AutoLogoutInfo ali;
	private long cCheckIntervalMillis;
	private Q.Event ev;
	
	
	public AutoLogoutMan(Server s)
	{
		this.s = s;
	}
	
	
	public void start()
	{
		// Settings are read only here. Calling start() again picks up changes, and any earlier
		// check event then ignores itself.
		ali = s.getSystemInfo().ali;
		if(ali.bEnabled){
			// Example: a 15-minute period gives 30000 * 15 = 450000 ms, or 7.5 minutes. Any period
			// of 20 minutes or more is capped at 600000 ms.
			cCheckIntervalMillis = Math.min(30000 * ali.cPeriod, 600000L); // half the period, at most every 10 min
			ev = new AutoLogoutCheckEvent();
			s.post(cCheckIntervalMillis, ev);
		}
		else{
			ev = null;  // no autologoutchecks
		}	
	}

	//---------------------------------------------------------------------------
	
	private class AutoLogoutCheckEvent extends Q.Event
	{
		public void log()
		{
		}
		
		public void dispatch()
		{
			if(this != ev){
				return;  // superseded by a later start()
			}
			
			if(check()){
				// User was logged out.
				// Don't wait before logging out the next user.
				s.post(this);
			}
			else{
				// Check again after the usual delay.
				s.post(cCheckIntervalMillis, this);
			}
		}
	}
	
	//---------------------------------------------------------------------------
	
	private boolean check()  // true if a user was logged out
	{
		// Only users with a MAC address and a non-empty name are checked.

		long iEarliestLastPing = System.currentTimeMillis() - ali.cPeriod * 60000; 
		
		// Returns on the first logout, so each dispatch logs out at most one user. dispatch() then
		// reposts at once to find the next one.
		for(Enumeration e = s.getUserMan().getAllUsersWithMAC(); e.hasMoreElements(); ){
			User u = (User) e.nextElement();
            if (!u.getName().equals("") && u.getLastPingTime() < iEarliestLastPing) {
            	log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "Autologout"));
                u.logout();
                return true;
            }
		}
		return false;
	}
}
