/*
 * Holds an ordered list of subprompts and plays them in turn. Before playing, neighbouring prompts
 * that both give TTS text are first merged into single TTSPrompts.
 */
package com.syvario.voice.server.prompt;

import java.util.Vector;

import server.Debug;
import server.PromptWriter;

public class CatPrompt extends Prompt {
	private Vector vPrompts = new Vector();

	public CatPrompt() {
	}

	public CatPrompt(String[] saPrompts) {
		this();
		for(int i=0; i<saPrompts.length; i++) {
			add(saPrompts[i]);
		}
	}
	
	public CatPrompt(Prompt p1, Prompt p2) {
		this();
		add(p1);
		add(p2);
	}
	
	public CatPrompt(String sPrompt, Prompt p) {
		this();
		add(sPrompt);
		add(p);
	}
	
	public CatPrompt(Prompt p, String sPrompt) {
		this();
		add(p);
		add(sPrompt);
	}

	public CatPrompt(String sPrompt1, String sPrompt2) {
		this();
		add(sPrompt1);
		add(sPrompt2);
	}

	// Note: it's sometimes useful to have a copy of a prompt
	// that can still be appended to.

	public CatPrompt copy() {
		CatPrompt p = new CatPrompt();

		for (int i = 0; i < size(); i++) {
			p.add(elementAt(i));
		}

		return p;
	}

	/**
	 * Null prompts are skipped without error.
	 */
	public void add(Prompt p) {
		if(p != null) {
			vPrompts.addElement(p);
		}
	}

	public void add(String sPrompt) {
		add(new AtomPrompt(sPrompt));
	}
	
	public Prompt elementAt(int i) {
		Debug.assertx(0 <= i && i < vPrompts.size());
		return (Prompt)vPrompts.elementAt(i);
	}

	public int size() {
		return vPrompts.size();
	}

	// Merge adjacent TTS strings together, working on a copy
	// so this prompt stays unchanged.
	public void appendTo(PromptWriter pw) {
		// The copy holds the same element objects, but the merge only replaces entries in the
		// copy's vector. This prompt's list stays intact and can be played again.
		copy().mergeAppendTo(pw);
	}
	
	private void mergeAppendTo(PromptWriter pw) {
		int i = vPrompts.size();
		// Walking backward lets a merged entry at i-1 be compared with i-2 next, so a run
		// collapses fully: TTS texts A, B, C become A, B+C, then A+B+C.
		while(--i > 0) {
			String sA = elementAt(i-1).getTTSText(pw);
			if(sA != null) {
				String sB = elementAt(i).getTTSText(pw);
				if(sB != null) {
					vPrompts.removeElementAt(i);
					vPrompts.setElementAt(new TTSPrompt(sA + sB), i-1);
				}
			}
		}
		
		for(int i2=0; i2<vPrompts.size(); i2++) {
			elementAt(i2).appendTo(pw);
		}

	}
	
}
