package com.syvario.voice.server.prompt;

import java.util.Vector;

import server.Debug;
import server.PromptWriter;

// An escalating prompt plays its current subprompt and moves on to the next
// one once the current subprompt has played out. It then stays on the last one.
public class EscalatingPrompt extends Prompt {
	private Vector vPrompts = new Vector();
	private int iToPlay;
	
	public EscalatingPrompt() {
	}

	public EscalatingPrompt(String sPrompt) {
		this();
		add(sPrompt);
	}

	public EscalatingPrompt(Prompt p1, Prompt p2) {
		this();
		add(p1);
		add(p2);
	}
	
	public EscalatingPrompt(String sPrompt, Prompt pr) {
		this();
		add(sPrompt);
		add(pr);
	}
	
	public EscalatingPrompt(Prompt pr, String sPrompt) {
		this();
		add(pr);
		add(sPrompt);
	}

	public EscalatingPrompt(String sPrompt1, String sPrompt2) {
		this();
		add(sPrompt1);
		add(sPrompt2);
	}

	public void appendTo(PromptWriter pw) {
		// At least one subprompt must be added before playing.
		Prompt pr = elementAt(iToPlay);
		pr.appendTo(pw);
		// Advances only after the current subprompt reports played out, and never past the last
		// one.
		if(pr.isPlayedOut() && iToPlay < size()-1) {
			iToPlay++;
		}
	}
	
	// Escalating subprompts may have different numbers of variations, so it's more
	// robust to define this only in terms of the last subprompt.
	protected boolean isPlayedOut() {
		return iToPlay == size()-1 && elementAt(iToPlay).isPlayedOut();
	}

	public void add(Prompt p) {
		// Unlike CatPrompt, null is not filtered out here.
		vPrompts.addElement(p);
	}
	
	public void add(String sPrompt) {
		add(new EscalatingAtomPrompt(sPrompt));
	}

	private Prompt elementAt(int i) {
		Debug.assertx(0 <= i && i < vPrompts.size());
		return (Prompt)vPrompts.elementAt(i);
	}

	private int size() {
		return vPrompts.size();
	}
	
	private boolean isEscalating() {
		return true;
	}
}
