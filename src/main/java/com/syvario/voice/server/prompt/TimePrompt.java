/*
 * Speaks the time of a date through TTS, using the spoken time format from the writer's locale
 * manager and the writer's calendar. getTimeText is reused by subclasses that add a day.
 */
package com.syvario.voice.server.prompt;

import java.util.Calendar;
import java.util.Date;

import server.PromptWriter;

public class TimePrompt extends CalendarPrompt
{
	public TimePrompt(Date d)
	{
		super(d);
	}

	@Override
	public void appendTo(PromptWriter pw)
	{
		Calendar c = getCalendar(pw);
		String sText = getTimeText(pw, c);
		pw.appendTTS(sText);
		sendHint(pw, sText);
	}
	
	protected String getTimeText(PromptWriter pw, Calendar c)
	{
		return getText(c, pw.getLocaleMan().getSpokenTimeFormat(pw.getLocale()));
	}
}
