package server;

import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Manages application event listeners.  

public class ApplicationEventMan 
{
    private static final Logger log = LoggerFactory.getLogger(ApplicationEventMan.class);
    private Server s;
    private Hashtable<String, ListenerSet> htMessage; // user name -> ListenerSet
    private Hashtable<String, ListenerSet> htIP; // IP address -> ListenerSet
    /**
     * Used as the next listener ID. It is never decremented, so IDs stay unique across both tables
     * even after unregistering.
     */
    private int cListeners; // total # of registered listeners
    
    public ApplicationEventMan(Server s)
    {
        this.s = s;	
        this.htIP = new Hashtable<>();
        this.htMessage = new Hashtable<>();
    }
    
    // Register IP listener.  Listens for connection and login status of the IP address.
    public int registerIPListener(final int iSession, final String sIPAddr)
    {
        // An invalid address registers nothing and returns -1.
        if (!NetworkMan.isValidIPAddr(sIPAddr)) // check IP address
            return -1;
        
        // Registered first, so the status event below can carry the new ID.
        int iListener = registerListener(htIP, sIPAddr, iSession);
        
        // Get current status on the IP address
        class LoggedInEvent extends Q.Event
        {
            private int iListener;
            
            public LoggedInEvent(int iListener)
            {
                this.iListener = iListener;
            }
            
            public void dispatch()
            {
                // Null means no connection from the address. An empty name means connected but
                // logged out. Anything else is the logged-in user.
                String sUserName = s.getUserMan().getUserWithIPAddr(sIPAddr);
                if (sUserName == null)	
                    s.getServerStream().notifyDisconnected(iSession, iListener, sIPAddr);
                else if (sUserName.equals("")) 
                    s.getServerStream().notifyConnectedAndLoggedOut(iSession, iListener, sIPAddr, "");
                else {	
                    // Presence subscribers get a login notice every time an IP listener registers
                    // for a logged-in address.
                    s.getPresenceMan().notifyLogin(s.getUserMan().getUser(sUserName));	
                    s.getServerStream().notifyConnectedAndLoggedIn(iSession, iListener, sIPAddr, 
                                                           	sUserName);
                }
            }
        }
        // The status arrives after the caller already has the listener ID.
        s.post(new LoggedInEvent(iListener)); // do asynchronously

        return iListener;
    }
    
    // Unregister an IP listener.
    public void unregisterIPListener(int iListener, String sIPAddr)
    {    	
        unregisterListener(htIP, sIPAddr, iListener);
    }
    
    // Notify listeners of a successful login.
    public void notifyConnectedAndLoggedIn(String sIPAddr, User u)
    {
        // Notify presence subscribers.
        s.getPresenceMan().notifyLogin(u);
        
        // Notify per-IP listeners
        ListenerSet ls = getListenerSet(htIP, sIPAddr);
        if (ls == null) return;
        for (int i = 0; i < ls.size(); ++i) {
            Listener l = ls.elementAt(i);
            s.getServerStream().notifyConnectedAndLoggedIn(l.iSession, l.iListener, sIPAddr, 
                                                   u.getName());
        }
    }
    
    // Notify listeners of a logout.
    public void notifyConnectedAndLoggedOut(String sIPAddr, User u)
    {
        // Notify presence subscribers.
        s.getPresenceMan().notifyLogout(u);
        
        // Notify per-IP listeners
        ListenerSet ls = getListenerSet(htIP, sIPAddr);
        if (ls == null) return;
        for (int i = 0; i < ls.size(); i++) {
            Listener l = ls.elementAt(i);
            s.getServerStream().notifyConnectedAndLoggedOut(l.iSession, l.iListener, sIPAddr, u.getName());
        }
    }
    
    // Notify of a change to the DND setting.
    public void notifyDNDUpdate(User u, boolean bDND)
    {
        s.getPresenceMan().notifyDNDUpdate(u, bDND);
    }

    public void notifyLocalSiteUpdate(User u)
    {
        s.getPresenceMan().notifyLocalSiteUpdate(u);
    }
   
    // Notify listeners of the user's recent call info
    public void notifyRecentCallInfoForUsers(User u, RecentCall r)
    {
        s.getPresenceMan().notifyRecentCallInfoForUsers(u, r);
    }
   
    // Notify listeners of the user's recent voice message
    public void notifyVMessageForUsers(User u, VMessage v)
    {
        s.getPresenceMan().notifyRecentVMInfoForUsers(u, v);
    }
    
    // Register message listener.  Listens for inbox updates and login.
    public int registerMessageListener(int iSession, String sUserName)
    {
        // register listener
        int iListener = registerListener(htMessage, sUserName, iSession);
        
        // notify listener of # of old/new messages - async
        s.post(new NotifyCountMessagesEvent(sUserName));
        
        return iListener;
    }
    
    // Notify listeners of # of old/new messages. 
    private class NotifyCountMessagesEvent extends Q.Event
    {
        private String sUserName;
        
        public NotifyCountMessagesEvent(String sUserName)
        {
            this.sUserName = sUserName;
        }
        
        public void dispatch()
        {
            // trigger notification of listener
            User u = s.getUserMan().getUser(sUserName);
            // For an unknown user no count is sent, but the listener is still registered.
            if (u != null)
                notifyChangeCountNewMessages(u);
        }
    }
    
    // Unregister a message listener.
    public void unregisterMessageListener(int iListener, String sUserName)
    {
        unregisterListener(htMessage, sUserName, iListener);
    }
    
    // Notify listeners of login/logout.
    public void notifyLogin(User u, boolean bLogin)
    {
        // notify per-IP listeners
        if (u.isConnected() && bLogin) 
            notifyConnectedAndLoggedIn(u.getDottedDeviceIPAddr(), u);
        else 
            notifyConnectedAndLoggedOut(u.getDottedDeviceIPAddr(), u);
        
        // notify per-user message listeners
        ListenerSet ls = getListenerSet(htMessage, u.getName());
        if (ls == null) return;
        for (int i = 0; i < ls.size(); ++i) {
            Listener l = ls.elementAt(i);
            // Message listeners get bLogin as passed, even when IP listeners were told of a
            // logout.
            s.getServerStream().notifyLogin(l.iSession, l.iListener, "", u.getName(), bLogin);
        }
    }
    
    // Notify listeners of an incoming text message.
    public void notifyIncomingTextMessage(User u, TMessage m)
    {
        // convert to a TextMessage
        TextMessage tm = m.toTextMessage(u);
        
        // notify presence subscribers
        // use config boolean to determine whether e-Mail is routed to VMP
        if (!m.isEMail() || s.getConfig().isRouteEMailToVMP())
            s.getPresenceMan().notifyIncomingTextMessage(u, tm, m.getClientID());
        
        // notify listeners
        ListenerSet ls = getListenerSet(htMessage, u.getName());
        if (ls == null) return;
        for (int i = 0; i < ls.size(); ++i) {
            Listener l = ls.elementAt(i);
            s.getServerStream().notifyIncomingTextMessage(l.iSession, l.iListener, "", u.getName(),
                                                  tm);
        }
    }
    
    // Notify listeners that a text message was deleted.
    public void notifyDeleteTextMessage(User u, int iSeqNo)
    {
        ListenerSet ls = getListenerSet(htMessage, u.getName());
        if (ls == null) return;
        for (int i = 0; i < ls.size(); ++i) {
            Listener l = ls.elementAt(i);
            s.getServerStream().notifyDeleteTextMessage(l.iSession, l.iListener, "", u.getName(), 
                                                iSeqNo);
        }
    }
    
    // Notify listeners that status of a text message changed.
    public void notifyChangeTextMessageStatus(User u, int iSeqNo, int iStatus)
    {
        ListenerSet ls = getListenerSet(htMessage, u.getName());
        if (ls == null) return;
        for (int i = 0; i < ls.size(); ++i) {
            Listener l = ls.elementAt(i);
            s.getServerStream().notifyChangeTextMessageStatus(l.iSession, l.iListener, "", u.getName(),
                                                      iSeqNo, iStatus);
        }
    }

    // Notify listeners of a change in # of new messages.
    public void notifyChangeCountNewMessages(User u)
    {
        ListenerSet ls = getListenerSet(htMessage, u.getName());
        if (ls == null) return;
        for (int i = 0; i < ls.size(); ++i) {
            Listener l = ls.elementAt(i);
            s.getServerStream().notifyChangeCountNewMessages(l.iSession, l.iListener, "", u.getName(),
                                                             u.getTMessageMan().getCountNew(),
                                                             u.getVMessageMan().getCountUndelivered());
        }
    }
    
    // Register a listener.
    private int registerListener(Hashtable ht, String sKey, int iSession)
    {
        // IDs are shared between the IP and message tables.
        int iListener = cListeners++; // produce a unique listener ID
        addToHash(ht, sKey, iSession, iListener);
        return iListener;
    }
    
    // Add session to hashtable.
    private void addToHash(Hashtable ht, String sKey, int iSession, int iListener)
    {
        // add session to listener set
        ListenerSet ls = getListenerSet(ht, sKey);
        if (ls == null) {
            ls = new ListenerSet();
            ht.put(sKey, ls);
        }
        // Duplicates are not checked: one session registering twice gets two listeners with
        // different IDs.
        ls.addMulti(new Listener(iSession, iListener));
    }
    
    // Unregister a listener.
    private void unregisterListener(Hashtable ht, String sKey, int iListener)
    {    	
        removeFromHash(ht, sKey, iListener);
    }
    
    // Remove session from hashtable.
    private void removeFromHash(Hashtable ht, String sKey, int iListener)
    {
        // remove session from listener set
        ListenerSet ls = getListenerSet(ht, sKey);
        if (ls == null) return;
        // An unknown listener ID is ignored.
        int i = ls.find(iListener);
        if (i != -1) ls.remove(i);
        // Empty sets are dropped, so a key with no listeners has no entry, and the notify methods
        // return early on null.
        if (ls.isEmpty()) ht.remove(sKey);
    }
    
    // Return listener set.  
    private ListenerSet getListenerSet(Hashtable<String, ListenerSet> ht, String sKey)
    {
        return ht.get(sKey);  
    }
    
    private static class Listener
    {
        public int iSession, iListener;
        
        public Listener(int iSession, int iListener)
        {
            this.iSession = iSession; this.iListener = iListener;
        }
    }
    
    /**
     * Listeners for one key, in registration order; notifications go out in that order.
     */
    private class ListenerSet
    {
        private Vector vListener;
        
        public ListenerSet()
        {
            vListener = new Vector();
        }
        
        // Find index of listener in vector.
        public int find(int iListener)
        {
            for (int i = 0; i < size(); ++i) {
                Listener l = elementAt(i);
                if (l.iListener == iListener) 
                    return i;
            }
            return -1;
        }
        
        public void addMulti(Listener l)
        { 
            vListener.addElement(l);	
        }
        
        public void remove(int i)
        {
            vListener.removeElementAt(i);
        }
        
        public Listener elementAt(int i)
        {
            // Callers must stay within 0..size()-1.
            Debug.assertx(0 <= i && i < size());
            return (Listener)vListener.elementAt(i);
        }
        
        public int size()
        {
            return vListener.size();
        }
        
        public boolean isEmpty()
        {
            return size() == 0;
        }
    }
}
