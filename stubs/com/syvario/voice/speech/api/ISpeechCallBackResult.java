// Stand-in for com.syvario.voice.speech.api.ISpeechCallBackResult of the speech port service
// library (not served by any registry): the callbacks server.SpeechCMState implements.
package com.syvario.voice.speech.api;

import com.syvario.voice.speech.dto.EnrollmentResult;
import com.syvario.voice.speech.dto.RecResult;

/**
 * What a speech port reports to the state that holds it (see ISpeechPort.setCallBackState). The
 * service calls these through the client context's post().
 */
public interface ISpeechCallBackResult
{
	void handleInProgressResponse(String sResponse);
	void handleSpeechMarker(String sMarker);
	void handleSpeakComplete();
	void handleBargeIn();
	void handleSpeakError();
	void handleStartOfInput();
	void handleRecResult(RecResult r);
	void handleCommitEnrollment();
	void handleEnrollmentResult(EnrollmentResult r);
	void handleEnrollmentResultParseError();
	void handleNoMatch();
	void handleNoSpeech();
	void handleSpeechTooEarly();
	void handleRecognizerError();
	void handleNoSpeechStrikeOut(int iError);
	void handleRecordComplete(boolean bTimeout);
	void handleRecordCompleteNoInput();
	void handleRecordError(int iCause);
}
