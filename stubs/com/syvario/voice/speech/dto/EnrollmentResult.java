// Stand-in for com.syvario.voice.speech.dto.EnrollmentResult of the speech port service library
// (not served by any registry): only the members the server uses.
package com.syvario.voice.speech.dto;

import java.util.List;

/**
 * The outcome of one enrollment utterance.
 */
public class EnrollmentResult
{
	public int cNumClashes;
	public int cNumRepetitionsStillNeeded;
	public List<String> ssTranscriptions;

	public EnrollmentResult(int cNumClashes, int cNumRepetitionsStillNeeded, List<String> ssTranscriptions)
		{
		this.cNumClashes = cNumClashes;
		this.cNumRepetitionsStillNeeded = cNumRepetitionsStillNeeded;
		this.ssTranscriptions = ssTranscriptions;
		}
}
