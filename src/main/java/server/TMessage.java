/*
 * A text message held for a user, with a type code, inherited status bits and sender, a sequence
 * number, a slot, header, body text, comma-separated response choices, a comma-separated WAV file
 * list and a client id. It decides whether a message should be delivered at once by matching
 * configured enunciate-mode rules against the client id and the user's site. It also builds voice
 * prompts for the body, the responses and the sender. It serializes the message four ways: a
 * binary stream (also used for byte arrays), a named key/value stream, a badge format whose
 * trailing fields depend on configuration and client kind, and a TextMessage.
 */
package server;

import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.AtomTextPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;
import com.syvario.voice.server.prompt.TTSPrompt;
import com.syvario.voice.server.prompt.TextPrompt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TMessage extends Message
{
   private static final Logger log = LoggerFactory.getLogger(TMessage.class);

   /**
    * Status values are bit flags that are ORed together; msNew is zero, meaning no flag is set.
    */
   public static final int msNew = 0;
   public static final int msDelivered = 1;
   public static final int msRead = 2;
   public static final int msDeleted = 4;
   public static final int msArchived = 8;
   public static final int msAlerted = 16;
   public static final int msUrgent = 32;
   public static final int msDeliveryAcked = 64;
   /**
    * msBadge leaves out Urgent and DeliveryAcked, while msServer leaves out Archived and Alerted.
    */
   public static final int msBadge = msDelivered | msRead | msDeleted | msArchived | msAlerted;
   public static final int msServer = msDelivered | msRead | msDeleted | msUrgent | msDeliveryAcked;
   /**
    * Entry i names bit 1 << i, so index 0 is Delivered (1) and index 6 is DeliveryAcked (64); the
    * named stream uses it to write and read the status.
    */
   protected static final String[] saStatus = { "Delivered", "Read", "Deleted", "Archived", "Alerted", "Urgent", "DeliveryAcked" };

   public static final int mtGeneric = 0;
   public static final int mtConsole = 1;
   public static final int mtEMail = 2;
   public static final int mtVMI = 3;
   public static final int mtAlert = 4;
   public static final int mtHighPriVMI = 5;
   /**
    * Indexed by type code; the named stream uses these names to write and read iType.
    */
   protected static final String[] saType = { "Generic", "Console", "EMail", "VMI", "Alert", "HighPriVMI" };

   /**
    * Enunciate modes are read from the last character of a configured rule and switched on in
    * isImmediateDelivery.
    */
   private static final int emUrgentVMI = 0;
   private static final int emUrgent = 1;
   private static final int emVMI = 2;
   private static final int emAll = 3;

   /**
    * Used when no configured rule matches the client and site.
    */
   private static final int emDefault = emUrgentVMI;

   public static final int pcNormal = 0;
   public static final int pcHigh = 1;
   public static final int pcUrgent = 2;

   /**
    * Limits applied by filterResponses: at most this many responses, each at most cMaxResponse
    * characters.
    */
   public static final int cMaxResponses = 5;
   public static final int cMaxResponse = 15;

   /**
    * Responses are checked against this set after trimming; a comma is not in it, so a response
    * cannot contain the list delimiter.
    */
   private static final String sValidResponseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz '-_0123456789";

   private int iType;
   private int iSeqNo;
   /**
    * Written to streams as a short.
    */
   private int iSlot;
   private String sHeader;
   private String sText;
   private int iMessageID;
   private String sPhoneNo;
   /**
    * Comma-delimited response choices; index i here matches WAV entry 1 + i.
    */
   private String sResponses;
   /**
    * Entry 0 is the body's WAV file and entry 1 + i belongs to response i; entries are stored
    * without the "P." prefix.
    */
   private String sWAVFiles;
   private String sClientID;      
 
   public TMessage(long iTimeStamp, int iType, String sFrom, String sTo, String sHeader, String sText)
   {
      // New status (0), sequence 0, slot 0, message id 0, and empty strings for phone number,
      // responses, WAV files and client id, so the string checks elsewhere see "" instead of null.
      this(iTimeStamp, iType, 0, sFrom, sTo, 0, 0, sHeader, sText, 0, "", "", "", "");
   }

   public TMessage(TMessage m)
   {
      // The base fields come from Message's copy constructor; the strings here are shared, which
      // is harmless because String is immutable.
      super(m);

      iType = m.iType;
      iSeqNo = m.iSeqNo;
      iSlot = m.iSlot;
      sHeader = m.sHeader;
      sText = m.sText;
      iMessageID = m.iMessageID;
      sPhoneNo = m.sPhoneNo;
      sResponses = m.sResponses;
      sWAVFiles = m.sWAVFiles;
      sClientID = m.sClientID;
   }

   public TMessage(long iTimeStamp, int iType, int iStatus, String sFrom, String sTo, int iSeqNo, int iSlot, String sHeader, String sText, int iMessageID, String sPhoneNo, String sResponses, String sWAVFiles, String sClientID)
   {
      super(iTimeStamp, iStatus, sFrom, sTo);

      this.iType = iType;
      this.iSeqNo = iSeqNo;
      this.iSlot = iSlot;
      this.sHeader = sHeader;
      this.sText = sText;
      this.iMessageID = iMessageID;
      this.sPhoneNo = sPhoneNo;
      this.sResponses = sResponses;
      this.sWAVFiles = sWAVFiles;
      this.sClientID = sClientID;
   }

   /**
    * Used only by read(DataInputStream), which fills every field itself.
    */
   private TMessage() {}

   public TMessage copy()
   {
      return(new TMessage(this));
   }

   public int getType()
   {
      return(iType);
   }

   public boolean isNew()
   {
      return(!hasStatus(msRead));
   }

   public String getHeader()
   {
      return(sHeader);
   }

   public String getText()
   {
      return(sText);
   }

   public int getSeqNo()
   {
      return(iSeqNo);
   }

   public void setSeqNo(int iSeqNo)
   {
      this.iSeqNo = iSeqNo;
   }

   public int getSlot()
   {
      // Slots are expected to stay below 20.
      Debug.assertx(iSlot < 20);

      return(iSlot);
   }

   public void setSlot(int iSlot)
   {
      this.iSlot = iSlot;
   }      

   public boolean isDelivered()
   {
      return(hasStatus(msDelivered));
   }

   public boolean isDeliveryAcked()
   {
      return(hasStatus(msDeliveryAcked));
   }

   /**
    * The static forms test a raw status value rather than this message's status.
    */
   public static boolean isDelivered(int iStatus)
   {
      return ((iStatus & msDelivered) != 0);
   }

   public boolean isRead()
   {
      return(hasStatus(msRead));
   }

   public static boolean isRead(int iStatus)
   {
      return ((iStatus & msRead) != 0);
   }

   public boolean isDeleted()
   {
      return(hasStatus(msDeleted));
   }

   public static boolean isDeleted(int iStatus)
   {
      return ((iStatus & msDeleted) != 0);
   }

   public int getMessageID()
   {
      return(iMessageID);
   }

   public boolean isUrgent()
   {
      // Tests the inherited status field directly, in the same way as hasStatus.
      return((iStatus & msUrgent) != 0);
   }

   public boolean isVMI()
   {
      // Both VMI type codes count as VMI.
      return(iType == mtVMI || iType == mtHighPriVMI);
   }

   public boolean isAlert()
   {
      return(iType == mtAlert);
   }

   public boolean isEMail()
   {
      return(iType == mtEMail);
   }

   public String getPhoneNo()
   {
      return(sPhoneNo);
   }

   public String getResponses()
   {
      return(sResponses);
   }

   public StringSet getResponseSet()
   {
      return(StringSet.fromDelimited(sResponses, ","));
   }

   public String getResponse(int i)
   {
      // An empty list and an index past the end both yield "".
      if (sResponses.equals(""))
         return("");

      StringSet ssResponses = getResponseSet();

      if (i >= ssResponses.size())
         return("");

      return(ssResponses.elementAt(i));
   }

   public String getWAVFiles()
   {
      return(sWAVFiles);
   }

   public String getClientID()
   {
      return(sClientID);
   }

   /**
    * A rule is "mode", "site:mode" or "client:site:mode", where an empty client or site is a
    * wildcard. It returns 0 if a non-wild part does not match (case-insensitive), otherwise 1 plus
    * one for each matched part. Example: client c1 at site Lab gives 1 for "2", 2 for "Lab:2" or
    * "c1::2", and 3 for "c1:Lab:2".
    */
   private static int getMessageEnunciateModeWeight(String sMode, String sClientID, String sSite)
   {
      String[] saMode = sMode.split(":");

      // With two parts the site is element 0; with three or more it is the second to last.
      boolean bSiteWild = (saMode.length == 1 || saMode[saMode.length - 2].length() == 0);
      // A client is only given when the rule has at least three parts.
      boolean bClientWild = (saMode.length <= 2 || saMode[0].length() == 0);

      if (!bClientWild && !saMode[0].equalsIgnoreCase(sClientID))
         return(0);

      if (!bSiteWild && !saMode[saMode.length - 2].equalsIgnoreCase(sSite))
         return(0);

      int cWeight = 1;

      if (!bClientWild && saMode[0].equalsIgnoreCase(sClientID))
         cWeight++;

      if (!bSiteWild && saMode[saMode.length - 2].equalsIgnoreCase(sSite))
         cWeight++;

      return(cWeight);
   }

   /**
    * Picks the most specific matching rule. On equal weights the earlier rule wins, and the loop
    * stops at weight 3 because nothing can beat it. Example: rules "1", "Lab:2", "c1:Lab:3" give
    * mode 3 for c1 at Lab, but mode 1 for c1 at Other, since both site rules score 0 there.
    */
   public static int getMessageEnunciateMode(StringSet ssMode, String sClientID, String sSite, int iDefault)
   {
      int iMode = iDefault;
      int cBestWeight = 0;

      for (int i = 0; i < ssMode.size() && cBestWeight != 3; i++)
      {
         String s = ssMode.elementAt(i).trim();

         int cWeight = getMessageEnunciateModeWeight(s, sClientID, sSite);

         if (cWeight > cBestWeight)
         {
            cBestWeight = cWeight;
            // Only the final character is parsed, so a mode must be a single digit.
            iMode = Integer.parseInt(s.substring(s.length() - 1, s.length()));
         }
      }

      return(iMode);
   }

   public static int getMessageEnunciateMode(User u, String sClientID)
   {
      StringSet ssMode;

      // Phone clients use the smartphone rule list; every other user uses the general list.
      if (u.isPhoneClient())
         ssMode = MessageMan.getMessageEnunciateModeSmartphone();
      else
         ssMode = MessageMan.getMessageEnunciateMode();

      return(getMessageEnunciateMode(ssMode, sClientID, u.getLocalSite().getDisplayName(), emDefault));
   }

   public boolean isImmediateDelivery(User u, int iPriority)
   {
      return(isImmediateDelivery(u, iPriority, iType, sClientID));
   }
      
   /**
    * The mode is looked up again on every call, from the user's rules and the given client id.
    */
   public static boolean isImmediateDelivery(User u, int iPriority, int iType, String sClientID)
   {
      switch (getMessageEnunciateMode(u, sClientID))
      {
         case emUrgentVMI :
            // HighPriVMI is not in this list, so in this mode it is never immediate, even when
            // urgent.
            return(iPriority == pcUrgent && (iType == mtVMI || iType == mtAlert || iType == mtEMail));
         case emUrgent :
            return(iPriority == pcUrgent);
         case emVMI :
            // Priority is ignored: VMI of either kind and alerts always go out at once.
            return(iType == mtVMI || iType == mtHighPriVMI || iType == mtAlert);
         case emAll :
            // A non-urgent message waits while an urgent one is playing.
            return(iPriority == pcUrgent || !u.getState().isPlayingUrgentMessage());
         default :
            // An unknown mode parsed from the rules means the message is not delivered
            // immediately.
            return(false);
      }
   }

   public Party getFromParty(Server s)
   {
      // Generic messages have no sender party. Console messages look up sFrom as an entity, e-mail
      // wraps the address in sFrom, and VMI messages are attributed to the client id.
      switch (iType)
      {
         case mtGeneric :
            return(null);
         case mtConsole :
            return((Party)Entity.getEntity(s, sFrom));
         case mtEMail : 
            return(new EMail(s, sFrom));
         case mtHighPriVMI :
         case mtVMI :
            return(new VMI(s, sClientID));
         case mtAlert :
            return(getAlertFromParty(s));
         default :
            Debug.fail();
            return(null);
      }
   }

   private Party getAlertFromParty(Server s)
   {
      // An alert without a sender is attributed to its client id, like a VMI.
      if (sFrom.equals(""))
         return(new VMI(s, sClientID));
      else
         return((Party)Entity.getEntity(s, sFrom));
   }

   public String getStatusString()
   {
      return(getStatusString(getStatus()));
   }
      
   /**
    * Only bits 0 to 4 are named, each followed by a space, so 3 gives "[Delivered Read ]". Urgent
    * and DeliveryAcked are not shown, so a status of 32 gives "[]".
    */
   public static String getStatusString(int iStatus)
   {
      StringBuffer sb = new StringBuffer();

      sb.append("[");
      if (iStatus == msNew)
         sb.append("New");
      else
         for (int i = 0; i < 5; i++)
            if ((iStatus & (1 << i)) != 0)
               sb.append(saStatus[i] + " ");

      sb.append("]");

      return(sb.toString());
   }

   public Prompt getPrompt()
   {
      return(getPrompt(isUrgent(), sText, sWAVFiles));
   }

   public static Prompt getPrompt(boolean bUrgent, String sText, String sWAVFiles)
   {
      // The urgent flag adds a SilencePrompt(1.0) before the body.
      CatPrompt p = new CatPrompt();

      if (bUrgent)
         p.add(new SilencePrompt(1.0));

      String sTextWAVFile = getWAVFile(0, sWAVFiles);

      // With no body WAV entry the text itself is spoken; otherwise the recorded file is paired
      // with the text.
      if (sTextWAVFile.equals(""))
         p.add(new TextPrompt(sText));
      else
         p.add(new AtomTextPrompt(sTextWAVFile, sText));

      return(p);
   }

   public Prompt getResponsePrompt(int i)
   {
      // Response i uses WAV entry 1 + i, because entry 0 belongs to the body.
      String sResponseWAVFile = getResponseWAVFile(i);

      if (sResponseWAVFile.equals(""))
         return(new TextPrompt(getResponse(i)));
      else
         return(new AtomPrompt(sResponseWAVFile, getResponse(i)));
   }

   public Prompt getResponsePrompt(String sResponse)
   {
      return(getResponsePrompt(getResponseSet().indexOf(sResponse)));
   }

   private String getTextWAVFile()
   {
      return(getWAVFile(0, sWAVFiles));
   }

   public String getResponseWAVFile(int i)
   {
      return(getWAVFile(1 + i, sWAVFiles));
   }

   /**
    * Returns "" when the list is empty or the index is past its end, and otherwise the entry with
    * a "P." prefix. Example: with "intro,yes,no", index 0 gives "P.intro" and index 2 (response 1)
    * gives "P.no".
    */
   private static String getWAVFile(int i, String sWAVFiles)
   {
      if (sWAVFiles.equals(""))
         return("");

      StringSet ssWAVFiles = StringSet.fromDelimitedMulti(sWAVFiles, ",");

      if (i >= ssWAVFiles.size())
         return("");

      return("P." + ssWAVFiles.elementAt(i));
   }

   public Prompt getFromPrompt(Server s)
   {
      switch (iType)
      {
         case mtGeneric :
            return(getGenericFromPrompt());
         case mtConsole :
            return(getConsoleFromPrompt(s));
         case mtEMail :
            return(getEMailFromPrompt());
         case mtHighPriVMI :
         case mtVMI :
            return(getVMIFromPrompt());
         case mtAlert :
            return(getAlertFromPrompt(s));
         default :
            Debug.fail();
            return(null);
      }
   }

   // Keeps at most cMaxResponses responses, each cut to cMaxResponse chars,
   // and drops those with invalid characters.
   public static String filterResponses(String sResponses)
   {
      StringSet ssResponses = StringSet.fromDelimited(sResponses, ",");
      StringSet ssFiltered = new StringSet();
      
      // Only the first cMaxResponses entries are looked at, so dropping an invalid one does not
      // let a later one in; six entries with an invalid second one leave four.
      int cResponses = Math.min(ssResponses.size(), cMaxResponses);

      for (int i = 0; i < cResponses; i++)
      {
         String sFiltered = ssResponses.elementAt(i);

         // The response is cut before it is checked, so "Acknowledged-now!" becomes
         // "Acknowledged-no" and passes, because the "!" is gone.
         if (sFiltered.length() > cMaxResponse)
            sFiltered = sFiltered.substring(0, cMaxResponse);

         if (isValidResponse(sFiltered))
            ssFiltered.add(sFiltered);
         else
            log.info("Filtering invalid message response: " + sFiltered);
      }

      return(ssFiltered.toDelimited(","));
   }

   private static boolean isValidResponse(String sResponse)
   {
      // Trimming only affects the check, so a response with surrounding spaces passes and is kept
      // untrimmed by filterResponses, while an all-blank response is rejected.
      sResponse = sResponse.trim();

      if (sResponse.equals(""))
         return(false);

      for (int i = 0; i < sResponse.length(); i++)
         if (sValidResponseChars.indexOf(sResponse.charAt(i)) == -1)
            return(false);

      return(true);
   }

   private Prompt getGenericFromPrompt()
   {
      // A generic message without a sender reuses the e-mail sender prompt.
      if (sFrom.equals(""))
         return(new AtomPrompt("P.message_from_email"));

      if (isUrgent())
         return(new FatPrompt("P.urgent_message_from,1", new TTSPrompt(sFrom)));

      return(new FatPrompt("P.message_from,1", new TTSPrompt(sFrom)));
   }

   private Prompt getConsoleFromPrompt(Server s)
   {
      Party pFrom = getFromParty(s);

      // The sender's name prompt is built relative to the recipient; if there is no sender party,
      // the unknown-user prompt is used.
      Prompt prFrom = (pFrom == null ? new AtomPrompt("P.unknown_user") : pFrom.getNamePrompt(getToUser(s)));

      if (isUrgent())
         return(new FatPrompt("P.urgent_message_from,1", prFrom));

      return(new FatPrompt("P.message_from,1", prFrom));
   }

   /**
    * Matches by substring, so a configured id "abc" suppresses any client id that contains "abc".
    */
   public static boolean isCWEClient(Server s, String sClientID)
   {
      StringSet ssClientID = StringSet.fromDelimited(s.getConfig().getSuppressAlertClientID(), ",");

      for (int i = 0; i < ssClientID.size(); i++)
         if (sClientID.contains(ssClientID.elementAt(i)))
            return(true);

      return(false);
   }

   private Prompt getAlertFromPrompt(Server s)
   {
      // Alerts without a sender from a suppressed client get no sender announcement.
      if (sFrom.equals("") && isCWEClient(s, sClientID))
      {
         if (isUrgent())
            return(new AtomPrompt("P.urgent_message"));
         else
            return(new SilencePrompt(0.01));
      }
      else
         return(getConsoleFromPrompt(s));
   }

   private Prompt getEMailFromPrompt()
   {
      return(new AtomPrompt("P.message_from_email"));
   }

   private Prompt getVMIFromPrompt()
   {
      // HighPriVMI never gets the urgent announcement; every other case gets only a very short
      // silence.
      if (isUrgent() && iType != mtHighPriVMI)
         return(new AtomPrompt("P.urgent_message"));

      return(new SilencePrompt(0.01));
   }

   /**
    * The field order must match read(DataInputStream) exactly, after the base fields. A slot
    * outside the short range does not read back the same. writeUTF rejects strings longer than
    * 65535 encoded bytes with an IOException.
    */
   public void write(ProtocolDataOutputStream s) throws IOException
   {
      writeBase(s);
      s.writeInt(iType);
      s.writeInt(iSeqNo);    
      s.writeShort(iSlot);    
      s.writeUTF(sHeader);
      s.writeUTF(sText);
      s.writeInt(iMessageID);
      s.writeUTF(sPhoneNo);
      s.writeUTF(sResponses);    
      s.writeUTF(sWAVFiles);    
      s.writeUTF(sClientID);    
   }

   public static TMessage read(DataInputStream s) throws IOException
   {
      TMessage m = new TMessage();
   
      // Base fields come first, mirroring writeBase in write.
      m.readBase(s);    
      m.iType = s.readInt();
      m.iSeqNo = s.readInt();
      m.iSlot = s.readShort();
      m.sHeader = s.readUTF();
      m.sText = s.readUTF();
      m.iMessageID = s.readInt();
      m.sPhoneNo = s.readUTF();
      m.sResponses = s.readUTF();
      m.sWAVFiles = s.readUTF();
      m.sClientID = s.readUTF();

      return(m);
   }

   /**
    * The recipient is not written; read(VSDataInputStream, String) takes it from the user name
    * instead.
    */
   public void write(VSDataOutputStream s)
   {
      s.write("Time Stamp", iTimeStamp);
      s.write("From", sFrom);
      s.write(saType, iType);
      s.write(saStatus, iStatus);
      s.write("Sequence Number", iSeqNo);
      s.write("Slot", iSlot);
      s.writeText("Header", sHeader);
      s.writeText("Text", sText);
      s.write("Message ID", iMessageID);
      s.write("Phone No", sPhoneNo);
      s.write("Responses", sResponses);
      s.write("WAV Files", sWAVFiles);    
      s.write("Client ID", sClientID);    
   }

   /**
    * Absent keys fall back to defaults: sequence number 1, zero for the other numbers, and "" for
    * strings.
    */
   public static TMessage read(VSDataInputStream s, String sUserName) throws DLException
   {
      long iTimeStamp = s.read("Time Stamp", 0L);
      String sFrom = s.read("From", "");
      int iType = s.read(saType, 0);
      int iStatus = s.read(saStatus, 0);
      int iSeqNo = s.read("Sequence Number", 1);
      int iSlot = s.read("Slot", 0);
      String sHeader = s.readText("Header", "");
      String sText = s.readText("Text", "");
      int iMessageID = s.read("Message ID", 0);
      String sPhoneNo = s.read("Phone No", "");
      String sResponses = s.read("Responses", "");
      String sWAVFiles = s.read("WAV Files", "");    
      String sClientID = s.read("Client ID", "");    

      return(new TMessage(iTimeStamp, iType, iStatus, sFrom, sUserName, iSeqNo, iSlot, sHeader, sText, iMessageID, sPhoneNo, sResponses, sWAVFiles, sClientID));
   }

   public byte[] toByteArray()
   {
      // 1000 is only the starting buffer size; the buffer grows as needed.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
      ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);

      try
      {
         write(dos);
         return(bos.toByteArray());
      }
      catch (IOException e)
      {
         // After Debug.fail the caller gets null rather than an exception.
         Debug.fail(e);
         return(null);
      }
   }

   public static TMessage fromByteArray(byte[] byMessage)
   {
      ByteArrayInputStream bis = new ByteArrayInputStream(byMessage);
      DataInputStream dis = new DataInputStream(bis);

      try
      {
         // Truncated or malformed data raises an exception here, which is reported through
         // Debug.fail and turned into null.
         return(read(dis));
      }
      catch (Exception e)
      {
         Debug.fail(e);
         return(null);
      }
   }

   /**
    * The fixed part is sequence, slot, header, badge text and status, with status as a single
    * byte, which holds every flag up to 64. The WAV list is added only when both the configuration
    * and the device support custom tones. Phone clients then get the non-SP5 or the SP5 trailer. A
    * reader must apply the same conditions to know which fields follow.
    */
   public void writeToBadge(DataOutputStream s, User u) throws IOException
   {
      s.writeInt(iSeqNo);    
      s.writeShort(iSlot);    
      s.writeUTF(sHeader);

      s.writeUTF(getBadgeText(u));
      s.writeByte(iStatus);
       
      if (u.getServer().getConfig().isCustomMessageTones() && DeviceInfo.isCustomMessageTones(u.getMACAddr()))
         s.writeUTF(sWAVFiles);    

      if (u.isPhoneClient())
         if (!u.getServer().getConfig().isSP5())
         {
            // The timestamp is moved to the user's site time by getLocalTimeStamp.
            s.writeLong(getLocalTimeStamp(u));
            s.writeUTF(getFromFullName(u));
            s.writeUTF(getFromEntityPhoneNo(u));
            // this.sPhoneNo is the message's stored number, not the sender's.
            s.writeUTF(this.sPhoneNo);
         }
         else
         {
            SMSTimestamp ts = new SMSTimestamp(iTimeStamp, u.getLocalSite());
            // This local variable holds the sender's number and hides the field of the same name.
            String sPhoneNo = getFromEntityPhoneNo(u);

            ts.write(s);
            s.writeUTF(sPhoneNo);
            s.writeUTF(sResponses);
         }
   }

   public TextMessage toTextMessage(User u)
   {
      // Uses the contacts text, where only e-mails get a trailer, and casts status to a byte.
      return(new TextMessage(iType, iSeqNo, sHeader, getContactsText(u), (byte)iStatus, getLocalTimeStamp(u), getFromFullName(u), getFromName(u)));
   }

   private long getLocalTimeStamp(User u)
   {
      // Adds the site's time-zone offset to the stored timestamp.
      return(iTimeStamp + u.getSite().getTimeZoneOffset());
   }

   private String getFromEntityPhoneNo(User u)
   {
      String sFrom = getFromName(u);
      // No sender user means no phone number lookup.
      if (sFrom.equals(""))
         return("");

      return(u.getServer().getEntityPhoneNumberMan().getPhoneNo(sFrom));
   }

   public String getFromName(User u)
   {
      // Only console and alert messages have a sender user; a sender that cannot be resolved gives
      // "".
      if (iType != mtConsole && iType != mtAlert)
         return("");

      User uFrom = getFromUser(u.getServer());

      return(uFrom == null ? "" : uFrom.getName());
   }

   private String getFromFullName(User u)
   {
      if (iType != mtConsole && iType != mtAlert)
         return("");

      User uFrom = getFromUser(u.getServer());

      return(uFrom == null ? "" : uFrom.getFullName());
   }

   private String getBadgeText(User u)
   {
      // Console, e-mail and alert messages get a trailer with the sender and date.
      switch (iType)
      {
         case mtConsole :
         case mtEMail :
         case mtAlert :
            return(getTextWithTrailer(u, true));
         default :
            return(getText(u));
      }         
   }

   private String getContactsText(User u)
   {
      // Only e-mails get a trailer here, with the sender but no date.
      switch (iType)
      {
         case mtEMail :
            return(getTextWithTrailer(u, false));
         default :
            return(getText(u));
      }
   }

   private String getTextWithTrailer(User u, boolean bDate)
   {
      // A blank body is replaced by a placeholder, so the badge never shows only the trailer.
      String sContent = sText.trim();
      
      if (sContent.equals(""))
         sContent = "[Blank Message]";

      // The trailer is a newline and the sender, plus a newline and the date when bDate is set.
      String sTrailer = "\n" + getFromText(u.getServer()) + (bDate ? "\n" + getDateString() : "");
      int cMaxText = getMaxTextLength(u);

      // The body is cut so that body and trailer together fit the limit. Example: with a
      // 150-character limit and a 20-character trailer, the body keeps 130 characters.
      if (sContent.length() + sTrailer.length() > cMaxText)
         sContent  = sContent.substring(0, cMaxText - sTrailer.length());

      return(sContent + sTrailer);
   }

   private String getText(User u)
   {
      int cMaxText = getMaxTextLength(u);

      if (sText.length() <= cMaxText)
         return(sText);

      return(sText.substring(0, cMaxText));
   }

   /**
    * Gen1 devices allow 150 characters; all others allow 256.
    */
   private int getMaxTextLength(User u)
   {
      return(u.isGen1() ? 150 : 256);
   }

   private String getFromText(Server s)
   {
      // For other types sFrom is shown as stored, such as an e-mail address.
      if (iType != mtConsole && iType != mtAlert)
         return(sFrom);

      User uFrom = s.getUserMan().getUser(sFrom);

      if (uFrom == null)
         if (iType == mtAlert && sFrom.equals(""))         
            return("");
         else
            return(Text.get("T.[Sender unknown]"));

      return(uFrom.getDisplayName());
   }

   public static TMessage fromKVSet(String sUserName, KVSet kvs) throws DLException
   {
      return(read(new VSDataInputStream(kvs), sUserName));
   }

   public String toString()
   {
      // Includes the base message's own string at the end.
      return ("TMessage: SeqNo: " + iSeqNo + " Slot: " + iSlot + " Header: " + sHeader + " Text: " + sText + " Status: " + iStatus + " PhoneNo: " + sPhoneNo + " Responses: " + sResponses + " " + " WAVFiles: " + sWAVFiles + " ClientID: " + sClientID + " " + super.toString());

   }
}
