/*
 * Turns a keypad string into one atom prompt per character, mapping star, pound and a to d to
 * named prompts.
 */
package com.syvario.voice.server.prompt;

public class DTMFPrompt extends CatPrompt {
	public DTMFPrompt(String sDigits) {
		for(int i=0; i<sDigits.length(); i++) {
			add(new AtomPrompt(getDTMFPromptString(sDigits.charAt(i))));
		}
	}
	
	public String getDTMFPromptString(char ch) {	
		switch(ch) {
			case '*':
				return "P.star";
    		case '#':
    			return "P.pound";
    		case 'a':
    			return "P.a";
    		case 'b':
    			return "P.b";
    		case 'c':
    			return "P.c";
    		case 'd':
    			return "P.d";
    		default:
    			// Other characters index saDigitPrompts by ch-'0', so '7' picks entry 7.
    			return saDigitPrompts[ch-'0'];
    	}
	}
}
