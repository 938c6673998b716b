/*
 * Keeps one user's voice and call messages in memory alongside a second set of those still
 * undelivered. Each added or updated message is pushed out through db, the cluster manager and the
 * application event manager. New messages enter through post, which decides at dispatch whether to
 * hold back non-urgent ones. Status changes go through updateMessage, which keeps msUndelivered
 * equal to the messages with New or Notified set. sendVMessagesSignal recomputes the undelivered
 * count and a one-time alert for the user's badge, and sweeping drops old messages that are not
 * archived.
 */
package server;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMessageMan extends MessageMan
{
  private static final Logger log = LoggerFactory.getLogger(VMessageMan.class);
  
    /**
     * All of the user's messages, including delivered ones and ones marked deleted.
     */
    private VMessageSet  ms;
    /**
     * Subset of ms whose status has New or Notified set; it feeds the counters, and getMessages
     * uses it when Delivered is not asked for.
     */
    private VMessageSet  msUndelivered;
    private ApplicationEventMan aem;
    
    public VMessageMan(User u)
    {
        super(u);
    
        this.ms = new VMessageSet();
        this.msUndelivered = new VMessageSet(); 
        this.aem = u.getServer().getApplicationEventMan(); 
    }
    
    

    /**
     * For a non-empty user name, replaces ms with the stored messages and adds the undelivered
     * ones to msUndelivered; nothing is loaded for an empty name.
     */
    public void load()
    {
        if (!u.getUserName().equals(""))
        {
            ms = db.getVMessages(u.getUserName());

            for (int c = ms.size(), i = 0; i < c; i++)
            {
                if (ms.elementAt(i).hasStatus(VMessage.msUndelivered))
                {
                    msUndelivered.add(ms.elementAt(i));
                }
            }
        }
    }

    /**
     * Appends the full file paths of all messages, deleted ones included.
     */
    public void getFileNames(StringSet ssFileNames)
    {
        for (int i = 0; i < ms.size(); i++)
        {
            ssFileNames.addMulti(ms.elementAt(i).getFileName(s));
        }
    }

    /**
     * Wraps the message in a Post event handed to s.post; the blocking and phone-client checks are
     * made only when the event dispatches.
     */
    public void post(final VMessage m)
    {
        class Post extends Q.Event
        {
            private VMessage m;

            public Post(VMessage m) { this.m = m; }

            public void log() { }

            public void dispatch()
            {
                // Delay non-urgent messages if the user blocks voice messages or is a phone client.
                
                if (!m.isUrgent() && ( u.isBlockVoiceMessages() || u.isPhoneClient() ))
                {
                    // The message is stored and shown on the badge but not passed to q.
                    postDelayed(m);
                }
                else
                {
                    addMessage(m);

                    // Only voice messages go on to q; call messages are just stored.
                    if (m.hasType(VMessage.mtVoice)) 
                    {
                      q.post(m);             
                    }
                }
            }

            public String toString()
            {
                return "VMessage Post Event: " + (m == null ? "Null Message" : m.toString());
            }
        }
        
        s.post(new Post(m));
    }

    public void postDelayed(VMessage m)
    {
        addMessage(m);
        sendVMessagesSignal();
    }

    public void handleDelivery(Message m, int iAvailability)
    {
        handleDelivery((VMessage)m, iAvailability);
    }

    private void handleDelivery(VMessage m, int iAvailability)
    {
        // Code 0 marks the message delivered and code 5 marks it notified; no other code changes
        // the status.
        switch (iAvailability)
        {
            case 0:
                // Clears New, Notified and Delivered, keeps Alerted, Deleted and Archived, then
                // sets Delivered; e.g. New|Alerted (9) becomes (9 & ~7) | 4 = 12, which also drops
                // the message from msUndelivered.
                updateMessage(m, (m.getStatus() & ~VMessage.msAll) | VMessage.msDelivered);
                break;

            case 5:
                handleNotification(m);
                break;

            default:
                break;
        }

        // Refreshes the badge for codes 0, 3, 4, 5 and 10; for code 5 this comes after the refresh
        // already sent by handleNotification.
        switch (iAvailability)
        {
            case 0:
            case 3:
            case 4:
            case 5:
            case 10:
                sendVMessagesSignal();
                break;

            default:
                break;
        }
    }

    /**
     * Works on a copy of the given user's set from the user manager and keeps only messages
     * strictly newer than iTimeStamp; a message with an equal time stamp is left out.
     */
    public VMessageSet getVMessagesByTimeStamp(String sUserName, long iTimeStamp)
    {
        VMessageSet vms = s.getUserMan().getVMessages(sUserName).copy();
        VMessageSet vmsByTimeStamp = new VMessageSet();

        for (int i = 0; i < vms.size(); i++)
        {
            if (vms.elementAt(i).iTimeStamp > iTimeStamp)
            {
                vmsByTimeStamp.addMulti(vms.elementAt(i));
            }
        }

        return vmsByTimeStamp;
    }

    public void handleNotification(VMessage m)
    {
        // E.g. New|Alerted (9) becomes 8 | 2 = 10; the message stays undelivered but is no longer
        // new.
        updateMessage(m, (m.getStatus() & ~VMessage.msAll) | VMessage.msNotified);
        sendVMessagesSignal();
    }

    public void handleArchive(VMessage m)
    {
        // Adds Archived and keeps every other bit, so the undelivered state does not change.
        updateMessage(m, m.getStatus() | VMessage.msArchived);
    }

    public void handleDelete(VMessage m)
    {
        // Replaces the whole status with Deleted, which removes the message from msUndelivered;
        // the message itself stays in ms.
        updateMessage(m, VMessage.msDeleted);
        sendVMessagesSignal();
    }

    public boolean isDeleted(VMessage m)
    {
        // A message not held in ms also counts as deleted.
        return !ms.contains(m) || m.isDeleted();
    }

    public void sendVMessagesSignal()
    {
        boolean bAlert = false;
        int cUndelivered = 0;
        String sSender = "";

        // While the user is not connected, no signal is sent and no message is marked Alerted.
        if (!u.isConnected()) return;

        for (int i = 0; i < msUndelivered.size(); i++)
        {
            VMessage m = msUndelivered.elementAt(i);
            Party p = m.getFromParty(s);

            if (m.hasType(VMessage.mtVoice) && p != null)   // from party may have been deleted.
            {
                cUndelivered++;
                // Alerts only for messages that were neither notified nor alerted before; the
                // Alerted bit written here stops the same message from alerting again, and sSender
                // ends up as the last such sender.
                if ( !m.hasStatus(VMessage.msNotified) && !m.hasStatus(VMessage.msAlerted) )
                {
                    bAlert = true;
                    updateMessage(m, m.getStatus() | VMessage.msAlerted);
                    sSender = p.getFullNameOnBadge(u);
                }
            }
        }

        u.getSignalMan().sendSignal(new BadgeSignal.VMessages(u, cUndelivered, bAlert, sSender));
    }
    
    /**
     * Gives the same count as the badge signal, without marking anything.
     */
    public int getCountUndelivered()
    {
        int cUndelivered = 0;
        
        for (int i = 0; i < msUndelivered.size(); i++)
        {
            VMessage m = msUndelivered.elementAt(i);
    
            if (m.hasType(VMessage.mtVoice) && m.getFromParty(s) != null)
            {
                cUndelivered++;
            }
        }
        return cUndelivered;
    }

    public boolean areNewMessages()
    {
        return (getCountNew() >0 ? true : false);
    }

    /**
     * Counts New messages of any type whose sender still resolves.
     */
    public int getCountNew()
    {
        int c = 0;
        for (int i = 0; i < msUndelivered.size(); i++)
        {
            VMessage m = msUndelivered.elementAt(i);
            if (m.hasStatus(VMessage.msNew) && m.getFromParty(s) != null)
            {
                c++;
            }
        }

        return c;
    }

    public PartySet getFrom(int iTypeMask, int iStatusMask)
    {
        VMessageSet ms = getMessages(null, iTypeMask, iStatusMask);
        PartySet ps = new PartySet();

        for (int i = 0; i < ms.size(); i++)
        {
            Party pFrom = ms.elementAt(i).getFromParty(s);
            if (pFrom != null)
            {
                ps.add(pFrom);
            }
        }

        return ps;
    }

    public VMessageSet getMessages()
    {
        return ms;
    }

    public VMessageSet getMessages(Party pFrom, int iTypeMask, int iStatusMask)
    {
        // When the status mask lacks Delivered, only msUndelivered is searched; for a New or
        // Notified mask this gives the same result as searching ms.
        VMessageSet msIn = (iStatusMask & VMessage.msDelivered) == 0 ? msUndelivered : ms;
        VMessageSet msOut = new VMessageSet();

        for (int i = 0; i < msIn.size(); i++)
        {
            VMessage m = msIn.elementAt(i);

            // With pFrom given, the sender name must equal its name; without it, the sender must
            // still resolve to a party.
            if ((pFrom == null || m.getFrom().equals(pFrom.getName())) &&
                 ((pFrom != null || m.getFromParty(s) != null)) &&
                  m.hasTypeAndStatus(iTypeMask, iStatusMask))
            {
                msOut.add(m);
            }
        }

        return msOut;
    }

    /**
     * Replaces both sets; each message goes through addMessage, so it is also written through db
     * and announced like a new message.
     */
    public void loadMessages(VMessageSet msNew)
    {
        ms = new VMessageSet();
        msUndelivered = new VMessageSet();

        for (int i = 0; i < msNew.size(); i++)
        {
            addMessage(msNew.elementAt(i));
        }
    }

    /**
     * Deletes the files in sDir last modified before iNewest; listFiles gives null when sDir is
     * not a directory or cannot be read, and any exception goes to Debug.fail.
     */
    private static void deleteOldFiles(String sDir, long iNewest)
    {
        try
        {
            File fDir = new File(sDir);

            class Filter implements FileFilter
            {
                public boolean accept(File f)
                {
                    return f.lastModified() < iNewest;
                }
            }
            
            File[] fList = fDir.listFiles(new Filter());
            if (fList != null)
            {
                for (int i = 0; i < fList.length; i++)
                {
                    fList[i].delete();
                }
            }
        }
        catch (Exception e)
        {
            Debug.fail(e);
        }
    }

    public void addMessage(VMessage m)
    {
        // notifyPreUpdate runs before either set changes; the message then joins ms, and
        // msUndelivered when New or Notified is set, before db and the notifications see it.
        notifyPreUpdate();
        ms.add(m);
        
        if (m.hasStatus(VMessage.msUndelivered))
        {
            msUndelivered.add(m);
        }
        aem.notifyChangeCountNewMessages(u);
        
        db.pushTrans();
        db.addVMessage(m);
        db.popTrans();
        
        s.getClusterMan().notifyAddVMessage(u, m);
        u.getServer().getApplicationEventMan().notifyVMessageForUsers(u, m); 
    }

    public VMessage findMessage(long iTimeStamp)
    {
        VMessage m = ms.find(iTimeStamp);
        return m;
    }

    /**
     * Time stamps that match no message are ignored.
     */
    public void updateMessage(long iTimeStamp, int iStatus)
    {
        VMessage m = ms.find(iTimeStamp);

        if (m != null)
        {
            updateMessage(m, iStatus);
        }
    }

    private void updateMessage(VMessage m, int iStatus)
    {
        notifyPreUpdate();
        // Taken before setStatus; the new-count notice fires only when a message that was
        // undelivered is no longer new, e.g. New to Notified.
        boolean bUndelivered = m.hasStatus(VMessage.msUndelivered);
        m.setStatus(iStatus);


        // Re-syncs msUndelivered from the new status, so both joining and leaving the set happen
        // here.
        if (m.hasStatus(VMessage.msUndelivered))
        {
            msUndelivered.add(m);
        }
        else
        {
            msUndelivered.remove(m);
        }
        
        if (bUndelivered && !m.isNew())
        {
            aem.notifyChangeCountNewMessages(u);
        }
        
        db.pushTrans();
        db.updateVMessage(m);
        db.popTrans();

        s.getClusterMan().notifyUpdateVMessage(u, m);
        u.getServer().getApplicationEventMan().notifyVMessageForUsers(u, m); 
    }

    /**
     * Passes the cutoff and msArchived straight to removeVMessages; the in-memory sets are not
     * touched.
     */
    public static void sweep(Server s, long iNewest)
    {
        s.getDB().removeVMessages( iNewest, VMessage.msArchived );
    }

    // Drops non-archived messages older than iNewest and collects the
    // file names of the remaining ones.

    public void sweep(long iNewest, StringSet ssFiles)
    {
        // Walks from the end, so removing element i does not skip the element after it.
        for (int i = ms.size(); i-- > 0;)
        {
            VMessage m = ms.elementAt(i);

            if (m.getTimeStamp() < iNewest && !m.hasStatus(VMessage.msArchived))
            {
                // Sets the status directly rather than through updateMessage, so no db update or
                // cluster notice is made here; only the application event manager is told.
                m.setStatus(VMessage.msDeleted);
                u.getServer().getApplicationEventMan().notifyVMessageForUsers(u, m);
                ms.remove(m);
                msUndelivered.remove(m);
            }
            else
            {
                // Bare file names without the directory, unlike getFileName.
                ssFiles.addMulti(m.getPromptName() + ".wav");
            }
        }
    }
}
