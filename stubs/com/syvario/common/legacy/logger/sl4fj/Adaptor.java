// Stand-in for com.syvario.common.legacy.logger.sl4fj.Adaptor of the Syvario common library (not
// served by any registry): only the members the server uses. It holds the registered adaptor;
// slf4j output itself goes to the build's slf4j binding.
package com.syvario.common.legacy.logger.sl4fj;

/**
 * Where the program registers its ILoggerAdaptor.
 */
public class Adaptor
{
	private static volatile ILoggerAdaptor la;

	public static void register(ILoggerAdaptor la)
		{Adaptor.la = la;}
}
