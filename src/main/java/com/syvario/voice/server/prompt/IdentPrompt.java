/*
 * Speaks a list of entities through AndPrompt, taking each entity's ident prompt with the given
 * plurality. The name-based constructors resolve names with Entity.getEntities, and the shortest
 * one uses plurality 0.
 */
package com.syvario.voice.server.prompt;

import server.Entity;
import server.EntitySet;
import server.Party;
import server.Server;
import server.StringSet;

public class IdentPrompt extends AndPrompt {

	// If the Party is non-null, it is passed on to each entity's ident prompt.
	public IdentPrompt(EntitySet es, int iPlurality, Party p) {
		super(getCatPrompt(es, iPlurality, p));
	}

	public IdentPrompt(Server s, StringSet ssNames, int iPlurality, Party p) {
		this(Entity.getEntities(s, ssNames), iPlurality, p);
	}

	public IdentPrompt(Server s, StringSet ssNames, Party p) {
		this(s, ssNames, 0, p);
	}
	
	/**
	 * This method is static because it builds the argument for the super call, where no instance
	 * method may yet run.
	 */
	private static CatPrompt getCatPrompt(EntitySet es, int iPlurality, Party p) {
		CatPrompt pr = new CatPrompt();
		
		for(int i=0; i<es.size(); i++) {
			if(p != null) {
				pr.add(es.elementAt(i).getIdentPrompt(iPlurality, p));
			}
			else {
				pr.add(es.elementAt(i).getIdentPrompt(iPlurality));
			}
		}

		return pr;
	}
}
