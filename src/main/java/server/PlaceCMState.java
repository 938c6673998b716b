package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A call-manager state that places an outgoing call to one or more entities, then hands control to
 * private inner states: announce, wait for an answer, check importance, and forward. The inner
 * states share the fields below, above all the call c, so each inner state reads the same call
 * whichever one created it.
 */
public class PlaceCMState extends CMState
{
	private static final Logger	log	= LoggerFactory.getLogger( PlaceCMState.class );

	/**
	 * Seconds of silence before each "still trying" prompt for non-phone clients. With three
	 * configured beeps, a non-phone caller waits about 3 × 10 = 30 seconds plus the prompt lengths
	 * before the wait times out.
	 */
	private static final double dWaitBeepIntervalSecs = 10.0;

	/**
	 * Call targets, resolved once at construction. The recent-call records below use element 0
	 * when no single target is known.
	 */
	private EntitySet esOthers;
	private boolean bUrgent;
	/**
	 * When true, start() skips both announcement states and goes straight to WaitForAnswer, which
	 * places the call itself.
	 */
	private boolean bBypassAnnounce;
	/**
	 * The outgoing call. It stays null until AnnouncePlaceFastCall.start or WaitForAnswer.start
	 * places it, which is why the outer handlers test it for null first.
	 */
	private UnicastCall c;
	/**
	 * Set once the caller has been asked whether the call is important. It is passed on to
	 * OtherUnavailableCMState so that state sees the answer was already given.
	 */
	private boolean bCheckedImportant;

	public PlaceCMState( CallMan cm, StringSet ssOthers, boolean bUrgent )
	{
		// Resolves the target names into entities through the server, then delegates to the
		// EntitySet constructor.
		this( cm, Entity.getEntities( cm.getServer(), ssOthers ), bUrgent );
	}

	public PlaceCMState( CallMan cm, Entity eOther, boolean bUrgent )
	{
		this( cm, new EntitySet( eOther ), bUrgent );
	}

	public PlaceCMState( CallMan cm, EntitySet esOthers, boolean bUrgent )
	{
		// Delegates with bBypassAnnounce set to false, so the call is announced before it is
		// placed.
		this( cm, esOthers, bUrgent, false );
	}

	public PlaceCMState( CallMan cm, EntitySet esOthers, boolean bUrgent, boolean bBypassAnnounce )
	{
		super( "PlaceCall", cm );

		this.esOthers = esOthers;
		this.bUrgent = bUrgent;
		this.bBypassAnnounce = bBypassAnnounce;
	}

	/**
	 * The order matters here: department-call info is recorded before the checks, so a request is
	 * recorded even when the checks end the attempt. A failed check has already changed state or
	 * played a goodbye, so start() must return without choosing another state.
	 */
	public void start()
	{
		// Keep track of "call dept" requests.
		if( u != null  && isDeptCallAdaptation() )
		{
			addDeptCallInfo();
		}

		// Some checks to avoid pointless attempts.
		if( u != null && !checkEmptyGroupsAndBuddyPermissions() )
		{
			return;
		}

		if( bBypassAnnounce )
		{
			setState( new WaitForAnswer( cm ) );
		}
		else if( u != null && u.isFastCall() )
		{
			setState( new AnnouncePlaceFastCall( cm ) );
		}
		else
		{
			setState( new AnnouncePlace( cm ) );
		}
	}

	private boolean isDeptCallAdaptation()
	{
		return u != null && getSystemInfo().fdi.bAdaptation;
	}

	private void addDeptCallInfo()
	{
		if( getUser() != null )
		{
			getUser().addDeptCallInfo( esOthers.getNames() );
		}
	}

	/**
	 * Stops at the first target that cannot be reached. It returns false only after it has already
	 * set the next state, either a goodbye prompt or paging. An empty group is still tried if it
	 * forwards or can be paged. A personal user must have a non-empty desk phone and forwarding
	 * permission.
	 */
	private boolean checkEmptyGroupsAndBuddyPermissions()
	{
		for( int i = 0; i < esOthers.size(); i++ )
		{
			Entity e = esOthers.elementAt( i );

			// If the entity is an empty group, don't try.
			if( e.isGroup() && ((Group)e).isEmpty() && !((Group)e).isForwarding() && !e.isPageable() )
			{
				promptBye( new FatPrompt( "P.no_members_in_group,1", e.getNamePrompt( getParty() ) ) );
				return false;
			}

			// If the entity is a personal user without a desk phone, don't try.
			if( e.isUser() )
			{
				User uOther = (User)e;
				if( uOther.isPersonal() )
				{
					if( uOther.getDeskPhone().equals( "" ) )
					{
						// If pageable, go to the unavailable state so the user can be paged.
						if( uOther.isPageable() )
						{
							// No call exists yet, so the call argument is null. Reason 10 is the
							// same one that handleUnavailablePersonalOrAddresses uses when it
							// offers paging.
							setState( new OtherUnavailableCMState( cm, esOthers, uOther, 10, false, null ) );
						}
						else
						{
							promptBye( new FatPrompt( "P.no_phone_for_user,1", e.getNamePrompt( getParty() ) ) );
						}
						return false;
					}

					// Make sure that the personal user may be called at the number.
					if( !uOther.hasForwardingPermissions() )
					{
						promptBye( new FatPrompt( "P.no_permission_call_number_for,1", e.getNamePrompt( getParty() ) ) );
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Reached from every inner state that delegates cancel. Reporting and disconnecting happen
	 * only once the call has been placed, but the cancelled prompt always plays. The report code
	 * 12 matches the reason that WaitForAnswer.handleCancel posts to recent calls.
	 */
	public void handleCancel()
	{
		if( c != null )
		{
			log.info( LoggingUtils.makeLogLineFirstElementFormat( p, "call cancelled" ));
			ReportLog.log( "Call", c.getSessionNo(), p, "Unavailable,12" );
			c.disconnect( p );
		}

		promptBye( "P.cancelled_call" );
	}

	/**
	 * Drops any placed call before the superclass handles the failure, so the outgoing call is not
	 * left connected.
	 */
	public void handleLinkFailed()
	{
		if( c != null )
		{
			c.disconnect( p );
		}

		// OK, now do the real thing.
		super.handleLinkFailed();
	}

	/**
	 * The call being placed is abandoned and the urgent incoming call is handled instead.
	 */
	public void handleUrgent( Call cUrgent )
	{
		if( c != null )
		{
			c.disconnect( p );
		}

		setState( new IncomingCMState( cm, cUrgent ) );
	}

	//////////////////////////////////////////////////////////////////////
	// Announce call being placed.
	private class AnnouncePlace extends PromptCMState
	{
		public AnnouncePlace( CallMan cm )
		{
			super( "AnnouncePlace", cm );
		}

		public Prompt getPrompt()
		{
			// Urgent calls and ordinary calls differ only in the announcement here. Urgency also
			// sets the call priority, 2 instead of 0, when the call is placed.
			if( bUrgent )
			{
				return new FatPrompt( "P.urgent_call_to,1", new NamesPrompt( esOthers, 1, getParty() ) );
			}
			else
			{
				return new FatPrompt( "P.calling,1", new NamesPrompt( esOthers, 1, getParty() ) );
			}
		}

		public CMState getNextState()
		{
			// No call has been placed during this announcement, so cancelling here finds c null
			// and only plays the cancelled prompt.
			return new WaitForAnswer( cm );
		}

		public void handleCancel()
		{
			PlaceCMState.this.handleCancel();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Announce call being placed (fast call).
	private class AnnouncePlaceFastCall extends PromptCMState
	{
		/**
		 * Holds the latest call event that arrives while the names are spoken. Each
		 * setFastCallEvent call overwrites it, so if two events arrive during the announcement,
		 * only the second is replayed.
		 */
		private FastCallEvent fce;

		public AnnouncePlaceFastCall( CallMan cm )
		{
			super( "AnnouncePlaceFastCall", cm );
		}

		/**
		 * The call is placed before super.start() begins the prompt, so ringing overlaps the name
		 * announcement. It also means c is non-null by the time WaitForAnswer starts, so the call
		 * is not placed twice.
		 */
		public void start()
		{
			// Place the call while the names are announced.
			c = new UnicastCall( p, esOthers, bUrgent ? 2 : 0 );
			c.place();

			super.start();
		}

		public Prompt getPrompt()
		{
			return new NamesPrompt( esOthers, 1, getParty() );
		}

		public CMState getNextState()
		{
			// Hands the buffered event, which may be null, to the waiting state, which replays it
			// once it starts.
			return new WaitForAnswer( cm, fce );
		}

		public void handleLinkFailed()
		{
			PlaceCMState.this.handleLinkFailed();
		}

		public void handleCancel()
		{
			PlaceCMState.this.handleCancel();
		}

		public void handleUrgent( Call c )
		{
			PlaceCMState.this.handleUrgent( c );
		}

		public void handleCheckImportant()
		{
			setFastCallEvent( new CheckImportantFastCallEvent() );
		}

		public void handleOtherUnavailable( Entity eOther, int iReason )
		{
			setFastCallEvent( new OtherUnavailableFastCallEvent( eOther, iReason ) );
		}

		public void handleAllOthersUnavailable()
		{
			setFastCallEvent( new AllOthersUnavailableFastCallEvent() );
		}

		public void handleForwarding( Entity eForwarding, Party pOther )
		{
			setFastCallEvent( new ForwardingFastCallEvent( eForwarding, pOther ) );
		}

		public void handleOtherJoined( Party pOther )
		{
			setFastCallEvent( new OtherJoinedFastCallEvent( pOther ) );
		}

		public void handleOtherHolds( Party pOther )
		{
			setFastCallEvent( new OtherHoldsFastCallEvent( pOther ) );
		}

		/**
		 * An unhold is buffered as a join, so WaitForAnswer treats the returning party as newly
		 * joined.
		 */
		public void handleOtherUnholds( Party pOther )
		{
			// Use whatever you use to join the party initially.
			setFastCallEvent( new OtherJoinedFastCallEvent( pOther ) );
		}

		public void handleOtherBusy( Party pOther )
		{
			setFastCallEvent( new OtherBusyFastCallEvent( pOther ) );
		}

		public void handleOtherDisconnected( Party pOther )
		{
			setFastCallEvent( new OtherDisconnectedFastCallEvent( pOther ) );
		}

		private void setFastCallEvent( FastCallEvent fce )
		{
			this.fce = fce;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Wait for answer
	private class WaitForAnswer extends PromptCMState
	{
		/**
		 * The buffered event from AnnouncePlaceFastCall. It is null on the normal and bypass paths
		 * and after CheckImportant or ForwardCall.
		 */
		private FastCallEvent fce;

		public WaitForAnswer( CallMan cm )
		{
			this( cm, null );
		}

		public WaitForAnswer( CallMan cm, FastCallEvent fce )
		{
			super( "WaitForAnswer", cm );

			this.fce = fce;
		}

		/**
		 * The order is: start the waiting prompt, replay any buffered event, then place the call
		 * only if nobody has placed it yet. On the fast-call path c already exists, so only the
		 * replay has an effect.
		 */
		public void start()
		{
			log.info( LoggingUtils.makeLogLineFirstElementFormat( p , "Starting wait for answer") );
			super.start();
			processFastCallEvent();

			if( c == null )
			{
				c = new UnicastCall( p, esOthers, bUrgent ? 2 : 0 );
				c.place();
			}
		}

		private void processFastCallEvent()
		{
			if( fce != null )
			{
				fce.process( this );
			}
		}

		/**
		 * The local CatPrompt named p shadows the p used elsewhere in this class, within this
		 * method only. The whole wait is one concatenated prompt, so when it finishes playing,
		 * promptPlayed treats that as a timeout.
		 */
		public Prompt getPrompt()
		{
			// Build the waiting prompt out of repeated beeps.
			CatPrompt p = new CatPrompt();
			
			int iWaitForAnswerMaxBeeps = getConfig().getWaitForAnswerMaxBeeps();
			log.info("PlaceCMState getPrompt iWaitForAnswerMaxBeeps is "+iWaitForAnswerMaxBeeps);
			// A beep count of zero or less adds nothing. The prompt is then empty apart from a
			// possible "no answer".
			for( int i = 0; i < iWaitForAnswerMaxBeeps; i++ )
			{
				// Phone clients hear a ringback; others hear "still trying".
				if( getParty().isPhoneClient() )
				{
					// Phone clients get a short 0.25-second gap, so the ringbacks sound nearly
					// continuous.
					p.add( new SilencePrompt( 0.25 ) );
					p.add( "P.ringback" );
				}
				else
				{
					p.add( new SilencePrompt( dWaitBeepIntervalSecs ) );
					p.add( "P.still_trying" );
				}
			}

			// If all others are personal users or addresses, finish with "no answer".
			if( areAllOthersPersonalOrAddresses() )
			{
				p.add( "P.no_answer" );
			}

			return p;
		}

		/**
		 * Reaching the end of the waiting prompt with no answer is the timeout. It is reported and
		 * posted to recent calls with reason 11, against the first target.
		 */
		public void promptPlayed()
		{
			log.info( LoggingUtils.makeLogLineFirstElementFormat( p , "timed out" ));
			ReportLog.log( "Call", c.getSessionNo(), p, "Unavailable,11" );

			getUserMan().postRecentCall( getParty(), esOthers.elementAt( 0 ), c.getCalledGroup(), 1, c.getPriority(), 11 );
		}

		/**
		 * Runs after promptPlayed. Personal-user targets end with a goodbye. Other targets go to
		 * OtherUnavailableCMState with reason 3, which receives the call.
		 */
		public CMState getNextState()
		{
			// Timed out waiting for an answer: drop the call.
			c.disconnect( p );

			log.info( "Call TIMED OUT" );
			if( areAllOthersPersonalOrAddresses() )
			{
				return new GoodbyeCMState( cm );
			}
			else
			{
				return new OtherUnavailableCMState( cm, esOthers, null, 3, bCheckedImportant, c );
			}
		}

		public void handleLinkFailed()
		{
			c.disconnect( p );

			// Okay, now you can let the super class finish up.
			super.handleLinkFailed();
		}

		public void handleCancel()
		{
			// Reason 12 is posted here, before the outer handler reports the same code and
			// disconnects.
			getUserMan().postRecentCall( getParty(), esOthers.elementAt( 0 ), c.getCalledGroup(), 1, c.getPriority(), 12 );
			PlaceCMState.this.handleCancel();
		}

		public void handleUrgent( Call c )
		{
			PlaceCMState.this.handleUrgent( c );
		}

		/**
		 * The call keeps ringing while the caller answers the yes/no question. CheckImportant then
		 * returns to a fresh WaitForAnswer.
		 */
		public void handleCheckImportant()
		{
			bCheckedImportant = true;

			// Do not cancel the call.
			setState( new CheckImportant( cm ) );
		}

		/**
		 * The recent-call record is posted after the next state has been chosen, whichever branch
		 * runs, using the reason as given.
		 */
		public void handleOtherUnavailable( Entity eOther, int iReason )
		{
			if( areAllOthersPersonalOrAddresses() )
			{
				handleUnavailablePersonalOrAddresses( iReason );
			}
			else
			{
				// Going OtherUnavailable doesn't stop the call.
				setState( new OtherUnavailableCMState( cm, esOthers, eOther, iReason, bCheckedImportant, c ) );
			}
			getUserMan().postRecentCall( getParty(), eOther, c.getCalledGroup(), 1, c.getPriority(), iReason );
		}

		/**
		 * Personal-user targets are recorded with reason 10. Any other set of targets is recorded
		 * with reason 3, the same as a timeout.
		 */
		public void handleAllOthersUnavailable()
		{
			if( areAllOthersPersonalOrAddresses() )
			{
				handleUnavailablePersonalOrAddresses( 10 );
				getUserMan().postRecentCall( getParty(), esOthers.elementAt( 0 ), c.getCalledGroup(), 1, c.getPriority(), 10 );
			}
			else
			{
				setState( new OtherUnavailableCMState( cm, esOthers, null, 3, bCheckedImportant, c ) );
				getUserMan().postRecentCall( getParty(), esOthers.elementAt( 0 ), c.getCalledGroup(), 1, c.getPriority(), 3 );
			}
		}

		/**
		 * True only when every target is a user whose name UserMan.isOrdinaryName rejects. One
		 * group or ordinary user makes it false. An empty set gives true.
		 */
		private boolean areAllOthersPersonalOrAddresses()
		{
			for( int i = 0; i < esOthers.size(); i++ )
			{
				Entity eOther = esOthers.elementAt( i );
				if( !eOther.isUser() || UserMan.isOrdinaryName( eOther.getName() ) )
				{
					return false;
				}
			}

			return true;
		}

		/**
		 * Callers reach this only after areAllOthersPersonalOrAddresses returned true, which is
		 * why the single target can be cast to User. Reason 7 with a desk-phone target gives the
		 * no-lines prompt for that target's site. Without a desk-phone target, a single pageable
		 * user is offered paging, but only when u is non-null.
		 */
		private void handleUnavailablePersonalOrAddresses( int iReason )
		{
			// An other with a desk phone was dialed out to.
			if( getOtherWithDeskPhone() != null )
			{
				if( iReason == 7 )
				{
					promptBye( getNoLinesAvailablePrompt( getOtherWithDeskPhone().getSite() ) );
				}
				else
				{
					promptBye( "P.no_answer" );
				}
			}
			else
			{
				if( esOthers.size() > 1 )
				{
					promptBye( "P.all_others_unavailable" );
				}
				else
				{
					User uOther = (User)esOthers.elementAt( 0 );
					if( uOther.isPageable() && u != null )
					{
						setState( new OtherUnavailableCMState( cm, esOthers, uOther, 10, false, c ) );
					}
					else
					{
						promptBye( new FatPrompt( "P.no_phone_for_user,1", uOther.getNamePrompt( getParty() ) ) );
					}
				}
			}
		}

		/**
		 * Returns the first user target with a non-empty desk phone, or null if there is none.
		 */
		private Entity getOtherWithDeskPhone()
		{
			for( int i = 0; i < esOthers.size(); i++ )
			{
				Entity eOther = esOthers.elementAt( i );
				if( eOther.isUser() && !((User)eOther).getDeskPhone().equals( "" ) )
				{
					return eOther;
				}
			}
			return null;
		}

		/**
		 * Any joined party moves the flow to UnicastInProgressCMState. The only difference is
		 * whether the new-party prompt plays first: phone clients hear it only on urgent calls,
		 * and non-user parties never do. Conference calls are not posted to recent calls.
		 * Otherwise the post uses reason 0.
		 */
		public void handleOtherJoined( Party pOther )
		{
			if( pOther.isUser() )
			{
				// Phone clients skip the prompt unless the call is urgent.
				if( getParty().isPhoneClient() && !c.isUrgent() )
				{
					setState( new UnicastInProgressCMState( cm, c ) );
				}
				else
				{
					prompt( "P.new_party", new UnicastInProgressCMState( cm, c ) );
				}
			}
			else
			{
				// Don't play a prompt when a non-user party joins.
				setState( new UnicastInProgressCMState( cm, c ) );
			}

			// Record the call unless it is a conference call.
			if( !c.isConferenceCall() )
			{
				getUserMan().postRecentCall( getParty(), pOther, c.getCalledGroup(), 1, c.getPriority(), 0 );
			}
		}

		/**
		 * A phone forward is performed at once. Any other forward target is first announced by
		 * name through AnnounceForwarding.
		 */
		public void handleForwarding( Entity eForwarding, Party pOther )
		{
			if( eForwarding.isPhone() )
			{
				setState( new ForwardCall( cm, pOther ) );
			}
			else
			{
				setState( new AnnounceForwarding( cm, eForwarding, pOther ) );
			}
		}

		public void handleOtherHolds( Party pOther )
		{
			log.info( LoggingUtils.makeLogLineFirstElementFormat( p, "WaitForAnswer. ", "handleOtherHolds. pOther=", pOther ));
			// Either way, the flow continues in the in-progress state that the call supplies. Only
			// the prompt differs: "please hold" when every other party holds, otherwise "party
			// left".
			if( c.isEveryoneElseHolding() )
			{
				prompt( "P.please_hold", c.getInProgressState( cm ) );
			}
			else
			{
				prompt( "P.party_left", c.getInProgressState( cm ) );
			}
		}

		public void handleOtherBusy( Party pOther )
		{
			log.info( LoggingUtils.makeLogLineFirstElementFormat( p, "WaitForAnswer. ", "handleOtherBusy. pOther=", pOther ));
			// The waiting call is taken and cleared before the switch, so it cannot be picked up a
			// second time. The caller hears "line is busy" before the waiting call is presented.
			if( isCallWaiting() )
			{
				// Switch to the waiting call.
				log.info( LoggingUtils.makeLogLineFirstElementFormat( p, "WaitForAnswer. ", "Picking up waiting call" ));
				Call cCallWaiting = getCallWaiting();
				setCallWaiting( null );
				prompt( "P.line_is_busy", new IncomingCMState( cm, cCallWaiting ) );
			}
			else
			{
				promptBye( "P.line_is_busy" );
			}
		}

		public void handleOtherDisconnected( Party pOther )
		{
			log.info( LoggingUtils.makeLogLineFirstElementFormat( p, "WaitForAnswer. ", "handleOtherDisconnected. pOther=", pOther ));
			prompt( "P.party_left", c.getInProgressState( cm ) );
		}
	}

	private class CheckImportant extends YesOrNoCMState
	{
		public CheckImportant( CallMan cm )
		{
			super( "CheckImportant", cm );
		}

		public Prompt getPrompt()
		{
			// With several parties no single name can be spoken, so a generic prompt plays. A
			// single other party is named.
			if( c.isMultiParty() )
			{
				return new AtomPrompt( "P.no_one_is_accepting_calls" );
			}
			else
			{
				return new FatPrompt( "1,P.is_not_accepting_calls", c.getOtherParty().getNamePrompt( getParty() ) );
			}
		}

		public void handleYes()
		{
			handleImportant( true );
		}

		public void handleNo()
		{
			handleImportant( false );
		}

		/**
		 * The state returns to a new WaitForAnswer with no buffered event. Because c is already
		 * set, that state does not place the call again. The call is told the answer after the
		 * switch.
		 */
		private void handleImportant( boolean bIsImportant )
		{
			// Go back to waiting for an answer.
			setState( new WaitForAnswer( cm ) );
			// Tell the call whether it is important.
			c.important( bIsImportant );
		}

		public void handleLinkFailed()
		{
			c.disconnect( u );
			super.handleLinkFailed();
		}

		public void handleCancel()
		{
			PlaceCMState.this.handleCancel();
		}

		public void handleUrgent( Call c )
		{
			PlaceCMState.this.handleUrgent( c );
		}
	}

	// Announce where the call is being forwarded, then forward it.
	private class AnnounceForwarding extends PromptCMState
	{
		private Entity eForwarding;
		private Party pOther;

		public AnnounceForwarding( CallMan cm, Entity eForwarding, Party pOther )
		{
			// The prompt is fixed at construction from the forwarding entity's name, so this state
			// supplies no getPrompt.
			super( "AnnounceForwarding", cm, new FatPrompt( "P.forwarding_to,1", eForwarding.getNamePrompt( cm.getParty() ) ) );

			this.eForwarding = eForwarding;
			this.pOther = pOther;
		}

		public CMState getNextState()
		{
			return new ForwardCall( cm, pOther );
		}

		public void handleCancel()
		{
			PlaceCMState.this.handleCancel();
		}

		public void handleUrgent( Call c )
		{
			PlaceCMState.this.handleUrgent( c );
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Forwarding
	private class ForwardCall extends CMState
	{
		private Party pOther;

		public ForwardCall( CallMan cm, Party pOther )
		{
			super( "Forwarding", cm );

			this.pOther = pOther;
		}

		/**
		 * WaitForAnswer is made current before the forward is issued, so the forwarded call is
		 * then waited on by the same state.
		 */
		public void start()
		{
			setState( new WaitForAnswer( cm ) );
			c.forward( pOther );
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Fast call logic.

	// An event received while the fast call is being announced; it is
	// replayed on the WaitForAnswer state once that state starts.
	private static abstract class FastCallEvent
	{
		public abstract void process( WaitForAnswer cs );
	}

	private static class CheckImportantFastCallEvent extends FastCallEvent
	{
		private CheckImportantFastCallEvent()
		{
			super();
		}

		/**
		 * Each event subclass only stores the arguments of one WaitForAnswer handler and replays
		 * them in process. The event is always replayed from WaitForAnswer.start, after its prompt
		 * has begun.
		 */
		public void process( WaitForAnswer cs )
		{
			cs.handleCheckImportant();
		}
	}

	private static class OtherUnavailableFastCallEvent extends FastCallEvent
	{
		private Entity eOther;
		private int iReason;

		public OtherUnavailableFastCallEvent( Entity eOther, int iReason )
		{
			super();
			this.eOther = eOther;
			this.iReason = iReason;
		}

		/**
		 * Replays the stored entity and reason unchanged, so the recent-call record uses the
		 * original reason.
		 */
		public void process( WaitForAnswer cs )
		{
			cs.handleOtherUnavailable( eOther, iReason );
		}
	}

	private static class AllOthersUnavailableFastCallEvent extends FastCallEvent
	{
		private AllOthersUnavailableFastCallEvent()
		{
			super();
		}

		public void process( WaitForAnswer cs )
		{
			cs.handleAllOthersUnavailable();
		}
	}

	private static class ForwardingFastCallEvent extends FastCallEvent
	{
		private Entity eForwarding;
		private Party pOther;

		public ForwardingFastCallEvent( Entity eForwarding, Party pOther )
		{
			super();
			this.eForwarding = eForwarding;
			this.pOther = pOther;
		}

		public void process( WaitForAnswer cs )
		{
			cs.handleForwarding( eForwarding, pOther );
		}
	}

	private static class OtherJoinedFastCallEvent extends FastCallEvent
	{
		private Party pOther;

		public OtherJoinedFastCallEvent( Party pOther )
		{
			super();
			this.pOther = pOther;
		}

		public void process( WaitForAnswer cs )
		{
			// Also used for buffered unholds, so both take the join path in WaitForAnswer.
			cs.handleOtherJoined( pOther );
		}
	}

	private static class OtherHoldsFastCallEvent extends FastCallEvent
	{
		private Party pOther;

		public OtherHoldsFastCallEvent( Party pOther )
		{
			super();
			this.pOther = pOther;
		}

		public void process( WaitForAnswer cs )
		{
			cs.handleOtherHolds( pOther );
		}
	}

	private static class OtherBusyFastCallEvent extends FastCallEvent
	{
		private Party pOther;

		public OtherBusyFastCallEvent( Party pOther )
		{
			super();
			this.pOther = pOther;
		}

		public void process( WaitForAnswer cs )
		{
			cs.handleOtherBusy( pOther );
		}
	}

	private static class OtherDisconnectedFastCallEvent extends FastCallEvent
	{
		private Party pOther;

		public OtherDisconnectedFastCallEvent( Party pOther )
		{
			super();
			this.pOther = pOther;
		}

		public void process( WaitForAnswer cs )
		{
			cs.handleOtherDisconnected( pOther );
		}
	}
}
