// Stand-in for com.syvario.voice.speech.api.ISpeechPort of the speech port service library (not
// served by any registry): only the members the server uses.
package com.syvario.voice.speech.api;

import java.util.List;

/**
 * One port of the speech engine: the badge streams audio to getNuanceIPAddr():getNuancePortNo(),
 * and results go to the state given to setCallBackState().
 */
public interface ISpeechPort
{
	int getSpeechPortNo();
	int getSessionNo();
	int getSession();
	String getSIPCallID();
	String getNuanceIPAddr();
	int getNuancePortNo();
	int getLocalRTPPort();
	int getIPPortNo();
	void setIPAddress(String sIPAddr, int iPort);
	void setCallBackState(ISpeechCallBackResult cb, String sDetails);
	void setDefineCallBackHandler(IDefineCallBack cb);
	void defineGrammar(String sURI);
	void addJITFile(String sFileName);
	void playPrompt(String sSSML);
	void playAndRecognize(String sSSML, String sGrammar, String sGrammarName);
	void recognize(String sGrammar, String sGrammarName);
	void recognizeSpeechData(List<String> ssBase64Blocks, String sGrammar, String sGrammarName);
	void startInputTimers();
	void startRecording(String sURI);
	void startRecordingLong(String sURI);
	void startEnrollment(String sURI, String sPhraseID, String sName);
	void playAndEnrollUtterance(String sSSML);
	void endEnrollment(boolean bCommit);
	void stop();
	void abort();
	void setStoppedRequests();
	void endCallLog();
}
