/*
 * Drives call signaling for one Phone by turning requests into PhoneSignal messages sent through
 * the line's gateway. Outgoing DTMF digits are spaced over time by a queue event that reposts
 * itself.
 */
package server;

import java.net.InetAddress;

class PhoneCallMan extends CallMan
{
  private Server s;
  private Phone ph;
  private String sDTMF;
  private DTMFEvent evDTMF;
  private final long iDefaultDTMFSpacingMillis = 1000;

  public PhoneCallMan(Phone ph)
  {
    super(ph);
    this.s = ph.getServer();
    this.ph = ph;
    sDTMF = "";
    cs = new InactiveCMState(this);
  }

  public Phone getPhone()
  {
    return ph;
  }

  public User getUser()
  {
    return ph.getUser();
  }

  public InetAddress getIPAddr()
  {
    return ph.getIPAddr();
  }

  public String getDottedIPAddr()
  {
    return ph.getDottedIPAddr();
  }

  public int getPortNo()
  {
    return ph.getPortNo();
  }

  public void sendAudioSettings(AudioSettings as)
  {
    sendSignal(new PhoneSignal.StartAudio(ph.getLine(), as));
    handleAudioStarted(cs);
  }

  public void sendDTMF(String sDTMF, long iSpacingMillis )
  {
    // Digits are appended to a pending buffer, and a new DTMFEvent is posted only when none is
    // outstanding. Later calls therefore join the running sequence and use its spacing.
    this.sDTMF += sDTMF;
    if(evDTMF == null)
    {
      evDTMF = new DTMFEvent(iSpacingMillis);
      s.post(evDTMF);
    }
  }

  private class DTMFEvent extends Q.Event
  {
    private long iSpacingMillis;
    
    public DTMFEvent(long iSpacingMillis)
    {
      this.iSpacingMillis = iSpacingMillis;
    }
    
    public void dispatch()
    {
      // Ending the sequence clears evDTMF, which lets the next sendDTMF start a fresh event. A
      // lost line also stops the sequence while digits are still buffered.
      if (ph.getLine() == null || sDTMF.length() <= 0)
        evDTMF = null;
      else
      {
        sendSignal(new PhoneSignal.DTMF(ph.getLine(), sDTMF.charAt(0)));
        sDTMF = sDTMF.substring(1);
        // A spacing of -1 means the configured DTMF spacing is used, with 1000 ms as its default.
        long iDelay = (iSpacingMillis == -1 ? s.getConfig().getDTMFSpacing(iDefaultDTMFSpacingMillis) : iSpacingMillis);
        s.post(iDelay, this);
      }
    }
  }

  public void endCall(boolean bLinkFailed)
  {
    if(!bLinkFailed && ph.getLine() != null)
    {
      if (ph.getLine().getGateway() instanceof RSIPGateway)
        getServer().getRSIPMan().disconnect(ph);
      else
        getServer().getPhoneMan().disconnect(ph);
    }
  }
  
  public void changeIPAddr(User uOther, InetAddress ipAddrOld)
  {
    sendSignal(new PhoneSignal.ChangeIPAddr(ph.getLine(), ipAddrOld, uOther.getIPAddr()));
  }

  /**
   * Signals are silently dropped when the phone has no line.
   */
  private void sendSignal(Signal s)
  {
    // there needs to be phone infrastructure for this to work
    if (ph.getLine() != null)
      ph.getLine().getGateway().sendSignal((PhoneSignal) s);
  }

}
