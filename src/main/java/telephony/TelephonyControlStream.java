/*
 * Defines the result codes and wire format of the telephony control protocol used by both the
 * controller and the control panel. TelephonyControlSignal.read expects a fixed signature, the
 * signal code, the family type and the session number, followed by the signal's own fields. It
 * checks the signature and hands off to the family reader, which picks the concrete class by code.
 * Controller signals go from panel to controller, and client and panel signals come back. Each
 * signal reaches its handler through the dispatch overload that matches the receiving stream's
 * class, and any other pairing falls to a base dispatch that throws IllegalStateException.
 */
package telephony;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

import server.Debug;
import server.Signal;
import server.SignalStream;
import server.TCPSignalStream;
import server.Text;

public class TelephonyControlStream extends TCPSignalStream
{
  /**
   * Result codes returned to the user
   */
  public  static final int rcSuccess            = 0;
  public  static final int rcCannotConnect      = 1;
  public  static final int rcServerNotReady     = 2;
  public  static final int rcTimeout            = 3;
  public  static final int rcConnectionRefused  = 4; // User already exists
  
  /**
   * Entries are Text keys in the same positions as the rc constants above, so a new result code
   * needs a key at its matching index.
   */
  private static final String [] saError =
  {
    "T.", // success
    "T.Cannot connect to server",
    "T.Server not ready",
    "T.Connection timed out",
    "T.User already exists"
  };
  
  public TelephonyControlStream(String sName)
  {
    super(sName);
  }

  public static String getErrorMessage(int iResultCode)
  {
    // An out-of-range code trips the assertion before indexing; for example rcTimeout, 3, selects
    // the fourth key, which Text.get then translates.
    Debug.assertx(0 <= iResultCode && iResultCode < saError.length);
    return Text.get(saError[iResultCode]);
  }

  protected Signal readSignal(ProtocolDataInputStream is)
    throws IOException
  {
    // Delegating to the base signal reader lets this one stream decode all three signal families.
    return TelephonyControlSignal.read(is);
  }

  public void receiveSignal(Signal s)
  {
    // Streams that accept signals override this; the base class rejects anything it receives.
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  /**
   * Besides the code kept by Signal, each control signal carries its family type and a session
   * number. All three dispatch overloads default to throwing, so only the receiver a subclass
   * overrides for can handle it.
   */
  protected abstract static class TelephonyControlSignal extends Signal
  {
    protected int iType;
    protected int iSession;
    
    protected TelephonyControlSignal(int iType, int iCode, int iSession)
    {
      super(iCode);
      this.iType = iType;
      this.iSession = iSession;
    }
    
    public abstract String getName();
    
    public int getType()
    {
      return iType;
    }
    
    public void setSessionNo(int iSession)
    {
      this.iSession = iSession;
    }
    
    public int getSessionNo()
    {
      return iSession;
    }
    
    /**
     * Appends the type as a short and the session as an int after the parent fields; read expects
     * these right after the signature and code, and subclasses append their payload after this
     * call.
     */
    public void write(ProtocolDataOutputStream s) throws IOException
    {
      super.write(s);
      s.writeShort(iType);
      s.writeInt(iSession);
    }
    
    public static Signal read(ProtocolDataInputStream s)
      throws IOException
    {
      // A frame without the expected signature is rejected before any further field is read.
      int iSignature = s.readInt();
      if(iSignature != -1364283730)
        throw new SignalStream.MalformedSignalException(
            "Signal signature mismatch.");
      int iCode    = s.readShort();
      int iType    = s.readShort();
      int iSession = s.readInt();
      // The type picks the family reader, which then picks the signal by code; for example, type 0
      // with code 2 leads to StopServer.read, which reads the exit and reason ints.
      switch(iType)
      {
        case csTelController:
          return TelephonyControllerSignal.read(s, iCode, iSession);
        case csTelClient:
          return TelephonyClientSignal.read(s, iCode, iSession);
        case csTelControlPanel:
          return TelephonyControlPanelSignal.read(s, iCode, iSession);
      }
      throw new SignalStream.MalformedSignalException(
        "Telephony control signal type '" + iType + "' invalid.");
    }
    
    /**
     * Overloads are chosen by the static type of the argument, so each stream's receiveSignal
     * calling dispatch(this) lands on the overload for its own class; a signal that doesn't
     * override that overload throws here.
     */
    public void dispatch(TelephonyControllerStream cs)
    {
      throw new IllegalStateException();
    }
        
    public void dispatch(TelephonyControlPanelStream cs)
    {      
      throw new IllegalStateException();
    }
    
    public void dispatch(TelephonyCControlStream cs)
    {
      throw new IllegalStateException();
    }
    
    public String toString()
    {
      return getName();
    }
    
    /**
     * Family tags written as the type short and switched on by read.
     */
    public static final int csTelController    = 0;
    public static final int csTelClient        = 1;
    public static final int csTelControlPanel  = 2;
  }
  
  /**
   * Commands from the control panel to the controller. They override only
   * dispatch(TelephonyControllerStream), so one arriving at a control panel stream throws.
   */
  protected static class TelephonyControllerSignal extends TelephonyControlSignal 
  {
    protected TelephonyControllerSignal(int iCode, int iSession)
    {
      super(csTelController, iCode, iSession);
    }
    
    public String getName()
    {
      // The code indexes saNames, so the si constants and names must stay in the same order.
      Debug.assertx(0 <= getCode() && getCode() < saNames.length);
      return saNames[getCode()];
    }
    
    public static Signal read(ProtocolDataInputStream s, int iCode, int iSession)
      throws IOException
    {
      switch(iCode)
      {
        case siStartTelSession:
          return StartSession.read(s, iSession);
        case siStartTelServer:
          return StartServer.read(s, iSession);
        case siStopTelServer:
          return StopServer.read(s, iSession);
        case siSetServerAddresses:
          return SetServerAddresses.read(s, iSession);          
      }
      throw new SignalStream.MalformedSignalException(
        "Telephony controller signal code '" + iCode + "' invalid.");
    }
    
    /**
     * Adds no fields of its own; concrete commands append their payload after calling this.
     */
    public void write(ProtocolDataOutputStream s) throws IOException
    {
      super.write(s);
    }
    
    protected static final int siStartTelSession   = 0;
    protected static final int siStartTelServer    = 1;
    protected static final int siStopTelServer     = 2;
    protected static final int siSetServerAddresses= 3;

    public static final String [] saNames =
    {
      "StartTelSession",
      "StartTelServer",
      "StopTelServer",
      "SetServerAddresses"
    };
  }

  public static class StartSession extends TelephonyControllerSignal
  {
    public StartSession()
    {
      // Sent with session 0 because none exists yet; the real number is learned later from a
      // SetSessionNo signal.
      super(siStartTelSession, 0);
    }
    
    /**
     * The session read from the frame is ignored, so a decoded StartSession always carries 0.
     */
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      return new StartSession();
    }

    public void dispatch(TelephonyControllerStream tcs)
    {
      tcs.handleStartSession();
    }    
  }

  public static class StartServer extends TelephonyControllerSignal
  {
    public StartServer(int iSession)
    {
      super(siStartTelServer, iSession);
    }
    
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      return new StartServer(iSession);
    }

    public void dispatch(TelephonyControllerStream tcs)
    {
      tcs.handleStartServer();
    }    
  }

  public static class StopServer extends TelephonyControllerSignal
  {
    private int iExitCode;
    private int iReasonCode;
    
    public StopServer(int iSession, int iExitCode, int iReasonCode)
    {
      super(siStopTelServer, iSession);
      this.iExitCode = iExitCode;
      this.iReasonCode = iReasonCode;
    }
    
    /**
     * Field order must match write: the exit code, then the reason code, both as ints.
     */
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      int iExitCode = s.readInt();
      int iReasonCode = s.readInt();
      return new StopServer(iSession, iExitCode, iReasonCode);
    }

    public void write(ProtocolDataOutputStream s)
      throws IOException
    {
      super.write(s);
      s.writeInt(iExitCode);
      s.writeInt(iReasonCode);
    }

    public void dispatch(TelephonyControllerStream tcs)
    {
      tcs.handleStopServer(iExitCode, iReasonCode);
    }    
  }  

  public static class SetServerAddresses extends TelephonyControllerSignal
  {
    private String sServerAddresses;
    
    public SetServerAddresses(int iSession, String sServerAddresses)
    {
      super(siSetServerAddresses, iSession);
      this.sServerAddresses = sServerAddresses;
    }
    
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      String sServerAddresses = s.readUTF();
      return new SetServerAddresses(iSession, sServerAddresses);
    }

    public void write(ProtocolDataOutputStream s)
      throws IOException
    {
      super.write(s);
      s.writeUTF(sServerAddresses);
    }

    public void dispatch(TelephonyControllerStream tcs)
    {
      tcs.handleSetServerAddresses(sServerAddresses);
    }    
  }
  
  /**
   * Replies and notices from the controller to a client stream. The constructor taking a type lets
   * the control panel family reuse this class under its own tag.
   */
  protected static class TelephonyClientSignal extends TelephonyControlSignal 
  {
    protected TelephonyClientSignal(int iCode, int iSession)
    {
      super(csTelClient, iCode, iSession);
    }
    
    protected TelephonyClientSignal(int iType, int iCode, int iSession)
    {
      super(iType, iCode, iSession);
    }
    
    public String getName()
    {
      Debug.assertx(0 <= getCode() && getCode() < saNames.length);
      return saNames[getCode()];
    }
    
    public static Signal read(ProtocolDataInputStream s, int iCode, int iSession)
    throws IOException
    {
    // These codes mean something only under type csTelClient; the same numbers select different
    // signals in the other families.
    switch(iCode)
    {
      case siSetSessionNo:
        return SetSessionNo.read(s, iSession);
      case siStateChange:
        return StateChange.read(s, iSession);
      case siAck:
        return Ack.read(s, iSession);
    }
    throw new SignalStream.MalformedSignalException(
      "Signal telephony client signal code '" + iCode + "' invalid.");
    }
  
    /**
     * Routes client signals received by a control panel to the TelephonyCControlStream overload,
     * which SetSessionNo, StateChange and Ack override; without this the panel overload from the
     * base would throw.
     */
    public void dispatch(TelephonyControlPanelStream cs)
    {
      dispatch((TelephonyCControlStream)cs);
    }

    protected static final int siSetSessionNo      = 0;
    protected static final int siStateChange       = 1;
    protected static final int siAck               = 2;

    private static final String[] saNames =
    {
      "SetSession",
      "StateChange",
      "Ack"
    };
  }

  public static class SetSessionNo extends TelephonyClientSignal
  {
    private int iState;
    
    public SetSessionNo(int iSession, int iState)
    {
      super(siSetSessionNo, iSession);
      this.iState   = iState;
    }
    
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      int iState = s.readInt();
      return new SetSessionNo(iSession, iState);
    }

    public void write(ProtocolDataOutputStream s)
      throws IOException
    {
      super.write(s);
      s.writeInt(iState);
    }

    /**
     * The client stores both the assigned session and the server state, and later panel commands
     * are stamped with this session.
     */
    public void dispatch(TelephonyCControlStream cs)
    {
      cs.handleSetSessionNo(iSession, iState);
    }    
  }
    
  public static class StateChange extends TelephonyClientSignal
  {
    private int     iState;
    private int     iStatus;
    private String  sStatus;
    
    public StateChange(int    iSession,
                       int    iState,
                       int    iStatus,
                       String sStatus)
    {
      super(siStateChange, iSession);
      this.iState  = iState;
      this.iStatus = iStatus;
      this.sStatus = sStatus;
    }
    
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      int     iState  = s.readInt();
      int     iStatus = s.readInt();
      String  sStatus = s.readUTF();
      return new StateChange(iSession, iState, iStatus, sStatus);
    }
    
    public void write(ProtocolDataOutputStream s)
      throws IOException
    {
      super.write(s);
      s.writeInt(iState);
      s.writeInt(iStatus);
      s.writeUTF(sStatus);
    }

    /**
     * Updates the client's cached state and then runs its handleServerStateChange hook, which the
     * control panel forwards to its listener.
     */
    public void dispatch(TelephonyCControlStream tcs)
    {
      tcs.handleStateChange(iState, iStatus, sStatus);
    }
  }  
  
  /**
   * Result of a command. On the client, handleAck stores the code and message and wakes the sender
   * waiting in sendX.
   */
  public static class Ack extends TelephonyClientSignal
  {
    private int     iResultCode;
    private String  sMessage;
    private boolean bLoggable;
    
    public Ack(int iSession, int iResultCode)
    {
      // Defaults to an empty message and to loggable.
      this(iSession, iResultCode, "", true);
    }

    public Ack(int iSession, int iResultCode, String sMessage, boolean bLoggable)
    {
      super(siAck, iSession);
      this.iResultCode = iResultCode;
      this.sMessage    = sMessage;
      this.bLoggable   = bLoggable;
    }

    public boolean isLoggable()
    {
      return bLoggable;
    }
    
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      // bLoggable isn't part of the wire format, so every decoded Ack reports loggable as true
      // whatever the sender set.
      int     iResultCode  = s.readInt();
      String  sMessage     = s.readUTF();
      return new Ack(iSession, iResultCode, sMessage, true);
    }

    public void write(ProtocolDataOutputStream s)
      throws IOException
    {
      super.write(s);
      s.writeInt(iResultCode);
      s.writeUTF(sMessage);
    }

    public void dispatch(TelephonyCControlStream cs)
    {
      cs.handleAck(iResultCode,sMessage);
    }
  }
  
  /**
   * Notices meant only for the control panel. It extends the client family but resets
   * dispatch(TelephonyControlPanelStream) to throw, so a subclass without its own override never
   * falls through to the client forwarding.
   */
  protected static class TelephonyControlPanelSignal extends TelephonyClientSignal 
  {
    protected TelephonyControlPanelSignal(int iCode, int iSession)
    {
      super(csTelControlPanel, iCode, iSession);
    }
    
    public String getName()
    {
      Debug.assertx(0 <= getCode() && getCode() < saNames.length);
      return saNames[getCode()];
    }
    
    public static Signal read(ProtocolDataInputStream s, int iCode, int iSession)
      throws IOException
    {
      // Codes 0 and 1 are read here only under type csTelControlPanel.
      switch(iCode)
      {
        case siTelServerLogLineSignal:
          return ServerLogLineSignal.read(s, iSession);
        case siTelServerAddressChanged:
          return ServerAddressChange.read(s, iSession);
      }
      throw new SignalStream.MalformedSignalException(
        "Telephony control panel signal code '" + iCode + "' invalid.");
    }
    
    public void dispatch(TelephonyControlPanelStream cs)
    {
      throw new IllegalStateException();
    }

    protected static final int siTelServerLogLineSignal   = 0;
    protected static final int siTelServerAddressChanged  = 1;

    private static final String [] saNames =
    {
      "TelServerLogLineSignal",
      "TelServerAddressChanged"
    };
  }

  public static class ServerLogLineSignal extends TelephonyControlPanelSignal
  {
    private String sLogLine;
    
    public ServerLogLineSignal(int iSession, String sLogLine)
    {
      super(siTelServerLogLineSignal, iSession);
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
      super.write(s);
      s.writeUTF(sLogLine);
    }
    
    /**
     * Reaches the panel's protected handleServerLogLine through package access, and that method
     * forwards the line to the listener when one is set.
     */
    public void dispatch(TelephonyControlPanelStream client)
    {
      client.handleServerLogLine(sLogLine);
    }
  }

  public static class ServerAddressChange extends TelephonyControlPanelSignal
  {
    private String sServerAddresses;
    
    public ServerAddressChange(int iSession, String sServerAddresses)
    {
      super(siTelServerAddressChanged, iSession);
      this.sServerAddresses = sServerAddresses;
    }
    
    public static Signal read(ProtocolDataInputStream s, int iSession)
      throws IOException
    {
      String sServerAddresses = s.readUTF();
      return new ServerAddressChange(iSession, sServerAddresses);
    }
    
    public void write(ProtocolDataOutputStream s)
      throws IOException
    {
      super.write(s);
      s.writeUTF(sServerAddresses);
    }
    
    public void dispatch(TelephonyControlPanelStream client)
    {
      client.handleServerAddressChange(sServerAddresses);
    }
  }
}
