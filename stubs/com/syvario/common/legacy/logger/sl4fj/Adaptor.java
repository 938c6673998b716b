// Stand-in for com.syvario.common.legacy.logger.sl4fj.Adaptor of the Syvario common library (not
// served by any registry): only the members the server uses. It hands slf4j's logging, through
// the logback binding, to the registered adaptor in place of the console.
package com.syvario.common.legacy.logger.sl4fj;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import org.slf4j.LoggerFactory;

/**
 * Where the program registers its ILoggerAdaptor.
 */
public class Adaptor
{
	/**
	 * Every later log event from DEBUG up goes to la, at the slf4j level numbers (TRACE 0 .. ERROR
	 * 40), with its logger name and, where there is one, the stack trace.
	 */
	public static void register(final ILoggerAdaptor la)
	{
		Logger root = (Logger)LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		AppenderBase<ILoggingEvent> a = new AppenderBase<ILoggingEvent>()
		{
			protected void append(ILoggingEvent e)
			{
				String sMessage = e.getLoggerName() + " - " + e.getFormattedMessage();
				if (e.getThrowableProxy() != null)
					sMessage += "\n" + ThrowableProxyUtil.asString(e.getThrowableProxy());
				la.log(e.getLevel() == Level.TRACE ? 0 : e.getLevel().toInt() / 1000, sMessage);
			}
		};
		a.setContext(root.getLoggerContext());
		a.start();
		root.addAppender(a);
		root.detachAppender("console");
		root.setLevel(Level.DEBUG);		// what la shows of it is la's to choose
	}
}
