package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds the signal classes for control panel and console streams. Each pairs a static read with a
 * write that emits the same fields in the same order after the header written by super.write.
 */
public abstract class ControlStream extends TCPSignalStream
{
    /**
     * Base for signals handled by ControlPanelStream. iCode both indexes saNames and selects the
     * reader in read.
     */
    protected static class ControlPanelSignal extends ClientSignal
    {
        protected static final int siServerLogLineSignal = 0;
        /**
         * Sized by the highest code plus one. A new control panel code needs its name set below
         * and this bound raised to that code, or getName fails its assertion or returns null.
         */
        private static final String saNames[] = new String[siServerLogLineSignal + 1];
        static
        {
            saNames[siServerLogLineSignal] = "ServerLogLineSignal";
        }


        protected ControlPanelSignal(int iCode, int iSession)
        {
            // Every control panel signal passes 4 as the first argument; console signals pass only
            // a code and the session.
            super(4, iCode, iSession);
        }

        public String getName()
        {
            // iCode must name a filled slot of saNames.
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }

        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession)
            throws IOException
        {
            // The code selects the payload reader; only codes listed here can be read.
            switch (iCode) {
            case siServerLogLineSignal:
                return ServerLogLineSignal.read(s, iSession);
            default:
                // Unknown codes are rejected as malformed rather than skipped.
                throw new SignalStream.MalformedSignalException("Control panel signal code '" + iCode + "' invalid.");
            }
        }

        public void dispatch(ControlPanelStream cs)
        {
            // Each subclass must override this to route itself to its handler; one that does not
            // throws IllegalStateException when dispatched.
            throw new IllegalStateException();
        }
    }


    /**
     * Carries one log line as a single UTF string.
     */
    public static class ServerLogLineSignal extends ControlPanelSignal
    {
        private String sLogLine;

        public ServerLogLineSignal(int iSession, String sLogLine) {
            super(ControlPanelSignal.siServerLogLineSignal, iSession);
            this.sLogLine = sLogLine;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            String sLogLine = s.readUTF();
            return new ServerLogLineSignal(iSession, sLogLine);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            // super.write must come first so the header precedes the payload, matching the order
            // read expects.
            super.write(s);
            s.writeUTF(sLogLine);
        }

        public void dispatch(ControlPanelStream cs)
        {
            cs.handleServerLogLine(sLogLine);
        }
    }

    /**
     * Sets table of device manager groups to which the user
     * is allowed to administer
     */
    public static class SetGroupsWithDeviceManager extends ConsoleSignal
    {
        public SetGroupsWithDeviceManager(int iSession, StringSet ssGroups)
        {
            // 34 is this signal's code. The console signals here each pass a different code, and
            // the codes do not follow file order.
            super(34, iSession);
            this.ssGroups = ssGroups;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            StringSet ssGroups = StringSet.read(s);
            return new SetGroupsWithDeviceManager(iSession, ssGroups);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            // write calls ssGroups.write, so a null set given to the constructor fails only when
            // the signal is written, with NullPointerException.
            ssGroups.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetGroupsWithDeviceManager(ssGroups);
        }

        private StringSet ssGroups;
    }


    public static class SetMembers extends ConsoleSignal
    {
        public SetMembers(int iSession, StringSet ssMembers)
        {
            super(24, iSession);
            this.ssMembers = ssMembers;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            StringSet ssMembers = StringSet.read(s);
            return new SetMembers(iSession, ssMembers);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            // A null member set fails here, not at construction.
            ssMembers.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetMembers(ssMembers);
        }

        private StringSet ssMembers;
    }

    public static class SetWarnings extends ConsoleSignal
    {
        public SetWarnings(int iSession, WarningSet ws)
        {
            super(25, iSession);
            this.ws = ws;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            WarningSet ws = WarningSet.read(s);
            return new SetWarnings(iSession, ws);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            // A null warning set fails here, not at construction.
            ws.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetWarnings(ws);
        }

        private WarningSet ws;
    }

    public static class SetCountNames extends ConsoleSignal
    {
        public SetCountNames(int iSession, int cNames)
        {
            super(26, iSession);
            this.cNames = cNames;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            // The count is read as a raw int with no range check; a negative value reaches
            // handleSetCountNames unchanged.
            int cNames = s.readInt();
            return new SetCountNames(iSession, cNames);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(cNames);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetCountNames(cNames);
        }

        private int cNames;
    }

    public static class SetReportLogFileInfo extends ConsoleSignal
    {
        public SetReportLogFileInfo(int iSession, FileInfoSet fisReportLogs)
        {
            super(27, iSession);
            this.fisReportLogs = fisReportLogs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            FileInfoSet fisReportLogs = FileInfoSet.read(s);
            return new SetReportLogFileInfo(iSession, fisReportLogs);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            // A null file info set fails here, not at construction.
            fisReportLogs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetReportLogFileInfo(fisReportLogs);
        }

        private FileInfoSet fisReportLogs;
    }

    public static class SetPBXSite extends ConsoleSignal
    {
        public SetPBXSite(int iSession, String sPBXSite)
        {
            super(28, iSession);
            this.sPBXSite = sPBXSite;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            String sPBXSite = s.readUTF();
            return new SetPBXSite(iSession, sPBXSite);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sPBXSite);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetPBXSite(sPBXSite);
        }

        private String sPBXSite;
    }

    public static class SetFileChunk extends ConsoleSignal
    {
        /**
         * The constructor neither compares nBytes with by.length nor checks by for null; a null
         * array fails in write with NullPointerException.
         */
        public SetFileChunk(int iSession, int nBytes, byte by[])
        {
            super(29, iSession);
            this.nBytes = nBytes;
            this.by = by;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            // nBytes and the chunk length are separate values on the wire; nothing here ties
            // nBytes to the size of the chunk that follows.
            int nBytes = s.readInt();
            int c = s.readInt();
            // A negative length is rejected here as malformed; otherwise new byte[] in readBytes
            // would throw NegativeArraySizeException instead.
            if (c < 0)
                throw new SignalStream.MalformedSignalException("File chunk length '" + c + "' invalid.");
            byte by[] = readBytes(s, c);
            return new SetFileChunk(iSession, nBytes, by);
        }

        /**
         * Reads exactly c bytes through a buffer of at most 8192 bytes, so a large declared length
         * does not allocate its full array before the data arrives; the result grows only as bytes
         * are read. For c = 20000 the loop reads 8192, 8192 and then 3616 bytes.
         */
        private static byte[] readBytes(ProtocolDataInputStream s, int c)
            throws IOException
        {
            // When c is 0 the buffer is empty, the loop is skipped and an empty array is returned.
            byte buf[] = new byte[Math.min(c, 8192)];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
            int cLeft = c;
            while (cLeft > 0) {
                int n = Math.min(cLeft, buf.length);
                // Each pass fills n bytes before copying them, so the output never picks up bytes
                // left over in the buffer from an earlier pass.
                s.readFully(buf, 0, n);
                bos.write(buf, 0, n);
                cLeft -= n;
            }
            return bos.toByteArray();
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(nBytes);
            // The length is taken from the array, not from nBytes, so read always gets a count
            // that matches the bytes that follow.
            s.writeInt(by.length);
            s.write(by, 0, by.length);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetFileChunk(nBytes, by);
        }

        private int nBytes;
        private byte by[];
    }

    /**
     * Set console visible information about names
     */
    public static class SetNameInfo extends ConsoleSignal
    {
        public SetNameInfo(int iSession, NameInfoSet nis)
        {
            super(2, iSession);
            this.nis = nis;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            NameInfoSet nis = NameInfoSet.read(s);
            return new SetNameInfo(iSession, nis);
        }

        public void write(ProtocolDataOutputStream vdos)
            throws IOException
        {
            super.write(vdos);
            // A null name info set fails here, not at construction.
            nis.write(vdos);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetNameInfo(nis);
        }

        private NameInfoSet nis;
    }

    public static class SetBadgeStatus extends ConsoleSignal
    {
        public SetBadgeStatus(int iSession, BadgeStatus bs)
        {
            super(33, iSession);
            this.bs = bs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            BadgeStatus bs = BadgeStatus.read(s);
            return new SetBadgeStatus(iSession, bs);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            bs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetBadgeStatus(bs);
        }

        private BadgeStatus bs;
    }

    /**
     * Sets user name with IP and port parsed by user.
     */
    public static class SetUserWithIPAddr extends ConsoleSignal
    {
        public SetUserWithIPAddr(int iSession, String sUserWithIPAddr)
        {
            super(36, iSession);
            this.sUserWithIPAddr = sUserWithIPAddr;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            String sUserWithIPAddr = s.readUTF();
            return new SetUserWithIPAddr(iSession, sUserWithIPAddr);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sUserWithIPAddr);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetUserWithIPAddr(sUserWithIPAddr);
        }

        private String sUserWithIPAddr;
    }

   /**
    * Sets a specific listener, set by user.
    */
   public static class SetListener extends ConsoleSignal
   {
       public SetListener(int iSession, int iListener)
       {
           super(37, iSession);
           this.iListener = iListener;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           // The listener number is passed through without checking it against any known listener.
           int iListener = s.readInt();
           return new SetListener(iSession, iListener);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetListener(iListener);
       }

       private int iListener;
   }

   /**
    * Sets the set of text messages.
    */
   public static class SetTextMessages extends ConsoleSignal
   {
       public SetTextMessages(int iSession, TextMessageSet tms)
       {
           super(38, iSession);
           this.tms = tms;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           TextMessageSet tms = TextMessageSet.read(s);
           return new SetTextMessages(iSession, tms);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           tms.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetTextMessages(tms);
       }

       private TextMessageSet tms;
   }

   /**
    * Sets the set of text message responses.
    */
   public static class SetTextMessageResponses extends ConsoleSignal
   {
       public SetTextMessageResponses(int iSession, StringSet ssResponses)
       {
           super(39, iSession);
           this.ssResponses = ssResponses;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           StringSet ssResponses = StringSet.read(s);
           return new SetTextMessageResponses(iSession, ssResponses);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           ssResponses.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetTextMessageResponses(ssResponses);
       }

       private StringSet ssResponses;
   }

   /**
    * A client has connected to the server with a user logged in.
    */
   public static class NotifyConnectedAndLoggedIn extends ConsoleSignal
   {
       /**
        * Parameter order matches wire order: listener, address, user name.
        */
       public NotifyConnectedAndLoggedIn(int iSession, int iListener, String sIPAddr,String sUserName)
       {
           super(40, iSession);
           this.iListener = iListener;
           this.sIPAddr = sIPAddr;
           this.sUserName = sUserName;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           String sIPAddr = s.readUTF();
           String sUserName = s.readUTF();
           return new NotifyConnectedAndLoggedIn(iSession, iListener, sIPAddr, sUserName);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
           s.writeUTF(sIPAddr);
           s.writeUTF(sUserName);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyConnectedAndLoggedIn(iListener, sIPAddr, sUserName);
       }
       private int iListener;
       private String sIPAddr;
       private String sUserName;
   }

   /**
    * A client has connected to the server with the user logged out.
    */
   public static class NotifyConnectedAndLoggedOut extends ConsoleSignal
   {
       /**
        * Same fields and wire order as NotifyConnectedAndLoggedIn; only the code differs.
        */
       public NotifyConnectedAndLoggedOut(int iSession, int iListener, String sIPAddr,String sUserName)
       {
           super(41, iSession);
           this.iListener = iListener;
           this.sIPAddr = sIPAddr;
           this.sUserName = sUserName;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           String sIPAddr = s.readUTF();
           String sUserName = s.readUTF();
           return new NotifyConnectedAndLoggedOut(iSession, iListener, sIPAddr, sUserName);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
           s.writeUTF(sIPAddr);
           s.writeUTF(sUserName);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyConnectedAndLoggedOut(iListener, sIPAddr, sUserName);
       }
       private int iListener;
       private String sIPAddr;
       private String sUserName;
   }

   /**
    * A client connection has been dropped.
    */
   public static class NotifyDisconnected extends ConsoleSignal
   {
       /**
        * Carries no user name, unlike the two connect notifications.
        */
       public NotifyDisconnected(int iSession, int iListener, String sIPAddr)
       {
           super(42, iSession);
           this.iListener = iListener;
           this.sIPAddr = sIPAddr;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           String sIPAddr = s.readUTF();
           return new NotifyDisconnected(iSession, iListener, sIPAddr);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
           s.writeUTF(sIPAddr);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyDisconnected(iListener, sIPAddr);
       }
       private int iListener;
       private String sIPAddr;
   }

   /**
    * Notify a user has logged in or out
    */
   public static class NotifyLogin extends ConsoleSignal
   {
       /**
        * The constructor takes iListener before sClientID, but the wire order is sClientID, then
        * iListener. read and write must keep the wire order while callers follow the parameter
        * order.
        */
       public NotifyLogin(int iSession, int iListener, String sClientID, String sUserName, boolean bLogin)
       {
           super(43, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.bLogin = bLogin;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           // Fields are read in the same order write emits them; changing one side alone shifts
           // every later field.
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           String sUserName = s.readUTF();
           // bLogin distinguishes login from logout; both use this one signal code.
           boolean bLogin = s.readBoolean();
           return new NotifyLogin(iSession, iListener, sClientID, sUserName, bLogin);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeBoolean(bLogin);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyLogin(sClientID, iListener, sUserName, bLogin);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private boolean bLogin;
   }

   /**
    * Notify that a user has sent an incoming text message.
    */
   public static class NotifyIncomingTextMessage extends ConsoleSignal
   {
       /**
        * As in NotifyLogin, iListener precedes sClientID here but follows it on the wire.
        */
       public NotifyIncomingTextMessage(int iSession, int iListener, String sClientID, String sUserName, TextMessage tm)
       {
           super(44, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.tm = tm;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           String sUserName = s.readUTF();
           TextMessage tm = TextMessage.read(s);
           return new NotifyIncomingTextMessage(iSession, iListener, sClientID, sUserName, tm);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           // The text message is written last, after the fixed fields, and read back in that
           // position.
           tm.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyIncomingTextMessage(sClientID, iListener, sUserName, tm);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private TextMessage tm;
   }

   /**
    * Notify a user's text message has been deleted.
    */
   public static class NotifyDeleteTextMessage extends ConsoleSignal
   {
       /**
        * Parameter order differs from wire order: sClientID is written before iListener.
        */
       public NotifyDeleteTextMessage(int iSession, int iListener, String sClientID, String sUserName, int iSeqNo)
       {
           super(45, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.iSeqNo = iSeqNo;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           String sUserName = s.readUTF();
           // iSeqNo is passed through unchanged; nothing here checks that it names an existing
           // message.
           int iSeqNo = s.readInt();
           return new NotifyDeleteTextMessage(iSession, iListener, sClientID, sUserName, iSeqNo);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeInt(iSeqNo);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyDeleteTextMessage(sClientID, iListener, sUserName, iSeqNo);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private int iSeqNo;
   }

   /**
    * Notify a user's text message status has changed
    */
   public static class NotifyChangeTextMessageStatus extends ConsoleSignal
   {
       /**
        * Parameter order differs from wire order: sClientID is written before iListener.
        */
       public NotifyChangeTextMessageStatus(int iSession, int iListener, String sClientID, String sUserName, int iSeqNo, int iStatus)
       {
           super(46, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.iSeqNo = iSeqNo;
           this.iStatus = iStatus;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int    iListener = s.readInt();
           String sUserName = s.readUTF();
           int    iSeqNo    = s.readInt();
           // iStatus is a raw int and is not validated before dispatch.
           int    iStatus   = s.readInt();
           return new NotifyChangeTextMessageStatus(iSession, iListener, sClientID, sUserName, iSeqNo, iStatus);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeInt(iSeqNo);
           s.writeInt(iStatus);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyChangeTextMessageStatus(sClientID, iListener, sUserName, iSeqNo, iStatus);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private int iSeqNo;
       private int iStatus;
   }

   /**
    * Notify a user's counts of new messages have changed
    */
   public static class NotifyChangeCountNewMessages extends ConsoleSignal
   {
       /**
        * Parameter order differs from wire order: sClientID is written before iListener.
        */
       public NotifyChangeCountNewMessages(int iSession, int iListener, String sClientID, String sUserName, int cTMessages, int cVMessages)
       {
           super(47, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.cTMessages = cTMessages;
           this.cVMessages = cVMessages;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID  = s.readUTF();
           int    iListener  = s.readInt();
           String sUserName  = s.readUTF();
           // Both counts are raw ints with no range check; negative values pass through.
           int    cTMessages = s.readInt();
           int    cVMessages = s.readInt();
           return new NotifyChangeCountNewMessages(iSession, iListener, sClientID, sUserName, cTMessages, cVMessages);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeInt(cTMessages);
           s.writeInt(cVMessages);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyChangeCountNewMessages(sClientID, iListener, sUserName, cTMessages, cVMessages);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private int cTMessages;
       private int cVMessages;
   }

   /**
    * Status result: have result SRT.
    */
   public static class NotifySRTResult extends ConsoleSignal
   {
       public NotifySRTResult(int iSession, SRTResult r)
       {
           super(48, iSession);
           this.r = r;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           // The result object reads and writes its own fields; this signal adds nothing beyond
           // the header.
           SRTResult r = SRTResult.read(s);
           return new NotifySRTResult(iSession, r);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           r.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifySRTResult(r);
       }
       private SRTResult r;
   }

   /**
    * Notify a notification event for a client.
    */
   public static class NotifyEvent extends ConsoleSignal
   {
       /**
        * Here sClientID comes first in both the parameters and the wire order.
        */
       public NotifyEvent(int iSession, String sClientID, int iListener, NotificationEvent ne)
       {
           // Code 65 stands apart from the 24 to 50 range used by the other console signals here.
           super(65, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.ne = ne;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           // Unlike the other payloads, NotificationEvent is read with the session as well as the
           // stream.
           NotificationEvent ne = NotificationEvent.read(s, iSession);
           return new NotifyEvent(iSession, sClientID, iListener, ne);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           ne.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyEvents(sClientID, iListener, ne);
       }
       private String sClientID;
       private int iListener;
       private NotificationEvent ne;
   }

   /**
    * Status result: aggregated call statistics.
    */
   public static class SetCallCounts extends ConsoleSignal
   {
       public SetCallCounts(int iSession, CallCountSet ccs)
       {
           super(49, iSession);
           this.ccs = ccs;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           // The call count set reads and writes its own fields; this signal adds nothing beyond
           // the header.
           CallCountSet ccs = CallCountSet.read(s);
           return new SetCallCounts(iSession, ccs);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           ccs.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetCallCounts(ccs);
       }
       private CallCountSet ccs;
   }

   /**
    * Set of alert results.
    */
   public static class SetAlertResultSet extends ConsoleSignal
   {
       public SetAlertResultSet(int iSession, AlertResult.Set ars)
       {
           super(50, iSession);
           this.ars = ars;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           // The alert result set reads and writes its own fields; this signal adds nothing beyond
           // the header.
           AlertResult.Set ars = AlertResult.Set.read(s);
           return new SetAlertResultSet(iSession, ars);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           ars.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetAlertResultSet(ars);
       }
       private AlertResult.Set ars;
   }


}
