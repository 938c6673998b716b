/*
 * Builds one prompt that speaks the names of a set of entities. Users, groups or a set of name
 * strings looked up on a server are turned into an EntitySet, and getCatPrompt collects each
 * entity's name prompt, in set order, into a CatPrompt that is passed to the AndPrompt superclass.
 */
package com.syvario.voice.server.prompt;

import server.Entity;
import server.EntitySet;
import server.GroupSet;
import server.Party;
import server.Server;
import server.StringSet;
import server.UserSet;

public class NamesPrompt extends AndPrompt
{
	public NamesPrompt(EntitySet es, int iPlurality, Party p)
	{
		super(getCatPrompt(es, iPlurality, p));
	}

	public NamesPrompt(UserSet us, int iPlurality, Party p)
	{
		this(new EntitySet(us), iPlurality, p);
	}

	public NamesPrompt(GroupSet gs, int iPlurality, Party p)
	{
		this(new EntitySet(gs), iPlurality, p);
	}

	public NamesPrompt(Server s, StringSet ssNames, int iPlurality, Party p)
	{
		this(Entity.getEntities(s, ssNames), iPlurality, p);
	}

	/**
	 * An empty set gives an empty CatPrompt. When a party is given, each name prompt is built for
	 * that party; otherwise the party-free variant is used.
	 */
	private static CatPrompt getCatPrompt(EntitySet es, int iPlurality, Party p)
	{
		CatPrompt pr = new CatPrompt();
		for (int i = 0; i < es.size(); ++i) {
			if (p != null) {
				pr.add(es.elementAt(i).getNamePrompt(p, iPlurality));
			} else {
				pr.add(es.elementAt(i).getNamePrompt(iPlurality));
			}
		}
		return pr;
	}
}
