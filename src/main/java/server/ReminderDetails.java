/*
 * Describes when a reminder fires: at a fixed date, or relative or recurring as hour, minute and
 * duration strings kept exactly as the user gave them. The same strings drive the spoken prompt,
 * the toString text and the recurring timing. That timing is an interval in seconds from hours
 * plus minutes, and an end time equal to the start plus the duration minus one interval. Non-empty
 * strings go through Integer.parseInt, so non-numeric text throws NumberFormatException.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;
import com.syvario.voice.server.prompt.TimePrompt;

import java.util.Date;

public class ReminderDetails {

    /**
     * Values for rType; any other value gives an empty prompt and a toString of "Absolute time".
     */
    public static int rtAbsolute = 1;
    public static int rtRelative = 2;
    public static int rtRecurring = 3;

    private Date dtDeliver;
    private int rType;

    // Relative reminders & Recurring reminders simply store what the user told us.
    // But the user could tell us something funny like
    // "remind me every hour and 3500 minutes for the next 3 hours"
    // so we can't just store our own started time and end time and take diff
    // We need to store it as given by the user and process it
    private String timeInMinutes;   // store it as the user said
    private String timeInHours;     // store it as the user said
    private String durationInHours;   // valid only with rtRecurring

    public ReminderDetails(Date d) {

        // Empty strings make the length checks skip parsing, so this reminder's interval and
        // duration are both 0.
        this(d, rtAbsolute, "", "");
    }

    public ReminderDetails(Date d, int reminderType, String timeInMinutes, String timeInHours) {

       // Leaves the duration empty, so getRecurringDurationInHours returns 0 for reminders built
       // here.
       this(d, reminderType, timeInMinutes, timeInHours, "");
    }

    public ReminderDetails(Date d, int reminderType, String timeInMinutes, String timeInHours, String durationInHours) {

        dtDeliver = d;
        rType = reminderType;
        this.timeInMinutes = timeInMinutes;
        this.timeInHours = timeInHours;
        this.durationInHours = durationInHours;
    }

    public Prompt getReminderDetailsPrompt() {

        CatPrompt p = new CatPrompt();
        if (rType == rtAbsolute) {
            String s = "at ";
            p.add(new TTSPrompt(s));
            p.add(new TimePrompt(dtDeliver));
        } else if (rType == rtRelative) {
            String s = "in ";
            // getHours and getMinutes return a single space for an empty string, so hours "2" with
            // minutes "" speaks "in 2 hours ".
            s += getHours(timeInHours, false);
            s += getMinutes(timeInMinutes);
            p.add(new TTSPrompt(s));

        } else if (rType == rtRecurring) {
            String s = "every ";
            s += getHours(timeInHours, true);
            s += getMinutes(timeInMinutes);
            s += " for the next ";
            s += getHours(durationInHours, true);
            p.add(new TTSPrompt(s));
        }

        return p;
    }

    public Date getDate() {

        return dtDeliver;
    }

    public int getType() {
        return rType;
    }

    public long getStartTime() {

        return dtDeliver.getTime();
    }

    public long getEndTime(){

        if (rType == rtRecurring) {
            // With duration "3" and a 60-minute interval: 10,800,000 ms minus 3,600,000 ms puts
            // the end two hours after the start.
            int durationInMilliSeconds = (getRecurringDurationInHours() * 60 * 60 * 1000);
            return getStartTime() + durationInMilliSeconds - (getInterval() * 1000);
        }

        // Non-recurring reminders report an end time of 0.
        return 0;
    }

    public int getInterval() {

        if (rType == rtRecurring) {
            // Converts to seconds: hours "1" and minutes "30" give 90 * 60 = 5400.
            return getRecurringIntervalInMinutes() * 60;
        }

        return 0;
    }

    public int getRecurringIntervalInMinutes(){

        int interval = 0;
        if (timeInHours.length() > 0){
            interval += (60 * Integer.parseInt(timeInHours));
        }

        if (timeInMinutes.length() > 0) {
            interval += Integer.parseInt(timeInMinutes);
        }

        return interval;
    }

    public int getRecurringDurationInHours(){

        int duration = 0;
        if (this.durationInHours.length() > 0)
            duration = Integer.parseInt(durationInHours);

        return duration;
    }

    private String getHours(String t, boolean isRecurring) {

        String s = " ";
        if (t.length() > 0) {
            // Exactly 1 reads as "hour" after "every" and "an hour" after "in"; any other number,
            // 0 included, reads as "N hours".
            if (Integer.parseInt(t) == 1) {
                if (isRecurring) {
                    s = "hour";
                } else {
                    s = "an hour";
                }
            } else {
                s = t + " hours";
            }
        }

        return s;
    }

    private String getMinutes(String t) {
        String s = " ";
        if (t.length() > 0) {
            if (Integer.parseInt(t) == 1) {
                s = "one minute";
            } else {
                s = t + " minutes";
            }
        }

        return s;
    }

    public String toString() {
        String sType = "Absolute time";
        if (rType == rtRelative) {
            sType = "Relative time";
        } else if (rType == rtRecurring) {
            sType = "Recurring every ";
            sType += getHours(timeInHours, true);
            sType += getMinutes(timeInMinutes);
            sType += " for the next ";
            sType += getHours(durationInHours, true);
        }

        // dtDeliver must be non-null here, as in getStartTime, or this throws
        // NullPointerException.
        return "ReminderDetails:: Start Time=" + dtDeliver.toString() + ", Type=" + sType;
    }
}
