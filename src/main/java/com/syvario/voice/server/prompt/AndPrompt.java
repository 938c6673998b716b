/*
 * Joins up to 30 prompts as a spoken list (A, pause, B, and, C); past 30 it ends with "and
 * others".
 */
package com.syvario.voice.server.prompt;

public class AndPrompt extends CatPrompt {
	private static final int cMaxAnd = 30;

	public AndPrompt(CatPrompt p) {
		int cAnd = Math.min(p.size(), cMaxAnd);
		for(int i=0; i<cAnd; i++) {
			add(p.elementAt(i));
			if(i == cAnd-2 && cAnd == p.size()) {
				add("P.and");
			} else if(i < cAnd-2) {
				add(new SilencePrompt(.10));
			}
		}
		if(cAnd < p.size()) {
			add("P.and_others");
		}
	}
}
