package server;

import com.syvario.common.stream.Protocol;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public abstract class ControlStream extends TCPSignalStream
{
    private static final Logger log = LoggerFactory.getLogger(ControlStream.class);

    /**
     * Peers that pass peerCompatibility(V7) exchange the file chunk compression flag. Others do
     * not.
     */
    public final static Protocol V7 = new Protocol(5, 2, 1, 0, 7);

    public static class NotifyAlertAck extends ConsoleSignal
    {
        private String sClientID;
        private int iMessageID;
        private String sUserName;
        private int iAckCode;

        public NotifyAlertAck(int iSession, String sClientID, int iMessageID, String sUserName, int iAckCode)
        {
            super(51, iSession);

            this.sClientID = sClientID;
            this.iMessageID = iMessageID;
            this.sUserName = sUserName;
            this.iAckCode = iAckCode;
        }

        /**
         * The fields are read in exactly the order write() sends them after super.write. Changing
         * either side alone shifts every later field.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientID = s.readUTF();
            int iMessageID = s.readInt();
            String sUserName = s.readUTF();
            int iAckCode = s.readInt();

            return new NotifyAlertAck(iSession, sClientID, iMessageID, sUserName, iAckCode);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeInt(iMessageID);
            s.writeUTF(sUserName);
            s.writeInt(iAckCode);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleNotifyAlertAck(sClientID, iMessageID, sUserName, iAckCode);
        }  // dispatch
    }

    public static class NotifyAlertResponse extends ConsoleSignal
    {
        private String sClientID;
        private int iMessageID;
        private String sUserName;
        private String sResponse;

        public NotifyAlertResponse(int iSession, String sClientID, int iMessageID, String sUserName, String sResponse)
        {
            super(52, iSession);

            this.sClientID = sClientID;
            this.iMessageID = iMessageID;
            this.sUserName = sUserName;
            this.sResponse = sResponse;
        }

        /**
         * This has the same layout as NotifyAlertAck except that the last field is a UTF string,
         * not an int. Reading one signal's bytes as the other would misparse the tail.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientID = s.readUTF();
            int iMessageID = s.readInt();
            String sUserName = s.readUTF();
            String sResponse = s.readUTF();

            return new NotifyAlertResponse(iSession, sClientID, iMessageID, sUserName, sResponse);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeInt(iMessageID);
            s.writeUTF(sUserName);
            s.writeUTF(sResponse);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleNotifyAlertResponse(sClientID, iMessageID, sUserName, sResponse);
        }  // dispatch
    }

    public static class SendPage extends ConsoleSignal
    {
        private int iTrackingID;
        private String sFrom;
        private StringSet ssTo;
        private String sHeader;
        private String sText;
        private boolean bHasCallbackNo;

        public SendPage(int iSession, int iTrackingID, String sFrom, StringSet ssTo, String sHeader, String sText, boolean bHasCallbackNo)
        {
            super(53, iSession);

            this.iTrackingID = iTrackingID;
            this.sFrom = sFrom;
            this.ssTo = ssTo;
            this.sHeader = sHeader;
            this.sText = sText;
            this.bHasCallbackNo = bHasCallbackNo;
        }

        /**
         * The recipient set sits between sFrom and sHeader on the wire, so StringSet.read must
         * consume exactly what StringSet.write produced.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int iTrackingID = s.readInt();
            String sFrom = s.readUTF();
            StringSet ssTo = StringSet.read(s);
            String sHeader = s.readUTF();
            String sText = s.readUTF();
            boolean bHasCallbackNo = s.readBoolean();

            return new SendPage(iSession, iTrackingID, sFrom, ssTo, sHeader, sText, bHasCallbackNo);
        }

        /**
         * This mirrors read(): tracking ID, sender, recipients, header, text, then the callback
         * flag last.
         */
        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeInt(iTrackingID);
            s.writeUTF(sFrom);
            ssTo.write(s);
            s.writeUTF(sHeader);
            s.writeUTF(sText);
            s.writeBoolean(bHasCallbackNo);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSendPage(iTrackingID, sFrom, ssTo, sHeader, sText, bHasCallbackNo);
        }  // dispatch
    }

    public static class CheckPageable extends ConsoleSignal
    {
        private int iTrackingID;
        private String sName;

        public CheckPageable(int iSession, int iTrackingID, String sName)
        {
            super(54, iSession);

            this.iTrackingID = iTrackingID;
            this.sName = sName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int iTrackingID = s.readInt();
            String sName = s.readUTF();

            return new CheckPageable(iSession, iTrackingID, sName);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeInt(iTrackingID);
            s.writeUTF(sName);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleCheckPageable(iTrackingID, sName);
        }  // dispatch
    }

    public static class SetStartTime extends ConsoleSignal
    {
        private long iStartTime;

        /**
         * The value is a long on the wire (8 bytes) despite the i prefix, and read uses readLong
         * to match.
         */
        public SetStartTime(int iSession, long iStartTime)
        {
            super(59, iSession);

            this.iStartTime = iStartTime;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            long iStartTime = s.readLong();

            return new SetStartTime(iSession, iStartTime);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeLong(iStartTime);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetStartTime(iStartTime);
        }  // dispatch
    }

    public static class SetClientConfigKey extends ConsoleSignal
    {
        private String sClientConfigKey;

        public SetClientConfigKey(int iSession, String sClientConfigKey)
        {
            super(60, iSession);

            this.sClientConfigKey = sClientConfigKey;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientConfigKey = s.readUTF();

            return new SetClientConfigKey(iSession, sClientConfigKey);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sClientConfigKey);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetClientConfigKey(sClientConfigKey);
        }  // dispatch
    }

    public static class SetClientConfigUser extends ConsoleSignal
    {
        private String sClientConfigUser;

        public SetClientConfigUser(int iSession, String sClientConfigUser)
        {
            super(61, iSession);

            this.sClientConfigUser = sClientConfigUser;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientConfigUser = s.readUTF();

            return new SetClientConfigUser(iSession, sClientConfigUser);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sClientConfigUser);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetClientConfigUser(sClientConfigUser);
        }  // dispatch
    }

    public static class SetVCGIPAddrs extends ConsoleSignal
    {
        private StringSet ssVCGIPAddrs;

        public SetVCGIPAddrs(int iSession, StringSet ssVCGIPAddrs)
        {
            super(62, iSession);

            this.ssVCGIPAddrs = ssVCGIPAddrs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            StringSet ssVCGIPAddrs = StringSet.read(s);

            return new SetVCGIPAddrs(iSession, ssVCGIPAddrs);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            ssVCGIPAddrs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetVCGIPAddrs(ssVCGIPAddrs);
        }  // dispatch
    }

    /**
     * This has the same payload layout as SetVCGIPAddrs. Only the code passed to super tells them
     * apart.
     */
    public static class SetVCGIPAddrsBySite extends ConsoleSignal
    {
        private StringSet ssVCGIPAddrs;

        public SetVCGIPAddrsBySite(int iSession, StringSet ssVCGIPAddrs)
        {
            super(67, iSession);

            this.ssVCGIPAddrs = ssVCGIPAddrs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            StringSet ssVCGIPAddrs = StringSet.read(s);

            return new SetVCGIPAddrsBySite(iSession, ssVCGIPAddrs);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            ssVCGIPAddrs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetVCGIPAddrsBySite(ssVCGIPAddrs);
        }  // dispatch
    }

    public static class SetGatewayIP extends ConsoleSignal
    {
        private String sGatewayIP;

        public SetGatewayIP(int iSession, String sGatewayIP)
        {
            super(68, iSession);

            this.sGatewayIP = sGatewayIP;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sGatewayIP = s.readUTF();

            return new SetGatewayIP(iSession, sGatewayIP);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sGatewayIP);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetGatewayIP(sGatewayIP);
        }  // dispatch
    }

    /**
     * The set is written and read by VMessageSet itself, so this signal's layout follows that
     * class.
     */
    public static class SetVMessageSet extends ConsoleSignal
    {
        private VMessageSet vms;

        public SetVMessageSet(int iSession, VMessageSet vms)
        {
            super(66, iSession);

            this.vms = vms;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            VMessageSet vms = VMessageSet.read(s);

            return new SetVMessageSet(iSession, vms);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            vms.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetVMessageSet(vms);
        }  // dispatch
    }

    public static class SetADConnectionStatusList extends ConsoleSignal
    {
        private ADConnectionStatusList adsl;

        public SetADConnectionStatusList(int iSession, ADConnectionStatusList adsl)
        {
            super(64, iSession);

            this.adsl = adsl;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            ADConnectionStatusList adsl = ADConnectionStatusList.read(s);

            return new SetADConnectionStatusList(iSession, adsl);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            adsl.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetADConnectionStatusList(adsl);
        }  // dispatch
    }

    public static class SetADAuthenticatedUserID extends ConsoleSignal
    {
        private String sAuthenticatedUserID;

        public SetADAuthenticatedUserID(int iSession, String sAuthenticatedUserID)
        {
            super(63, iSession);

            this.sAuthenticatedUserID = sAuthenticatedUserID;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sAuthenticatedUserID = s.readUTF();

            return new SetADAuthenticatedUserID(iSession, sAuthenticatedUserID);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sAuthenticatedUserID);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetADAuthenticatedUserID(sAuthenticatedUserID);
        }  // dispatch
    }

    /**
     * Each code is an index into saNames and also a case in read(). A new code needs both, at the
     * same position, or getName fails its assertion and read rejects the signal.
     */
    protected static class ClusterSignal extends ClientSignal
    {
        protected final static int
            siSetRemoteSystemInfo       = 0,
            siSetRemoteCountPartitions  = 1,
            siSetRemoteEntityNames      = 2,
            siSetRemoteEntityInfo       = 3,
            siSetRemoteFileChunk        = 4,
            siSetNextTrans              = 5;

        private static final String[] saNames =
        {
            "SetRemoteSystemInfo",
            "SetRemoteCountPartitions",
            "SetRemoteEntityNames",
            "SetRemoteEntityInfo",
            "SetRemoteFileChunk",
            "SetNextTrans",
        };  // saNames

        protected ClusterSignal(int iCode, int iSession)
        {
            super(5, iCode, iSession);
        }

        public String getName()
        {
            // iCode is used directly as an array index, so it must lie in 0 .. saNames.length - 1.
            Debug.assertx(0 <= iCode && iCode < saNames.length); // Someone added a code but neglected to add a name!
            return saNames[iCode];
        }  // getName

        /**
         * Any code without a case here becomes a MalformedSignalException rather than being
         * skipped, so the rest of the stream is not misread.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) throws java.io.IOException
        {
            switch(iCode)
            {
                case siSetRemoteSystemInfo:         return SetRemoteSystemInfo.read(s, iSession);
                case siSetRemoteCountPartitions:    return SetRemoteCountPartitions.read(s, iSession);
                case siSetRemoteEntityNames:        return SetRemoteEntityNames.read(s, iSession);
                case siSetRemoteEntityInfo:         return SetRemoteEntityInfo.read(s, iSession);
                case siSetRemoteFileChunk:          return SetRemoteFileChunk.read(s, iSession);
                case siSetNextTrans:                return SetNextTrans.read(s, iSession);
            }  // switch

            throw new SignalStream.MalformedSignalException("Cluster signal code '" + iCode + "' invalid.");
        }  // read

        /**
         * Every concrete cluster signal must override this. Reaching the base version throws.
         */
        public void dispatch(ClusterStream cs)
        {
            throw new IllegalStateException(); // Override
        }  // dispatch
    }

    public static class SetRemoteSystemInfo extends ClusterSignal
    {
        private KVSet kvs;
        private FileInfoSet fis;

        public SetRemoteSystemInfo(int iSession, KVSet kvs, FileInfoSet fis)
        {
            super(siSetRemoteSystemInfo, iSession);

            this.kvs = kvs;
            this.fis = fis;
        }

        /**
         * The key-value set comes first and the file info set second. write() must keep the same
         * order.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            KVSet kvs = KVSet.read(s);
            FileInfoSet fis = FileInfoSet.read(s);

            return new SetRemoteSystemInfo(iSession, kvs, fis);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            kvs.write(s);
            fis.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteSystemInfo(kvs, fis);
        }  // dispatch
    }

    public static class SetRemoteCountPartitions extends ClusterSignal
    {
        private int cPartitions;

        public SetRemoteCountPartitions(int iSession, int cPartitions)
        {
            super(siSetRemoteCountPartitions, iSession);

            this.cPartitions = cPartitions;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int cPartitions = s.readInt();
            return new SetRemoteCountPartitions(iSession, cPartitions);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeInt(cPartitions);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteCountPartitions(cPartitions);
        }
    }

    public static class SetRemoteEntityNames extends ClusterSignal
    {
        private StringSet ssNames;

        public SetRemoteEntityNames(int iSession, StringSet ssNames)
        {
            super(siSetRemoteEntityNames, iSession);

            this.ssNames = ssNames;
        }

        /**
         * The whole name set travels in one signal. Its size is bounded only by what
         * StringSet.read accepts.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            StringSet ssNames = StringSet.read(s);

            return new SetRemoteEntityNames(iSession, ssNames);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            ssNames.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteEntityNames(ssNames);
        }
    }

    public static class SetRemoteEntityInfo extends ClusterSignal
    {
        private EntityInfo ei;

        public SetRemoteEntityInfo(int iSession, EntityInfo ei)
        {
            super(siSetRemoteEntityInfo, iSession);

            this.ei = ei;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            EntityInfo ei = EntityInfo.read(s);

            return new SetRemoteEntityInfo(iSession, ei);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            ei.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteEntityInfo(ei);
        }
    }

    /**
     * Carries one piece of a file. nBytes and the byte array travel separately, and an optional
     * compression flag follows the bytes. write and dispatch may both replace the array with its
     * expanded form.
     */
    public static class SetRemoteFileChunk extends ClusterSignal
    {
        private int nBytes;
        private byte[] by;
        /**
         * Only meaningful together with peer compatibility. See read and write for when it is
         * actually sent.
         */
        private boolean bCompressed;

        public SetRemoteFileChunk(int iSession, int nBytes, byte[] by, boolean bCompressed)
        {
            super(siSetRemoteFileChunk, iSession);

            this.nBytes = nBytes;
            this.by = by;
            this.bCompressed = bCompressed;
        }
        
        /**
         * Callers of this constructor must pass data that is already compressed, since the flag
         * defaults to true.
         */
        public SetRemoteFileChunk(int iSession, int nBytes, byte[] by)
        {
            this (iSession, nBytes, by, true);
        }

        /**
         * Field order must match write(): nBytes, chunk length, chunk bytes, then the flag for V7
         * peers only.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int nBytes = s.readInt();
            int c = s.readInt();
            byte[] by = readChunk(s, c);
            boolean bCompressed = false;
            // The compression flag is on the wire only for peers compatible with V7, and it comes
            // after the chunk bytes. Older peers never send it, so their chunks are taken as
            // uncompressed.
            if (s.peerCompatibility(V7)) 
            {
               bCompressed = s.readBoolean();
            }
            return new SetRemoteFileChunk(iSession, nBytes, by, bCompressed);
        }

        private static byte[] readChunk(ProtocolDataInputStream s, int c) throws java.io.IOException
        {
            if (c < 0)
                throw new SignalStream.MalformedSignalException("File chunk length '" + c + "' invalid.");

            // Grow the buffer as data arrives rather than trusting the announced length up front.
            byte[] by = new byte[Math.min(c, 65536)];
            int n = 0;
            // Each pass fills the buffer to its current size and then doubles it, never past c.
            // For c = 200000 the sizes go 65536, 131072, 200000, and the loop ends after the third
            // fill with exactly c bytes read.
            while (n < c)
            {
                if (n == by.length)
                    by = Arrays.copyOf(by, (int) Math.min((long) c, 2L * by.length));
                s.readFully(by, n, by.length - n);
                // readFully has just filled everything up to by.length, so the read count catches
                // up to the buffer size.
                n = by.length;
            }
            return by;
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeInt(nBytes);
            
            // A peer without V7 compatibility cannot receive the flag, so compressed data is
            // expanded here before it is sent. This check must stay ahead of the length being
            // written, because the length sent is by.length after any expansion.
            if (bCompressed && !s.peerCompatibility(V7) && nBytes > 0)
            {
                try
                {
                    by = Util.decompressByteArray(by);
                }
                catch(DataFormatException ex)
                {
                    log.error("Failed to decmpress file chunk for unsupported peer.", ex);
                }
                // Clearing the flag stops a later write of this same signal from expanding the
                // bytes, which are already replaced, a second time. It also makes the flag sent to
                // V7 peers match the bytes actually sent.
                bCompressed = false;
            }
            
            // When nBytes is 0 only a zero length goes out and by is never touched. The reader
            // then builds an empty array.
            if (nBytes > 0)
            {
            	s.writeInt(by.length);
            	s.write(by, 0, by.length);
            }
            else
            	s.writeInt(0);

            
            // This must be written after the bytes, mirroring the read order in read().
            if (s.peerCompatibility(V7))
            {
               s.writeBoolean(bCompressed);
            }
        }

        public void dispatch(ClusterStream cs)
        {
            // Bytes are expanded only when the flag says so and nBytes is positive. A chunk with
            // nBytes of 0 is passed on as received.
            if (bCompressed && nBytes > 0)
            {
                try
                {
                    by = Util.decompressByteArray(by);
                }
                catch(IOException | DataFormatException ex)
                {
                    log.error("Failed to decompress byte array.", ex);
                }
            }
            // The handler gets nBytes as sent, alongside by. The two are separate values on the
            // wire and are not checked against each other here.
            cs.handleSetRemoteFileChunk(nBytes, by);
        }
        /**
         * Chunk payloads are kept out of signal logging.
         */
        @Override
        public boolean isLoggable() { return false; }
    }

    public static class SetNextTrans extends ClusterSignal
    {
        private SyncTrans st;

        public SetNextTrans(int iSession, SyncTrans st)
        {
            super(siSetNextTrans, iSession);

            this.st = st;
        }
        /**
         * Like file chunks, transactions are kept out of signal logging.
         */
        @Override
        public boolean isLoggable() { return false; }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            SyncTrans st = SyncTrans.read(s);

            return new SetNextTrans(iSession, st);
        }

        /**
         * The transaction's own write defines the payload after the common header.
         */
        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            st.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetNextTrans(st);
        }
    }
}
