/*
 * Turns time strings, either a clock time with an optional am/pm letter or a relative count of
 * hours and minutes, into Date values based on the current moment. Relative times add an offset to
 * now through addMinutes or addHours. Clock times go through convertToDate, which sets the hour
 * and minute on today's date and moves it forward when it has already passed. Every input is read
 * with Integer.parseInt, so a non-numeric string throws NumberFormatException.
 */
package server;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeConverter 
{
	private static final Logger log = LoggerFactory.getLogger(TimeConverter.class);
	
	public static Date ConvertAbsoluteTimeToDate(String sHour, String sMinute, String sAMPM)
	{
		return convertToDate(sHour, sMinute, sAMPM);		
	}
	
	public static Date ConvertRelativeTimeMinutesToDate(String sMinutes)
	{
		Date d = new Date();
		int iMinutes = Integer.parseInt(sMinutes);
		
		d = addMinutes(d,iMinutes);		
		
		return d;
	}
	
	public static Date ConvertRelativeTimeHoursToDate(String sHours)
	{
		Date d = new Date();
		int iHours = Integer.parseInt(sHours);
		d = addHours(d, iHours);
		return d;
	}
	
	public static Date ConvertRelativeTimeHoursMinutesToDate(String sHours, String sMinutes)
	{
		Date d = new Date();
		
		int iHours = Integer.parseInt(sHours);
		int iMinutes = Integer.parseInt(sMinutes);
		// Hours are folded into minutes, so "1" and "30" become a 90-minute offset.
		d = addMinutes(d, iHours*60 + iMinutes);
		
		return d;
	}
	
	
	
	private static Date convertToDate(String sHour, String sMinute, String sAMPM)
	{
		// Only "p" means PM, and only "a" or "p" count as user-specified; any other value leaves
		// the meridiem open for the later checks.
		boolean	bIsPM	= sAMPM.equals("p");
		boolean bUserSpecified = sAMPM.equals("a") || sAMPM.equals("p");
		boolean invalid = false;
		Date d = new Date();
		Date dtNow = new Date();
		
		int iHour = Integer.parseInt(sHour);
		int iMinute = Integer.parseInt(sMinute);
		
		// For example, 3 with "p" becomes 15, while 12 with "p" stays 12 (noon).
		if (bIsPM && iHour < 12) 
		{ 
			iHour += 12; 
		}// make it PM
		
		// Hour 12 with "a" is the midnight hour, hour 0.
		if (iHour == 12 && bUserSpecified && !bIsPM)
		{
			iHour = 0;
		}
		
		// Only hour and minute change; the seconds and milliseconds of the current moment are
		// kept.
		d.setHours(iHour);
		d.setMinutes(iMinute);
		
		// An explicit time that has already passed today is taken as the same time tomorrow.
		if (bUserSpecified && d.before(dtNow)) 
		{ 			
			d = addHours(d, 24); 
		}
		
		// Without am/pm the later half-day is tried first: at 14:00, "3:00" gives 03:00, which is
		// past, so 15:00 is used; a further 12 hours moves it into the next day.
		if (bUserSpecified == false && d.before(dtNow))
		{
			log.debug("Date is before current time, adding 12 hours to fix AM PM ambiguity");
			d = addHours(d, 12);
			if (d.before(dtNow))
			{
				log.debug("Date is still before current time, adding another 12 hours in case this is for next day");
				d = addHours(d, 12);
				if (d.before(dtNow))
				{
					log.debug("Date is still before current time, invalid date");
					invalid = true;
				}
				
				else
				{
					log.debug("Date is now valid after adding 24 hours!");
				}
			}
		}
						
		return d;
	}
			
	public static Date addMinutes(Date d, int iMinutes)
	{
		long iTime = d.getTime();
		// Minutes times 60 times 1000 gives milliseconds.
		iTime += iMinutes*60*1000;
		return (new Date(iTime));
	}
	
	
	public static Date addHours(Date d, int iHours)
	{
		long iTime = d.getTime();
		iTime += iHours*60*60*1000;
		return (new Date(iTime));
	}
	
}
