/*
 * Pairs a location's internal name with its LocationInfo and moves the pair over two kinds of
 * stream: a binary protocol stream, and the VS data streams with named fields that the loaders and
 * unloaders use.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

public class
LocationData
        extends EntityData
    {
    /**
     * Details of the location; left null by the no-argument constructor.
     */
    public LocationInfo     li;

    //*************************************************************************
    //*************************************************************************

    public LocationData(LocationInfo li)
        {
        this("", li);
        }

    public
    LocationData(
            String          sName,
            LocationInfo    li)
        {
        super(4, sName);
        this.li = li;
        }

    public
    LocationData()
        {
        }

    //*************************************************************************
    //*************************************************************************

    public void
    write(ProtocolDataOutputStream s)
            throws IOException
        {
        super.write(s);
        li.write(s);
        }

    public static LocationData
    read(ProtocolDataInputStream s, String sName)
            throws IOException
        {
        // Only the LocationInfo is read here. The name comes from the caller, and nothing that
        // super.write emits is read back in this method.
        LocationInfo li = LocationInfo.read(s);

        return new LocationData(sName, li);
        }

    //*************************************************************************
    //*************************************************************************

    public void
    write(VSDataOutputStream s)
        {
        s.writeEntityName("Internal Name", sName);
        li.write(s);
        }

    public static LocationData
    read(
            VSDataInputStream   s,
            LocationData        ldDefault)
            throws DLException
        {
        // A missing Internal Name falls back to ldDefault's name, and missing info fields come
        // from ldDefault.li.
        String          sName = s.readLocationName("Internal Name", ldDefault.sName, false);
        LocationInfo    li = LocationInfo.read(s, ldDefault.li);
        return new LocationData(sName, li);
        }
    }
