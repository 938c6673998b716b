package com.syvario.voice.server.prompt;

import server.Debug;
import server.PromptWriter;
import server.StringSet;

// A FatPrompt is a CatPrompt with a prompt format.
// The format is a comma-separated list of specifiers. Each specifier
// is one of: a) n, where n is an integer between 1 and the number
// of prompts in the CatPrompt, b) S<seconds>, a silence of that length,
// or c) P.xxx, where xxx is a static prompt name.
// Together, these specifiers place subprompts in a certain order and
// may insert silence or static prompts between them.
// Formats are parsed each time the prompt is played.

public class FatPrompt extends CatPrompt {
	String sFormat;

	public FatPrompt(String sFormat) {
		this.sFormat = sFormat;
	}
	
	public FatPrompt(String sFormat, Prompt p) {
	    add(p);
	    this.sFormat = sFormat;
	}

	public FatPrompt(String sFormat, Prompt p1, Prompt p2) {
		super(p1, p2);
	    this.sFormat = sFormat;
	}

	public FatPrompt(String sFormat, Prompt p1, Prompt p2, Prompt p3) {
	    add(p1);
	    add(p2);
	    add(p3);
	    this.sFormat = sFormat;
	}
	
	public void appendTo(PromptWriter pw) {
		// The format is localized and split on every play, so a resource change applies on the
		// next play.
		StringSet ss = StringSet.fromDelimited(localizeFormat(pw), ",");
		for(int i=0; i<ss.size(); i++) {
			getPrompt(ss.elementAt(i)).appendTo(pw);
		}
	}
	
	// Look up a localized version of the format in the prompt text resources;
	// if there is none, use the format as given.
	private String localizeFormat(PromptWriter pw) {
		String sLocalized = pw.getLocaleMan().getString("resources.prompttext", pw.getLocale(), sFormat);
		if(sLocalized == null) {
			return sFormat;
		}
		else {
			return sLocalized;
		}
	}

	private Prompt getPrompt(String s) {
		try {
			if(Character.isDigit(s.charAt(0))) {
				// Indices are 1-based: "2" plays the second subprompt.
				return elementAt(Integer.parseInt(s)-1);
			}
			else if(s.startsWith("S")) {
				// "S0.5" inserts half a second of silence.
				return new SilencePrompt(Double.parseDouble(s.substring(1)));
			}
			else if(s.startsWith("P.")) {
				// The whole "P.xxx" is passed, because AtomPrompt strips the two-character prefix.
				return new AtomPrompt(s);
			}
			else {
				Debug.fail("Invalid prompt format element: " + s);
				return null;
			}
		}
		catch(Exception ex) {
			// Parse failures and out-of-range indices are reported the same way as unknown
			// elements.
			Debug.fail("Invalid prompt format element: " + s);
			return null;
		}
	}

	// Checks the format element by element and returns false if any
	// element is invalid.
	public static boolean checkFormat(String sFormat) {
		// "2,S0.5,P.beep" passes; "0" and "S0" fail. Indices are not checked against any prompt
		// count, since no prompts exist here.
		StringSet ss = StringSet.fromDelimited(sFormat, ",");
		for(int i=0; i<ss.size(); i++) {
			if(!checkElement(ss.elementAt(i))) {
				return false;
			}
		}
		
		return true;
	}

	private static boolean checkElement(String s) {
		// "P." is tested first, so any text after it is accepted.
		if(s.startsWith("P.")) {
			return true;
		}
		else if(s.startsWith("S") && isPositiveDouble(s.substring(1))) {
			return true;
		}
		else if(isPositiveInteger(s)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static boolean isPositiveDouble(String s) {
		try {
			double d = Double.parseDouble(s);
			return d > 0.0;
		}
		catch(Exception ex) {
			return false;
		}
	}

	private static boolean isPositiveInteger(String s) {
		try {
			int i = Integer.parseInt(s);
			return i > 0;
		}
		catch(Exception ex) {
			return false;
		}
	}

	// Return the names of the static prompts in the format.
	public static StringSet getPromptNames(String sFormat) {
		StringSet ssPrompts = new StringSet();
		StringSet ss = StringSet.fromDelimited(sFormat, ",");
		for(int i=0; i<ss.size(); i++) {
			if(ss.elementAt(i).startsWith("P.")) {
				// Names are returned without the "P." prefix.
				ssPrompts.add(ss.elementAt(i).substring(2));
			}
		}

		return ssPrompts;
	}

}
