/*
 * Parses a licence's key map into counts and an expiry, and keeps the map itself as the form the
 * licence is sent in. The constructor runs getCount for each count key, which clears bValid on any
 * problem instead of throwing, then parses Expiration the same way. isExpired and
 * getDaysToExpiration compare that flag and date with today's date. write sends the map and read
 * builds a new licence from it, so a received licence is checked again by the same rules.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One licence, built from the key map that LicenseUtils.loadXMLLicenseKeys gives for it.
 * Required keys, each a whole number of at least 0: LicenseNo, Users, Logins, Devices,
 * PhoneAccess, SpeechPorts, Languages, IPLines, AnalogLines, DigitalLines, Dictation, VMI, VRS,
 * GovernmentCode; and Expiration, a date yyyy-MM-dd (the last day of use) or "never". Optional:
 * RSIP (gateway count, absent = 0) and Apps ("app5+other2", absent = no apps). A map that lacks a
 * required key or holds a value that does not parse gives a licence that is not valid and counts
 * as expired.
 */
public class SyvarioLicense
{
    /**
     * Sorted copy of the keys, so write always sends them in the same key order.
     */
    private TreeMap<String, String> tmKeys;
    private boolean bValid;
    private LocalDate dExpiration;      // null: never expires

    public int iLicenseNo;
    public int cUsers;                  // 0 = demo licence, no user limit
    public int cLogins;                 // 0 = no login limit
    public int cDevices;
    public int cPhoneAccess;
    public int cSpeechPorts;
    public int cLanguages;
    public int cIPLines;
    public int cAnalogLines;
    public int cDigitalLines;
    public int cDictation;
    public int cVMI;
    public int iVRS;
    public int iGovernment;             // 1 = DoD rules
    public int rsipGateway;
    private String sApps;

    public SyvarioLicense(Map<String, String> mapKeys)
    {
        // Working on a copy leaves the caller's map untouched by the removal below.
        tmKeys = new TreeMap<String, String>(mapKeys);
        tmKeys.values().removeIf(Objects::isNull);      // a key without a value is a missing key
        // Starts valid; any failed check below clears it, and nothing sets it back.
        bValid = true;
        iLicenseNo = getCount("LicenseNo", true);
        cUsers = getCount("Users", true);
        cLogins = getCount("Logins", true);
        cDevices = getCount("Devices", true);
        cPhoneAccess = getCount("PhoneAccess", true);
        cSpeechPorts = getCount("SpeechPorts", true);
        cLanguages = getCount("Languages", true);
        cIPLines = getCount("IPLines", true);
        cAnalogLines = getCount("AnalogLines", true);
        cDigitalLines = getCount("DigitalLines", true);
        cDictation = getCount("Dictation", true);
        cVMI = getCount("VMI", true);
        iVRS = getCount("VRS", true);
        iGovernment = getCount("GovernmentCode", true);
        // Optional: a missing RSIP reads as 0 and leaves the licence valid.
        rsipGateway = getCount("RSIP", false);
        sApps = tmKeys.containsKey("Apps") ? tmKeys.get("Apps").trim() : "";

        String sExpiration = tmKeys.get("Expiration");
        try
        {
            if (sExpiration == null)
                bValid = false;
            else if (!sExpiration.trim().equalsIgnoreCase("never"))
                dExpiration = LocalDate.parse(sExpiration.trim());
        }
        catch (DateTimeParseException e)
        {
            bValid = false;
        }
    }

    /**
     * The value of sKey; a missing required key or a bad value makes the licence invalid.
     */
    private int getCount(String sKey, boolean bRequired)
    {
        String sValue = tmKeys.get(sKey);
        if (sValue == null)
        {
            // Clears bValid only for a required key; a missing optional key just reads as 0.
            bValid &= !bRequired;
            return 0;
        }
        try
        {
            // Surrounding spaces are allowed: " 25 " reads as 25.
            int i = Integer.parseInt(sValue.trim());
            if (i >= 0)
                return i;
        }
        catch (NumberFormatException e)
        {
        }
        // Reached both for a negative value such as "-1" and for text that is not a number; either
        // way the count reads 0.
        bValid = false;
        return 0;
    }

    public boolean isValid()
    {
        return bValid;
    }

    /**
     * An invalid licence counts as expired; a valid one from the day after its expiration date.
     */
    public boolean isExpired()
    {
        // LocalDate.now() uses the system's default time zone, so the day the licence ends follows
        // the server's clock.
        return !bValid || (dExpiration != null && LocalDate.now().isAfter(dExpiration));
    }

    /**
     * Days left until the expiration date (0 on that day and after it), or -1 if the licence never
     * expires.
     */
    public int getDaysToExpiration()
    {
        if (!bValid)
            return 0;
        if (dExpiration == null)
            return -1;
        // Example: an expiration three days ahead gives 3; once the date has passed, the negative
        // difference is held at 0.
        return (int) Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), dExpiration));
    }

    /**
     * The app licence key, "<app><count>+<app><count>...", for AppLicenseMan.
     */
    public String getAppLicense()
    {
        return sApps;
    }

    public String getsApps()
    {
        return sApps;
    }

    /**
     * The licence travels as its key map, so the reader rebuilds the same licence.
     */
    public void write(ProtocolDataOutputStream s) throws IOException
    {
        // The count comes first, then each key and value, the layout that read expects.
        s.writeInt(tmKeys.size());
        for (Map.Entry<String, String> e : tmKeys.entrySet())
        {
            s.writeUTF(e.getKey());
            s.writeUTF(e.getValue());
        }
    }

    public static SyvarioLicense read(ProtocolDataInputStream s) throws IOException
    {
        TreeMap<String, String> tmKeys = new TreeMap<String, String>();
        // A count of 0 or less gives an empty map, which the constructor turns into an invalid
        // licence.
        for (int c = s.readInt(); c > 0; c--)
        {
            String sKey = s.readUTF();
            tmKeys.put(sKey, s.readUTF());
        }
        return new SyvarioLicense(tmKeys);
    }
}
