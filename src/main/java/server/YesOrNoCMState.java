package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

// Yes/no question
public abstract class YesOrNoCMState extends DialogCMState
{

    // Constructors
    public YesOrNoCMState(String sState, CallMan cm, Prompt pr, CMState csYes, CMState csNo)
    {
		super(sState, cm);
		this.pr = pr;
		this.csYes = csYes;
		this.csNo = csNo;
		// The recognizer is an inner class, so results reach this state's handlers.
		setRecognizer(new YesOrNoRecognizer(this));
    }

    public YesOrNoCMState(String sState, CallMan cm, String sPrompt, CMState csYes, CMState csNo)
    {
		this(sState, cm, new AtomPrompt(sPrompt), csYes, csNo);
    }

    public YesOrNoCMState(String sState, CallMan cm, Prompt pr)
    {
		this(sState, cm, pr, null, null);
    }

    public YesOrNoCMState(String sState, CallMan cm, String sPrompt)
    {
		this(sState, cm, sPrompt, null, null);
    }

    public YesOrNoCMState(String sState, CallMan cm)
    {
		// The cast selects the Prompt constructor over the String one for null.
		this(sState, cm, (Prompt)null, null, null);
    }

    // Get prompt
    protected Prompt getPrompt()
    {
		return pr;
    }

    // Handle yes
    public void handleYes()
    {
		// The shorter constructors leave csYes and csNo null, and they are passed to setState as
		// they are.
		setState(csYes);
    }

    // Handle no
    public void handleNo()
    {
		setState(csNo);
    }

    // Handle touch
    public void handleTouchCall()
    {
		// The touch call button counts as yes and the DND button as no.
		handleYes();
    }

    public void handleTouchDND()
    {
		handleNo();
    }

    // Implicit no answer?
    public boolean isImplicitNo()
    {
		// When a subclass returns true, silence counts as a recognition result.
		return false;
    }

    // Get hint
    public String getHint()
    {
		return "YesOrNo";
    }

    // Recognizer
    private class YesOrNoRecognizer extends Recognizer
    {

    	// Constructor
	    public YesOrNoRecognizer(RecognizeCMState cs)
	    {
			super(cs);
	    }

	    // Does no speech count as a result?
	    public boolean isNoSpeechResult()
	    {
			return YesOrNoCMState.this.isImplicitNo();
	    }

	    // Create grammar
	    public String createGrammar()
	    {
			return YesOrNoGrammar.writeJITFile(getParty(), getUser());
	    }

        // Get grammar name
        public String getGrammarName()
        {
            return "yesorno";
        }

	    // Process result
	    public DialogResult processResult(int iInterp)
	    {
			return new YesOrNoResult(this, iInterp);
	    }

	    // "Yes or No" dialog result
	    private class YesOrNoResult extends DialogResult
	    {

	    	// State to act on Yes or No
	    	class Action extends CMState
	    	{

	    		// Constructor
				public Action(CallMan cm)
				{
		    		// The answer is acted on through this separate state. Its start runs the outer
		    		// handler, and call events are forwarded to the outer state.
		    		super("YesOrNoAction", cm);
				}

				// Start
				public void start()
				{
		    		if (bYes)
						YesOrNoCMState.this.handleYes();
		    		else
						YesOrNoCMState.this.handleNo();
				}

				// Handle call event
				public void handleCallEvent(Call.CallEvent e)
				{
		    		YesOrNoCMState.this.handleCallEvent(e);
				}

	    	}

	    	// Constructor
	    	public YesOrNoResult(YesOrNoRecognizer r, int iInterp)
	    	{
				super(r, iInterp);
				// Anything other than the exact value "yes" in snYesOrNo is treated as no.
				bYes = getValue("snYesOrNo").equals("yes");
	    	}

	    	// Get action state
	    	public CMState getActionState(CallMan cm)
	    	{
				return new Action(cm);
	    	}

			// Get confirm prompt
			public Prompt getConfirmPrompt(CallMan cm)
			{
		    	// This dialog has no confirm step.
		    	Debug.fail(); return(null);
			}

	    	// Convert to a string for display
	    	public String toString()
	    	{
				return bYes ? "Yes" : "No";
	    	}

	    	// Data
	    	private boolean bYes;

	    }

    }

    // State data
    protected CMState csYes, csNo;
    protected Prompt pr;

}
