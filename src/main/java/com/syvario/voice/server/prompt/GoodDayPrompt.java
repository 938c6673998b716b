/*
 * Picks the greeting atom from the hour on the default time zone clock at construction: before 12
 * morning, before 18 afternoon, otherwise evening.
 */
package com.syvario.voice.server.prompt;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GoodDayPrompt extends AtomPrompt {

	public GoodDayPrompt() {
		super(getTimePrompt());
	}

	private static String getTimePrompt() {
		GregorianCalendar gc = new GregorianCalendar();
		int iHour = gc.get(Calendar.HOUR_OF_DAY);
	
		if(iHour < 12) {
			return "P.good_morning";
		}
		else if(iHour < 18) {
			return "P.good_afternoon";
		}
		else {
			return "P.good_evening";
		}
	}
}
