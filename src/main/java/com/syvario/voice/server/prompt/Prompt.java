/*
 * Base of all prompts: each subclass writes itself into a PromptWriter through appendTo. Static
 * state is shared by every prompt: init copies the hints setting from the server configuration,
 * and sendHint then forwards a textual hint to the writer's party. It also holds name tables for
 * spoken digits and badge prompts, with defaults for TTS text and play-out state that subclasses
 * may override.
 */
package com.syvario.voice.server.prompt;

import server.PromptWriter;
import server.ServerConfig;

import util.Util;

public abstract class Prompt
{
	/**
	 * Set only by init, so no hints are sent before init has been called.
	 */
	protected static boolean bHints;

	/**
	 * Indexed by digit value, so saDigitPrompts[7] is "P.seven".
	 */
	protected static String[] saDigitPrompts   = { "P.zero", "P.one", "P.two", "P.three", "P.four", "P.five", "P.six", "P.seven", "P.eight", "P.nine" }; // minus is context specific
	protected static String[] saBadgePrompts   = { "P.new_party", "P.party_left", "P.busy", "P.release_ptt", "P.urgent" };
	protected static String[] saInBadgePrompts = { "P.low_battery", "P.update_complete", "P.updating_firmware", "P.incoming_message", "P.out_of_range", "P.back_in_range", "P.button_beep" };
    
	public static void init(ServerConfig sc)
	{
		bHints = sc.areHints();
	}

	/**
	 * Exact match against saBadgePrompts only, so a name that appears only in saInBadgePrompts
	 * returns false.
	 */
	public static boolean isBadgePrompt(String sPrompt)
	{
		return Util.findStringInArray(sPrompt, saBadgePrompts) != -1;
	}

	public abstract void appendTo(PromptWriter pw);

	protected void sendHint(PromptWriter pw, String sHint)
	{
		// Needs both the hints setting and a party on the writer; each hint is prefixed with
		// "Prompt: ".
		if (bHints && pw.getParty() != null) {
			pw.getParty().getState().sendHint("Prompt: " + sHint);
		}
	}

	protected boolean isPlayedOut()
	{
		return true;
	}

	public String getTTSText(PromptWriter pw)
	{
	    return null;
	}
}
