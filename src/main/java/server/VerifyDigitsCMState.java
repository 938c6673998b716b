/*
 * A dialog state whose prompt reads out a random digit sequence. The sequence is kept in sDigits
 * for subclasses.
 */
package server;

import com.syvario.voice.server.prompt.DigitsPrompt;
import com.syvario.voice.server.prompt.Prompt;

abstract class VerifyDigitsCMState
		extends DialogCMState
{
	public static final int cDigits = 4;
	
	protected boolean bAccepted;
	protected String sDigits;
	protected String sSVKey;
	protected String sName;
	protected User uVerify;
    

	public VerifyDigitsCMState(String sState, CallMan cm, String sName)
	{
		super(sState, cm);	
		this.sName = sName;
	}


	public Prompt getPrompt()
	{
	   return getDigitsPrompt();
	}

	
	private Prompt getDigitsPrompt()
	{
		// Each call makes a new sequence and overwrites sDigits, so the stored digits match only
		// the latest prompt.
		sDigits = SVDigits.getRandomDigitsSequence(sName);
		return new DigitsPrompt(sDigits);
	}
}
