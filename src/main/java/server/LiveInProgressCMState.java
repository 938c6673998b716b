/*
 * Drives a call manager while one live call `c` is in progress, reacting to touches, hang-up,
 * busy, link failure, new incoming calls and urgent calls. It shares two inherited slots, the call
 * on hold and the call waiting, and reads or swaps them to decide between holding, switching,
 * rejecting and saying goodbye. A call that arrives while neither slot is filled becomes the
 * waiting call, and two posted timer events replay a beep and later reject it. Each timer event
 * remembers the waiting call it was created for and does nothing once that call is no longer
 * waiting. Calls that end go through `Bye`, whose inactive state ignores late touch, dial and
 * disconnect events for a short time.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Abstract superclass for all states that involve an in-progress live call.
*/
public abstract class LiveInProgressCMState extends NoSpeechCMState
{
   private static final Logger log = LoggerFactory.getLogger(LiveInProgressCMState.class);
   /**
    * The live call this state controls; it is compared by identity with the on-hold call to tell
    * whether `c` itself is the held one.
    */
   protected LiveCall c;
   /**
    * Delay before the first call-waiting beep and between repeats, since the beep event re-posts
    * itself with this same delay.
    */
   private static final long cCallWaitingBeepMillis = 8000L;
   /**
    * With these values the beep fires at 8 s and the rejection at 15 s, so the repeat beep due at
    * 16 s finds the waiting slot already cleared and stops.
    */
   private static final long cCallWaitingTimeoutMillis = 15000L;
   /**
    * How long the post-call inactive state swallows touch, dial and disconnect events before
    * handing over to a plain inactive state.
    */
   private static final long cIgnoreTouchMillis = 1000L;

   public LiveInProgressCMState( String sState, CallMan cm, LiveCall c )
   {
      super( sState, cm );
      this.c = c;
   }

   public void start()
   {
      super.start();
      // Subclasses start their own audio only after the base state's `start` has run.
      startAudio();
   }

   protected abstract void startAudio();

   public void handleAudioStarted()
   {
      // Ignore.
   }

   public void handleLinkFailed()
   {
      log("handleLinkFailed");
      // The held call is left connected here; only an active call that is not the held one is
      // dropped before the call manager ends the call.
      if ( c != getCallOnHold() )
         c.disconnect( p );
      cm.endCall( true );
      super.handleLinkFailed();
   }

   public void handleTouchCall()
   {
      log("handleTouchCall");
      LiveCall cOnHold = getCallOnHold();
      LiveCall cCallWaiting = getCallWaiting();

      // Four cases in order: if `c` is the held call, go to the menu without hanging up; if
      // another call is held, drop `c`; if a call is waiting, swap to it; otherwise say goodbye.
      if ( cOnHold == c )
         setState( new MenuCMState( cm ) );
      else
         if ( cOnHold != null )  // Disconnect this call, return to other.
         {
            c.disconnect( p );
            setState( new GoodbyeCMState( cm, "P.party_left" ) );
         }
         else
            if ( cCallWaiting != null )  // Switch to waiting call.
            {
               // The waiting slot is cleared and `c` is recorded as held before the waiting call
               // is accepted, so `isBusy` stays true after the switch. The prompt then moves into
               // the waiting call's in-progress state.
               setCallWaiting( null );
               c.hold( p );
               setCallOnHold( c );
               cCallWaiting.accept( p );
               prompt( "P.switching_to_other_call", cCallWaiting.getInProgressState( cm ) );
            }
            else
            {
               setState( new GoodbyeCMState( cm, "P.party_left" ) );
               c.disconnect( p );
            }
   }

   public void handleTouchEndCall()
   {
      // On BlackBerry a held call other than `c` is dropped first. `handleTouchCall` then no
      // longer sees a held call and falls through to the waiting-call or goodbye branch.
      if ( u.isBlackBerry() && getCallOnHold()!=null && getCallOnHold()!=c )
      {
         getCallOnHold().disconnect( p );
         setCallOnHold( null );
      }

      // The holder of `c` gets the `handleTouchDND` handling instead of the touch-call handling.
      if ( c.isHolder( p ) )
         handleTouchDND();
      else
         handleTouchCall();
   }

   public void handleHangUp()
   {
      // The waiting call is read before the state changes. It is then handed to the new inactive
      // state through `cm.getState()`, so it is offered as a fresh incoming call.
      LiveCall cCallWaiting = getCallWaiting();

      log("handleHangUp");
      c.disconnect( p );
      cm.endCall( false );
      setState( new InactiveCMState( cm ) );
      if ( cCallWaiting != null )
      {
         setCallWaiting( null );
         cm.getState().handleIncoming( cCallWaiting );
      }
   }

   public void handleBusy()
   {
      log("handleBusy");
      c.busy( p );
      cm.endCall( false );
      setState( new InactiveCMState( cm ) );
   }

   /**
    * Must only be called while a call is waiting, because `getCallWaiting()` is dereferenced
    * without a check.
    */
   protected void rejectCallWaiting()
   {
      log("rejectCallWaiting");
      getCallWaiting().unavailable( p, 6 );
      setCallWaiting( null );
      displayName();
   }

   public boolean isBusy()
   {
      // Busy means a call is on hold or waiting, so at most one waiting call is kept at a time.
      return isCallOnHold() || isCallWaiting();
   }

   public void handleIncoming( Call c )
   {
      log("handleIncoming. c=",c);
      // A further call that arrives while a call is already held or waiting is refused with code
      // 3, and the display is refreshed.
      if ( isBusy() )
      {
         c.unavailable( p, 3 );
         displayName();
      }
      else
      {
         // Incoming calls reaching this branch are assumed to be `LiveCall`s.
         setCallWaiting( (LiveCall)c );
         prompt("P.call_waiting");
         // Both events capture the waiting call in their constructors, so they must be posted
         // after `setCallWaiting`.
         getServer().post( cCallWaitingBeepMillis, new CallWaitingBeepEvent() );
         getServer().post( cCallWaitingTimeoutMillis, new CallWaitingTimeoutEvent() );
      }
   }

   /***
    Logic: an urgent call comes in. Another call on hold gets an urgent
    disconnect, or else a waiting call is rejected. The active call is put
    on hold. Then we switch to the urgent call.
   */
   public void handleUrgent( Call cUrgent )
   {
      LiveCall cOnHold = getCallOnHold();
      LiveCall cCallWaiting = getCallWaiting();

      log("handleUrgent");
      // Only one slot is cleared. A held call other than `c` gets an urgent disconnect; otherwise
      // any waiting call is rejected. `c` then takes the on-hold slot.
      if ( cOnHold != null && cOnHold != c )
         cOnHold.urgentDisconnect( p );
      else
         if ( cCallWaiting != null )
            rejectCallWaiting();
      c.hold( p );
      setCallOnHold( c );
      cUrgent.accept( p );
      
      // The handling of prompting and subsequent state transition depends on the urgent call type.
      // For a V-message line, don't prompt--just switch to the in-progress state for that call.
      if ( cUrgent.isVMessage() )
      {
         setState( cUrgent.getInProgressState( cm ) );
      }
      // For a T-Message call, prompt for "Incoming urgent message." first and then switch to the
      // in-progress state for that call. However, for message type 5, don't prompt--just switch
      // to the in-progress state for that call.
      else if ( cUrgent.isEnunciatedTMessage() )  
      {
         MessageCall mc = (MessageCall)cUrgent;
         TMessage tm = (TMessage)mc.getMessage();
         // Type 5 messages still go through `prompt`, with one second of silence, so the state
         // moves to the message's in-progress state without any spoken announcement.
         if ( tm.getType() != 5 )
            prompt( new CatPrompt( new SilencePrompt( 1.0 ), "P.urgent_message" ), cUrgent.getInProgressState( cm ) );
         else
            prompt( new SilencePrompt( 1.0 ), cUrgent.getInProgressState( cm ) );   // Change state but don't issue a prompt.
      }
      // For all other live-call types, prompt for "Incoming urgent call."
      else
      {
         prompt("P.urgent", cUrgent.getInProgressState( cm ) );
      }
   }

   /**
    * Plays a party-left prompt and then moves on to `csNext`. If a call event of type 15 arrives
    * meanwhile, it ends with `Bye` and the same prompt instead.
    */
   private class ToIncoming extends PlayPromptCMState
   {
      private String sPrompt;

      public ToIncoming( CallMan cm, String sPrompt, CMState csNext )
      {
         super( "ToIncoming", cm, csNext, sPrompt );
         this.sPrompt = sPrompt;
      }

      public void handleCallEvent( Call.CallEvent e )
      {
         if ( e.getType() == 15 )
            setState( new Bye( cm, sPrompt ) );
         else
            super.handleCallEvent( e );
      }
   }

   public void handleAllOthersDisconnected( boolean bUrgent )
   {
      log("handleAllOthersDisconnected");
      String sPrompt;
      if (bUrgent)
         sPrompt = "P.party_left_urgently";
      else
         sPrompt = "P.party_left";

      // When the other side leaves and a call is waiting, the waiting slot is cleared and that
      // call is presented through `IncomingCMState` after the prompt.
      if ( isCallWaiting() )
      {
         log("Picking up waiting call");
         Call cCallWaiting = getCallWaiting();
         setCallWaiting( null );
         setState( new ToIncoming( cm, sPrompt, new IncomingCMState( cm, cCallWaiting ) ) );
      }
      else
         setState( new Bye( cm, sPrompt ) );
   }

   public void handleOtherBusy( Party pOther )
   {
      log("handleOtherBusy");
      if ( isCallWaiting() )
      {
         log("Picking up waiting call");
         Call cCallWaiting = getCallWaiting();
         setCallWaiting( null );
         prompt( "P.line_is_busy", new IncomingCMState( cm, cCallWaiting ) );
      }
      else
         setState( new Bye( cm, "P.line_is_busy" ) );
   }

   private class Bye extends GoodbyeCMState
   {
      public Bye( CallMan cm, String sFinalPrompt )
      {
         // Ends in `InactiveIgnoreTouch` rather than the default inactive state, so touches left
         // over from the call just ended are swallowed.
         super( cm, sFinalPrompt, false, true );
      }

      protected CMState getInactiveState()
      {
         return new InactiveIgnoreTouch( cm );
      }

      private class InactiveIgnoreTouch extends InactiveCMState
      {
         public InactiveIgnoreTouch( CallMan cm )
         {
            super( "InactiveIgnoreTouch", cm );
         }

         public void start()
         {
            super.start();
            // After the ignore period the timer moves to a normal `InactiveCMState`, but only if
            // `isDead()` is false for this state.
            getServer().post( cIgnoreTouchMillis, new IgnoreTouchTimer() );
         }

         class IgnoreTouchTimer extends Q.Event
         {
            public void log() {}
            public void dispatch()
            {
               if ( ! isDead() )
                  setState( new InactiveCMState( cm ) );
            }
         }

         public void handleDialResult( int iDialResult )
         {
            LiveInProgressCMState.log.info( LoggingUtils.makeLogLineFirstElementFormat( getParty(), "Ignoring handleDialResult at end of call" ) );
         }
         public void handleDTMF( char chDTMF )
         {
            LiveInProgressCMState.log.info( LoggingUtils.makeLogLineFirstElementFormat( getParty(), "Ignoring handleDTMF at end of call" ) );
         }
         public void handleTouchCall()
         {
            LiveInProgressCMState.log.info( LoggingUtils.makeLogLineFirstElementFormat( getParty(), "Ignoring handleTouchCall at end of call" ) );
         }

         public void handleOtherDisconnected( Party pOther )
         {
            LiveInProgressCMState.log.info( LoggingUtils.makeLogLineFirstElementFormat( getParty(), "Ignoring handleOtherDisconnected at end of call" ) );
         }
      }
   }

   public void handleCancelInvite()
   {
      // Precondition: a call must be waiting when its invite is cancelled.
      Debug.assertx( isCallWaiting() );

      log("handleCancelInvite");
      setCallWaiting( null );
      displayName();
   }

   public void handleDialResult( int iDialResult )
   {
      // Ignore.
   }

   protected abstract void displayName();

   /**
    * These overloads play a prompt and then return to `c`'s in-progress state; the call-waiting
    * beep relies on this to replay its prompt and resume the call.
    */
   protected void prompt( String sPrompt )
   {
      super.prompt( sPrompt, c.getInProgressState( cm ) );
   }

   protected void prompt( Prompt prompt )
   {
      super.prompt( prompt, c.getInProgressState( cm ) );
   }

   public void handleCallWaitingEvent()
   {
      // Beep for the waiting call by replaying the call-waiting prompt.
      prompt( "P.call_waiting" );
   }

   private class CallWaitingTimeoutEvent extends Q.Event
   {
      private LiveCall cCallWaiting;

      public CallWaitingTimeoutEvent()
      {
         cCallWaiting = getCallWaiting();
      }

      public void log()
      {
         if ( cCallWaiting == getCallWaiting() )
            LiveInProgressCMState.log.info( LoggingUtils.makeLogLineFirstElementFormat( getParty(), "CallWaitingTimeout" ) );
      }
      public void dispatch()
      {
         // The identity check makes a stale timeout a no-op once its call was accepted, cancelled
         // or replaced, so it never rejects a later waiting call.
         if ( cCallWaiting == getCallWaiting() )
            rejectCallWaiting();
      }
      public String toString()
      {
         return "CallWaitingTimeout: " + cCallWaiting;
      }
   }

   private class CallWaitingBeepEvent extends Q.Event
   {
      private LiveCall cCallWaiting;

      public CallWaitingBeepEvent()
      {
         cCallWaiting = getCallWaiting();
      }

      public void log()
      {
         if ( cCallWaiting == getCallWaiting() )
            LiveInProgressCMState.log.info( LoggingUtils.makeLogLineFirstElementFormat( getParty(), "CallWaiting Beep" ) );
      }

      public void dispatch()
      {
         if ( cCallWaiting == getCallWaiting() )
         {
            cm.handleCallWaitingEvent();
            // Re-posting the same instance repeats the beep every 8 s for as long as the same call
            // is waiting.
            getServer().post( cCallWaitingBeepMillis, this );
         }
      }
      public String toString()
      {
         return "CallWaitingBeep: " + cCallWaiting;
      }
   }

   
   /**
    * The logging helpers prefix each line with the party's log header and the tag
    * `LiveInProgress`.
    */
   protected void log( Object o )
   {
      log.info( LoggingUtils.makeLogLineFirstElementFormat( p ) + " LiveInProgress. {}", o );
   }
   protected void log( Object o1, Object o2 )
   {
      log.info( LoggingUtils.makeLogLineFirstElementFormat( p ) + " LiveInProgress. {} {}", o1, o2 );
   }
   protected void log( Object o1, Object o2, Object o3 )
   {
      log.info( LoggingUtils.makeLogLineFirstElementFormat( p ) + " LiveInProgress. {} {} {}", new Object[] { o1, o2, o3 } );
   }
   protected void log( Object o1, Object o2, Object o3, Object o4 )
   {
      log.info( LoggingUtils.makeLogLineFirstElementFormat( p ) + " LiveInProgress. {} {} {} {}", new Object[] { o1, o2, o3, o4 } );
   }
}
