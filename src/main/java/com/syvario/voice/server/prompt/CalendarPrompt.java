/*
 * Base for prompts built from a date. Subclasses format the stored Date with a pattern in Text's
 * locale, using a Calendar set to the party's time zone and the writer's locale.
 */
package com.syvario.voice.server.prompt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import server.PromptWriter;
import server.Text;

// A prompt based on a date.
public abstract class CalendarPrompt extends Prompt {
	protected Date d;

	protected CalendarPrompt(Date d) {
		this.d = d;
	}

	// Formats the date using Text's locale.
	protected String getText(Calendar c, String sFormat) {
		SimpleDateFormat df = new SimpleDateFormat(sFormat, Text.getLocale());
		df.setCalendar(c);
		return df.format(d);
	}

	protected Calendar getCalendar(PromptWriter pw) {
		String sTimeZone = pw.getParty().getTimeZone(); 
		// An empty zone name falls back to the JVM default zone.
		TimeZone tz = sTimeZone.equals("") ? TimeZone.getDefault()
				: TimeZone.getTimeZone(sTimeZone);

		return Calendar.getInstance(tz, pw.getLocaleMan().getLocale(pw.getLocale()));
	}

}
