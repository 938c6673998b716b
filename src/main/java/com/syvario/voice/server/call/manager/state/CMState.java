/*
 * Call-manager states for one party derive from this class. Each state keeps the CallMan it
 * serves, plus the party, user and phone read from it, and changes the active state by passing a
 * new state to CallMan.setState. Touch codes, DTMF digits, call events and link events arrive
 * through handler methods that subclasses override. By default these handlers do nothing, fall
 * back to a simpler handler, or report the event through handleUnexpected. iTouchState records
 * press, hold and release so that a short press can be told apart from a hold. The prompt helpers
 * either play a badge prompt directly and move on, or switch to a prompt-playing state that
 * carries the next state.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.speech.api.ISpeechPort;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Call;
import server.CallMan;
import server.ClusterMan;
import server.Debug;
import server.EnrollmentMan;
import server.Entity;
import server.EntitySet;
import server.GoodbyeCMState;
import server.Group;
import server.GroupMan;
import server.InactiveCMState;
import server.LiveCall;
import server.LocaleMan;
import server.LocationMan;
import server.Party;
import server.Phone;
import server.PlayPromptCMState;
import server.Q;
import server.Server;
import server.ServerConfig;
import server.Site;
import server.StringSet;
import server.SystemInfo;
import server.TMessage;
import server.UnicastCall;
import server.User;
import server.UserMan;
import server.UserSet;

/**
 * Base class for the call manager state.
 */
public abstract class CMState
{
  private final static Logger log = LoggerFactory.getLogger(CMState.class);
  
    /**
     * Name passed to the constructor; getStateName returns it and toString shows it.
     */
    protected String             sState;
    /**
     * cm, p, u and ph are references copied from the CallMan by setCallMan. Some helpers check u
     * and ph against null, so a party may lack a user or a phone.
     */
    protected CallMan            cm;
    protected Party              p;
    protected User               u;
    protected Phone              ph;
    /**
     * Set only through setDead. While it is true, touch release and hold handling ignore input.
     */
    protected boolean            bIsDead;
    /**
     * Holds one of tsNone, tsPressed or tsHeld. Touch handling moves between them and
     * handleTouchCallRelease resets it.
     */
    protected int                iTouchState;
    /**
     * Static, so one value is shared by every state instance. It is assigned from the server
     * config in init.
     */
    public static long                  cMinCallHoldMillis;
    public static boolean               bLogMACAddress;

    /** touch/call code */
    public final static int tcCallPress = 0;
    public final static int tcCallRelease = 1;
    public final static int tcCallHeld = 2;
    public final static int tcDND = 3;
    /**
     * The codes are not contiguous. handleTouch only logs a warning for any value other than these
     * six.
     */
    public final static int tcCallDoublePress = 9;
    public final static int tcEndCall = 11;

    /** touch/call state */
    protected final static int tsNone = 0;
    protected final static int tsPressed = 1;
    /**
     * tsHeld is reached only from tsPressed, in handleTouchCallHeld.
     */
    protected final static int tsHeld = 2;

    public final static int vomNone = 0;
    public final static int vomNormal = 1;
    public final static int vomAnnounce = 2;
    public final static int vomBroadcast = 3;

    public final static long cDefaultMinCallHoldMillis = 450;

    /**
     * Copies the configured minimum hold time into the static field, so a single call affects all
     * states.
     */
    public static void init(ServerConfig sc)
    {
        cMinCallHoldMillis = sc.getMinCallHoldMillis();
    }

    /**
     * Touch state starts at tsNone. setCallMan reads the party, user and phone from cm, so cm must
     * not be null here.
     */
    protected CMState(String sState, CallMan cm)
    {
        this.sState = sState;
        this.iTouchState = tsNone;
        setCallMan(cm);
    }

    /**
     * The CallMan owns the current state; a state only asks it to switch.
     */
    public void setState(CMState cs)
    {
        cm.setState(cs);
    }

    /**
     * Copies references as they are at call time. If the CallMan later returns a different party,
     * user or phone, these fields do not change until this method runs again.
     */
    public void setCallMan(CallMan cm)
    {
        this.cm = cm;
        this.p = cm.getParty();
        this.u = cm.getUser();
        this.ph = cm.getPhone();
    }

    public String getStateName()
    {
        return sState;
    }

    /**
     * Empty by default. EndBreakCMState and its inner states override it and call super.start().
     */
    public void start()
    {
    }

    /**
     * By default, killing a state only marks it dead.
     */
    public void kill()
    {
        setDead();
    }

    protected void setDead()
    {
        bIsDead = true;
    }

    public boolean isDead()
    {
        return bIsDead;
    }

    public boolean isActive()
    {
        return true;
    }

    public CallMan getCallMan()
    {
        return cm;
    }

    /**
     * These manager getters reach the server through the CallMan, while getServer below reaches it
     * through the party.
     */
    public UserMan getUserMan()
    {
        return cm.getServer().getUserMan();
    }

    public GroupMan getGroupMan()
    {
        return cm.getServer().getGroupMan();
    }

    public LocationMan getLocationMan()
    {
        return cm.getServer().getLocationMan();
    }

    public EnrollmentMan getEnrollmentMan()
    {
        return cm.getServer().getEnrollmentMan();
    }

    public LocaleMan getLocaleMan()
    {
        return cm.getServer().getLocaleMan();
    }

    public ClusterMan getClusterMan()
    {
        return cm.getServer().getClusterMan();
    }

    public User getUser()
    {
        return u;
    }

    public Phone getPhone()
    {
        return ph;
    }

    public Party getParty()
    {
        return p;
    }

    /**
     * Dereferences p, so the party must be set.
     */
    public Server getServer()
    {
        return p.getServer();
    }

    public SystemInfo getSystemInfo()
    {
        return getServer().getSystemInfo();
    }

    public ServerConfig getConfig()
    {
        return getServer().getConfig();
    }

    public Entity getEntity(String sName)
    {
        return Entity.getEntity(getServer(), sName);
    }

    public EntitySet getEntities(StringSet ssNames)
    {
        return Entity.getEntities(getServer(), ssNames);
    }

    public ISpeechPort getSpeechPort()
    {
        return cm.getSpeechPort();
    }

    public LiveCall getCallOnHold()
    {
        return cm.getCallOnHold();
    }

    public void setCallOnHold(LiveCall cOnHold)
    {
        cm.setCallOnHold(cOnHold);
    }

    public boolean isCallOnHold()
    {
        return cm.isCallOnHold();
    }

    public boolean isReconnectState()
    {
        return false;
    }

    /**
     * False whenever there is no phone. handleDTMF uses this check before acting on any digit.
     */
    public boolean isPhoneAccess()
    {
        return getPhone() != null && getPhone().isPhoneAccess();
    }

    public LiveCall getCallWaiting()
    {
        return cm.getCallWaiting();
    }

    public void setCallWaiting(LiveCall cWaiting)
    {
        cm.setCallWaiting(cWaiting);
    }

    public boolean isCallWaiting()
    {
        return cm.isCallWaiting();
    }

    public Site getSite()
    {
        return p.getSite();
    }

    public Site getLocalSite()
    {
        return p.getLocalSite();
    }

    /**
     * This default, true, applies to any state that does not override it.
     */
    public boolean isBusy()
    {
        return true;
    }

    public String getCallStatus()
    {
        return "Inactive";
    }

    /**
     * Uses the local site, not getSite.
     */
    public Group getPanicGroup()
    {
        return getLocalSite().getPanicGroup();
    }

    public UserSet getPanicUsers()
    {
        return getUserMan().getPanicUsers(u);
    }

    /**
     * By default, the first ping is handled exactly like a link failure, which leaves the party in
     * InactiveCMState.
     */
    public void handleFirstPing()
    {
        handleLinkFailed();
    }

    /**
     * Drops the held call and the waiting call and clears them from the CallMan. For user parties
     * it flushes signals and tells the badge manager. The switch to InactiveCMState comes last,
     * after every line has been released.
     */
    public void handleLinkFailed()
    {
        // If the user had a call on hold or a call waiting then drop these lines
        if (getCallOnHold() != null)
        {
            getCallOnHold().disconnect(u);
            setCallOnHold(null);
        }
        if (getCallWaiting() != null)
        {
            getCallWaiting().unavailable(u, 2);
            setCallWaiting(null);
        }
        // Only a user party has its signal and badge managers reset.
        if (p.isUser())
        {
            u.getSignalMan().flush();
            u.getBadgeMan().handleLinkFailed();
        }
        setState(new InactiveCMState(cm));
    }

    public void handleChangedIPAddr(InetAddress ipAddrOld)
    {
        // default implementation does nothing
    }

    public void handleChangedAP()
    {
        // default implementation does nothing
    }

    /**
     * Logs each code and routes it to its handler. For example, 9 goes to
     * handleTouchCallDoublePress and 11 goes to handleTouchEndCall.
     */
    public void handleTouch(int iTouchCode)
    {
        switch (iTouchCode)
        {
            case tcCallPress:
                logTouch("Received TouchCall");
                handleTouchCallPress();
                break;
            case tcCallRelease:
                logTouch("Received touch call release");
                handleTouchCallRelease();
                break;
            case tcCallHeld:
                logTouch("Received touch call held");
                handleTouchCallHeld();
                break;
            case tcDND:
                logTouch("Received touch DND");
                handleTouchDND();
                break;
            case tcCallDoublePress:
                logTouch("Received touch call double press");
                handleTouchCallDoublePress();
                break;
            case tcEndCall:
                logTouch("Received touch end call");
                handleTouchEndCall();
                break;
            default:
                log.warn("Received unknown touch code: " + iTouchCode);
        }
    }

    /**
     * Always records the press. If the state uses hold, the action waits for the release or hold
     * event; otherwise handleTouchCall runs at once.
     */
    public void handleTouchCallPress()
    {
        iTouchState = tsPressed;
        if (!isTouchCallHoldUsed())
        {
            logTouch("handleTouchCall");
            handleTouchCall();
        }
    }

    public boolean isTouchCallHoldUsed()
    {
        return false;
    }

    /**
     * A state without double-press support treats a double press as a single press.
     */
    public void handleTouchCallDoublePress()
    {
        if (isTouchCallDoubleUsed())
        {
            iTouchState = tsPressed;
            handleTouchCallDouble();
        }
        else
        {
            handleTouchCallPress();
        }
    }

    public boolean isTouchCallDoubleUsed()
    {
        return false;
    }

    /**
     * Acts only when hold is used, the state is alive and the user is connected. From tsPressed, a
     * release is a short press and calls handleTouchCall; from tsHeld or tsNone it calls
     * handleTouchCallHoldReleased. For example, press, then held, then release runs
     * handleTouchCallHold and then handleTouchCallHoldReleased. The state is reset to tsNone in
     * every case.
     */
    public void handleTouchCallRelease()
    {
        if (isTouchCallHoldUsed() && !isDead() && u.isConnected())
        {
            switch (iTouchState)
            {
                case tsNone:
                case tsHeld:
                    logTouch("handleTouchCallHoldReleased");
                    handleTouchCallHoldReleased();
                    break;
                case tsPressed:
                    logTouch("handleTouchCall");
                    handleTouchCall();
                    break;
                default:
                    handleUnexpected("handleTouchCallRelease");
            }
        }
        iTouchState = tsNone;
    }

    public void handleTouchCallHeld()
    {
        logTouch("In handleTouchCallHeld. isTouchCallHoldUsed=" + isTouchCallHoldUsed() + " isDead=" + isDead()
                + " iTouchState=" + iTouchState);
        // A hold counts only if hold is used, the state is alive, the user is connected and a
        // press came first. Otherwise the state goes to tsNone, so a later release takes the
        // hold-released branch.
        if (!(isTouchCallHoldUsed() && !isDead() && u.isConnected()) || !(iTouchState == tsPressed))
        {
            iTouchState = tsNone;
        }
        else
        {
            logTouch("handleTouchCallHold");
            iTouchState = tsHeld;
            handleTouchCallHold();
        }
    }

    public void handleTouchCall()
    {
    }

    public void handleTouchCallHold()
    {
    }

    public void handleTouchCallHoldReleased()
    {
    }

    public void handleTouchDND()
    {
    }

    public void handleTouchCallDouble()
    {
    }

    /**
     * By default, ending a call does the same as DND.
     */
    public void handleTouchEndCall()
    {
        handleTouchDND();
    }

    /**
     * Works only for phone access. '1' acts as a touch call, '2' acts as DND, and any other digit
     * is ignored.
     */
    public void handleDTMF(char chDTMF)
    {
        if (isPhoneAccess())
        {
            switch (chDTMF)
            {
                case '1':
                    handleTouchCall();
                    break;
                case '2':
                    handleTouchDND();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The event calls back the handler on this state that matches its type.
     */
    public void handleCallEvent(Call.CallEvent e)
    {
        e.dispatch(this);
    }

    public void handleCallWaitingEvent()
    {
    }

    /**
     * By default, an incoming call is answered as unavailable, with reason code 3.
     */
    public void handleIncoming(Call c)
    {
        // default action is to make user unavailable
        c.unavailable(u, 3);
    }

    /**
     * Urgent calls get the same handling as incoming calls unless a subclass overrides this.
     */
    public void handleUrgent(Call c)
    {
        // by default just treat as incoming
        handleIncoming(c);
    }

    /**
     * The handleOther* defaults report the event as unexpected. A state that expects these events
     * must override them.
     */
    public void handleOtherJoined(Party pOther)
    {
        handleUnexpected("handleOtherJoined " + pOther);
    }

    public void handleOtherDisconnected(Party pOther)
    {
        handleUnexpected("handleOtherDisconnected " + pOther);
    }

    public void handleOtherHolds(Party pOther)
    {
        handleUnexpected("handleOtherHolds " + pOther);
    }

    public void handleOtherUnholds(Party pOther)
    {
        handleUnexpected("HandleOtherUnholds " + pOther);
    }

    public void handleOtherBusy(Party pOther)
    {
        handleUnexpected("HandleOtherBusy " + pOther);
    }

    /**
     * Replaces the held call only if it is the old call being merged; otherwise nothing changes.
     */
    public void handleMerge(UnicastCall cOld, UnicastCall cNew)
    {
        if (getCallOnHold() == cOld)
        {
            setCallOnHold(cNew);
        }
    }

    public void handleAllOthersDisconnected(boolean bUrgent)
    {
        // default action is to do nothing
    }

    public void handleCancelInvite()
    {
        handleUnexpected("handleCancelInvite");
    }

    public void handleOtherUnavailable(Entity eOther, int iReason)
    {
        handleUnexpected("handleOtherUnavailable " + eOther + " iReason " + iReason);
    }

    public void handleAllOthersUnavailable()
    {
        handleUnexpected("handleAllOthersUnavailable");
    }

    /**
     * ipAddrOld must not be null, because its host address is built into the message.
     */
    public void handleOtherChangedIPAddr(User uOther, InetAddress ipAddrOld)
    {
        handleUnexpected("handleOtherChangedIPAddr " + uOther + " ipAddrOld=" + ipAddrOld.getHostAddress());
    }

    public void handleCheckImportant()
    {
        handleUnexpected("handleCheckImportant");
    }

    public void handleTransfer(Entity eTransfer)
    {
        handleUnexpected("handleTransfer " + eTransfer);
    }

    public void handleForwarding(Entity eForwarding, Party pOther)
    {
        handleUnexpected("handleForwarding Other=" + pOther + " Forwarding=" + eForwarding);
    }

    public void handleAudioPortAllocated(boolean bAccepted)
    {
        handleUnexpected("handleAudioPortAllocated");
    }

    public void handleAudioStarted()
    {
        handleUnexpected("handleAudioStarted");
    }

    public void handleIncomingPhone()
    {
        handleUnexpected("handleIncomingPhone");
    }

    public void handleDialResult(int iDialResult)
    {
        handleUnexpected("handleDialResult. DialResult=" + iDialResult);
    }

    /**
     * Hang-up maps to handleCancel, which does nothing by default.
     */
    public void handleHangUp()
    {
        handleCancel();
    }

    public void handleCancel()
    {
    }

    public void handleBusy()
    {
    }

    public void handleStartAudio()
    {
    }

    /**
     * By default, the response is only logged.
     */
    public void handleMessageResponse(TMessage m, String sResponse, boolean bRSIP)
    {
      log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "handleMessageResponse - Response: " + sResponse
          + ", bRSIP: " + bRSIP));
    }

    public boolean isCallbackResponseEnabled(TMessage mResponse)
    {
        return false;
    }

    public void handleCheckPageableResult(boolean bPageable)
    {
    }

    public void handlePageResult(int iResult)
    {
    }

    /**
     * Reports through Debug.fail, naming the state class, the party and the event text.
     */
    protected void handleUnexpected(String s)
    {
        Debug.fail("HandleUnexpected in state " + this.getClass().getName() + " Party=" + p + ":" + s);
    }

    public void handleVMIUnicastBroadcast(Boolean bUrgent, String sText, String sWAVFiles)
    {
    }

    /**
     * Always passes through PlayPromptCMState, which carries csNext.
     */
    public void prompt(Prompt p, CMState csNext)
    {
        setState(new PlayPromptCMState("PlayPrompt", cm, csNext, p));
    }

    /**
     * There are three cases. A null prompt switches straight to csNext. When there is no phone and
     * the prompt is a badge prompt, it is sent to the badge and the state switches to csNext
     * without a prompt state. Otherwise a PlayPromptCMState plays the prompt and then moves to
     * csNext.
     */
    public void prompt(String sPrompt, CMState csNext)
    {
        if (null == sPrompt)
        {
            setState(csNext);
        }
        else if (null == ph && Prompt.isBadgePrompt(sPrompt))
        {
            playPromptOnBadge(sPrompt);
            setState(csNext);
        }
        else
        {
            setState(new PlayPromptCMState("PlayPrompt", cm, csNext, sPrompt));
        }
    }

    /**
     * <code>{@link #prompt(Prompt, CMState)}</code> to GoodbyeCMState.
     */
    public void promptBye(Prompt p)
    {
        prompt(p, new GoodbyeCMState(cm));
    }

    /**
     * <code>{@link #prompt(String, CMState)}</code> to GoodbyeCMState
     */
    public void promptBye(String sPrompt)
    {
        prompt(sPrompt, new GoodbyeCMState(cm));
    }

    public void promptForceSpeaker(Prompt p, CMState csNext)
    {
        setState(new ForceSpeakerPlayPromptCMState("PlayPrompt", cm, csNext, p));
    }

    /**
     * Same branching as prompt(String, CMState) but with the speaker forced. A string prompt is
     * wrapped in an AtomPrompt for the prompt state.
     */
    public void promptForceSpeaker(String sPrompt, CMState csNext)
    {
        if (null == ph && Prompt.isBadgePrompt(sPrompt))
        {
            playPromptOnBadgeForceSpeaker(sPrompt);
            setState(csNext);
        } else
        {
            setState(new ForceSpeakerPlayPromptCMState("PlayPrompt", cm, csNext, new AtomPrompt(sPrompt)));
        }
    }

    public void playPromptOnBadge(String sPrompt)
    {
        playPromptOnBadge(sPrompt, false);
    }

    public void playPromptOnBadgeForceSpeaker(String sPrompt)
    {
        playPromptOnBadge(sPrompt, true);
    }

    /**
     * Plays only when there is a user; with no user it does nothing.
     */
    public void playPromptOnBadge(String sPrompt, boolean bForceSpeaker)
    {
        if (u != null)
            cm.playPrompt(sPrompt, bForceSpeaker);
    }

    public Prompt getNoLinesAvailablePrompt(Site sit)
    {
        return getServer().getPhoneMan().getNoLinesAvailablePrompt(sit);
    }

    /**
     * The hint is logged for users. It is posted only when hints are enabled on the server, there
     * is no phone, there is a user, and the user is either not a phone client or phone-client
     * hints are enabled. For example, a phone client with phone-client hints turned off gets the
     * log line but no hint.
     */
    public void sendHint(String sHint)
    {
        if (u != null)
            log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "Hint: " + sHint));
        if (!(getServer().areHints() && ph == null && u != null && (!u.isPhoneClient() || getConfig()
            .arePhoneClientHints())))
        {
            return;
        }

        // The local class reads cm from the enclosing state when it is dispatched.
        class HintEvent extends Q.Event
        {
            private String sHint;

            /**
             * Constructs a <code>HintEvent</code> of the specified hint string
             */
            public HintEvent(String sHint)
            {
                this.sHint = sHint;
            }

            /**
             * Overridden to log no-op
             */
            public void log()
            {
            }

            /**
             * <code>{@link CallMan#sendHint(String)}</code>
             */
            public void dispatch()
            {
                // Runs when the server dispatches the posted event, not inside sendHint.
                cm.sendHint(sHint);
            }
        }

        getServer().post(new HintEvent(sHint));
    }

    /**
     * INFO-level logs the specified string.
     * 
     * @param sTouch The string to log
     */
    private void logTouch(String sTouch)
    {
      // Log lines are prefixed with the user.
      log.info(LoggingUtils.makeLogLineFirstElementFormat(u, sTouch));
    }

    public boolean isSRT()
    {
        return false;
    }

    public boolean isPlayingUrgentMessage()
    {
        return false;
    }

    public String toString()
    {
        // Dereferences p, unlike details(), which returns an empty string when p is null.
        return "[" + p.getFullName() + "] " + sState;
    }

    /* Details of the party for log lines */
    public String details()
    {
        if (p == null)
            return "";
        else
            return p.prettyPrint();
    }

    /**
     * The party details are added in front of the format string, so the format's placeholders
     * still line up with argArray. The level check skips building the details when info logging is
     * off.
     */
    public void info(String format, Object... argArray)
    {
        if (log.isInfoEnabled())
            log.info(details() + format, argArray);
    }

    public void warn(String format, Object... argArray)
    {
        if (log.isWarnEnabled())
            log.warn(details() + format, argArray);
    }

}
