/*
 * Converts spoken hour, minute and a.m./p.m. into a Date and checks the clock fields, plus that
 * the result lies at most a day from now. One test covers 3:15 in both halves of the day; the
 * other checks that 12 a.m. is hour 0.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Reminders are delivered at the time the user speaks: an explicit a.m./p.m. time is the next such
 * clock time, within a day from now.
 */
public class TimeConverterTest
{
	@Test
	public void explicitTimeIsTheNextSuchClockTime()
	{
		// Now is taken before converting, so the result must be no earlier and at most 24 hours
		// later.
		Date dtNow = new Date();
		for (String sAMPM : new String[] { "a", "p" })
		{
			Date d = TimeConverter.ConvertAbsoluteTimeToDate("3", "15", sAMPM);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// "3" with "p" gives 15:15, and with "a" gives 03:15.
			assertEquals(sAMPM.equals("p") ? 15 : 3, c.get(Calendar.HOUR_OF_DAY));
			assertEquals(15, c.get(Calendar.MINUTE));
			assertTrue(!d.before(dtNow) && d.getTime() - dtNow.getTime() <= 24 * 3600 * 1000L);
		}
	}

	/** "12", "30", "a" is half past midnight, not half past noon. */
	@Test
	public void twelveThirtyAmIsHalfPastMidnight()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(TimeConverter.ConvertAbsoluteTimeToDate("12", "30", "a"));
		assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
	}
}
