/*
 * Holds an ordered list of BadgeSetting entries keyed by device type and name, where device type
 * -1 applies to every device. Lookups scan the list in order, and merge overwrites the value of a
 * matching entry in place or appends a new one. Two storage forms are supported: a count-prefixed
 * binary form over Data streams, and a keyed nested-set form over VS streams that falls back to
 * the given default when the key is absent.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class BadgeSettingSet
{
    /**
     * Untyped Vector of BadgeSetting; addMulti adds duplicates without checking.
     */
    private Vector vBadgeSettings;

    public BadgeSettingSet()
    {
        vBadgeSettings = new Vector();
    }

    public BadgeSettingSet(BadgeSettingSet bss)
    {
        // The copy holds the same BadgeSetting objects, so a merge that changes sValue in one set
        // also changes it in the other.
        this();

        for (int i = 0; i < bss.size(); i++)
        {
            addMulti(bss.elementAt(i));
        }
    }

    public BadgeSettingSet copy()
    {
        return new BadgeSettingSet(this);
    }

    public void addMulti(BadgeSetting bs)
    {
        vBadgeSettings.addElement(bs);
    }

    public BadgeSetting elementAt(int i)
    {
        Debug.assertx(0 <= i  &&  i < size());

        return (BadgeSetting)vBadgeSettings.elementAt(i);
    }

    public int size()
    {
        return vBadgeSettings.size();
    }

    public BadgeSettingSet find(int iDeviceType)
    {
        // -1 returns everything; any other type returns its own entries plus the -1 entries, in
        // list order.
        if (iDeviceType == -1)
        {
            return copy();
        }
        else
        {
            BadgeSettingSet bss = new BadgeSettingSet();
            
            for (int i = 0; i < size(); i++)
            {
                BadgeSetting bs = elementAt(i);

                if (bs.iDeviceType == -1  ||  bs.iDeviceType == iDeviceType)
                {
                    bss.addMulti(bs);
                }
            }

            return bss;
        }
    }

    public BadgeSetting find(int iDeviceType, String sName)
    {
        for (int i = 0; i < size(); i++)
        {
            BadgeSetting bs = elementAt(i);

            // Only an exact type match counts, so a -1 entry is not found when looking up type 3.
            if (bs.iDeviceType == iDeviceType  &&  bs.sName.equals(sName))
            {
                return bs;
            }
        }

        return null;
    }

    public void merge(BadgeSettingSet bss)
    {
        for (int i = 0; i < bss.size(); i++)
        {
            BadgeSetting bs = bss.elementAt(i);
            BadgeSetting bsF = find(bs.iDeviceType, bs.sName);

            if (bsF == null)
            {
                addMulti(bs);
            }
            else
            {
                // The value is replaced on the shared BadgeSetting object rather than on a new
                // entry.
                bsF.sValue = bs.sValue;
            }
        }
    }

    /**
     * Matches the type exactly, so remove(-1) removes only the generic entries.
     */
    public void remove(int iDeviceType)
    {
        for (Iterator <BadgeSetting> iterator = vBadgeSettings.iterator(); iterator.hasNext();)
        {
            final BadgeSetting bs = iterator.next();
            if (bs.iDeviceType == iDeviceType) iterator.remove();
        }
    }

    public static BadgeSettingSet read(DataInputStream s)
        throws IOException
    {
        BadgeSettingSet bss = new BadgeSettingSet();
        // Count prefix, as written by write(DataOutputStream).
        int c = s.readInt();

        for (int i = 0; i < c; i++)
        {
            bss.addMulti(BadgeSetting.read(s));
        }

        return bss;
    }

    public void write(DataOutputStream s)
        throws IOException
    {
        int c = size();

        s.writeInt(c);

        for (int i = 0; i < c; i++)
        {
            elementAt(i).write(s);
        }
    }

    public void write(VSDataOutputStream s, String sKey)
    {
        s.writeSetX(sKey);

        for (int i = 0; i < size(); i++)
        {
            s.writeSet();

            elementAt(i).write(s);

            s.endWriteSet();
        }

        s.endWriteSet();
    }

    public static BadgeSettingSet read(VSDataInputStream s, String sKey, BadgeSettingSet bssDefault)
        throws DLException
    {
        // A missing key gives a new set copied from the default.
        if (!s.readSetX(sKey))
        {
            return bssDefault.copy();
        }
        else
        {
            BadgeSettingSet bss = new BadgeSettingSet();

            // Each entry sits in its own nested set, matching the layout write produces.
            for (int i = 0; i < s.size(); i++)
            {
                s.readSet(i);

                bss.addMulti(BadgeSetting.read(s));

                s.endReadSet();
            }

            s.endReadSet();

            return bss;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < size(); i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }

            BadgeSetting bs = elementAt(i);

            // Formats each entry as name=value[type], such as volume=5[-1].
            sb.append(bs.sName + "=" + bs.sValue + "[" + bs.iDeviceType + "]");
        }

        return sb.toString();
    }
}
