// Stand-in for com.syvario.common.loggers.LogEvent of the Syvario common library (not served by
// any registry): only the members the server uses.
package com.syvario.common.loggers;

import java.util.Observable;

/**
 * The one source of log events ("started", "stopped", "rollover") that observers watch.
 */
public class LogEvent extends Observable
{
	private static final LogEvent le = new LogEvent();

	public static LogEvent getInstance()
		{return le;}
}
