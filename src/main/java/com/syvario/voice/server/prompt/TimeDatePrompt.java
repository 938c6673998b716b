/*
 * Speaks a date as a time, either relative to now or in full. appendTo reads a calendar from the
 * writer, classifies the date as today, yesterday or tomorrow by comparing local day numbers, and
 * in relative mode speaks the time, a short pause and the day word. Otherwise, or when the date is
 * further away, it uses the locale's spoken time-date format.
 */
package com.syvario.voice.server.prompt;

import java.util.Calendar;
import java.util.Date;

import server.PromptWriter;
import server.Text;

public class TimeDatePrompt extends TimePrompt
{
	/**
	 * When false, the full time-date form is always used.
	 */
	private boolean bRelative;

	/**
	 * 86,400,000 ms.
	 */
	private final static long cMillisPerDay = 1000L * 60 * 60 * 24;

	public TimeDatePrompt()
	{
		this(new Date(), false);
	}

	public TimeDatePrompt(long iTime, boolean bRelative)
	{
		this(new Date(iTime), bRelative);
	}

	public TimeDatePrompt(Date d, boolean bRelative)
	{
		super(d);
		this.bRelative = bRelative;
	}

	public void appendTo(PromptWriter pw)
	{
		// If relative and the date is today, yesterday or tomorrow, say the time followed by the day
		Calendar c = getCalendar(pw);
		boolean bToday    = isToday(c, d.getTime());
		// Evaluated only when the date is not today; isTomorrow cannot be true at the same time as
		// isToday.
		boolean bYesterday = !bToday && isYesterday(c, d.getTime());
		boolean bTomorrow = isTomorrow(c, d.getTime());
		if (bRelative && (bToday || bYesterday || bTomorrow)) {
			String sTime = getTimeText(pw, c);
			// The tomorrow case overrides the word chosen here.
			String sDay = Text.get(bToday ? "T.today" : "T.yesterday");
			if (bTomorrow) {
				sDay = Text.get("T.tomorrow");
			}
			pw.appendTTS(sTime);
			// A 0.1 second pause separates the time from the day word.
			pw.appendSilence(0.1);
			pw.appendTTS(sDay);
			sendHint(pw, sTime + " " + sDay);
		} else {
			String sTimeDay = getText(c, pw.getLocaleMan().getSpokenTimeDateFormat(pw.getLocale()));
			pw.appendTTS(sTimeDay);
			sendHint(pw, sTimeDay);
		}
	}

	private boolean isToday(Calendar c, long iTime)
	{
		// Both instants are shifted by the same zone and DST offset before dividing, so days break
		// at local midnight.
		long iOffset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET));
		long iNow = System.currentTimeMillis();
		// With an offset of +2 h, 23:30 UTC becomes 01:30 local, so it counts as the next day.
		return (iTime + iOffset)/cMillisPerDay == (iNow + iOffset)/cMillisPerDay;
	}

	private boolean isYesterday(Calendar c, long iTime)
	{
		// A date is yesterday if moving it one day forward lands on today.
		return isToday(c, iTime + cMillisPerDay);
	}

	private boolean isTomorrow(Calendar c, long iTime)
	{
		// A date is tomorrow if moving it one day back lands on today.
		return isToday(c, iTime - cMillisPerDay);
	}
}
