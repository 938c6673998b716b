/*
 * Holds the department-name speech options as a bit mask and moves them between the server
 * configuration, a binary stream and a keyed data stream. Each name in saOptions maps to one bit,
 * so the keyed form writes and reads the options by name while the binary form writes the raw int.
 * copy gives an independent object, and equals and hashCode look only at the mask.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * System settings for department names in speech: whether a user may be recognised by first name
 * and department (option 1) and by full name and department (option 2).
 */
public class DepartmentInfo
{
    // Option names, one per bit of iOptions, in bit order: 1 first name, 2 full name.
    public static final String[] saOptions = {
                    "Rec First Name and Department",
                    "Rec Full Name and Department"
                    };

    public int iOptions;                    // department options (bits of saOptions)

    //-----------------------------------------------------------------------
    // DepartmentInfo - the constructor.
    //-----------------------------------------------------------------------
    public DepartmentInfo(ServerConfig sc)
    {
        // The mask is taken as the configuration returns it, with no bits checked or cleared.
        iOptions = sc.getDepartmentOptions();
    }

    //-----------------------------------------------------------------------
    // DepartmentInfo - constructs a deep copy of the given object.
    //-----------------------------------------------------------------------
    public DepartmentInfo(DepartmentInfo di)
    {
        iOptions = di.iOptions;
    }

    //-----------------------------------------------------------------------
    // DepartmentInfo - the incomplete constructor, for use in reading from a
    // stream.
    //-----------------------------------------------------------------------
    public DepartmentInfo()
    {
    }

    public DepartmentInfo copy()
    {
        return new DepartmentInfo(this);
    }

    //-----------------------------------------------------------------------
    // hasOptions - true when every option bit of iMask is set.
    //-----------------------------------------------------------------------
    public boolean hasOptions(long iMask)
    {
        // Example: with iOptions 3, hasOptions(2) is true; with iOptions 1, hasOptions(3) is false
        // because bit 2 is not set. A mask of 0 always gives true. iOptions is widened to long for
        // the test.
        return (iOptions & iMask) == iMask;
    }

    /**
     * SystemInfo's merger takes this class whole, so equal options must compare equal.
     */
    public boolean equals(Object o)
    {
        return (o instanceof DepartmentInfo) && ((DepartmentInfo) o).iOptions == iOptions;
    }

    public int hashCode()
    {
        // Equal objects have equal masks, so using the mask as the hash keeps equals and hashCode
        // consistent.
        return iOptions;
    }

    //********************************** ANONYMOUS I/O ***********************************************************************
    public void write(DataOutputStream s) throws IOException
    {
        // The binary form is only this int, so it can be read back only by the matching read.
        s.writeInt(iOptions);
    }

    public static DepartmentInfo read(DataInputStream s) throws IOException
    {
        // The no-argument constructor leaves iOptions at 0 until the stream value is stored.
        DepartmentInfo di = new DepartmentInfo();
        di.iOptions = s.readInt();
        return di;
    }

    //**************************************** XML I/O ***********************************************************************
    public void write(VSDataOutputStream s, String sKey)
    {
        s.writeSet(sKey);
        // The mask is written as one keyed entry per name in saOptions. Each entry is taken from
        // the bit at that name's position.
        s.write(saOptions, iOptions);
        s.endWriteSet();
    }

    public static DepartmentInfo read(VSDataInputStream s, String sKey, DepartmentInfo diDefault) throws DLException
    {
        // A missing set yields a copy of diDefault; a missing option key keeps diDefault's bit.
        if (!s.readSet(sKey))
            return diDefault.copy();
        DepartmentInfo di = new DepartmentInfo();
        di.iOptions = s.read(saOptions, diDefault.iOptions);
        // Closes the set opened by the successful readSet above. The early return skips it because
        // no set was opened then.
        s.endReadSet();
        return di;
    }
}
