/*
 * Runs a voice dialog that changes where a user's calls are forwarded. CheckPermissions first
 * decides whether the target is allowed. Forward then announces the target, or reports a missing
 * phone setting and says goodbye. ForwardWhen recognizes and confirms when forwarding applies.
 * SetForwarding announces the choice and stores it once the prompt has played. Stopping forwarding
 * (kind 0) skips the question and is stored directly. The inner states share the outer fields:
 * ForwardWhen writes iForwardWhen, and SetForwarding and setForwarding read it.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmDialogCMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FixedAtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

///////////////////////////////////////////////////////////////////////////////

public class ForwardCMState extends CMState
{	private final Logger log = LoggerFactory.getLogger(ForwardCMState.class);

   /**
    * Indexed by the iForwardWhen values: "all" is at 1, "unanswered" at 2 and "offline" at 3.
    * Index 0 is unused by these values.
    */
   private static String[] saWhen =
   {
      "",
      "all",
      "unanswered",
      "offline"
   };

   private int iForwarding;			 	// 0 none, 1 desk, 2 cell, 3 home, 4 voicemail, 5 phone, 6 user.
   private String sForwardingNo;		// The phone #, if forwarding to a phone.
   private String sForwardingName;  // The user/group name, if forwarding to then.
   private int iForwardWhen; 			// 1 all, 2 unanswered, 3 offline.

   public ForwardCMState(CallMan cm, int iForwarding, String sForwardingNo, String sForwardingName)
   {
      super("Forward", cm);

      this.iForwarding = iForwarding;
      this.sForwardingNo = sForwardingNo;
      this.sForwardingName = sForwardingName;

      // This default is what gets stored when forwarding is stopped, because that path never asks
      // when to forward.
      iForwardWhen = 2;	// Default: unanswered
   }
   
   public void start()
   {
      setState(new CheckPermissions(cm));
   }
   
   public void handleCancel()
   {
      promptBye("P.cancelled_forward");
   }
           
   private class CheckPermissions extends CMState
   {
      public CheckPermissions(CallMan cm)
      {
         super("CheckPermissions", cm);
      }
      
      public void start()
      {
         // The refusal wording depends on whether the target is another user (kind 6) or a number.
         if (ForwardCMState.this.hasForwardingPermissions())
            setState(new Forward(cm));
         else
            promptBye(iForwarding == 6 ?
               "P.no_permission_forward_calls_to_other_users" :
               "P.no_permission_forward_calls_to_this_number");
      }
   }
   
   private boolean hasForwardingPermissions()
   {
      // A phone target (kind 5) is checked against the number itself; every other kind is checked
      // by its kind code.
      return iForwarding == 5 ?
               u.hasForwardingPermissions(sForwardingNo) :
               u.hasForwardingPermissions(iForwarding);
   }
   
   private class Forward extends PromptCMState
   {
      /**
       * Computed once, when the state is built. When non-null it replaces the announcement, and
       * getNextState ends the call.
       */
      private Prompt pError = getErrorPrompt();
      
      public Forward(CallMan cm)
      {
         super("Forward", cm);
      }
      
      public Prompt getPrompt()
      {
         return pError == null ?
            new CatPrompt(getForwardingPrompt(), getConfirmSilence()) :
            pError;
      }
      
      private Prompt getForwardingPrompt()
      {
         switch (iForwarding)
         {
         case 0:
            return new AtomPrompt("P.stopping_forwarding");
         
         case 1:
            return new AtomPrompt("P.forwarding_to_desk");
         
         case 2:
            return new AtomPrompt("P.forwarding_to_cell");
         
         case 3:
            return new AtomPrompt("P.forwarding_to_home");
         
         case 4:
            return new AtomPrompt("P.forwarding_to_voicemail");
         
         case 5:
            return new AtomPrompt("P.forwarding_your_calls");
                
         case 6:
            // The chosen user's spoken name fills slot 1 of the prompt.
            return new FatPrompt("P.forwarding_your_calls_to,1",
               getEntity(sForwardingName).getNamePrompt(getParty()));
         
         default:
            Debug.fail();
            return null;
         }
      }
         
      private Prompt getErrorPrompt()
      {
         UserInfo.Profile p = u.getUserInfo().p;
         
         switch (iForwarding)
         {
         case 0:
            return null;
           
         case 1:
            return p.sDeskPhone.equals("") ?
               new AtomPrompt("P.no_desk_phone") :
               null;
         
         case 2:
            return p.sCellPhone.equals("") ?
               new AtomPrompt("P.no_cell_phone") :
               null;
         
         case 3:
            return p.sHomePhone.equals("") ?
               new AtomPrompt("P.no_home_phone") :
               null;
         
         // Voicemail forwarding needs both a voicemail access number and a desk phone. The access
         // number is checked first, so if both are missing the caller hears about voicemail.
         case 4:
            return u.getTelephonyInfo().sVoiceMailAccess.equals("") ?
               new AtomPrompt("P.no_voice_mail_forwarding") :
               p.sDeskPhone.equals("") ?
                  new AtomPrompt("P.no_desk_phone") :
                  null;
               
         case 5:
            return null;
            
         case 6:
         	// A user may not forward calls to themselves.
         	return sForwardingName.equals(u.getName()) ?
         		new AtomPrompt("P.cannot_forward_to_self") :
         		null;
         
         default:
            Debug.fail();
            return null;
         }
      }
      
      public CMState getNextState()
      {
         if (pError != null)
         	return new GoodbyeCMState(cm);

         // Stopping forwarding is stored at once, with the default iForwardWhen of 2. A failure is
         // only logged, and the caller still hears goodbye.
         if (iForwarding == 0)
         {
            try {
               setForwarding();
            } catch (SetForwardingException sfe) {
               log.error("ForwardCMState - Error when attempting to set forwarding: ", sfe);
            }
            return new GoodbyeCMState(cm);
         }
         
         return new ForwardWhen(cm);
      }
      
      public void handleCancel()
      {
         ForwardCMState.this.handleCancel();
      }
   }
   
   private class ForwardWhen extends ConfirmDialogCMState
   {
      private Prompt pr;
      
      public ForwardWhen(CallMan cm)
      {
         // The first attempt plays the plain question; the escalating prompt adds "try again" on
         // later attempts.
         this(cm, new EscalatingPrompt(
         			new FixedAtomPrompt("P.forward_when"),
         			new CatPrompt("P.try_again",
                  new EscalatingPrompt("P.forward_when"))));
      }
      
      public ForwardWhen(CallMan cm, Prompt pr)
      {
         super("ForwardWhen", cm);
         this.pr = pr;
         
         setRecognizer(new ForwardWhenRecognizer(this));    
      }
      
      public Prompt getPrompt()
      {
         return pr;
      }
   
      public void handleConfirmFailed()
      {
         // Re-enters with the same prompt object, so the escalation carries over between retries.
         setState(new ForwardWhen(cm, pr));
      }
      
      public void handleCancel()
      {
         ForwardCMState.this.handleCancel();
      }
   
      public CMState getNextState(int iForwardWhen)
      {
         // Written to the outer field so that SetForwarding's prompt and setForwarding both use
         // the confirmed choice.
         ForwardCMState.this.iForwardWhen = iForwardWhen;
      
         return new SetForwarding(cm);
      }
      
      private class ForwardWhenRecognizer extends Recognizer
      {
         public ForwardWhenRecognizer(RecognizeCMState cs)
         {
            super(cs);
         }
      
         public String createGrammar()
         {
            return ForwardWhenGrammar.writeJITFile(getParty());
         }
                  
         public String getGrammarName()
         {
            return "forwardwhen";
         }
         
         public DialogResult processResult(int iInterp)
         {
            String sWhen = getValue(iInterp, "snWhen");
            // Maps the recognized word to its index. For example, "unanswered" gives 2. The
            // assertion requires a word found in saWhen.
            int iWhen = Util.findStringInArray(sWhen, ForwardCMState.saWhen);
            Debug.assertx(iWhen != -1);
      
            return new ForwardWhenResult(this, iInterp, iWhen);
         }
               
         private class ForwardWhenResult extends ConfirmResult
         {
            private int iForwardWhen;
         
            public ForwardWhenResult(ForwardWhenRecognizer d, int iInterp, int iForwardWhen)
            {
               super(d, iInterp);
            
               this.iForwardWhen = iForwardWhen;
            }
         
            public CMState getActionState(CallMan cm)
            {
               return ForwardWhen.this.getNextState(iForwardWhen);
            }
         
            public Prompt getConfirmPrompt(CallMan cm)
            {
               switch (iForwardWhen)
               {
               case 1:
                  return new AtomPrompt("P.itys_to_forward_all");
            
               case 2:
                  return new AtomPrompt("P.itys_to_forward_unanswered");
            
               case 3:
                  return new AtomPrompt("P.itys_to_forward_off_line");
               
               default:
                  Debug.fail();
                  return null;
               }
            }
         
            public String toString()
            {
               // The index names the choice. For example, 2 gives "ForwardWhen,unanswered".
               Debug.assertx(iForwardWhen < ForwardCMState.saWhen.length);	// Since results are indexed on value.
                    
               return "ForwardWhen," + ForwardCMState.saWhen[iForwardWhen];
            }        
         }
      }
   }
      
   private class SetForwarding extends PromptCMState
   {
      public SetForwarding(CallMan cm)
      {
         super("SetForwarding", cm);
      }
      
      public Prompt getPrompt()
      {
         switch (iForwardWhen)
         {
         case 1:
            return new AtomPrompt("P.forwarding_all");
            
         case 2:
            return new AtomPrompt("P.forwarding_unanswered");
            
         case 3:
            return new AtomPrompt("P.forwarding_off_line");
         
         default:
            Debug.fail();
            return null;
         }
      }
      
      public void handleCancel()
      {
         ForwardCMState.this.handleCancel();
      }
      
      public void promptPlayed()
      {
         try {
            // Settings are stored only after the announcement has finished playing. A failure is
            // logged and not reported to the caller.
            setForwarding();
         } catch (SetForwardingException sfe) {
            log.error("ForwardCMState - Error when attempting to set forwarding: ", sfe);
         }
      }
   }
   
   private void setForwarding() throws SetForwardingException
   {
   	// Check whether forwarding to a phone number has been configured:
   	if (this.iForwarding == 5 &&
   	    (this.sForwardingNo == null || this.sForwardingNo.trim().length() == 0))
   	{
   		throw new SetForwardingException("Cannot forward to a phone when forwarding number is blank!");
   	}
   	
   	// Assign back the current group call forwarding info.
		log.info("ForwardCMState: Setting forwarding options for user={}; forwarding option={}; forwardingNbr={}; forwardingName={}; forwardWhen={}; forward group calls to={}; forwarding calls from group={}",
			         u.getName(),
			         this.iForwarding,
			         this.sForwardingNo,
			         this.sForwardingName,
			         this.iForwardWhen,
			         u.getForwardingUserGC(),
			         u.getForwardingGroupGC());
   	
   	// The group-call targets are passed through from the user, so this dialog leaves group
   	// forwarding as it was.
   	getUserMan().setForwarding(
   		u.getName(),
   		new UserInfo.ForwardingInfo(
   			this.iForwarding,
   			this.sForwardingNo,
   			this.sForwardingName,
   			this.iForwardWhen,
   			u.getForwardingUserGC(),
   			u.getForwardingGroupGC()));
   }
    
   /**
    * Class that represents errors encountered when setting forwarding options.
    */
   private static class SetForwardingException extends Exception
   {
   	SetForwardingException(String message)
   	{
   		super(message);
   	}
   }
}

///////////////////////////////////////////////////////////////////////////////
