/*
 * Holds a group's settings (GroupInfo) together with its department call info, and converts them
 * to and from two stream formats. The binary protocol form writes the base entity data, then gi,
 * then dcis. The text form writes the name under "Internal Name", then the group info, then "Dept
 * Call Info".
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

public class GroupData extends EntityData {
    public GroupInfo gi;
    public DeptCallInfoSet dcis;

    public GroupData(GroupInfo gi)
    {
        this("", gi);
    }

    public GroupData(String sName, GroupInfo gi)
    {
        this(sName, gi, new DeptCallInfoSet());
    }

    public GroupData(String sName, GroupInfo gi, DeptCallInfoSet dcis)
    {
        // Passes entity type code 2 and the name to EntityData.
        super(2, sName);
        this.gi = gi;
        this.dcis = dcis;
    }

    public GroupData(String sName, DeptCallInfoSet dcis)
    {
        // Uses GroupInfo.giNull as the group info when none is given.
        this(sName, GroupInfo.giNull, dcis);
    }

    public GroupData()
    {
        this("", new DeptCallInfoSet());
    }

    public void write(ProtocolDataOutputStream s) throws IOException
    {
        super.write(s);
        gi.write(s);
        dcis.write(s);
    }

    /**
     * Reads only gi and then dcis, in the order write emits them after super.write; the name is
     * supplied by the caller.
     */
    public static GroupData read(ProtocolDataInputStream s, String sName) throws IOException
    {
        GroupInfo gi = GroupInfo.read(s);
        DeptCallInfoSet dcis = DeptCallInfoSet.read(s);
        return new GroupData(sName, gi, dcis);
    }

    public void write(VSDataOutputStream s)
    {
        s.writeEntityName("Internal Name", sName);
        gi.write(s);
        writeDeptCallInfoSet(s);
    }

    public void writeWithoutMembers(VSDataOutputStream s)
    {
        s.writeEntityName("Internal Name", sName);
        gi.writeWithoutMembers(s);
        writeDeptCallInfoSet(s);
    }

    /**
     * Unlike the other text writers, this one omits the department call info.
     */
    public void writeWithoutUserMembers(VSDataOutputStream s)
    {
        s.writeEntityName("Internal Name", sName);
        gi.writeWithoutUserMembers(s);
    }

    public void writeDeptCallInfoSet(VSDataOutputStream s)
    {
        dcis.write(s, "Dept Call Info");
    }

    public static GroupData read(VSDataInputStream s, GroupData gdDefault) throws DLException
    {
        // Each field falls back to the matching value in gdDefault when it is not present in the
        // stream.
        String sName = s.readGroupName("Internal Name", gdDefault.sName, false);
        GroupInfo gi = GroupInfo.read(s, gdDefault.gi);
        DeptCallInfoSet dcis = readDeptCallInfoSet(s, gdDefault);
        return new GroupData(sName, gi, dcis);
    }

    public static DeptCallInfoSet readDeptCallInfoSet(VSDataInputStream s, GroupData gdDefault) throws DLException
    {
        return DeptCallInfoSet.read(s, "Dept Call Info", gdDefault.dcis);
    }
}
