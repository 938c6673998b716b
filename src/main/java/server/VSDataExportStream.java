/*
 * Writes values into an indexed set for export, converting them to their external form on the way.
 * Internal entity names become qualified external names looked up through the Server. A zero time
 * becomes an empty string, and other times are formatted with the locale date format. An empty
 * device status is replaced by the unregistered status string.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VSDataExportStream
    extends VSDataOutputStream
{
    /**
     * Supplies the locale date format and the entity lookup that name conversion depends on.
     */
    private Server s;

    public VSDataExportStream(Server s)
    {
        super(new XVSet());
        this.s = s;
    }

    public void writeEntityName(String sKey, String sName)
    {
        writeQualExtName(sKey, sName);
    }

    public void writeEntityNames(String sKey, StringSet ssNames)
    {
        writeQualExtNames(sKey, ssNames);
    }

    public void writeDate(String sKey, long iTime)
    {
        // Zero stands for "no date" and is written as an empty string, so no epoch date is
        // produced.
        if (iTime == 0) {
            write(sKey, "");
        } else {
            SimpleDateFormat df = new SimpleDateFormat(s.getLocaleMan().getDateFormat());
            String sFormat = df.format(new Date(iTime));
            write(sKey, sFormat);
        }
    }

    public void writeDeviceStatus(String sKey, String sDeviceStatus) 
    {
        // Empty means unregistered, so the exported value is the readable status string rather
        // than a blank.
        if (sDeviceStatus.equals("")) {
            sDeviceStatus = SystemInfo.DeviceInfo.getUnregisteredStatusString();
        }
        write(sKey, sDeviceStatus);
    }

    private void writeQualExtName(String sKey, String sName)
    {
        write(sKey, getQualExtName(sName));
    }

    private void writeQualExtNames(String sKey, StringSet ssNames)
    {
        StringSet ss = new StringSet();
        for (int i = 0; i < ssNames.size(); i++) {
            // Each internal name is mapped on its own, and a name that does not resolve maps to an
            // empty string.
            ss.addMultiNonEmpty(getQualExtName(ssNames.elementAt(i)));
        }
        write(sKey, ss);
    }

    private String getQualExtName(String sName)
    {
        // An empty name or a name with no matching entity yields an empty string instead of
        // failing the export.
        if (sName.equals("")) {
            return "";
        }

        Entity e = getEntity(sName);
        if (e == null) {
            return "";
        }

        return e.getQualExtName();
    }

    private Entity getEntity(String sName)
    {
        return Entity.getEntity(s, sName);
    }
}
