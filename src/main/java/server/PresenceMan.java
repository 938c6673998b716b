/*
 * Tracks which users are present at each site and sends presence, recent call, voicemail, group
 * membership, system and text message events to registered client listeners. Clients register
 * listeners per site name, and the empty site name means all sites; event listeners go in htEvents
 * and message listeners in htMessages. The notify methods wrap each change in a queued event
 * posted to the server. Login, logout and offline events update the presence table in their
 * constructors, on the caller's thread, and each dispatch later looks up matching listeners and
 * sends through the server stream. start() schedules a periodic sweep that posts a cleanup event,
 * which drops disconnected users and announces them offline.
 */
package server;

import com.syvario.logging.LoggingUtils;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// implements a notification mechanism for presence
public class PresenceMan
{
	private static final Logger log = LoggerFactory.getLogger(PresenceMan.class);

	/**
	 * Maps site name to that site's NotificationEventListener objects, with the "" key holding
	 * all-site listeners; addToHashNotificationListener is the only path that fills it, so the
	 * casts done when reading it hold.
	 */
	Hashtable<String, ListenerSet<? extends Listener>> htEvents;
	/**
	 * Maps site name to plain Listener objects for text messages; it is filled only through
	 * registerListener, and the "" key again means all sites.
	 */
	Hashtable<String, ListenerSet<? extends Listener>> htMessages;
	// gates group membership notifications
	public boolean bEnableEvents = true;
	
	/**
	 * Maps site name to user name to User for users currently seen as connected; the outer and
	 * inner maps are concurrent so the sweep can remove entries while other threads add them.
	 */
	ConcurrentHashMap<String, ConcurrentHashMap<String, User>> hmUsersBySite; // current session info
	Server s;
	ScheduledExecutorService ses; // sweeps
	/**
	 * Counter shared by both listener tables, so each listener ID is unique across event and
	 * message registrations; IDs start at 0.
	 */
	int cListeners;
	private static final int DEFAULT_CLEANUP_INTERVAL = 120;
	private int iCleanupIntervalInSec = DEFAULT_CLEANUP_INTERVAL; // sweep interval in seconds, can be overridden in config
	
	public PresenceMan(Server s)
	{
		this.s = s;
		
		if (s != null && s.getConfig() != null) {
			// The configured value is used as given, and a non-positive value is replaced by the
			// default just below, so a setting of 0 gives 120 seconds.
			iCleanupIntervalInSec = s.getConfig().getOffNetworkSweepIntervalSeconds(DEFAULT_CLEANUP_INTERVAL);
		}
		
		if (iCleanupIntervalInSec <= 0)
			iCleanupIntervalInSec = DEFAULT_CLEANUP_INTERVAL;

		hmUsersBySite = new ConcurrentHashMap<String, ConcurrentHashMap<String, User>>();
		htEvents = new Hashtable<String, ListenerSet<? extends Listener>>();
		htMessages = new Hashtable<String, ListenerSet<? extends Listener>>();
		
		// One thread is enough because it only posts CleanupEvent; the sweep itself runs wherever
		// the server dispatches queued events.
		ses = Executors.newScheduledThreadPool(1);
	}

	public void start()
	{
		// The first sweep runs one full interval after start, and the next one starts an interval
		// after the previous post returns; nothing is scheduled until start is called.
		ses.scheduleWithFixedDelay(new Cleanup(), iCleanupIntervalInSec, iCleanupIntervalInSec, TimeUnit.SECONDS);
	}

	public int registerNotificationEventListener(int iSession, String sClientID, StringSet ssSiteNames, boolean bStartImmediately, String sEventType, boolean bIndirectEvents)
	{
		// An empty site set becomes {""}, which registers the listener under the all-sites key;
		// this changes the caller's set.
		if (ssSiteNames.size() == 0)
			ssSiteNames.add("");

		int iListener = cListeners++;
		// Drops only this client's earlier listener for the same event type, so one client can
		// hold listeners of several types at once; valueOf throws IllegalArgumentException on an
		// unknown type name before anything is stored.
		removeFromHashByClientIDEventType(htEvents, sClientID, NotificationEvent.EventType.valueOf(sEventType));
		// Each site in the set gets its own listener object, and all of them share iListener, so
		// unregistering by ID removes the listener from every site.
		addToHashNotificationListener(htEvents, sClientID, ssSiteNames, iSession, iListener, bStartImmediately, NotificationEvent.EventType.valueOf(sEventType), bIndirectEvents);
		// Check to see if we need to send out notifications of users who are already
		// connected
		if (iListener != -1 && bStartImmediately)
			onRegisterUserStatus(ssSiteNames);
		// The returned ID is what callers pass to unregisterNotificationEventListener(int) and
		// enableNotificationEvents.
		return iListener;
	}
	
	public void unregisterNotificationEventListener(int iListener)
	{
		unregisterByListenerID(htEvents, iListener);
	}
	
	public void unregisterNotificationEventListener(String sClientID)
	{
		unregisterByClientID(htEvents, sClientID);
	}
	
	public int registerMessageListenerForSite(int iSession, String sClientID, StringSet ssSiteNames)
	{
		// Message listeners start enabled, and registering again replaces every earlier message
		// listener of the same client ID.
		return registerListener(htMessages, sClientID, ssSiteNames, iSession, true);
	}
	
	public void unregisterMessageListener(int iListener)
	{
		unregisterByListenerID(htMessages, iListener);
	}
	
	public void unregisterMessageListener(String sClientID)
	{
		unregisterByClientID(htMessages, sClientID);
	}
	
	private void removeSiteFromUserHash(String sSite)
	{
		// Drops the presence entries of the site only; the listener tables are cleared separately
		// by removeEventsAtSite.
		hmUsersBySite.remove(sSite);
	}
	
	private void removeUserFromUserHash(String sSite, String sUserName)
	{
		ConcurrentHashMap<String, User> hm = hmUsersBySite.get(sSite);
		if (hm != null)
			hm.remove(sUserName);
	}

	/**
	 * Clears the site's users and its listeners in both tables; listeners under the all-sites key
	 * stay.
	 */
	public void removeEventsAtSite(String sSite)
	{
		removeSiteFromUserHash(sSite);

		removeFromHashBySite(htEvents, sSite);
		removeFromHashBySite(htMessages, sSite);
	}
	
	public void removeUser(String sSite, String sUserName)
	{
		// there may be different sites per user
		removeUserFromUserHash("", sUserName);
		// Removing from both the given site and the "" site covers users stored under either key,
		// and a missing site map is ignored.
		removeUserFromUserHash(sSite, sUserName);
	}

	private int registerListener(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID, StringSet ssSites, int iSession, boolean bEnabled)
	{
		if (ssSites.size() == 0)
			ssSites.add("");

		// The ID is taken from the shared counter before the old listeners are removed, so
		// re-registering always gives a new ID.
		int iListener = cListeners++;
		removeFromHashByClientID(ht, sClientID);
		addToHash(ht, sClientID, ssSites, iSession, iListener, bEnabled);
		return iListener;
	}

	private void unregisterByListenerID(Hashtable<String, ListenerSet<? extends Listener>> ht, int iListener)
	{
		removeFromHashByListenerID(ht, iListener);
	}

	private void unregisterByClientID(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID)
	{
		removeFromHashByClientID(ht, sClientID);
	}

	// get all badge statuses per site
	BadgeStatusSet getPresence(String sClientID, String sSite)
	{
		// Asking for presence also enables every event listener of the client, so a client that
		// registered without starting immediately starts receiving events once it queries.
		BadgeStatusSet bss = new BadgeStatusSet();

		// enable events for this client
		if (sClientID != null && !sClientID.equals(""))
			enableNotificationEventsByClientID(sClientID, true);

		Set<String> ssSites = hmUsersBySite.keySet();
		for (String sSitename : ssSites)
		{
			// An empty sSite matches every site; otherwise only the site with exactly that name is
			// read.
			if (!sSite.equals("") && !sSite.equals(sSitename))
				continue;

			ConcurrentHashMap<String, User> hmUsers = hmUsersBySite.get(sSitename);
			Set<String> ssUsers = hmUsers.keySet();
			for (String sUserName : ssUsers)
			{
				// Each User found becomes one BadgeStatus, and a user stored under two site keys
				// appears twice.
				BadgeStatus bs = new BadgeStatus(hmUsers.get(sUserName));
				bss.add(bs);
			}
		}
		return bss;
	}
	
	RecentCallInfoForUsers getRecentCallInfoForUsers(String sClientID, String sSite, long iTimeStamp)
	{
		// enable events for this client
		if (sClientID != null && !sClientID.equals(""))
			enableNotificationEventsByClientID(sClientID, true);

		// Only sites that currently have presence entries are visited, but the users come from the
		// user manager's list for that site, so users who are not connected are included.
		Set<String> ssSites = hmUsersBySite.keySet();
		RecentCallInfoForUsers rcsInfo = new RecentCallInfoForUsers();
		for (String sSitename : ssSites)
		{
			if (!sSite.equals("") && !sSite.equals(sSitename))
				continue;

			StringSet ssUsers = s.getUserMan().getUserNames(sSitename);
			for (int i = 0; i < ssUsers.size(); i++)
			{
				if (ssUsers.elementAt(i) != null)
				{
					// Only users with at least one call matching the timestamp add entries; the
					// user manager decides how iTimeStamp is compared.
					RecentCallSet rcs = s.getUserMan().getRecentCallsByTimeStamp(ssUsers.elementAt(i), iTimeStamp);
					if (rcs.size() > 0)
					{
						rcsInfo.addMulti(rcs);
					}
				}
			}
		}
		return rcsInfo;
	}
	
	VMessageSetForUsers getVMessageSetForUsers(String sClientID, String sSite, long iTimeStamp)
	{
		// enable events for this client
		if (sClientID != null && !sClientID.equals(""))
			enableNotificationEventsByClientID(sClientID, true);

		Set<String> ssSites = hmUsersBySite.keySet();
		VMessageSetForUsers vmsInfo = new VMessageSetForUsers();
		for (String sSitename : ssSites)
		{
			if (!sSite.equals("") && !sSite.equals(sSitename))
				continue;

			// Same walk as getRecentCallInfoForUsers, collecting voice messages from the user
			// manager instead of recent calls.
			StringSet ssUsers = s.getUserMan().getUserNames(sSitename);
			for (int i = 0; i < ssUsers.size(); i++)
			{
				if (ssUsers.elementAt(i) != null)
				{
					VMessageSet vms = s.getUserMan().getVMessagesByTimeStamp(ssUsers.elementAt(i), iTimeStamp);
					if (vms.size() > 0)
					{
						vmsInfo.addMulti(vms);
					}
				}
			}
		}
		return vmsInfo;
	}

	void enableNotificationEvents(int iListener, boolean bEnable)
	{
		// Walks every site key; because getListenerSet returns the same Listener objects in a new
		// set, changing the flag here changes the stored listeners.
		enableNotificationEventsByListenerID(htEvents, iListener, bEnable);
	}
	
	// there can be multiple listeners per client
	void enableNotificationEventsByClientID(String sClientID, boolean bEnable)
	{	
		enableNotificationEventsByClientID(htEvents, sClientID, bEnable);
	}
	
	
	private void enableNotificationEventsByListenerID(Hashtable<String, ListenerSet<? extends Listener>> ht, int iListener, boolean bEnable)
	{
		// For a non-empty key the merged set also holds the all-site listeners, so those are
		// visited once per key; setting the same flag again has no further effect.
		Set<String> ssKeys = ht.keySet();
		for (String sKey : ssKeys)
		{
			ListenerSet ls = getListenerSet(ht, sKey);
			if (ls != null)
			{
				Listener l = ls.findByListenerID(iListener);
				if (l != null)
					l.bEnabled = bEnable;
			}
		}
	}
	
	private void enableNotificationEventsByClientID(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID, boolean bEnable)
	{
		Set<String> ssKeys = ht.keySet();
		for (String sKey : ssKeys)
		{
			ListenerSet ls = getListenerSet(ht, sKey);
			if (ls != null)
			{
				ls.setEnableDisableFlagByClientID(sClientID, true);
			}
		}
	}
	
	/**
	 * Writes both tables at debug level; the cleanup sweep calls this on every run.
	 */
	public void showEventListeners()
	{
		Set<String> ssSites = htEvents.keySet();
		for (String sSite : ssSites) {
			ListenerSet ls = getListenerSet(htEvents, sSite);
			// For a site key the merged set also holds the all-site listeners, so they appear
			// under each site as well as under "All Sites ".
			log.debug("Notification Listeners for Site: " + (sSite != null && !sSite.trim().isEmpty() ? sSite : "All Sites "));
			if (ls != null)
			{
				for (int i = 0; i < ls.size(); i++)
				{
					log.debug(ls.elementAt(i).toString());
				}
			}
		}

		for (String sSite : htMessages.keySet()) {
			ListenerSet ls = getListenerSet(htMessages, sSite);
			log.debug("Message Listeners for Site: " + (sSite != null && !sSite.trim().isEmpty() ? sSite : "All Sites "));
			if (ls != null)
			{
				for (int i = 0; i < ls.size(); i++)
				{
					log.debug(ls.elementAt(i).toString());
				}
			}
		}
	}

	// called from registerListener
	private void addToHash(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID, StringSet ssSites, int iSession, int iListener, boolean bEnabled)
	{
		for (int i = 0; i < ssSites.size(); i++)
		{
			// A separate Listener is created per site, all sharing the same session, ID and
			// client.
			Listener l = new Listener(iSession, iListener, sClientID, bEnabled);
			addToHash(ht, ssSites.elementAt(i), l);
		}
	}

	// adds a notification event listener for each site
	private void addToHashNotificationListener(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID, StringSet ssSites, int iSession, int iListener, boolean bEnabled, NotificationEvent.EventType et, boolean bIndirectEvents)
	{
		for (int i = 0; i < ssSites.size(); i++)
		{
			Listener l = new NotificationEventListener(iSession, iListener, sClientID, bEnabled, et, bIndirectEvents);
			addToHash(ht, ssSites.elementAt(i), l);
		}
	}

	// common code used by above addToHash methods
	private void addToHash(Hashtable<String, ListenerSet<? extends Listener>> ht, String sSite, Listener l)
	{
		// Creates the site's set on first use, so every key in the table maps to a set.
		ListenerSet ls = ht.get(sSite);
		if (ls == null)
		{
			ls = new ListenerSet();
			ht.put(sSite, ls);
		}

		ls.add(l);
	}

	// called from removeEventsAtSite
	private void removeFromHashBySite(Hashtable<String, ListenerSet<? extends Listener>> ht, String sSite)
	{
		ht.remove(sSite);
	}

	// called from registerListener and unregisterByClientID
	private void removeFromHashByClientID(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID)
	{
		// Keys are copied first because sets that become empty are removed from the table during
		// the loop.
		Set<String> ssSites = new HashSet<String>(ht.keySet());
		for (String sSite : ssSites)
		{
			ListenerSet ls = ht.get(sSite);
			ls.removeByClientID(sClientID);
			// Empty sets are removed so the key set holds only sites that have listeners, which
			// keeps getListenerSet returning null for them.
			if (ls.size() <= 0)
				ht.remove(sSite);
		}
	}

	// a client ID may hold several listeners, one per event type
	private void removeFromHashByClientIDEventType(Hashtable<String, ListenerSet<? extends Listener>> ht, String sClientID, NotificationEvent.EventType et)
	{
		// Keys are copied because emptied sites are dropped while looping.
		Set<String> ssSites = new HashSet<String>(ht.keySet());
		for (String sSite : ssSites)
		{
			ListenerSet<? extends Listener> ls = (ht.get(sSite));
			Listener lRemove = null;
			if (ls != null && !ls.isEmpty())
			{
				for (int i = 0; i < ls.size(); i++)
				{
					// The cast holds because this is only called on htEvents, which holds only
					// NotificationEventListener objects.
					NotificationEventListener nel = (NotificationEventListener) ls.elementAt(i);
					if (nel.sClientID.equals(sClientID))
					{
						if (nel.et == et)
						{
							lRemove = nel;
							// Stops at the first match, since registration has already removed any
							// earlier listener of the same client and type.
							break;
						}
					}
				}
			}
			if (lRemove != null)
				ls.remove(lRemove);
			// A site key with an empty set is removed here as well.
			if (ls.size() <= 0)
				ht.remove(sSite);
		}
	}

	// called from unregisterByListenerID
	private void removeFromHashByListenerID(Hashtable<String, ListenerSet<? extends Listener>> ht, int iListener)
	{
		// A listener ID can be stored under several sites, so every site is checked, and emptied
		// sites are dropped.
		Set<String> ssSites = new HashSet<String>(ht.keySet());
		for (String sSite : ssSites)
		{
			ListenerSet ls = ht.get(sSite);
			ls.removeByListenerID(iListener);
			if (ls.size() <= 0)
				ht.remove(sSite);
		}
	}

	/**
	 * Builds a new set of the stored listener objects for the site key plus the all-sites key. For
	 * example, with "A" holding L1 and "" holding L2, key "A" gives [L1, L2], key "B" gives [L2],
	 * key "" gives [L2], and null comes back only when neither key is present.
	 */
	private ListenerSet getListenerSet(Hashtable<String, ListenerSet<? extends Listener>> ht, String sKey)
	{
		ListenerSet<? extends Listener> lsListeners = ht.get(sKey);
		ListenerSet<? extends Listener> lsAllSite = ht.get("");
		
		ListenerSet<Listener> lsFinal = new ListenerSet<Listener>();
		// if both are null, return null
		if (lsListeners == null && lsAllSite == null)
			return null;

		// if only all-site tag is not null return that
		// if only requested site name is present in table return that
		// if both are present, merge two hashes and return merged hash
		if (!sKey.equals(""))
		{
			// Skipped for the empty key so the all-site listeners are not added twice; addAll
			// ignores a null set when the site has no listeners.
			lsFinal.addAll(lsListeners);
		}
		lsFinal.addAll(lsAllSite);

		return lsFinal;
	}
	
	private void addToUserHash(User u)
	{
		String sSite = u.getSiteName();
		// putIfAbsent followed by get makes concurrent first additions for a site share one inner
		// map.
		hmUsersBySite.putIfAbsent(sSite, new ConcurrentHashMap<String, User>());
		ConcurrentHashMap<String, User> hmUsers = hmUsersBySite.get(sSite);
		// The user name is the key, so adding again replaces the earlier User object.
		hmUsers.put(u.getName(), u);
	}
	
	private void removeFromUserHash(String sUserName)
	{
		// Removes the user name from every site's map, since the same name may be stored under
		// more than one site key.
		Set<String> ssSites = hmUsersBySite.keySet();
		for (String sSite : ssSites)
		{
			ConcurrentHashMap hmUsers = hmUsersBySite.get(sSite);
			hmUsers.remove(sUserName);
		}
	}
	
	// called by other subsystems to notify changes in user's presence
	public void post(Q.Event ev)
	{
		// Everything goes through the server's queue, so dispatch and listener delivery happen on
		// the server's dispatch path and not on the caller's thread.
		s.post(ev);
	}
	
	public void notifyLogin(User u)
	{
		post(new NotifyLoginEvent(u));
	}
	
	public void notifyLogout(User u)
	{
		post(new NotifyLogoutEvent(u));
	}
	
	public void notifyOffline(User u)
	{
		post(new NotifyOfflineEvent(u));
	}
	
	public void notifyIPChange(User u, InetAddress inaOld, InetAddress inaNew)
	{
		// A null old address is treated as becoming connected; the user is added to the presence
		// table directly and no event is sent.
		if (inaOld == null) // becoming connected
			addToUserHash(u);
	}
	
	public void notifyLocalSiteUpdate(User u)
	{
		post(new NotifyLocalSiteUpdateEvent(u));
	}
	
	public void notifyDNDUpdate(User u, boolean bDND)
	{
		post(new NotifyDNDUpdateEvent(u, bDND));
	}

	public void notifyRecentCallInfoForUsers(User u, RecentCall r)
	{
		post(new NotifyRecentCallInfoForUsers(u, r));
	}
	
	public void notifyRecentVMInfoForUsers(User u, VMessage v) {
		post (new NotifyRecentVMInfoForUsers(u, v));
	}
	
	public void notifyVAAIPListUpdate(String sVCGIPList)
	{
		post(new NotifyVCGListUpdateEvent(sVCGIPList));
	}
	
	public void notifyAddMember(Group g, User u, int iOrder, boolean bIndirectEvent)
	{
		if (bEnableEvents)
		{
			// A single added user is wrapped in an insertion-ordered map with its order value, so
			// adds and removes reach listeners as the same membership event.
			LinkedHashMap<User, Integer> lhmAddedMembers = new LinkedHashMap<User, Integer>();
			lhmAddedMembers.put(u, iOrder);
			notifyGroupMemberUpdate(g, null, lhmAddedMembers, bIndirectEvent);
		}
	}
	
	
	// suppressed while bEnableEvents is false
	public void notifyGroupMemberUpdate(Group g, LinkedHashMap<User, Integer> mRemovedMembers,
			LinkedHashMap<User, Integer> mAddedMembers, boolean bIndirectEvent)
	{
		if (bEnableEvents)
		{
			// Group events are dispatched with the "" site key, so only listeners registered for
			// all sites receive them.
			post(new NotifyMemberGroupUpdateEvent(mRemovedMembers, mAddedMembers, g, bIndirectEvent));
		}
	}
	
	public void notifyRemoveMember(Group g, User u, int iOrder, boolean bIndirectEvent)
	{
		if (bEnableEvents)
		{
			// Mirrors notifyAddMember, passing the one-entry map as the removed members and null
			// as the added members.
			LinkedHashMap<User, Integer> lhmRemovedMembers = new LinkedHashMap<User, Integer>();
			lhmRemovedMembers.put(u, iOrder);
			notifyGroupMemberUpdate(g, lhmRemovedMembers, null, bIndirectEvent);
		}
	}
	
	public void notifyIncomingTextMessage(User u, TextMessage tm, String sClientID)
	{
		// The user's site name decides which message listeners are reached, and sClientID
		// identifies the sending client.
		post(new NotifyIncomingMessageEvent(u.getSiteName(), u.sName, tm, sClientID));
	}
	
	public void enableEvents(boolean b)
	{
		bEnableEvents = b;
	}
	
	private void notifyMessageEvent(String sSite, String sUserName, TextMessage tm, String sClientID)
	{
		// The site's message listeners are merged with those registered for all sites.
		ListenerSet<Listener> ls = getListenerSet(htMessages, sSite);
		if (ls == null)
			return;
		for (int i = 0; i < ls.size(); i++)
		{
			Listener l = (Listener) ls.elementAt(i);
			log.info("In PresenceMan.notifyIncomingTextMessage() [Listener=" + l.iListener + "][UserID=" + sUserName + "]");
			// only send to other client sessions for this userlist
			if (l.bEnabled && !sClientID.equalsIgnoreCase(l.sClientID)) {
				// Listeners whose client ID matches the sender, ignoring case, are skipped, so the
				// sending client does not get its own message back.
				s.getServerStream().notifyIncomingTextMessage(l.iSession, l.iListener, l.sClientID, sUserName, tm);
			}
		}
	}
	
	private void notifyEvent(String sSite, NotificationEvent ne)
	{
		ListenerSet<Listener> ls = getListenerSet(htEvents, sSite);
		if (ls == null)
			return;
		for (int i = 0; i < ls.size(); i++)
		{
			NotificationEventListener nel = (NotificationEventListener) ls.elementAt(i);
			// A listener receives the event only when it is enabled and its event type name equals
			// the event's type string; both operands are evaluated because the operator is &.
			if (nel.bEnabled & nel.et.name().equals(ne.getEventType()))
				s.getServerStream().notifyEvents(nel.iSession, nel.sClientID, nel.iListener, ne);
		}
	}
	
	private void notifyMemnbershipEvent(String sSite, MembershipEvent me)
	{
		
		// Called only with "" by NotifyMemberGroupUpdateEvent, so the set holds only all-site
		// listeners.
		ListenerSet<Listener> ls = getListenerSet(htEvents, sSite);
		if (ls == null)
			return;
		for (int i = 0; i < ls.size(); i++)
		{
			NotificationEventListener nel = (NotificationEventListener) (ls.elementAt(i));
			
			if (nel.bEnabled & nel.et.name().equals(me.getEventType()))
			{
					s.getServerStream().notifyEvents(nel.iSession, nel.sClientID, nel.iListener, me);
			}
		}
	}

	public void onRegisterUserStatus(final StringSet ssSites)
	{
		class RunDelayed extends Thread
		{
			@Override
			public void run()
			{
				try
				{
					// The thread sleeps 1000 ms before posting, so the registration call returns
					// before the replayed logins are queued; any exception, including an
					// interrupt, ends the replay without a log entry.
					sleep(1000);
					for (int i = 0; i < ssSites.size(); i++)
					{
						String sSite = ssSites.elementAt(i);
						// Posts one OnRegisterEvent per site in the set, and "" asks for users of
						// every site.
						post(new OnRegisterEvent(sSite));
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		new RunDelayed().start();
	}

	//////////////////////////////////////////// DISPATCHED EVENTS ///////////////////////////////////////////////////////////////

	private class NotifyLoginEvent extends Q.Event
	{
		String sSite;
		UserEvent ueLogin;

		NotifyLoginEvent(User u)
		{
			sSite = u.getSiteName();
			ueLogin = UserEvent.createLoginEvent(u);
			// The presence table is updated when the event is built, so the user is visible to
			// getPresence before listeners are told.
			addToUserHash(u);
		}

		public void dispatch()
		{
			notifyEvent(sSite, ueLogin);
		}

		public void log()
		{
			log.info(toString());
		}

		@Override
		public String toString()
		{
			return LoggingUtils.makeLogLine("PresenceMan.NotifyLoginEvent", ueLogin);
		}
	}

	class NotifyLogoutEvent extends Q.Event
	{
		String sSite;
		UserEvent ueLogout;

		NotifyLogoutEvent(User u)
		{
			sSite = u.getSiteName();
			ueLogout = UserEvent.createLogoutEvent(u);
			// The user name is removed from every site at construction, before the logout reaches
			// listeners.
			removeFromUserHash(u.getName());
		}

		public void dispatch()
		{
			notifyEvent(sSite, ueLogout);
		}

		public void log()
		{
			log.info(toString());
		}

		@Override
		public String toString()
		{
			return LoggingUtils.makeLogLine("PresenceMan.NotifyLogoutEvent", ueLogout);
		}
	}

	class NotifyOfflineEvent extends Q.Event
	{
		String sSite;
		UserEvent ueOffline;

		NotifyOfflineEvent(User u)
		{
			sSite = u.getSiteName();
			ueOffline = UserEvent.createOfflineEvent(u);
			// The cleanup sweep posts this event after already removing the user, so the removal
			// here has nothing left to do in that case.
			removeFromUserHash(u.getName());
		}

		public void dispatch()
		{
			notifyEvent(sSite, ueOffline);
		}

		public void log()
		{
			log.info(toString());
		}

		@Override
		public String toString()
		{
			return LoggingUtils.makeLogLine("PresenceMan.NotifyOfflineEvent", ueOffline);
		}
	}
	
	class NotifyLocalSiteUpdateEvent extends Q.Event {
		String sSite;
		UserEvent ueLocalSiteUpdate;
		
		NotifyLocalSiteUpdateEvent(User u) {
			sSite = u.getSiteName();
			// Unlike login and logout, this event leaves the presence table unchanged.
			ueLocalSiteUpdate = UserEvent.createLocalSiteUpdateEvent(u);
		}
		@Override
		public void dispatch() {
			notifyEvent(sSite, ueLocalSiteUpdate);
		}

		@Override
		public void log() {
			log.info(toString()); 
		}
		@Override
		public String toString()
		{
			return "PresenceMan.NotifyLocalSiteUpdateEvent [Name=" + ueLocalSiteUpdate.getName() + "]";
		}
	}
	
	class NotifyDNDUpdateEvent extends Q.Event {
		String sSite;
		UserEvent ueDND;
		
		NotifyDNDUpdateEvent(User u, boolean bDND) {
			sSite  = u.getSiteName();
			// The DND flag is passed to the event, and the presence table is not changed.
			ueDND = UserEvent.createDNDUpdateEvent(u, bDND);
		}
		
		@Override
		public void dispatch() {
			notifyEvent(sSite, ueDND);
		}

		@Override
		public void log() {
			log.info(toString()); 
		}
		@Override
		public String toString()
		{
			return "PresenceMan.NotifyDNDUpdateEvent [Name=" + ueDND.getName() + "]";
		}
	}
	
	class NotifyRecentCallInfoForUsers extends Q.Event
	{
		String sSite;
		UserEvent ueRecentCallInfoForUsers;
		
		NotifyRecentCallInfoForUsers(User u, RecentCall r) {
			sSite  = u.getSiteName();
			// Goes only to listeners of the user's site and to all-site listeners whose type
			// matches the event.
			ueRecentCallInfoForUsers = UserEvent.createRecentCallInfoForUsers(u, r);
		}
		
		@Override
		public void dispatch() {
			notifyEvent(sSite, ueRecentCallInfoForUsers);
		}

		@Override
		public void log() {
			log.info(toString());
		}
		@Override
		public String toString()
		{
			return "PresenceMan.NotifyRecentCallInfoForUsers [Name=" + ueRecentCallInfoForUsers.getName() + "]";
		}
	}
	
	class NotifyRecentVMInfoForUsers extends Q.Event {
		String sSite;
		UserEvent ueRecentVMInfoForUsers;
		
		NotifyRecentVMInfoForUsers(User u, VMessage v){
			sSite = u.getSiteName();
			// Routed the same way as recent call events, by the user's site plus all-site
			// listeners.
			ueRecentVMInfoForUsers = UserEvent.createRecentVMessageForUsers(u, v);
		}
		@Override
		public void dispatch() {
			notifyEvent(sSite, ueRecentVMInfoForUsers);
		}
		@Override
		public void log() {		
			log.info(toString()); 
		}
		@Override
		public String toString()
		{
			return "PresenceMan.NotifyRecentVMInfoForUsers [Name=" + ueRecentVMInfoForUsers.getName() + "]";
		}	
	}
	
	class NotifyVCGListUpdateEvent extends Q.Event
	{
		SystemEvent se;

		NotifyVCGListUpdateEvent(String sVCGIPList)
		{
			se = SystemEvent.createVCGConnectionUpdateEvent(sVCGIPList);
		}
		
		public void dispatch()
		{
			// System events are tied to no site, so the "" key limits delivery to all-site
			// listeners.
			notifyEvent("", se);
		}
		
		public void log()
		{
			log.info(toString());
		}
		@Override
		public String toString()
		{
			return "PresenceMan.NotifyVCGListUpdateEvent [Name=" + se.getName() + "]";
		}
	}

	class NotifyMemberGroupUpdateEvent extends Q.Event
	{
		MembershipEvent me;

		NotifyMemberGroupUpdateEvent(LinkedHashMap<User, Integer> mRemovedMembers, LinkedHashMap<User, Integer> mAddedMembers, Group g, boolean bIndirectEvent)
		{
			me = MembershipEvent.createMemberGroupEvent(mRemovedMembers, mAddedMembers, g, bIndirectEvent);
		}
		
		public void dispatch()
		{
			notifyMemnbershipEvent("", me);
		}

		public void log()
		{
			log.info(toString());
		}
		@Override
		public String toString()
		{
			return "PresenceMan.NotifyMemberGroupUpdateEvent [Name=" + me.getName() + "]";
		}
	}
	
	class NotifyIncomingMessageEvent extends Q.Event
	{
		String sSite;
		String sUserName;
		TextMessage tm;
		String sClientID;
		
		NotifyIncomingMessageEvent(String sSiteName, String sUserName, TextMessage tm, String sClientID)
		{
			this.sSite = sSiteName;
			this.sUserName = sUserName;
			this.tm = tm;
			this.sClientID = sClientID;
		}
		
		public void dispatch()
		{
			notifyMessageEvent(sSite, sUserName, tm, sClientID);
		}

		public void log()
		{
			log.info(toString());
		}
		@Override
		public String toString()
		{
			// The log line carries the recipient and the sender's name.
			return "PresenceMan.NotifyIncomingMessageEvent [Name=" + "TextMessage][To=" + sUserName + "][From=" + tm.sFromUserName + "]";
		}
	}

	class CleanupEvent extends Q.Event
	{
		public void dispatch()
		{
			// Listener tables are written to the debug log on each sweep before users are checked.
			showEventListeners();
			
			Set<String> ssSites = hmUsersBySite.keySet();
			for (String sSite : ssSites)
			{	
				ConcurrentHashMap<String, User> hmUsers = hmUsersBySite.get(sSite);
				
				Set<String> ssUserIDs = hmUsers.keySet();
				// The count is taken before removals so the difference shows how many users were
				// dropped, e.g. 5 before and 3 after logs 2 removed, leaving 3.
				int cCount = ssUserIDs.size();
				for (String sUserId : ssUserIDs)
				{
					User u = hmUsers.get(sUserId);
					
					if (!u.isConnected())
					{
						// Removing during keySet iteration is allowed because the map is a
						// ConcurrentHashMap.
						hmUsers.remove(sUserId);
						// Queues an offline event so listeners learn of the drop.
						notifyOffline(u);
					}
				}
				if (cCount != hmUsers.size()) {
					log.info("Presence table cleanup for Site=" + sSite + ".  Removed " + (cCount - hmUsers.size()) + " user(s).  Leaving " + hmUsers.size() + " user(s).");
				}
			}
		}

		public void log()
		{
		}

		@Override
		public String toString()
		{
			return "PresenceMan.CleanupEvent";
		}
	}

	class OnRegisterEvent extends Q.Event
	{
		String sSite;
		int cCount;

		OnRegisterEvent(String sSite)
		{
			this.sSite = sSite;
		}

		public void dispatch()
		{
			// The loop variable hides the sSite field, so checkSite compares against the field and
			// every site in the table is walked.
			Set<String> ssSites = hmUsersBySite.keySet();
			for (String sSite : ssSites)
			{
				ConcurrentHashMap<String, User> hmUsers = hmUsersBySite.get(sSite);
				
				Set<String> ssUserIDs = hmUsers.keySet();
				for (String sUserId : ssUserIDs)
				{
					User u = hmUsers.get(sUserId);
					// user not available for presence notifications
					if (!u.isConnected() || !checkSite(u))
						continue;

					// send event for this user to all listeners who registered interest
					cCount++;
					// Posts a fresh login event, which re-adds the user to the table and reaches
					// every enabled listener of the login type for that site, not only the newly
					// registered one.
					notifyLogin(u);
				}
			}
		}

		private boolean checkSite(User u)
		{
			// An empty sSite matches users of every site.
			return (sSite.equals("") || sSite.equals(u.getSiteName())); // either all sites or site name matches
		}

		public void log()
		{
			log.info(toString());
		}
		@Override
		public String toString()
		{
			return "[PresenceMan.OnRegisterEvent] " + "[Site=" + sSite + "]" + "[Total Logged Users=" + cCount + "]";
		}
	}

	// remove dead Users
	class Cleanup implements Runnable
	{
		public void run()
		{
			// Only queues the sweep, so table cleanup runs on the server's dispatch path and not
			// on the scheduler thread.
			post(new CleanupEvent());
		}
	}

	// listeners stored per site on the server
	// clientId registers interest in events of certain type within a site
	
	private static class ListenerSet<E extends Listener> extends Vector
	{
		ListenerSet()
		{
		}

		/**
		 * Ignores a null set so getListenerSet can merge a site that has no entry.
		 */
		void addAll(ListenerSet ls)
		{
			if (ls == null)
				return;
			super.addAll(ls);
		}

		void removeByListenerID(int iListener)
		{
			Listener l = findByListenerID(iListener);
			if (l == null)
				return;
			remove(l);
		}

		void removeByClientID(String sClientID)
		{
			// Uses the iterator's remove so several matches can be dropped in one pass without a
			// ConcurrentModificationException.
			Iterator<Listener> iter = this.iterator();
			while (iter.hasNext())
			{
				Listener l = iter.next();
				if (l.sClientID.equals(sClientID))
				{
					iter.remove();
				}
			}
		}

		/**
		 * Returns the first listener with the ID, or null; each ID appears at most once per site
		 * because each registration adds one listener per site.
		 */
		Listener findByListenerID(int iListener)
		{
			for (int i = 0; i < size(); i++)
			{
				Listener l = (Listener) elementAt(i);
				if (l.iListener == iListener)
				{	
					return l;
				}
			}
			return null;
		}

		void setEnableDisableFlagByClientID(String sClientID, boolean bFlag)
		{
			for (int i = 0; i < size(); i++)
			{
				Listener l = (Listener) elementAt(i);
				if (l.sClientID.equals(sClientID))
				{	
					l.bEnabled = bFlag;
				}
			}

		}
		
		/**
		 * Returns a new set holding the matching listeners, which is empty when none match.
		 */
		ListenerSet<Listener> findByClientID(String sClientID)
		{
			ListenerSet<Listener> lMatchingSet = new ListenerSet<Listener>();
			for (int i = 0; i < size(); i++)
			{
				Listener l = (Listener) elementAt(i);
				if (l.sClientID.equals(sClientID))
				{	
					lMatchingSet.add(l);
				}
			}
			return lMatchingSet;
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size(); i++)
			{
				Listener l = (Listener) elementAt(i);
				sb.append(l.toString());
			}
			return sb.toString();
		}
	}

	/**
	 * Holds one client's registration at one site; the session, listener ID and client ID are what
	 * the server stream uses to address deliveries.
	 */
	private static class Listener
	{
		int iSession;
		int iListener;
		/**
		 * Volatile because the flag is changed on request paths and read on the dispatch path, so
		 * the new value is seen across threads.
		 */
		volatile boolean bEnabled;
		String sClientID;

		public Listener(int iSession, int iListener, String sClientID, boolean bEnabled)
		{
			this.iSession = iSession;
			this.iListener = iListener;
			this.sClientID = sClientID;
			this.bEnabled = bEnabled;
		}

		public void enableListener()
		{
			this.bEnabled = true;
		}

		public void disableListener()
		{
			this.bEnabled = false;
		}

		public String toString()
		{
			return "[Session=" + iSession + "][ClientID=" + sClientID + "][ListenerID=" + iListener + "][Enabled=" + bEnabled + "]";
		}
	}

	private static class MessageListener extends Listener
	{
		private MessageListener(int iSession, int iListener, String sClientID, boolean bEnabled)
		{
			super(iSession, iListener, sClientID,

			bEnabled);
		}
	}

	private static class NotificationEventListener extends Listener
	{
		/**
		 * Compared by name with the event's type string at dispatch, and by identity when an
		 * earlier registration of the same type is replaced.
		 */
		NotificationEvent.EventType et = null;
		boolean bEnableIndirectEvents = false;

		private NotificationEventListener(int iSession, int iListener, String sClientID, boolean bEnabled, NotificationEvent.EventType et, boolean bEnableIndirectEvents)
		{
			super(iSession, iListener, sClientID, bEnabled);
			this.et = et;
			this.bEnableIndirectEvents = bEnableIndirectEvents;
		}

		@Override
		public String toString()
		{
			return "[Session=" + iSession + "][ClientID=" + sClientID + "][EventType=" + et.name() + "][ListenerID=" + iListener + "][Enabled=" + bEnabled + "]";
		}
	}
}
