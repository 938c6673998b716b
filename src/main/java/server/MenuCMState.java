/*
 * Turns a caller's recognized main-menu command into the next call state. MenuCMState sends a
 * caller name when it starts, plays the menu prompt (an optional prefix plus the genie prompt from
 * u), and installs a MenuRecognizer. That recognizer builds the main-menu grammar and maps the
 * recognized "snAction" slot to one of many nested result classes by the action's position in a
 * fixed table. Each result reads its own slots when it is constructed. It then supplies a
 * confirmation prompt, a permission mask with its refusal prompt, a log string, and the CMState to
 * switch to; some also supply a separate state for the after-confirmation path. The menu state
 * itself handles cancel, failed confirmation and the double touch-call panic broadcast.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.call.manager.state.EndBreakCMState;
import com.syvario.voice.server.call.manager.state.EndShiftCMState;
import com.syvario.voice.server.call.manager.state.SendReminderCMState;
import com.syvario.voice.server.call.manager.state.StartBreakCMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NullPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.GroupInfo.PermissionsInfo;
import util.Util;

/**
 * Main-menu dialog state. Every constructor ends in the four-argument form, so every instance gets
 * a MenuRecognizer, and every menu command is dispatched through that recognizer's createResult.
 */
public class MenuCMState extends NameDialogCMState
{
	/**
	 * Shared by the state and its nested recognizer, which logs the grammar text through
	 * MenuCMState.log.
	 */
	private static final Logger log = LoggerFactory.getLogger(MenuCMState.class);
	/**
	 * Prompt joined in front of the genie prompt in the first of the two prompts getPrompt builds.
	 * The constructors shown never leave it null, because the no-argument form supplies a
	 * NullPrompt.
	 */
	private Prompt prPrefix;
	
	/**
	 * With no prefix a NullPrompt is used, so getPrompt can concatenate the prefix without a null
	 * check.
	 */
	public MenuCMState( CallMan cm ) { this( cm, new NullPrompt() ); }
	
	/**
	 * A prompt key such as "P.try_again" is wrapped in an AtomPrompt; handleConfirmFailed uses
	 * this form.
	 */
	public MenuCMState( CallMan cm, String sPrompt )
		{ this( cm, new AtomPrompt( sPrompt ) ); }
	
	/**
	 * Supplies the default state name "MainMenu"; a caller that needs another name goes through
	 * the four-argument form.
	 */
	public MenuCMState( CallMan cm, Prompt prPrefix )
		{ this( "MainMenu", cm, prPrefix ); }

	public MenuCMState( String sName, CallMan cm, Prompt prPrefix )
	{
		super( sName, cm );
		this.prPrefix = prPrefix;
		// Attached only after the base constructor has run. The recognizer keeps a reference back
		// to this state, and the results it creates are built from it.
		setRecognizer( new MenuRecognizer( this ) );
	}

	//--------------------------------------------------------------------------------------------
	// CMState overrides
	//--------------------------------------------------------------------------------------------
	
	public void start()
		{ sendCallerName(); super.start(); }
	
	/**
	 * Sends a fixed caller-name string through cm. start() calls this before super.start(), so the
	 * name goes out ahead of whatever the base state starts.
	 */
	public void sendCallerName()
		{ cm.sendCallerName( "SYVARIO" ); }
	
	/**
	 * A failed confirmation replaces this state with a fresh main menu whose prefix is
	 * "P.try_again", so the caller is prompted again with the retry prompt in front. Any prefix
	 * this instance had is not carried over.
	 */
	public void handleConfirmFailed()
		{ setState( new MenuCMState( cm,"P.try_again" ) ); }
		
	public Prompt getPrompt()
	{
		// EscalatingPrompt gets two prompts. The first is the prefix followed by the genie prompt,
		// and the second is the genie prompt alone, so the prefix belongs only to the first.
		return new EscalatingPrompt(
			new CatPrompt( prPrefix, u.getGeniePrompt() ), u.getGeniePrompt() );
	}
	
	/**
	 * Cancelling from the main menu moves to GoodbyeCMState instead of prompting again.
	 */
	public void handleCancel()
		{ setState( new GoodbyeCMState( cm ) ); }
	
	//
	// Description: return true if panic is enabled
	//
	public boolean isTouchCallDoubleUsed() {
		// Panic counts as enabled whenever any panic users exist. Only when that list is empty
		// does the answer depend on a panic group being set; for example, no users and a null
		// group gives false.
		if (getPanicUsers().isEmpty()) {
			return (getPanicGroup() != null);
		}
		return true;
	}
	
	//
	// Description: This function gets called when the double touch call button
	// is touched.  If panic users are configured we broadcast to the local site's
	// everyone group, otherwise we broadcast to the panic group
	//
	public void handleTouchCallDouble() {
		// Logged before any test, so the line appears even when neither panic option is configured
		// and nothing else happens.
		log.info((LoggingUtils.makeLogLine(getParty(), "Panic broadcast")));
		// Same test order as isTouchCallDoubleUsed: configured panic users take priority over a
		// panic group.
		if (!getPanicUsers().isEmpty()) {
			// With panic users present, the broadcast target is the everyone group of the local
			// site, looked up by that site's name.
			setState( new PanicBroadcastCMState(cm, GroupMan.getEveryone(getLocalSite().getName())) );
		} else if (getPanicGroup() != null) {
			// Reached only when there are no panic users. If the panic group is also null, neither
			// branch runs and the menu state stays in place.
			setState( new PanicBroadcastCMState(cm, getPanicGroup().getName()) );
		}
	}
	
	
	//--------------------------------------------------------------------------------------------

	private static class UnimplementedCMState extends PlayPromptCMState
	{
		/**
		 * Plays the prompt whose key is "P." followed by the given text, under the state name
		 * "Unimplemented"; for example, "demo" plays "P.demo". UnimplementedResult passes the
		 * "snPrompt" slot value here.
		 */
		public UnimplementedCMState( CallMan cm, String sPrompt )
			{ super( "Unimplemented", cm, new AtomPrompt( "P." + sPrompt ) ); }
	}

	//--------------------------------------------------------------------------------------------

	protected static class MenuRecognizer extends Recognizer
	{
		/**
		 * Action names as the grammar returns them in "snAction". createResult switches on the
		 * position found in this array, so an entry's index must equal its case number; for
		 * example, "Goodbye" sits at index 6 and case 6 builds a GoodbyeResult. Inserting or
		 * reordering entries shifts every later case.
		 */
		private static String[] saActions = {
			"Call", "Screen", "WhoIsBlocked", "RecordGreeting", "PlayGreeting",
			"EraseGreeting", "Goodbye", "SendMessage", "SendEMail",	"PlayMessages",
			"DeleteMessages", "WhoCalled", "WhereIs", "WhoAmI",	"TestVoicePrints",
			"Invite", "Dial", "ForwardToPhone", "ForwardToOther", "ForwardToName",
			"ForwardGroupCalls", "StopForwarding", "StopForwardingGroupCalls",
			"LogIn", "LogOut", "RecordName", "Transfer", "TransferToExt", "AddToGroup",
			"RemoveFromGroup", "WhatGroups", "WhoIsInGroup", "Locate", "WhereAmI",
			"Tour", "AssignLocation", "Help", "LearnName", "UnlearnName", "Broadcast",
			"RecordVoiceprint", "EraseVoiceprint", "EraseVoiceprintFor", "WhatTimeIsIt",
			"AutoAnswer", "Chat", "WhatChat", "WhoIsInChat", "SendPage", "EnablePages",
			"LearnCommands", "UnlearnCommands", "AnnounceThroughSpeaker", "Redial",
			"PlayWelcome", "BeamMeUp", "PlayTestTone", "ConnectTo", "FunnyGenie", "Dictation",
			"AddToMultipleGroups", "RemoveFromMultipleGroups", "RecordNotes", "PlayNotes", "HandOff",
            "FaceToFace", "ButtonGame", "StartBreak", "EndBreak", "EndShift",
            "SendReminder", "DeleteReminders", "Unimplemented" };

		private MenuCMState cs;

		public MenuRecognizer( MenuCMState cs )
			{ super( cs ); this.cs = cs; }

		/**
		 * Writes the main-menu grammar files for the current party through MainMenuGrammar and
		 * returns the resulting text, logging it first.
		 */
		public String createGrammar()
		{
			String sJIT = MainMenuGrammar.writeJITFiles( getParty() );
			boolean isGarbage = false;
			isGarbage = true;
			if (isGarbage) {
				// Because isGarbage is set to true just above, this branch always runs. Every
				// occurrence of the mainmenu.gram file name in the returned text is therefore
				// redirected to mainmenu-garbage.gram.
				sJIT = sJIT.replaceAll( "mainmenu.gram", "mainmenu-garbage.gram" );
			}
			// Logged after the substitution, so the log shows exactly the text returned to the
			// recognizer.
			MenuCMState.log.info(LoggingUtils.makeLogLine(getParty(), sJIT));
			return sJIT;
		}
		/**
		 * Fixed grammar name; it shares the "mainmenu" stem with the file names handled in
		 * createGrammar.
		 */
		public String getGrammarName()
			{ return "mainmenu"; }

		public DialogResult processResult( int iInterp )
		{
			// Only the action slot is read here. Each result class reads its other slots itself,
			// from the same interpretation index.
			String sAction = getValue( iInterp, "snAction" );

			// The chosen result gets this recognizer and iInterp, which are all it needs to read
			// its own slots.
			return createResult( iInterp, sAction );
		}
		
		/**
		 * Public, so a result can be built for a known action name without going through
		 * recognition; for example, createResult(i, "Help") yields a HelpResult for interpretation
		 * i.
		 */
		public DialogResult createResult( int iInterp, String sAction )
		{
			// Position of the action name in saActions. Any index without a matching case below
			// falls to the default branch, which calls Debug.fail() and returns null.
			int i = Util.findStringInArray( sAction, saActions );
			
			// Case numbers are saActions indices, so the array and this switch must be changed
			// together.
			switch ( i ) {
				case 0: return new CallResult( this, iInterp );
				case 1: return new ScreenResult( this, iInterp );
				case 2: return new WhoIsBlockedResult( this, iInterp );
				case 3: return new RecordGreetingResult( this, iInterp );
				case 4: return new PlayGreetingResult( this, iInterp );
				case 5: return new EraseGreetingResult( this, iInterp );
				case 6: return new GoodbyeResult( this, iInterp );
				case 7: return new SendMessageResult( this, iInterp );
				case 8: return new SendEMailResult( this, iInterp );
				case 9: return new PlayMessagesResult( this, iInterp );
				case 10: return new DeleteMessagesResult( this, iInterp );
				case 11: return new WhoCalledResult( this, iInterp );
				case 12: return new WhereIsResult( this, iInterp );
				case 13: return new WhoAmiInterp( this, iInterp );
				case 14: return new TestVoiceprintsResult( this, iInterp );
				case 15: return new InviteResult( this, iInterp );
				case 16: return new DialResult( this, iInterp );
				case 17: return new ForwardToPhoneResult( this, iInterp );
				case 18: return new ForwardToOtherResult( this, iInterp );
				case 19: return new ForwardToNameResult( this, iInterp );
				case 20: return new ForwardGroupCallsResult( this, iInterp );
				case 21: return new StopForwardingResult( this, iInterp );
				case 22: return new StopForwardingGroupCallsResult( this, iInterp );
				case 23: return new LogInResult( this, iInterp );
				case 24: return new LogOutResult( this, iInterp );
				case 25: return new RecordNameResult( this, iInterp );
				case 26: return new TransferResult( this, iInterp );
				case 27: return new TransferToExtResult( this, iInterp );
				case 28: return new AddToGroupResult( this, iInterp );
				case 29: return new RemoveFromGroupResult( this, iInterp );
				case 30: return new WhatGroupsResult( this, iInterp );
				case 31: return new WhoIsInGroupResult( this, iInterp );
				case 32: return new LocateResult( this, iInterp );
				case 33: return new WhereAmiInterp( this, iInterp );
				case 34: return new TourResult( this, iInterp );
				case 35: return new AssignLocationResult( this, iInterp );
				case 36: return new HelpResult( this, iInterp );
				case 37: return new LearnNameResult( this, iInterp );
				case 38: return new UnlearnNameResult( this, iInterp );
				case 39: return new BroadcastResult( this, iInterp );
				case 40: return new RecordVoiceprintResult( this, iInterp );
				case 41: return new EraseVoiceprintResult( this, iInterp );
				case 42: return new EraseVoiceprintForResult( this, iInterp );
				case 43: return new WhatTimeIsItResult( this, iInterp );
				case 44: return new AutoAnswerResult( this, iInterp );
				case 45: return new ChatResult( this, iInterp );
				case 46: return new WhatChatResult( this, iInterp );
				case 47: return new WhoIsInChatResult( this, iInterp );
				case 48: return new SendPageResult( this, iInterp );
				case 49: return new EnablePagesResult( this, iInterp );
				case 50: return new LearnCommandsResult( this, iInterp );
				case 51: return new UnlearnCommandsResult( this, iInterp );
				case 52: return new AnnounceThroughSpeakerResult( this, iInterp );
				case 53: return new RedialResult( this, iInterp );
				case 54: return new PlayWelcomeResult( this, iInterp );
				case 55: return new BeamMeUpResult( this, iInterp );
				case 56: return new PlayTestToneResult( this, iInterp );
				case 57: return new ConnectToResult( this, iInterp );
				case 58: return new FunnyGenieResult( this, iInterp );
				case 59: return new DictationResult( this, iInterp );
				case 60: return new AddToMultipleGroupsResult( this, iInterp );
				case 61: return new RemoveFromMultipleGroupsResult( this, iInterp );
				case 62: return new RecordNotesResult( this, iInterp );
				case 63: return new PlayNotesResult( this, iInterp );
				case 67: return new StartBreakResult( this, iInterp );
				case 68: return new EndBreakResult( this, iInterp );
				case 69: return new EndShiftResult( this, iInterp );
				case 70: return new SendReminderResult( this, iInterp );
				case 71: return new DeleteRemindersResult( this, iInterp );
				case 72: return new UnimplementedResult( this, iInterp );
				default: Debug.fail(); return null;
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	
	protected static class CallResult extends NameResult
	{
		/**
		 * Instance field initializers run after super(r, iInterp) returns, so isAssigned can
		 * already read this result's interpretation. The flag is true when the "snUrgent" slot was
		 * filled.
		 */
		private boolean bUrgent = isAssigned( "snUrgent" );

		public CallResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The whole name list goes to PlaceCMState as one request, together with the urgency flag.
		 */
		public CMState getActionState( CallMan cm )
			{ return new PlaceCMState( cm, ssNames, bUrgent ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Two tests pick one of four prompts. Urgency picks urgent or plain wording, and more
			// than one name turns a call into a conference; for example, urgent with two names
			// uses "P.itys_to_urgently_conference,1".
			if ( bUrgent )
				return ssNames.size() > 1 ?
					new FatPrompt( "P.itys_to_urgently_conference,1", getNamesPrompt( 1 ) ) :
					new FatPrompt( "P.itys_urgent_call_to,1", getNamesPrompt( 1 ) );
			else
				return ssNames.size() > 1 ?
					new FatPrompt( "P.itys_to_conference,1", getNamesPrompt( 1 ) ) :
					new FatPrompt( "P.itys_to_call,1", getNamesPrompt( 1 ) );
		}
		/**
		 * Only an urgent call asks for a permission bit (pUrgentCall); a plain call returns 0.
		 */
		public long getPermissions()
			{ return bUrgent ? PermissionsInfo.pUrgentCall : 0; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_urgent_call" ); }
		/**
		 * An empty name list fails at once, without reaching the inherited check.
		 */
		public boolean checkUndeletedNames() 
			{ return ssNames.size() >= 1 && super.checkUndeletedNames(); }
		public String toString()
		{
			String sUrgent = bUrgent ? "Urgent " : "";

			// Log text examples: urgent with two names gives "Urgent Conference," plus the base
			// string, and a plain call to one name gives "Call," plus the base string.
			return ssNames.size() > 1 ? sUrgent + "Conference," + super.toString() :
				sUrgent + "Call," + super.toString();
		}
	}
	
	/**
	 * Blocks or accepts calls, optionally only from, or except from, the named callers. The name
	 * list may be empty, in which case the prompts speak of all calls.
	 */
	private static class ScreenResult extends SingleNameResult
	{
		/**
		 * Each flag is true when its slot was filled. bBlock chooses blocking over accepting, and
		 * all four flags are passed to ScreeningCMState along with the names.
		 */
		private boolean bBlock = isAssigned( "snBlock" );
		private boolean bOnly = isAssigned( "snOnly"  );
		private boolean bExcept = isAssigned( "snExcept"  );
		private boolean bBuddies = isAssigned( "snBuddies"  );

		public ScreenResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new ScreeningCMState( cm, bBlock, bOnly, bExcept, bBuddies, ssNames ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return bBlock ? getConfirmBlockPrompt() : getConfirmAcceptPrompt(); }
		private Prompt getConfirmBlockPrompt()
		{
			// Checked in order: no names gives the all-calls prompt, then bExcept is tested before
			// bOnly. If both slots were filled, the except-from wording wins.
			return ( ssNames.size() == 0 ) ? new AtomPrompt( "P.itys_to_block_all_calls" ) :
				
				bExcept ? new FatPrompt( "P.itys_to_block_calls_except_from,1", getNamesPrompt( 2 ) ) :
				
				bOnly ? new FatPrompt( "P.itys_to_block_calls_only_from,1", getNamesPrompt( 2 ) ) :
				
				new FatPrompt( "P.itys_to_block_calls_from,1", getNamesPrompt( 2 ) );
		}
		private Prompt getConfirmAcceptPrompt()
		{
			// Same decision order as getConfirmBlockPrompt, with accepting wording.
			return ( ssNames.size() == 0 ) ? new AtomPrompt( "P.itys_to_accept_all_calls" ) :
				
				bExcept ? new FatPrompt( "P.itys_to_accept_calls_except_from,1", getNamesPrompt( 2 ) ) :
				
				bOnly ? new FatPrompt( "P.itys_to_accept_calls_only_from,1", getNamesPrompt( 2 ) ) :
				
				new FatPrompt( "P.itys_to_accept_calls_from,1", getNamesPrompt( 2 ) );
		}
		/**
		 * Blocking and accepting both need the same pBlockAndAccept bit, whatever the flags.
		 */
		public long getPermissions()
			{ return PermissionsInfo.pBlockAndAccept; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_block_or_accept" ); }
		/**
		 * A minimum of zero lets "block all calls" or "accept all calls" pass with no names.
		 */
		protected int getMinCountNames() 
			{ return 0; }
		public String toString()
		{
			// The three modifiers appear as booleans; for example, an except-from block logs
			// "Block,false,true,false," followed by the base string.
			return bBlock ? "Block," + bOnly + "," + bExcept + "," + bBuddies + "," + super.toString() :
				"Accept," + bOnly + "," + bExcept + "," + bBuddies + "," + super.toString();
		}
	}

	/**
	 * Needs no slots beyond the action; it confirms with a fixed prompt and switches to
	 * WhoIsBlockedCMState.
	 */
	private static class WhoIsBlockedResult extends ConfirmResult
	{
		public WhoIsBlockedResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhoIsBlockedCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_who_is_blocked" ); }
		public String toString()
			{ return "WhoIsBlocked"; }
	}
	
	private static class RecordGreetingResult extends NameResult
	{
		public RecordGreetingResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * When no name was spoken, the caller's own user name from r is the target; otherwise only
		 * the first name is used and any later names are ignored.
		 */
		private String getName()
			{ return ssNames.size() == 0 ? r.getUser().getName() : ssNames.elementAt( 0 ); }
		/**
		 * The after-confirmation path passes true and the direct path passes false. Otherwise both
		 * build the same recording state for the same target.
		 */
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new RecordGreetingCMState( cm, getName(), true ); }
		public CMState getActionState( CallMan cm )
			{ return new RecordGreetingCMState( cm, getName(), false ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// With a name, the confirmation speaks that entity's name prompt, looked up through
			// Entity on the party's server.
			return ssNames.size() == 0 ? new AtomPrompt( "P.itys_to_record_a_greeting" ) :
				new FatPrompt( "P.itys_to_record_a_greeting_for,1", Entity.getEntity( getParty().getServer(), getName() ).getNamePrompt( getParty() ) );
		}
		/**
		 * Zero is allowed so that the command with no name targets the caller.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return "RecordGreeting"; }
	}

	private static class PlayGreetingResult extends NameResult
	{
		public PlayGreetingResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Same target rule as RecordGreetingResult: no name means the caller, otherwise the first
		 * name.
		 */
		private String getName()
			{ return ssNames.size() == 0 ? r.getUser().getName() : ssNames.elementAt( 0 ); }
		public CMState getActionState( CallMan cm )
			{ return new PlayGreetingCMState( cm, getName() ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Confirms the caller's own greeting when no name was given, otherwise the named
			// entity's greeting, using its name prompt.
			return ssNames.size() == 0 ? new AtomPrompt( "P.itys_to_play_back_your_greeting" ) :
				new FatPrompt( "P.itys_to_play_back_greeting_for,1", Entity.getEntity( getParty().getServer(), getName() ).getNamePrompt( getParty() ) );
		}
		/**
		 * Zero names allowed, so the command alone plays the caller's greeting.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return "PlayGreeting"; }
	}
	
	private static class EraseGreetingResult extends NameResult
	{
		public EraseGreetingResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Same target rule again: the caller's user name when the list is empty, otherwise element
		 * 0.
		 */
		private String getName()
			{ return ssNames.size() == 0 ? r.getUser().getName() : ssNames.elementAt( 0 ); }
		public CMState getActionState( CallMan cm )
			{ return new EraseGreetingCMState( cm, getName() ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Confirms the caller's own greeting with no names, otherwise speaks the target's name
			// prompt.
			return ssNames.size() == 0 ? new AtomPrompt( "P.itys_to_erase_your_greeting" ) :
				new FatPrompt( "P.itys_to_erase_greeting_for,1", Entity.getEntity( getParty().getServer(), getName() ).getNamePrompt( getParty() ) );
		}
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return "EraseGreeting"; }
	}
	
	private static class GoodbyeResult extends ConfirmResult
	{
		public GoodbyeResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }

		/**
		 * The action is the nested LiveLongCMState, which plays a farewell before ending the call.
		 */
		public CMState getActionState( CallMan cm )
			{ return new LiveLongCMState( cm ); }

		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_goodbye" ); }

		public String toString()
			{ return "Goodbye"; }
			
		/**
		 * Farewell state created by GoodbyeResult; its only work happens in start().
		 */
		class LiveLongCMState extends CMState
		{
			public LiveLongCMState( CallMan cm ) { super( "LiveLong", cm ); }
			
			public void start()
			{
				// When ph or u is null, the farewell goes through promptBye. Otherwise the
				// farewell is followed by 2.0 seconds of silence, and the Disconnect state is
				// passed to prompt along with it.
				if ( ph == null || u == null )
					promptBye( "P.live_long" );
				else
					prompt( new CatPrompt( "P.live_long", new SilencePrompt( 2.0 ) ), new Disconnect( cm ) );
			}
			
			/**
			 * The state that follows the farewell prompt in the non-null branch of
			 * LiveLongCMState.start().
			 */
			class Disconnect extends CMState
			{
				public Disconnect( CallMan cm ) { super( "Disconnect", cm ); }
				/**
				 * Ends the call through cm first, then moves to InactiveCMState as the final
				 * state.
				 */
				public void start()
					{ cm.endCall( false );setState( new InactiveCMState( cm ) ); }
			}
		}
	}

	private static class SendMessageResult extends NameResult
	{
		/**
		 * Filled "snUrgent" slot marks the message urgent, which changes both the prompt wording
		 * and the flag passed to SendMessageCMState.
		 */
		boolean bUrgent = isAssigned( "snUrgent" );

		public SendMessageResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Passes the full name list and the urgency flag, followed by the fixed values true and
		 * false.
		 */
		public CMState getActionState( CallMan cm )
			{ return new SendMessageCMState( cm, ssNames, bUrgent, true, false ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Urgency chooses between the two wordings; both speak the recipient list through
			// getNamesPrompt(2).
			return bUrgent ? new FatPrompt( "P.itys_to_send_an_urgent_message_to,1", getNamesPrompt( 2 ) ) :
				new FatPrompt( "P.itys_to_send_a_message_to,1", getNamesPrompt( 2 ) );
		}
		public long getPermissions()
		{
			// If the recipients include any everyone group name, the pSendMessageToEveryone bit is
			// required instead of whatever NameResult asks for.
			return GroupMan.containsEveryoneGroupName( ssNames ) ?
				PermissionsInfo.pSendMessageToEveryone : super.getPermissions();
		}
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_send_message_to_everyone" ); }
		public String toString()
			{ return "SendMessage," + super.toString(); }
	}

	private static class SendEMailResult extends NameResult
	{
		public SendEMailResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Hands every recognized name to SendEMailCMState; the confirmation speaks the list.
		 */
		public CMState getActionState( CallMan cm )
			{ return new SendEMailCMState( cm, ssNames ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_send_an_email_to,1", getNamesPrompt( 2 ) ); }
		public String toString()
			{ return "SendEmail," + super.toString(); }
	}
	
	private static class PlayMessagesResult extends NameResult
	{
		/**
		 * "snOld" selects older messages and "snText" selects text messages instead of voice
		 * messages; the flags combine freely.
		 */
		boolean bOld = isAssigned( "snOld" ),
			bText = isAssigned( "snText" );

		public PlayMessagesResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * bText alone picks the text or voice state. Both get the names, bOld and a null last
		 * argument.
		 */
		public CMState getActionState( CallMan cm )
			{ return bText ? new PlayTMessagesCMState( cm, ssNames, bOld, null ) :
                new PlayVMessagesCMState( cm, ssNames, bOld, null ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// With senders named, one of four keys is chosen by bText and bOld, and the sender
			// list is spoken.
			if ( ssNames.size() > 0 ) {
				if ( bText )
					return new FatPrompt( bOld ? "P.itys_to_play_old_text_messages_from,1" :
						"P.itys_to_play_text_messages_from,1", getNamesPrompt( 2 ) );
				else
					return new FatPrompt( bOld ? "P.itys_to_play_old_voice_messages_from,1" :
						"P.itys_to_play_voice_messages_from,1", getNamesPrompt( 2 ) );
			}
			// With no senders, one of four plain keys is used; for example, text and old gives
			// "P.itys_to_play_old_text_messages".
			return new AtomPrompt( bText ? ( bOld ? "P.itys_to_play_old_text_messages" : "P.itys_to_play_text_messages" ) :
				( bOld ? "P.itys_to_play_old_voice_messages" : "P.itys_to_play_voice_messages" ) );
		}
		/**
		 * Zero names allowed, meaning messages from everyone.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return ( bText ? "PlayTMessages," : "PlayVMessages," ) + ( bOld ? "Old," : "New,"  ) + super.toString(); }
	}

	private static class DeleteMessagesResult extends NameResult
	{
		/**
		 * A filled "snText" slot switches deletion from voice messages to text messages.
		 */
		private boolean bText = isAssigned( "snText" );

		public DeleteMessagesResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return bText ? new DeleteTMessagesCMState( cm, ssNames ) :
                new DeleteVMessagesCMState( cm, ssNames ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// With names, the sender list is spoken after the text or voice wording; without
			// names, a plain prompt follows.
			if ( ssNames.size() > 0 ) {
				if ( bText )
					return new FatPrompt( "P.itys_to_delete_text_messages_from,1", getNamesPrompt( 2 ) );
				else
					return new FatPrompt( "P.itys_to_delete_voice_messages_from,1", getNamesPrompt( 2 ) );
			}
			return new AtomPrompt( bText ? "P.itys_to_delete_text_messages" :
                "P.itys_to_delete_voice_messages" );
		}	
		/**
		 * Zero names allowed, so the command can apply without naming senders.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return ( bText ? "DeleteTMessages," : "DeleteVMessages," ) + super.toString(); }
	}

	private static class WhoCalledResult extends ConfirmResult
	{
		public WhoCalledResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Passes false and a fresh GoodbyeCMState to WhoCalledCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new WhoCalledCMState( cm, false, new GoodbyeCMState( cm ) ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_who_called" ); }
		public String toString()
			{ return "WhoCalled"; }
	}
	
	/**
	 * Locates one named party; it needs the pLocateCommands bit, which LocateResult also uses.
	 */
	private static class WhereIsResult extends SingleNameResult
	{
		public WhereIsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhereIsCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_locate,1", getSingleNamePrompt() ); }
		public long getPermissions()
			{ return PermissionsInfo.pLocateCommands; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_locate" ); }
		public String toString()
			{ return "WhereIs," + super.toString(); }
	}
	
	/**
	 * Needs no slots; it confirms and then switches to WhoAmICMState.
	 */
	private static class WhoAmiInterp extends ConfirmResult
	{
		public WhoAmiInterp( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhoAmICMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_who_you_are" ); }
		public String toString()
			{ return "WhoAmI"; }
	}

	private static class TestVoiceprintsResult extends ConfirmResult
	{
		public TestVoiceprintsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new TestVoiceprintsCMState( cm ); }
		/**
		 * Unlike the other results, the confirmation is synthesized speech from literal text, not
		 * a prompt key.
		 */
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new TTSPrompt( "Testing voiceprints" ); }
		public String toString()
			{ return "TestVoicePrints"; }
	}

	private static class InviteResult extends NameResult
	{
		/**
		 * The "snUrgent" slot selects the urgent invite wording and flag.
		 */
		private boolean bUrgent = isAssigned( "snUrgent" );

		public InviteResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The full name list and urgency flag go to InviteCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new InviteCMState( cm, ssNames, bUrgent ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return bUrgent ? new FatPrompt( "P.itys_to_urgently_invite,1", getNamesPrompt( 1 ) ) :
				new FatPrompt( "P.itys_to_invite,1", getNamesPrompt( 1 ) ); }
		public String toString()
		{
			// The prefix is empty unless urgent, so the log reads "Invite," or "Urgent Invite,"
			// followed by the base string.
			String sUrgent = bUrgent ? "Urgent " : "";
			return sUrgent + "Invite," + super.toString();
		}
	}

	private static class DialResult extends PhoneNumberResult
	{
		private boolean bPager;
		
		/**
		 * bPager is read in the constructor body through r.isAssigned with iInterp, not in a field
		 * initializer.
		 */
		public DialResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); bPager = r.isAssigned( iInterp, "snPager" ); }
		
		/**
		 * The direct path passes false and the after-confirmation path passes true; the number and
		 * the pager flag are the same on both.
		 */
		public CMState getActionState( CallMan cm )
			{ return new DialCMState( cm, getPhoneNumber(), false, bPager ); }

		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new DialCMState( cm, getPhoneNumber(), true, bPager ); }
			
		public Prompt getConfirmPrompt( CallMan cm )
		{ 
			// Pager requests confirm as sending a page to the number; otherwise the number is
			// confirmed as a call.
			if ( bPager ) { return new FatPrompt( "P.itys_to_send_a_page_to,1", getPhoneNumber().getPrompt() ); }
			return new FatPrompt( "P.itys_to_call,1", getPhoneNumber().getPrompt() );
		}
		public String toString()
		{
			// Logged as "PagePhoneNumber," or "Dial," followed by the number.
			if ( bPager ) { return "PagePhoneNumber," + getPhoneNumber(); }

			return "Dial," + getPhoneNumber();
		}
	}

	private static class ForwardToPhoneResult extends ConfirmResult
	{
		/**
		 * Parallel to saPrompts: the target named at index i of this array confirms with
		 * saPrompts[i]. Both arrays start with an empty entry at index 0.
		 */
		private static String[] saForwarding = { "", "desk", "cell", "home", "voicemail" };
		private static String[] saPrompts = {
			"", "P.itys_to_forward_to_desk", "P.itys_to_forward_to_cell",
			"P.itys_to_forward_to_home", "P.itys_to_forward_to_voicemail" };

		/**
		 * Declared before iForwarding because field initializers run in textual order and
		 * iForwarding reads this value.
		 */
		private String sForward = getValue( "snForward" );
		/**
		 * Example: "cell" gives index 2, which selects "P.itys_to_forward_to_cell" and is also the
		 * value passed to ForwardCMState.
		 */
		private int iForwarding = Util.findStringInArray( sForward, saForwarding );
	
		public ForwardToPhoneResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * ForwardCMState gets the index and two empty strings.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ForwardCMState( cm, iForwarding, "", "" ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ Debug.assertx( iForwarding < saPrompts.length ); return new AtomPrompt( saPrompts[ iForwarding ] ); }
		public String toString()
			{ return "ForwardToPhone," + sForward; }
	}

	private static class ForwardToOtherResult extends PhoneNumberResult
	{
		public ForwardToOtherResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The direct path passes false and the after-confirmation path passes true, with the same
		 * phone number on both.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ForwardToOtherCMState( cm, getPhoneNumber(), false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new ForwardToOtherCMState( cm, getPhoneNumber(), true ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_forward_to,1", getPhoneNumber().getPrompt() ); }
		public String toString()
			{ return "ForwardToNumber," + getPhoneNumber(); }
	}
	
	private static class ForwardToNameResult extends SingleNameResult
	{
		public ForwardToNameResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Passes a fixed value with an empty third argument and the spoken name as the fourth,
		 * reusing the state that ForwardToPhoneResult drives by index.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ForwardCMState( cm, 6, "", sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_forward_to,1", getSingleNamePrompt() ); }
		public String toString()
			{ return "ForwardToUser," + super.toString(); }
	}

	private static class ForwardGroupCallsResult extends SingleNameResult
	{
		public ForwardGroupCallsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The single spoken name becomes the target of group-call forwarding.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ForwardGroupCallsCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_forward_group_calls_to,1", getSingleNamePrompt() ); }
		public String toString()
			{ return "ForwardGroupCallsToUser," + super.toString(); }
	}

	private static class StopForwardingResult extends ConfirmResult
	{
		public StopForwardingResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Reuses ForwardCMState with the value 0 and two empty strings.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ForwardCMState( cm, 0 , "", "" ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_stop_forwarding" ); }
		public String toString()
			{ return "StopForwarding"; }
	}

	private static class StopForwardingGroupCallsResult extends ConfirmResult
	{
		public StopForwardingGroupCallsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Same state as ForwardGroupCallsResult, but given an empty name instead of a spoken one.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ForwardGroupCallsCMState( cm, "" ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_stop_forwarding_group_calls" ); }
		public String toString()
			{ return "StopForwardingGroupCalls"; }
	}

	private static class LogInResult extends SingleNameResult
	{
		public LogInResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new LogInCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_log_in_as,1", getSingleNamePrompt() ); }
		/**
		 * Logging in under another name needs the pLogInAsAnotherUser bit.
		 */
		public long getPermissions()
			{ return PermissionsInfo.pLogInAsAnotherUser; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_log_in_as" ); }
		/**
		 * Reports false here, and so do several other results in this file.
		 */
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString() 
			{ return "LogIn," + super.toString(); }
	}

	private static class LogOutResult extends ConfirmResult
	{
		public LogOutResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to LogOutCMState and reports false for isEnabledForPhone.
		 */
		public CMState getActionState( CallMan cm )
			{ return new LogOutCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_log_out" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return "LogOut"; }
	}

	private static class RecordNameResult extends NameResult
	{
		public RecordNameResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Both public entry points share the private overload and differ only in the flag they
		 * pass.
		 */
		public CMState getActionState( CallMan cm )
			{ return getActionState( cm, false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return getActionState( cm, true ); }
		/**
		 * The target is the caller's user name when no name was spoken, otherwise the first name.
		 */
		private String getName()
			{ return ssNames.size() == 0 ? r.getUser().getName() : ssNames.elementAt( 0 ); }
		private CMState getActionState( CallMan cm, boolean bAfterConfirm )
		{
			String sName = getName();
			
			// Chooses the recording state by the entity type of the target; the case comments give
			// the type for each number.
			switch ( Entity.getType( sName ) ) {
				case 1: // site
					return new RecordSiteNameCMState( cm, sName, bAfterConfirm );
				
				case 2: // group
					return new RecordGroupNameCMState( cm, sName, bAfterConfirm );
					
				case 3: // user
					// user entities that are not ordinary names are address-book names
					return UserMan.isOrdinaryName( sName ) ?
						(CMState)new RecordNameCMState( cm, sName, bAfterConfirm, new GoodbyeCMState( cm ) ) :
						(CMState)new RecordAddressNameCMState( cm, sName, bAfterConfirm );
					
				case 4: // location
					return new RecordLocationNameCMState( cm, sName, bAfterConfirm );
					
				default:
					// A type outside 1 to 4 calls Debug.fail() and returns null.
					Debug.fail(); return null;
			}
		}
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Confirms recording the caller's own name when no name was given, otherwise speaks
			// the target entity's name prompt.
			return ssNames.size() == 0 ? new AtomPrompt( "P.itys_to_record_my_name" ) :
				new FatPrompt( "P.itys_to_record_a_name_prompt_for,1", Entity.getEntity( getParty().getServer(), getName() ).getNamePrompt( getParty() ) );
		}		
		/**
		 * Zero names allowed, so the command alone records the caller's own name.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return "RecordName," + super.toString(); }
	}

	private static class TransferResult extends SingleNameResult
	{
		public TransferResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The direct path passes false and the after-confirmation path passes true, with the same
		 * target name.
		 */
		public CMState getActionState( CallMan cm )
			{ return new TransferCMState( cm, sName, false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new TransferCMState( cm, sName, true ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_transfer,1", getSingleNamePrompt() ); }
		public String toString()
			{ return "Transfer," + super.toString(); }
	}

	private static class TransferToExtResult extends PhoneNumberResult
	{
		public TransferToExtResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Same pattern as TransferResult, but the target is the recognized phone number.
		 */
		public CMState getActionState( CallMan cm )
			{ return new TransferCMState( cm, getPhoneNumber(), false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new TransferCMState( cm, getPhoneNumber(), true ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_transfer,1", getPhoneNumber().getPrompt() ); }
		public String toString()
			{ return "TransferToExtension," + super.toString(); }
	}
	
	private static class AddToGroupResult extends NameResult
	{
		public AddToGroupResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new AddToGroupCMState( cm, ssNames ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Element 0 is always spoken as the group, so a non-empty list is assumed here.
			Prompt pGroup = getEntity( ssNames.elementAt( 0 ) ).getNamePrompt( getParty() );
			
			// With two or more names, element 1 is spoken as the one being added and element 0 as
			// the group. With one name, the caller is the one added.
			return ssNames.size() > 1 ? new FatPrompt( "P.itys_to_add,1,P.to_group,2",
				getEntity( ssNames.elementAt( 1 ) ).getNamePrompt( getParty() ), pGroup ) :
				new FatPrompt( "P.itys_to_add_me_to_group,1", pGroup );
		}		
		/**
		 * Needs two names when the first is a user name and one otherwise; an empty list asks for
		 * one. For example, [user] needs a second name, while [group] alone is enough.
		 */
		protected int getMinCountNames()
			{ return ssNames.size() > 0 && Entity.isUserName( ssNames.elementAt( 0 ) ) ? 2 : 1; }
		public String toString()
			{ return "AddToGroup," + super.toString(); }
	}
	
	private static class AddToMultipleGroupsResult extends NameResult
	{
		public AddToMultipleGroupsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Passes the names and a fresh GoodbyeCMState to AddToMultipleGroupsCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new AddToMultipleGroupsCMState( cm, ssNames, new GoodbyeCMState( cm ) ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// With no names, the caller is the one added; otherwise the first name is spoken as
			// the one added.
			return ssNames.size() == 0 ? new FatPrompt( "P.itys_to_add_me_to_multiple_groups" ) :
				new FatPrompt( "P.itys_to_add,1,P.to_multiple_groups",
					getEntity( ssNames.elementAt( 0 ) ).getNamePrompt( getParty() ) );
		}		
		/**
		 * Zero names allowed, meaning the caller.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return "AddToMultipleGroups," + super.toString(); }
	}
	
	private static class RemoveFromGroupResult extends NameResult
	{
		public RemoveFromGroupResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new RemoveFromGroupCMState( cm, ssNames ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Element 0 is spoken as the group, as in AddToGroupResult.
			Prompt pGroup = getEntity( ssNames.elementAt( 0 ) ).getNamePrompt( getParty() );
		
			// With two names, element 1 is removed from group element 0; with one name, the caller
			// is removed.
			return ssNames.size() > 1 ? new FatPrompt( "P.itys_to_remove,1,P.from_group,2",
				getEntity( ssNames.elementAt( 1 ) ).getNamePrompt( getParty() ), pGroup ) :
				new FatPrompt( "P.itys_to_remove_me_from_group,1", pGroup );
		}		
		/**
		 * Same rule as AddToGroupResult: two names when the first is a user name, otherwise one.
		 */
		protected int getMinCountNames()
			{ return ssNames.size() > 0 && Entity.isUserName( ssNames.elementAt( 0 ) ) ? 2 : 1; }
		public String toString()
			{ return "RemoveFromGroup," + super.toString(); }
	}
	
	private static class RemoveFromMultipleGroupsResult extends NameResult
	{
		public RemoveFromMultipleGroupsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new RemoveFromMultipleGroupsCMState( cm, ssNames ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Speaks element 0 as the one removed, or the caller when no names were given.
			return ssNames.size() == 0 ? new FatPrompt( "P.itys_to_remove_me_from_multiple_groups" ) :
				new FatPrompt( "P.itys_to_remove,1,P.from_multiple_groups",
					getEntity( ssNames.elementAt( 0 ) ).getNamePrompt( getParty() ) );
		}		
		/**
		 * Zero names allowed, meaning the caller.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return "RemoveFromMultipleGroups," + super.toString(); }
	}
	
	private static class WhatGroupsResult extends ConfirmResult
	{
		public WhatGroupsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhatGroupsCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_which_groups_you_belong_to" ); }
		public String toString()
			{ return "WhatGroups"; }
	}

	private static class WhoIsInGroupResult extends SingleNameResult
	{
		public WhoIsInGroupResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The spoken name is handed to WhoIsInGroupCMState as the group to list.
		 */
		public CMState getActionState( CallMan cm )
			{ return new WhoIsInGroupCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itya_who_is_in_group,1", getSingleNamePrompt() ); }
		public String toString()
			{ return "WhoIsInGroup," + super.toString(); }
	}

	/**
	 * Public, unlike the other result classes in this file; it locates the members of the named
	 * party, optionally at a spoken location.
	 */
	public static class LocateResult extends SingleNameResult
	{
		/**
		 * The "snLocation" slot value, passed to LocateCMState and appended to the log text.
		 */
		private String sLocation = getValue( "snLocation" );

		public LocateResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new LocateCMState( cm, sName, sLocation ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_locate_members_of,1", getSingleNamePrompt() ); }
		public long getPermissions()
			{ return PermissionsInfo.pLocateCommands; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_locate" ); }
		/**
		 * Enabled for phone only when a location was spoken; an empty value turns it off.
		 */
		public boolean isEnabledForPhone()
			{ return !sLocation.equals( "" ); }
		/**
		 * Example: a name with location L logs "Locate," plus the base string plus "," and L.
		 */
		public String toString()
			{ return "Locate," + super.toString() + "," + sLocation; }
	}

	private static class WhereAmiInterp extends ConfirmResult
	{
		public WhereAmiInterp( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhereAmICMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_for_your_current_location" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return "WhereAmI"; }
	}
	
	private static class TourResult extends ConfirmResult
	{
		/**
		 * A filled "snBegin" slot means begin a tour; otherwise the command ends one.
		 */
		private boolean bBegin = isAssigned( "snBegin" );

		public TourResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new BeginEndTourCMState( cm, bBegin ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			if ( bBegin ) return new AtomPrompt( "P.itys_to_begin_tour" );
			return new AtomPrompt( "P.itys_to_end_tour" );
		}	
		/**
		 * Only beginning a tour needs pAdministration; ending one returns 0.
		 */
		public long getPermissions()
			{ return bBegin ? PermissionsInfo.pAdministration : 0; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_tour" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ if ( bBegin ) return "BeginTour"; else return "EndTour"; }
	}		

	private static class AssignLocationResult extends ConfirmResult
	{
		public AssignLocationResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs pAdministration and reports false for isEnabledForPhone.
		 */
		public CMState getActionState( CallMan cm )
			{ return new AssignLocationCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_assign_location" ); }
		public long getPermissions()
			{ return PermissionsInfo.pAdministration; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_assign_location" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return "AssignLocation"; }
	}

	private static class HelpResult extends ConfirmResult
	{
		public HelpResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to HelpCMState after a fixed confirmation.
		 */
		public CMState getActionState( CallMan cm )
			{ return new HelpCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_for_help" ); }
		public String toString()
			{ return "Help"; }
	}
	
	private static class LearnNameResult extends ConfirmResult
	{
		/**
		 * Position of the "snLearn" value in saTypes. The static array is set when the class is
		 * initialized, so it is ready before this instance initializer reads it.
		 */
		private int iType = Util.findStringInArray( getValue( "snLearn" ), saTypes );
		private static String[] saTypes = { "user", "group", "location", "address" };
		
		public LearnNameResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); Debug.assertx( iType != -1 ); }
		public CMState getActionState( CallMan cm )
		{
			// iType indexes saTypes
			switch ( iType ) {
				case 0:
					return new LearnUserNameCMState( cm );
				case 1:
					return new LearnGroupNameCMState( cm );
				case 2:
					return new LearnLocationNameCMState( cm );
				case 3:
					return new LearnAddressNameCMState( cm );
				default:
					Debug.fail(); return null;
			}
		}
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Same index order as getActionState, so the prompt always matches the state that will
			// run.
			switch ( iType ) {
				case 0:
					return new AtomPrompt( "P.itys_to_learn_user_name" );
				case 1:
					return new AtomPrompt( "P.itys_to_learn_group_name" );
				case 2:
					return new AtomPrompt( "P.itys_to_learn_location_name" );
				case 3:
					return new AtomPrompt( "P.itys_to_learn_address_book_name" );
				default:
					Debug.fail(); return null;
			}
		}
		public String toString()
			{ Debug.assertx( iType < saTypes.length ); return "LearnName," + saTypes[ iType ]; }
	}

	private static class UnlearnNameResult extends ConfirmResult
	{
		/**
		 * Position of the "snUnlearn" value in the same four-entry type list used by
		 * LearnNameResult.
		 */
		private int iType = Util.findStringInArray( getValue( "snUnlearn" ), saTypes );
		private static String[] saTypes = { "user", "group", "location", "address" };
		
		public UnlearnNameResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); Debug.assertx( iType != -1 ); }
		public CMState getActionState( CallMan cm )
		{
			// iType indexes saTypes
			switch ( iType ) {
				case 0:
					return new UnlearnUserNameCMState( cm );
				case 1:
					return new UnlearnGroupNameCMState( cm );
				case 2:
					return new UnlearnLocationNameCMState( cm );
				case 3:
					return new UnlearnAddressNameCMState( cm );
				default:
					Debug.fail(); return null;
			}
		}
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// Uses the same index order as getActionState.
			switch ( iType ) {
				case 0:
					return new AtomPrompt( "P.itys_to_unlearn_user_name" );
				case 1:
					return new AtomPrompt( "P.itys_to_unlearn_group_name" );
				case 2:
					return new AtomPrompt( "P.itys_to_unlearn_location_name" );
				case 3:
					return new AtomPrompt( "P.itys_to_unlearn_address_book_name" );
				default:
					Debug.fail(); return null;
			}
		}		
		/**
		 * Example: index 3 logs "UnlearnName,address".
		 */
		public String toString()
			{ return "UnlearnName," + saTypes[ iType ]; }
	}
	
	private static class BroadcastResult extends SingleNameResult
	{
		/**
		 * The "snUrgent" slot selects the urgent broadcast wording, flag and permission bit.
		 */
		private boolean bUrgent = isAssigned( "snUrgent" );

		public BroadcastResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new GroupBroadcastCMState( cm, sName, bUrgent ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			if ( bUrgent )
				return new FatPrompt( "P.itys_urgent_broadcast_to,1", getSingleNamePrompt() );
			
			return new FatPrompt( "P.itys_to_broadcast_to,1", getSingleNamePrompt() );
		}
		public long getPermissions()
		{
			// An everyone group always needs pBroadcastToEveryone, plus pUrgentBroadcast when
			// urgent; for example, an urgent everyone broadcast needs both bits.
			if ( GroupMan.isEveryoneGroupName( sName ) )
				return PermissionsInfo.pBroadcastToEveryone |
					( bUrgent ? PermissionsInfo.pUrgentBroadcast : 0 );
			
			// For other groups, one bit is enough: pUrgentBroadcast when urgent, otherwise
			// pBroadcast.
			return bUrgent ? PermissionsInfo.pUrgentBroadcast : PermissionsInfo.pBroadcast;
		}
		public Prompt getPermissionsPrompt()
		{
			// The everyone refusal prompt is chosen only when the party lacks
			// pBroadcastToEveryone. Otherwise the missing bit must be the urgent or plain
			// broadcast bit, so the prompt names that instead.
			if ( GroupMan.isEveryoneGroupName( sName ) && !getParty().hasPermissions( PermissionsInfo.pBroadcastToEveryone ) )
				return new AtomPrompt( "P.no_permission_broadcast_to_everyone" );
			
			return new AtomPrompt( bUrgent ? "P.no_permission_urgent_broadcast" : "P.no_permission_broadcast" );
		}
		public String toString()
			{ return "Broadcast," + super.toString(); }
	}

	private static class RecordVoiceprintResult extends ConfirmResult
	{
		public RecordVoiceprintResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it passes false to RecordVoiceprintCMState and reports false for
		 * isEnabledForPhone.
		 */
		public CMState getActionState( CallMan cm )
			{ return new RecordVoiceprintCMState( cm, false ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_record_voice_print" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return "RecordVoiceprint"; }
	}	
		
	private static class EraseVoiceprintResult extends ConfirmResult
	{
		public EraseVoiceprintResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The name is empty here, unlike EraseVoiceprintForResult, which passes the spoken name.
		 * The flag separates the direct path from the after-confirmation path.
		 */
		public CMState getActionState( CallMan cm )
			{ return new EraseVoiceprintCMState( cm, "", false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new EraseVoiceprintCMState( cm, "", true ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_erase_your_voice_print" ); }
		/**
		 * Erasing one's own voiceprint uses pEraseVoiceprint; erasing someone else's uses
		 * pEraseOthersVoiceprint.
		 */
		public long getPermissions()
			{ return PermissionsInfo.pEraseVoiceprint; }	
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_erase_voice_print" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return "EraseVoiceprint"; }
	}
	
	private static class EraseVoiceprintForResult extends SingleNameResult
	{
		public EraseVoiceprintForResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Same state as EraseVoiceprintResult, with the spoken name and the same false/true split.
		 */
		public CMState getActionState( CallMan cm )
			{ return new EraseVoiceprintCMState( cm, sName, false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new EraseVoiceprintCMState( cm, sName, true ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_erase_voice_print_of,1", getSingleNamePrompt() ); }
		public long getPermissions()
			{ return PermissionsInfo.pEraseOthersVoiceprint; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_erase_others_voice_print" ); }
		public String toString()
			{ return "EraseVoiceprintFor," + super.toString(); }
	}

	private static class WhatTimeIsItResult extends ConfirmResult
	{
		public WhatTimeIsItResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhatTimeIsItCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_what_time_it_is" ); }
		public String toString()
			{ return "WhatTimeIsIt"; }
	}	
	
	private static class AutoAnswerResult extends ConfirmResult
	{
		/**
		 * A filled "snOn" slot turns auto-answer on; an absent slot turns it off.
		 */
		private boolean bOn = isAssigned( "snOn" );

		public AutoAnswerResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new AutoAnswerCMState( cm, bOn ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( bOn ? "P.itys_autoanswer_on" : "P.itys_autoanswer_off" ); }
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return bOn ? "AutoAnswer On" : "AutoAnswer Off"; }
	}

	private static class ChatResult extends SingleNameResult
	{
		public ChatResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The spoken name, which may be empty, goes straight to ChatCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new ChatCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			new CatPrompt();

			// A non-empty name confirms entering that party's chat room; an empty name confirms
			// leaving.
			return !sName.equals( "" ) ?
				new FatPrompt( "P.itys_to_enter_chat_room_for,1", getSingleNamePrompt() ) :
				new AtomPrompt( "P.itys_to_leave_chat_room" );
		}
		public long getPermissions()
			{ return PermissionsInfo.pChat; }
		/**
		 * Zero names allowed, which is what makes the leave form possible.
		 */
		protected int getMinCountNames() { return 0; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_enter_or_leave_chat_room" ); }
		public String toString()
			{ return sName.equals( "" ) ? "LeaveConference" : "JoinConference," + super.toString(); }
	}	

	private static class WhatChatResult extends ConfirmResult
	{
		public WhatChatResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to WhatChatCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new WhatChatCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_what_chat" ); }
		public String toString()
			{ return "WhatConference"; }
	}

	private static class WhoIsInChatResult extends SingleNameResult
	{
		public WhoIsInChatResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new WhoIsInChatCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			// An empty name asks about the caller's own chat room; otherwise the named party's
			// room.
			return sName.equals( "" )
				? new AtomPrompt( "P.itya_who_is_in_my_chat_room" )
				: new FatPrompt( "P.itya_who_is_in_chat_room_for,1", getSingleNamePrompt() );
		}
		/**
		 * Zero names allowed, which gives the own-room form.
		 */
		protected int getMinCountNames() { return 0; }
		public String toString()
			{ return sName.equals( "" ) ? "WhoIsInConference" : "WhoIsInConferenceFor," + super.toString(); }
	}

	private static class SendPageResult extends SingleNameResult
	{
		public SendPageResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The single spoken name is passed to SendPageCMState as the page target.
		 */
		public CMState getActionState( CallMan cm )
			{ return new SendPageCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_send_a_page_to,1", getSingleNamePrompt() ); }
		public String toString()
			{ return "SendPageTo," + super.toString(); }
	}
	
	private static class EnablePagesResult extends ConfirmResult
	{
		/**
		 * A filled "snEnable" slot enables pages; an absent slot disables them.
		 */
		private boolean bEnable = isAssigned( "snEnable" );

		public EnablePagesResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new EnablePagesCMState( cm, bEnable ); }
		public Prompt getConfirmPrompt( CallMan cm ) 
			{ return new AtomPrompt( bEnable ? "P.itys_to_enable_pages" : "P.itys_to_disable_pages" ); }
		/**
		 * Example: no slot logs "EnablePages,false".
		 */
		public String toString()
			{ return "EnablePages," + ( bEnable ? "true" : "false" ); }
	}

	private static class LearnCommandsResult extends ConfirmResult
	{
		private boolean bMore;

		/**
		 * bMore is read in the constructor through r.isAssigned with iInterp; it selects both the
		 * prompt wording and the flag passed to LearnCommandsCMState.
		 */
		public LearnCommandsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp );bMore = r.isAssigned( iInterp, "snMore" ); }
		public CMState getActionState( CallMan cm )
			{ return new LearnCommandsCMState( cm, bMore ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( bMore ? "P.itys_to_learn_more_commands" : "P.itys_to_learn_commands" ); }
		public String toString()
			{ return "LearnCommands"; }
	}
	
	private static class UnlearnCommandsResult extends ConfirmResult
	{
		public UnlearnCommandsResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The direct path passes false and the after-confirmation path passes true.
		 */
		public CMState getActionState( CallMan cm )
			{ return new UnlearnCommandsCMState( cm, false ); }
		public CMState getActionStateAfterConfirm( CallMan cm )
			{ return new UnlearnCommandsCMState( cm, true ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_unlearn_commands" ); }
		public String toString()
			{ return "UnlearnCommands"; }
	} 
	
	private static class AnnounceThroughSpeakerResult extends ConfirmResult
	{
		/**
		 * A filled "snOn" slot turns the speaker announcement on; an absent slot turns it off.
		 */
		private boolean bOn = isAssigned( "snOn" );

		public AnnounceThroughSpeakerResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new AnnounceThroughSpeakerCMState( cm, bOn ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
			return new AtomPrompt( bOn ? "P.itys_announce_through_speaker_on" : "P.itys_announce_through_speaker_off" );
		}
		public boolean isEnabledForPhone()
			{ return false; }
		public String toString()
			{ return bOn ? "AnnounceThroughSpeaker On" : "AnnounceThroughSpeaker Off"; }
	}
	
	private static class RedialResult extends ConfirmResult
	{
		public RedialResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to RedialCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new RedialCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_redial" ); }
		public String toString()
            { return "Redial"; }
	}
	
	private static class PlayWelcomeResult extends ConfirmResult
	{
		public PlayWelcomeResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it replays the welcome through WelcomeCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new WelcomeCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_play_welcome" ); }
		public String toString()
			{ return "PlayWelcome"; }
	}
	
	private static class BeamMeUpResult extends ConfirmResult
	{
		/**
		 * The "snDown" flag is passed to BeamMeUpCMState, but the confirmation prompt is the same
		 * either way.
		 */
		private boolean bDown = isAssigned( "snDown" );

		public BeamMeUpResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new BeamMeUpCMState( cm, bDown ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_beam_you_up" ); }
		public String toString()
            { return "BeamMeUp"; }
	}	
		
	private static class PlayTestToneResult extends ConfirmResult
	{
		public PlayTestToneResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return isAssigned( "snBroadcast" ) ?
					(CMState)(new BroadcastTestToneCMState( cm )) : (CMState)(new PlayTestToneCMState( cm )); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_play_test_tone" ); }
		/**
		 * Both the broadcast and the local test tone need pAdministration.
		 */
		public long getPermissions()
			{ return PermissionsInfo.pAdministration; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_play_test_tone" ); }
		public String toString()
            { return "PlayTestTone"; }
	}

	private static class ConnectToResult extends SingleNameResult
	{
		public ConnectToResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new ConnectToCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_connect_to,1", getSingleNamePrompt() ); }
		/**
		 * Connecting to the named party needs the pIntersite bit.
		 */
		public long getPermissions()
			{ return PermissionsInfo.pIntersite; }
		public Prompt getPermissionsPrompt()
			{ return new AtomPrompt( "P.no_permission_connect_to_other_site" ); }
		public String toString()
			{ return "ConnectTo," + super.toString(); }
	}

	private static class FunnyGenieResult extends ConfirmResult
	{
		/**
		 * A filled "snOn" slot turns the mode on; an absent slot turns it off.
		 */
		private boolean bOn = isAssigned( "snOn" );

		public FunnyGenieResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new FunnyGenieCMState( cm, bOn ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
            return new AtomPrompt( bOn ? "P.itys_funny_genie_on" : "P.itys_funny_genie_off" );
        }
		public String toString()
            { return bOn ? "FunnyGenie On" : "FunnyGenie Off"; }
	}

	private static class DictationResult extends ConfirmResult
	{
		public DictationResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to DictCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new DictCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itys_to_start_dictation" ); }
		public String toString()
			{ return "Dictation"; }			
	}	
	
	private static class RecordNotesResult extends SingleNameResult
	{
		public RecordNotesResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The single spoken name is passed to RecordNotesCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new RecordNotesCMState( cm, sName ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new FatPrompt( "P.itys_to_record_notes_for,1", getSingleNamePrompt() ); }
		public String toString()
			{ return "RecordNotes," + super.toString(); }
	}
	
	private static class PlayNotesResult extends SingleNameResult
	{
		/**
		 * A filled "snEarlier" slot asks for earlier notes; it changes the prompt, the log label
		 * and the flag passed to PlayNotesCMState.
		 */
		private boolean bEarlier = isAssigned( "snEarlier" );

		public PlayNotesResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		public CMState getActionState( CallMan cm )
			{ return new PlayNotesCMState( cm, sName, bEarlier ); }
		public Prompt getConfirmPrompt( CallMan cm )
		{
            if (bEarlier)
                return new FatPrompt( "P.itys_to_play_earlier_notes_for,1", getSingleNamePrompt() );
            return new FatPrompt( "P.itys_to_play_notes_for,1", getSingleNamePrompt() );
        }
		public String toString()
		{
			// The log labels are "PlayEarlierReports," and "PlayReport," followed by the base
			// string.
			if (bEarlier)
				return "PlayEarlierReports," + super.toString();
			else
				return "PlayReport," + super.toString();
		}
	}

	private static class StartBreakResult extends ConfirmResult
	{
		public StartBreakResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; the confirmation keys here and in the next two results use the "P.evs_"
		 * prefix.
		 */
		public CMState getActionState( CallMan cm )
			{ return new StartBreakCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.evs_itys_to_start_break" ); }
		public String toString()
			{ return "StartBreak"; }
	}
	
	private static class EndBreakResult extends ConfirmResult
	{
		public EndBreakResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to the imported EndBreakCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new EndBreakCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.evs_itys_to_end_break" ); }
		public String toString()
			{ return "EndBreak"; }
	}
	
	private static class EndShiftResult extends ConfirmResult
	{
		public EndShiftResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * Needs no slots; it switches to the imported EndShiftCMState.
		 */
		public CMState getActionState( CallMan cm )
			{ return new EndShiftCMState( cm ); }
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.evs_itys_to_end_shift" ); }
		public String toString()
			{ return "EndShift"; }
	}

	private static class SendReminderResult extends NameResult
	{
		/**
		 * The "snUrgent" slot selects the urgent reminder wording and the flag passed to
		 * SendReminderCMState.
		 */
		boolean bUrgent = isAssigned( "snUrgent" );

		public SendReminderResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }

		public CMState getActionState( CallMan cm )
			{ return new SendReminderCMState( cm, ssNames, bUrgent ); }

		public Prompt getConfirmPrompt( CallMan cm )
		{
            // Builds the prompt in parts: the urgent or plain opening, then "P.for", then either
            // the recipient list or "P.yourself".
            CatPrompt pr = new CatPrompt();
            if (bUrgent) {
                pr.add("P.itys_to_record_urgent_voice_reminder");
            } else {
                pr.add("P.itys_to_record_voice_reminder");
            }
            pr.add("P.for");
            // Reads the list through getNames(), while the other methods in this class use ssNames
            // directly.
            if (getNames().size() > 0) {
                pr.add(getNamesPrompt(2));
            } else {
                // With no recipients, the reminder is confirmed as being for the caller.
                pr.add("P.yourself");
            }
            return pr;
        }

        public long getPermissions() {
            // Same rule as SendMessageResult: naming any everyone group requires
            // pSendMessageToEveryone instead of the inherited bits.
            return GroupMan.containsEveryoneGroupName(ssNames) ? PermissionsInfo.pSendMessageToEveryone : super.getPermissions();
        }

        public Prompt getPermissionsPrompt() {
            return new AtomPrompt( "P.reminder_no_permission_send_to_everyone" );
        }

        /**
         * Reports false for isEnabledForPhone, like the other results in this file that do so.
         */
        public boolean isEnabledForPhone() {
            return false;
        }

        public String toString() {
            return "SendReminder, " + super.toString();
        }
    }

	private static class DeleteRemindersResult extends NameResult
	{
		/**
		 * A filled "snAll" slot deletes every reminder at once; otherwise the command goes to
		 * PlayRemindersCMState.
		 */
		private boolean bAll = isAssigned( "snAll" );

		public DeleteRemindersResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }

		public CMState getActionState( CallMan cm )
		{
			// In this branch bAll is always true, so DeleteVReminderMessagesCMState receives true.
			if ( bAll ) return new DeleteVReminderMessagesCMState( cm, bAll );
			return new PlayRemindersCMState( cm );
		}

		public Prompt getConfirmPrompt( CallMan cm )
		{
			// The delete-all case confirms with a FatPrompt given no name arguments; the other
			// case uses an AtomPrompt.
			if ( bAll ) return new FatPrompt( "P.itys_to_delete_all_voice_reminders" );
			return new AtomPrompt( "P.itys_to_delete_voice_reminders" );
		}

		/**
		 * Zero names allowed, so neither form needs recipients.
		 */
		protected int getMinCountNames() { return 0; }

		public String toString()
			{ return "DeleteReminders, " + super.toString(); }
	}

	private static class UnimplementedResult extends ConfirmResult
	{
		public UnimplementedResult( MenuRecognizer r, int iInterp )
			{ super( r, iInterp ); }
		/**
		 * The "snPrompt" slot value becomes the prompt key, with "P." in front, that
		 * UnimplementedCMState plays.
		 */
		public CMState getActionState( CallMan cm )
			{ return new UnimplementedCMState( cm, getValue( "snPrompt" ) ); }
		/**
		 * Confirms with the same prompt key that HelpResult uses.
		 */
		public Prompt getConfirmPrompt( CallMan cm )
			{ return new AtomPrompt( "P.itya_for_help" ); }
		public String toString()
			{ return "Unimplemented"; }
	}
	
}
