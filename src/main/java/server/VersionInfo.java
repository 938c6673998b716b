/*
 * A snapshot of version values that can be sent over a binary stream. The default constructor
 * captures this process's Version values, and read and write use the same field order.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VersionInfo
{

    public int iMinor;
    public int iDB;
    public String sProduct;
    public int iProductMajorVersion;
    public int iProductMinorVersion;
    public int iProductRevision;

    public VersionInfo()
    {
        // sProduct receives the annotated version string, not the product title.
        this(Version.getBuild(), Version.getSchemaVersion(), Version.getAnnotatedVersionString(), Version.getMajor(), Version.getMinor(), Version.getRevision());
    }

    private VersionInfo(int iMinor, int iDB, String sProduct, int iProductMajorVersion, int iProductMinorVersion, int iProductRevision)
    {
        this.iMinor = iMinor;
        this.iDB = iDB;
        this.sProduct = sProduct;
        this.iProductMajorVersion = iProductMajorVersion;
        this.iProductMinorVersion = iProductMinorVersion;
        this.iProductRevision = iProductRevision;
    }

    public static VersionInfo read(DataInputStream s)
        throws IOException
    {
        // The order must match write exactly: build, schema, product string, major, minor,
        // revision.
        int iMinor = s.readInt();
        int iDB = s.readInt();
        String sProduct = s.readUTF();
        int iProductMajorVersion = s.readInt();
        int iProductMinorVersion = s.readInt();
        int iProductRevision = s.readInt();
        return new VersionInfo(iMinor, iDB, sProduct, iProductMajorVersion, iProductMinorVersion, iProductRevision);
    }

    public void write(DataOutputStream s)
        throws IOException
    {
        s.writeInt(iMinor);
        s.writeInt(iDB);
        s.writeUTF(sProduct);
        s.writeInt(iProductMajorVersion);
        s.writeInt(iProductMinorVersion);
        s.writeInt(iProductRevision);
    }

    public String toString()
    {
        // This reports the running Version statics rather than this instance's fields, so an
        // instance read from a stream still prints the local version.
        return "Version " + Version.getAnnotatedVersionString() + "  Build " + Version.getBuild();
    }
}
