// Stand-in for com.syvario.common.legacy.logger.sl4fj.ILoggerAdaptor of the Syvario common
// library (not served by any registry): only the members the server uses.
package com.syvario.common.legacy.logger.sl4fj;

/**
 * Takes log lines on behalf of the logging adaptor (see Adaptor.register).
 */
public interface ILoggerAdaptor
{
	void log(int iLevel, String sMessage);
}
