/*
 * Reads values from an imported set and turns them back into internal form. Qualified external
 * entity names are looked up within one subtype and replaced by internal names. Dates are parsed
 * strictly against the locale format. The unregistered device-status string becomes empty.
 * Defaults arrive as internal names and are converted to qualified external names before the read,
 * so an absent key resolves back to the same internal value.
 */
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VSDataImportStream
    extends VSDataInputStream
{

    private Server s;

    /**
     * This is the upper bound, in milliseconds since the epoch, for dates that readDate accepts.
     */
    private static final long msMaxDate = 253402243200000L;

    public VSDataImportStream(Server s, VSet vs)
    {
        super(vs);
        this.s = s;
    }

    public String readOrdinaryUserName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 0);
    }

    public StringSet readOrdinaryUserNames(String sKey, StringSet ssDefault)
        throws DLException
    {
        return readEntityNames(sKey, ssDefault, 0);
    }

    public String readAddressName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 1);
    }

    public String readGroupName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 3);
    }

    public StringSet readGroupNames(String sKey, StringSet ssDefault)
        throws DLException
    {
        return readEntityNames(sKey, ssDefault, 3);
    }

    public StringSet readDepartmentNames(String sKey, StringSet ssDefault)
        throws DLException
    {
        // The names are resolved as groups first, and each one is then checked for the department
        // flag, so an ordinary group name is reported as an error.
        StringSet ssDepts = readEntityNames(sKey, ssDefault, 3);
        for (int i = 0; i < ssDepts.size(); i++) {
            Group g = s.getGroupMan().getGroup(ssDepts.elementAt(i));
            if (!g.isDepartment()) {
                error(sKey, Text.format("T.%1 is not the name of a department", g.getExtName()));
            }
        }
        return ssDepts;
    }

    public String readLocationName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 4);
    }

    public String readDeviceName(String sKey, String sDefault, boolean bRequired)
        throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 6);
    }

    public String readSiteName(String sKey, String sDefault, boolean bRequired) throws DLException
    {
        return readEntityName(sKey, sDefault, bRequired, 5);
    }

    public String readMemberName(String sKey, String sDefault, boolean bRequired) throws DLException
    {
        // An ordinary user is tried first and a group second. A DLException from one lookup moves
        // on to the next. The final message re-reads the raw value so that it shows what was
        // actually supplied.
        try {
            return readOrdinaryUserName(sKey, sDefault, bRequired);
        } catch (DLException e) {
            try {
                return readGroupName(sKey, sDefault, bRequired);
            } catch (DLException dle) {
                error(sKey, Text.format("T.%1 is not the name of a valid group member", read(sKey, sDefault, bRequired)));
                return null;
            }
        }
    }

    public String readForwardingName(String sKey, String sDefault, boolean bRequired) throws DLException
    {
        // This works like readMemberName with a third fallback to an address, in the order user,
        // group, address.
        try {
            return readOrdinaryUserName(sKey, sDefault, bRequired);
        } catch (DLException e) {
            try {
                return readGroupName(sKey, sDefault, bRequired);
            } catch (DLException e1) {
                try {
                    return readAddressName(sKey, sDefault, bRequired);
                } catch (DLException e2) {
                    error(sKey, Text.format("T.%1 is not the name of a valid forwarding target", read(sKey, sDefault, bRequired)));
                    return null;
                }
            }
        }
    }

    private String readEntityName(String sKey, String sDefault, boolean bRequired, int iSubtype)
        throws DLException
    {
        // The default is converted to a qualified external name so that the same lookup path
        // handles both supplied and defaulted values. An empty result means "none" and skips the
        // lookup.
        String sQualExtName = read(sKey, getQualExtName(sDefault), bRequired);
        if (sQualExtName.equals("")) {
            return "";
        }

        // The lookup is limited to iSubtype, so a name that exists only under another subtype
        // counts as not found.
        Entity e = Entity.getEntityWithQualExtName(s, iSubtype, sQualExtName);
        if (e == null) {
            error(sKey, Text.format("T.%1 is not the name of a %2", sQualExtName, Entity.getSubtypeName(iSubtype)));
        }

        return e.getName();
    }

    public long readDate(String sKey, long iDefault)
        throws DLException
    {
        SimpleDateFormat df = new SimpleDateFormat(s.getLocaleMan().getDateFormat());
        // A null default separates an absent key, which returns iDefault, from an empty value,
        // which returns zero.
        String sDate = read(sKey, (String) null);
        if (sDate == null) {
            return iDefault;
        }

        if (sDate.equals("")) {
            return 0;
        }

        Date d;
        try {
            d = df.parse(sDate);
            // Formatting the parsed date and comparing it with the input rejects text that lenient
            // parsing accepts. With "dd/MM/yyyy", for example, "31/02/2020" rolls over to
            // "02/03/2020" and fails the comparison. Trailing text that parse ignores also fails.
            if (!df.format(d).equals(sDate) || d.getTime() > msMaxDate) {
                error(sKey, Text.format("T.Date %1 is invalid or is not of the form %2", sDate, s.getLocaleMan().getDateFormat()));
            }
        } catch (ParseException e) {
            error(sKey, e.getMessage());
            return 0;
        }
        return d.getTime();
    }

    public String readDeviceStatus(String sKey, String sDefault)
        throws DLException
    {
        // This local s hides the Server field of the same name within this method.
        String s = read(sKey, sDefault);
        // The match ignores case, which undoes writeDeviceStatus on export.
        if (s.equalsIgnoreCase((SystemInfo.DeviceInfo.getUnregisteredStatusString()))) {
            s = "";
        }
        return s;
    }

    private StringSet readEntityNames(String sKey, StringSet ssDefault, int iSubtype)
        throws DLException
    {
        StringSet ssQualExtNames = read(sKey, getQualExtNames(ssDefault));
        StringSet ssNames = new StringSet();

        for (int i = 0; i < ssQualExtNames.size(); i++) {
            String sQualExtName = ssQualExtNames.elementAt(i);

            // Empty entries are skipped instead of being looked up.
            if (!sQualExtName.equals("")) {
                Entity e = Entity.getEntityWithQualExtName(s, iSubtype, sQualExtName);
                if (e == null) {
                    error(sKey, Text.format("T.%1 is not the name of a %2", sQualExtName, Entity.getSubtypeName(iSubtype)));
                }
                ssNames.addMulti(e.getName());
            }
        }

        return ssNames;
    }

    private String getQualExtName(String sName)
    {
        // An empty name stays empty, and any other name is converted through its entity.
        return sName.equals("")
            ? ""
            : Entity.getEntity(s, sName).getQualExtName();
    }

    private StringSet getQualExtNames(StringSet ssNames)
    {
        StringSet ss = new StringSet();
        for (int i = 0; i < ssNames.size(); i++) {
            ss.addMulti(getQualExtName(ssNames.elementAt(i)));
        }
        return ss;
    }
}
