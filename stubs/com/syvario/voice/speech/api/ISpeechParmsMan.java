// Stand-in for com.syvario.voice.speech.api.ISpeechParmsMan of the speech port service library
// (not served by any registry): only the members the server uses.
package com.syvario.voice.speech.api;

/**
 * Speech parameters, per grammar where a grammar name is given.
 */
public interface ISpeechParmsMan
{
	int getMaxTries(int iDefault);
	int getMaxClashes(int iDefault);
	double getConfirmThreshold(String sGrammarName, double dDefault);
	boolean getBargeInEnabled(String sGrammarName);
}
