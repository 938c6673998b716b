package server;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Manages connections to Phone clients
 */
public class PhoneClientMan extends SocketMan
{
  /**
   * The license pool is read once at construction, and allocLicenses and freeLicenses adjust it
   * afterwards.
   */
  private Server s;
  private int cLicenses;
  private PhoneClientGatewaySet gs;
  
  /** 
   * Construct with the given <code>Server</code>, listening on the configured port.
   */
  public PhoneClientMan(Server s)
  {
    super("PhoneClientMan", s.getConfig().getPhoneClientListeningPortNo());
    this.s = s;
    cLicenses = s.getLicenseMan().getCountPhoneClient();
    gs = new PhoneClientGatewaySet(this);
  }
  
  public Server getServer()
  {
    return s;
  }
  
  public PhoneClientGatewaySet getGatewaySet()
  {
    return gs;
  }
  
  /**
   * @return set of IP addresses of Phone clients connected to this server
   */
  public StringSet getIPAddrs()
  {
    return gs.getIPAddrs();
  }

  /**
   * @return set of IP addresses of Phone clients connected to this server
   * on the given site name
   */
  public StringSet getIPAddrsBySite(String sSiteName)
  {
    return gs.getIPAddrsBySite(sSiteName);
  }

  /** 
   * Callback from <code>SocketMan</code> - Another device has connected.
   */
  public void accept(Socket so)
  {
    // Each connecting socket gets its own gateway, which runs on the server's queue.
    PhoneClientGateway g = new PhoneClientGateway(s);
    g.start(so, s.getQ());
  }

  public void dial(DialEvent ev)
  {
    gs.dial(ev);
  }

  /**
   * The event is dispatched directly within this call with drNoLineAvailable, not posted to the
   * queue.
   */
  public void allocFailed(DialEvent ev)
  {
    ev.setDialResult(Phone.drNoLineAvailable);
    ev.dispatch();
  }
  
  /**
   * Start audio on the given phone line.
   */
  public void startAudio(PhoneClientGateway.Line l, AudioSettings as)
  {
    l.getGateway().sendSignal(new PhoneSignal.StartAudio(l, as));
  }
  
  public void changeIPAddr(PhoneClientGateway.Line l, InetAddress ipAddrOld, InetAddress ipAddrNew)
  {
    l.getGateway().sendSignal(new PhoneSignal.ChangeIPAddr(l, ipAddrOld, ipAddrNew));
  }

  public void updateClusterInfo()
  {
    gs.updateClusterInfo();
  }

  public void notifyPhoneClientUpdate()
  {
    // Pushes the comma-joined list of client addresses to the presence manager.
    s.getPresenceMan().notifyVAAIPListUpdate(getIPAddrs().toDelimited(","));
  }

  /**
   * A signal for an address with no connected gateway is dropped.
   */
  public void sendPhoneClientSignal(PhoneSignal.PhoneClient si, String sIPAddr)
  {
    PhoneClientGateway g = gs.find(sIPAddr);
    if (g != null)
      g.sendSignal(si);
  }

  /**
   * @return <code>int</code> number of idle phone client lines
   */
  public int getCountLinesAvailable()
  {
    return gs.getCountLinesAvailable();
  }

  /**
   * Disconnect the given Line.
   */
  public void disconnect(PhoneClientGateway.Line l)
  {
    // Null lines and lines whose gateway has left the set are ignored.
    if (l != null && gs.contains(l.getGateway()))
      l.getGateway().disconnect(l);
  }
  
  /**
   * Disconnect the given DialEvent.
   */
  public void disconnect(DialEvent ev)
  {
    if(gs.contains(ev.getGateway()))
      ev.getGateway().disconnect(ev.getSession());
  }

  /**
   * Grants up to what remains: asking for 5 with 3 left grants 3 and leaves 0. Callers must free
   * exactly the granted count.
   */
  public int allocLicenses(int cLines)
  {
    int cGranted = Math.min(cLines, cLicenses);
    cLicenses -= cGranted;
    return cGranted;
  }

  /**
   * Nothing caps the pool, so freeing more than was granted grows it past the licensed count.
   */
  public void freeLicenses(int cLines)
  {
    cLicenses += cLines;
  }

//------------------------------------------------------------
// DialEvent
//------------------------------------------------------------

  /**
   * Outgoing phone call to a phone client.
   */
  public static abstract class DialEvent extends Q.Event
  {
    /**
     * The gateway, session and line start unset (null or 0) and are filled in as the dial is
     * routed. The dial result is set before dispatch.
     */
    protected String sIPAddr;
    protected int iDialResult;
    protected MACAddr ma;
    protected PhoneClientGateway g; // which phone client should handle it
    protected int iSession; // assigned when dialled
    protected PhoneClientGateway.Line l; // which line

    protected boolean bAutoAnswer;
    protected String sCallerInfo;

    public DialEvent(String sIPAddr, MACAddr ma,
      boolean bAutoAnswer, String sCallerInfo)
    {
      this.sIPAddr = sIPAddr;
      this.ma = ma;
      this.bAutoAnswer = bAutoAnswer;
      this.sCallerInfo = sCallerInfo;
    }
    
    public String getDottedIPAddr()
    {
      return sIPAddr;
    }

    public MACAddr getMACAddr()
    {
      return ma;
    }

    public PhoneClientGateway getGateway()
    {
      return g;
    }

    public void setGateway(PhoneClientGateway g)
    {
      this.g = g;
    }

    public int getSession()
    {
      return iSession;
    }
    
    public void setSession(int iSession)
    {
      this.iSession = iSession;
    }
    
    /**
     * Return MAC address of phone to dial.
     */
    public String getDialString()
    {
      // The dial string is the MAC address in hex, not the IP address.
      return ma.toHexString();
    }

    public boolean isAutoAnswer()
    {
      return bAutoAnswer;
    }

    public String getCallerInfo()
    {
      return sCallerInfo;
    }

    public void setDialResult(int iDialResult)
    {
      this.iDialResult = iDialResult;
    }

    public int getDialResult()
    {
      return iDialResult;
    }

    public void setLine(PhoneClientGateway.Line l)
    {
      this.l = l;
    }
    
    public PhoneClientGateway.Line getLine()
    {
      return l;
    }
  }
}
