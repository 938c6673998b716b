/*
 * Base for value sets that hold KV entries in a Vector and are either keyed or indexed, as fixed
 * by the type code given at construction. Provides element access, binary serialization and an
 * indented text dump, while subclasses define navigation by dotted path. The stream form is a
 * boolean kind flag, true for keyed, followed by an entry count and each entry. readVSet
 * dispatches on that flag to KVSet.read or XVSet.read.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class VSet
{
    private int iType;
    protected Vector vKV;

    /**
     * getSetTypeName maps these codes to class names and returns null for any other code.
     */
    protected static final int vtKeyed = 0;
    protected static final int vtIndexed = 1;

    public VSet(int iType)
    {
        this(iType, new Vector());
    }

    /**
     * The given vector becomes the backing list itself, so changes made through either reference
     * are shared.
     */
    public VSet(int iType, Vector vKV)
    {
        this.iType = iType;
        this.vKV = vKV;
    }

    public int getType()
    {
        return iType;
    }

    public boolean isKeyed()
    {
        return iType == vtKeyed;
    }

    public boolean isIndexed()
    {
        return iType == vtIndexed;
    }

    public String getSetTypeName()
    {
        switch (iType) {
            case vtKeyed : return "KVSet";
            case vtIndexed: return "XVSet";
            default: return null;
        }
    }

    protected void add(KV kv)
    {
        vKV.addElement(kv);
    }

    /**
     * Appends every entry of vs in order. The KV objects themselves end up in both sets.
     */
    protected void add(VSet vs)
    {
        for (int i = 0; i < vs.size(); i++) {
            add(vs.elementAt(i));
        }
    }

    public KV elementAt(int i)
    {
        return (KV) vKV.elementAt(i);
    }

    public void setElementAt(KV kv, int i)
    {
        vKV.setElementAt(kv, i);
    }

    public void remove(int i)
    {
        vKV.removeElementAt(i);
    }

    public int size()
    {
        return vKV.size();
    }

    public boolean isEmpty()
    {
        return vKV.size() == 0;
    }

    protected void error(String sError, int iResultCode) throws DLException
    {
        throw new DLException(sError, iResultCode);
    }

    protected void error(KV kv, String sError, int iResultCode) throws DLException
    {
        throw new DLException(kv, sError, iResultCode);
    }

    public static VSet readVSet(DataInputStream s)
        throws IOException
    {
        // The flag written by writeVSet must be consumed first to choose the subclass reader.
        if (s.readBoolean()) {
            return KVSet.read(s);
        } else {
            return XVSet.read(s);
        }
    }

    public void writeVSet(DataOutputStream s)
        throws IOException
    {
        s.writeBoolean(isKeyed());
        write(s);
    }

    /**
     * This writes no kind flag, so a reader must already know which subclass to read it with.
     */
    public void write(DataOutputStream s)
        throws IOException
    {
        int c = size();
        s.writeInt(c);
        for (int i = 0; i < c; i++) {
            elementAt(i).write(s);
        }
    }

    public VSet getSetOnPath(String sPath) throws DLException
    {
        // The path is split on dots, so "a.b.c" becomes three segments.
        return getSetOnPath(StringSet.fromDelimited(sPath, "."));
    }

    protected abstract VSet getSetOnPath(StringSet ssPath) throws DLException;

    public void putSetOnPath(String sPath, VSet vs) throws DLException
    {
        putSetOnPath(StringSet.fromDelimited(sPath, "."), vs);
    }

    protected abstract void putSetOnPath(StringSet ssPath, VSet vs) throws DLException;

    public String toString()
    {
        return toString(0);
    }

    /**
     * Entries are indented three spaces deeper than the brackets. For example, toString(0) on a
     * keyed set with one entry gives "KVSet", a newline, "[", the entry on its own line indented
     * by three, and "]".
     */
    public String toString(int cIndent)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getSetTypeName());
        newline(sb, cIndent);
        sb.append('[');
        for (int i = 0; i < size(); i++) {
            newline(sb, cIndent + 3);
            sb.append(elementAt(i).toString(i, cIndent + 3));
        }
        newline(sb, cIndent);
        sb.append(']');
        return sb.toString();
    }

    private void newline(StringBuffer sb, int cIndent)
    {
        sb.append('\n');
        while (cIndent-- > 0) {
            sb.append(' ');
        }
    }
}
