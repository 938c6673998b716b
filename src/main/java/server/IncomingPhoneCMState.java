/*
 * Routes an incoming call to its first caller-facing state, then runs the nested states that work
 * out what the caller wants. getStartState picks one branch. A call on an RSIPGateway line goes
 * straight to the user whose login equals the DID. A DID that matches a genie phone number opens
 * the genie. On the first pass, any other DID is mapped to an extension. Every remaining call is
 * asked to say a name. A key press during the name prompt hands over to DTMF, which collects
 * digits and uses two timers to try lookups and then give up. Failed input starts a new
 * IncomingPhoneCMState with bFirstTime false, which skips the welcome and the DID mapping.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingAtomPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.GoodDayPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingPhoneCMState extends CMState {
	private static final Logger log = LoggerFactory.getLogger(IncomingPhoneCMState.class);
	/**
	 * True only on the initial entry; retries built after a failed confirm or an unrecognized
	 * extension pass false, so the greeting and the DID mapping are not repeated.
	 */
	private boolean bFirstTime;

	public IncomingPhoneCMState(CallMan cm) {
		this(cm, true);
	}
	
	public IncomingPhoneCMState(CallMan cm, boolean bFirstTime) {
		super("IncomingPhoneCMState", cm);
		this.bFirstTime = bFirstTime;
	}
	
	@Override
	public void start() {
		setState(getStartState());
	}
	
	private CMState getStartState() {
		// The RSIP check comes first and never falls back to the name prompt: a DID of 1234 with
		// no user whose login is 1234 ends in InactiveCMState.
		if (ph.getLine() != null && ph.getLine().getGateway() instanceof RSIPGateway) {
			log.info("Incoming call from RSIP from " + ph.getCallerID() + " to " + ph.getDID());
			User u = getServer().getUserMan().getUserWithLogin(ph.getDID());
			if (u != null)
				return new PlaceCMState(cm, new EntitySet(u), true, true);
			
			log.warn("Incoming call from RSIP to user with login " + ph.getDID() + " not found.");
			return new InactiveCMState(cm);
		}
		
		// An empty DID skips both the genie lookup and the DID mapping. The genie match is checked
		// on every pass and wins over DID mapping.
		if (!ph.getDID().equals("")) {
			StringSet ssSites = getServer().getSiteMan().getSitesWithGeniePhoneNo(ph.getDID()).getNames();
			if (ssSites.size() > 0)
				return new GenieFromPhoneCMState(cm, ssSites);
			
			// DID lookup only on the first pass.
			if (bFirstTime)
				return new DID(cm);
		}
		
		return new AskForName(cm);
	}

	@Override
	public void handleHangUp() {
		setState(new InactiveCMState(cm));
	}
	
	private static final int cMaxDTMF = 50;

	/**
	 * Asks the caller to say a name from the served sites. A recognized name places a call by
	 * name, and a failed confirmation restarts the whole incoming flow without the welcome.
	 */
	private class AskForName extends AskForUserGroupAddressNameFromPhoneCMState {
		/**
		 * Passed as the fallback value when reading the configured greeting delay.
		 */
		private static final double dDefaultWelcomePromptDelaySecs = 0.3;
			
		public AskForName(CallMan cm) {
			super("AskForName", cm, (Prompt)null);
		}
		
		@Override
		public StringSet getSiteNames() {
			return IncomingPhoneCMState.this.getServedSiteNames();
		}
		
		@Override
		public Prompt getPrompt() {
			// On the first pass the caller hears a short silence, the good-day greeting and then
			// the name request; retries play only the request.
			if (bFirstTime)
				return new CatPrompt(getWelcomePrompt(), new EscalatingAtomPrompt("P.say_the_full_name_to_reach"));
			
			return new EscalatingAtomPrompt("P.say_the_full_name_to_reach");
		}
		
		private Prompt getWelcomePrompt() {
			double dWelcomePromptDelaySecs = getConfig().getPhoneGoodDayPromptDelaySecs(dDefaultWelcomePromptDelaySecs);
			CatPrompt p = new CatPrompt(new SilencePrompt(dWelcomePromptDelaySecs), new GoodDayPrompt());
			return p;
		}		
		
		@Override
		public CMState getNextState(String sName) {
			return new PlaceCMState(cm, new StringSet(sName), false);
		}
		
		@Override
		public void handleConfirmFailed() {
			// getStartState runs again with bFirstTime false, so the RSIP and genie checks repeat
			// but the DID mapping does not.
			setState(new IncomingPhoneCMState(cm, false));
		}
		
		@Override
		public void handleCancel() {
			setState(new GoodbyeCMState(cm));
		}
		
		@Override
		public void handleHangUp() {
			IncomingPhoneCMState.this.handleHangUp();
		}
		
		@Override 
		protected void playBusy() {
			// No busy tone here.
		}
		
		@Override
		public void handleDTMF(char chDTMF) {
			// The key that interrupted the prompt is handed to DTMF, whose start processes it as
			// the first digit.
			setState(new DTMF(cm, chDTMF));
		}
	}
	
	/**
	 * Global sites are included in every result. With no line, they are the whole result. With a
	 * line, the result adds the sites whose system phone number equals the DID if there are any,
	 * and otherwise the sites the PBX site serves for that line number.
	 */
	public StringSet getServedSiteNames() {
		StringSet ssSites = new StringSet();
		StringSet ssGlobal = new StringSet(SiteMan.getGlobal());
		
		if (ph.getLine() == null) {
			// No line: search only the global sites.
			return ssGlobal;
		}
		
		SiteSet ssDNIS = getDNISSites();
		if (ssDNIS.size() > 0) {
			ssSites.add(ssDNIS.getNames());
			ssSites.add(ssGlobal);
			log.info("Incoming call from hunt group number " + ph.getDID() + ".  Searching sites: " + getEntities(ssSites).getExtNames());
		} else {
			ssSites.add(getParty().getSite().getPBXSite().getServedSiteNames(ph.getLine().getLineNo()));
			ssSites.add(ssGlobal);
			log.info("Incoming call on line " + ph.getLine().getLineNo() + ". Searching sites: " + getEntities(ssSites).getExtNames());
		}
		
		return ssSites;
	}
	
	private SiteSet getDNISSites() {
		// An empty DID gives an empty set, so getServedSiteNames falls back to the line's served
		// sites.
		if (ph.getDID().equals(""))
			return new SiteSet();
		
		return getServer().getSiteMan().getSitesWithSystemPhoneNo(ph.getDID());
	}
	
	/**
	 * Collects digits in sDTMF. Each key restarts a 1000 ms lookup timer. If that timer finds no
	 * match, a 2000 ms failure timer starts; when it fires, the caller hears the not-recognized
	 * prompt and the flow restarts. '#' after at least one digit runs the lookups at once.
	 */
	private class DTMF extends CMState {
		private char chDTMF;
		private String sDTMF;
		
		/**
		 * Only the most recently posted timer acts; older ones fail the this != evLookUpTimer test
		 * in dispatch, so each new key effectively cancels the pending lookup.
		 */
		private LookUpTimer evLookUpTimer;
		private LookUpFailedTimer evLookUpFailedTimer;
		private static final long cLookUpMillis = 1000;
		private static final long cLookUpFailedMillis = 2000;
		
		public DTMF(CallMan cm, char chDTMF) {
			super("DTMF", cm);
			this.chDTMF = chDTMF;
			this.sDTMF = "";
		}
		
		@Override
		public void start() {
			handleDTMF(chDTMF);
		}
		
		@Override
		public void handleDTMF(char chDTMF) {
			// '*' and '0' are special only while no digits are collected; after that they fall
			// through and are appended like other keys.
			if (checkGenieAccess(chDTMF))
				return;
			
			if (checkOperator(chDTMF))
				return;

			// If none of the three lookups match, '#' falls through to the same append and timer
			// restart as any other key.
			if (!sDTMF.equals("") && chDTMF == '#') {
				if (lookUpUserExtension())
					return;
				if (lookUpGroupExtension())
					return;
				if (checkBroadcast())
					return;
			}
			
			sDTMF += PhoneNumber.getDigits("" + chDTMF);
			evLookUpTimer = new LookUpTimer();
			getServer().post(cLookUpMillis, evLookUpTimer);
			// Clearing this makes a pending failure timer ignore itself, so a key pressed during
			// the 2000 ms grace keeps the caller in DTMF.
			evLookUpFailedTimer = null;
		}
	
		@Override
		public void handleHangUp() {
			IncomingPhoneCMState.this.handleHangUp();
		}
	
		private boolean checkGenieAccess(char chDTMF) {
			if (chDTMF == '*' && sDTMF.equals("")) {
				setState(new GenieFromPhoneCMState(cm, IncomingPhoneCMState.this.getServedSiteNames()));
				return true;
			}
			
			return false;
		}
		
		private boolean checkOperator(char chDTMF) {
			if (chDTMF == '0' && sDTMF.equals("")) {
				// If no group has the localized Operator name at the call's site, '0' is collected
				// as an ordinary digit.
				Group gOperator = getGroupMan().getGroupWithExtName(Text.get("T.Operator"), ph.getSiteName());
				if (gOperator != null) {
					setState(new PlaceCMState(cm, gOperator, false));
					return true;
				}
			}
			
			return false;
		}
	
	
		private class LookUpTimer extends Q.Event {
			@Override public void log() {}
			
			@Override
			public void dispatch() {
				// Ignores timers that fire after this state has been left.
				if (DTMF.this.isDead() || this != evLookUpTimer)
					return;
				
				if (lookUpUserExtension())
					return;
				
				if (lookUpGroupExtension())
					return;
				
				if (checkBroadcast())
					return;
				
				evLookUpFailedTimer = new LookUpFailedTimer();
				getServer().post(cLookUpFailedMillis, evLookUpFailedTimer);
			}
			
			@Override
			public String toString() {
				return "LookUpTimer";
			}
		}
		
		private boolean lookUpUserExtension() {
			if (sDTMF.equals(""))
				return false;
			
			User u = getUserMan().getUserWithSyvarioDeskOrDynamicPhone(sDTMF, ph.getPBXSite());
			if (u != null) {
				setState(new PlaceCMState(cm, u, false));
				return true;
			}
			
			return false;
		}
		
		private boolean lookUpGroupExtension() {
			if (sDTMF.equals(""))
				return false;
			
			Group g = getGroupMan().getGroupWithPhoneNo(sDTMF, ph.getPBXSite());
			if (g != null) {
				setState(new PlaceCMState(cm, g, false));
				return true;
			}
			
			// A group whose phone number is 555 at this site wins over the fixed 555 code that
			// opens LeaveMessage.
			if (sDTMF.equals("555")) {
				setState(new LeaveMessage(cm));
				return true;
			}
			
			return false;
		}
		
		private boolean checkBroadcast() {
			String sCode = getServer().getConfig().getPhoneBroadcastCode();
			
			// The digits must be the broadcast code followed by at least one more digit, and that
			// remainder is looked up as a group number: with code 9, digits 9123 look up group
			// 123.
			if (sDTMF.startsWith(sCode) && sDTMF.length() > sCode.length()) {
				Group g = getGroupMan().getGroupWithPhoneNo(sDTMF.substring(sCode.length()), ph.getPBXSite());
				if (g != null) {
					// The caller is marked VIP before the broadcast state starts.
					ph.setVIP(true);
					setState(new GroupBroadcastCMState(cm, g.getName(), true));
					return true;
				}
			}
			
			return false;
		}
		
		private class LookUpFailedTimer extends Q.Event {
			@Override public void log() {}
			
			@Override
			public void dispatch() {
				// Same staleness guard as LookUpTimer, so only the latest failure timer resets the
				// digits and restarts.
				if (DTMF.this.isDead() || this != evLookUpFailedTimer)
					return;

				sDTMF = "";
				prompt("P.extension_not_recognized", new IncomingPhoneCMState(cm, false));
			}
			
			@Override
			public String toString() {
				return "LookUpFailedTimer";
			}
		}
	}
	
	/**
	 * Maps the DID through the PBX site's DID ranges to an extension. An unknown range goes
	 * quietly to AskForName; a known range with no match plays the not-recognized prompt first.
	 */
	private class DID extends CMState {
		public DID(CallMan cm) {
			super("DID", cm);
		}
		
		@Override
		public void start() {
			IncomingPhoneCMState.log.info(LoggingUtils.makeLogLine(getParty(), "DID number received: " + ph.getDID()));
			String sDIDExt = ph.getPBXSite().getTelephonyInfo().dis.getDIDExtension(ph.getDID());
			if (sDIDExt == null) {
				IncomingPhoneCMState.log.info(LoggingUtils.makeLogLine(getParty(), "DID range not recognized"));
				setState(new AskForName(cm));
				return;
			}
			
			IncomingPhoneCMState.log.info(LoggingUtils.makeLogLine(getParty(), "DID extension: " + sDIDExt));
			if (!lookupDID(sDIDExt)) {
				IncomingPhoneCMState.log.info(LoggingUtils.makeLogLine(getParty(), "No user or group found with DID extension: " + sDIDExt));
				prompt("P.extension_not_recognized", new AskForName(cm));
			}
		}
		
		private boolean lookupDID(String sDIDExt) {
			User u = getUserMan().getUserWithSyvarioDeskOrDynamicPhone(sDIDExt, ph.getPBXSite());
			// A user counts only if isOrdinary holds; otherwise the extension is tried as a group
			// number and then as the family-notes extension.
			if (u != null && u.isOrdinary())	{						
					setState(new PlaceCMState(cm, u, false));
			} else {
				Group g = getGroupMan().getGroupWithPhoneNo(sDIDExt, ph.getPBXSite());
				if (g == null)
					return checkFamilyNotes(sDIDExt);
				
				setState(new PlaceCMState(cm, g, false));
			}
			
			return true;
		}
		
		private boolean checkFamilyNotes(String sDIDExt) {
			// A match needs a non-empty extension equal to the configured family-notes extension.
			if (sDIDExt.equals(getConfig().getFamilyNotesExtension()) && !sDIDExt.equals("")) {
				setState(new PlayFamilyNotesCMState(cm, false));
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Asks for the name of the person or group to leave a message for, searching the same served
	 * sites as AskForName.
	 */
	private class LeaveMessage extends AskForUserGroupAddressNameCMState {
		public LeaveMessage(CallMan cm, Prompt p) {
			super("LeaveMessage", cm, p);
		}
		
		public LeaveMessage(CallMan cm) {
			this(cm, new EscalatingPrompt("P.say_the_full_name_to_leave_message"));
		}
		
		@Override
		public StringSet getSiteNames() {
			return IncomingPhoneCMState.this.getServedSiteNames();
		}
		
		@Override
		public CMState getNextState(String sName) {
			return new SendMessageCMState(cm, new StringSet(sName), false, true, false);
		}
		
		@Override
		public void handleConfirmFailed() {
			// Each failed confirmation builds a new LeaveMessage whose prompt is "try again"
			// followed by the current prompt.
			setState(new LeaveMessage(cm, new CatPrompt("P.try_again", getPrompt())));
		}
		
		@Override
		public void handleCancel() {
			setState(new GoodbyeCMState(cm));
		}

		@Override
		public void handleHangUp() {
			setState(new InactiveCMState(cm));
		}
	}
}
