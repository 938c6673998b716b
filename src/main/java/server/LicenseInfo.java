/*
 * Carries a SyvarioLicense together with nine usage fields (eight int counts and an app-use
 * string) and moves them over a protocol stream. read and write share one fixed field order: the
 * license, then the eight ints, then the UTF string. Changing either method without the other
 * breaks the exchange.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

public class LicenseInfo
{

    public SyvarioLicense liSyvario;
    public int cUsers;
    public int cLogins;
    public int cAnalog;
    public int cDigital;
    public int cIP;
    public int cDictation;
    public int cDevices;
    public int cPhoneAccess;
    public String sAppUses;

    /**
     * Stores each argument as given, with no checks, so the counts may be any int.
     */
    public LicenseInfo(SyvarioLicense liSyvario, int cUsers, int cLogins, int cAnalog, int cDigital, int cIP, int cDictation, int cDevices, int cPhoneAccess, String sAppUses)
    {
        this.liSyvario = liSyvario;
        this.cUsers = cUsers;
        this.cLogins = cLogins;
        this.cAnalog = cAnalog;
        this.cDigital = cDigital;
        this.cIP = cIP;
        this.cDictation = cDictation;
        this.cDevices = cDevices;
        this.cPhoneAccess = cPhoneAccess;
        this.sAppUses = sAppUses;
    }

    public static LicenseInfo read(ProtocolDataInputStream s) throws IOException
    {
        // Decoded first, so SyvarioLicense.read must consume exactly what SyvarioLicense.write
        // produces for the following ints to line up.
        SyvarioLicense liSyvario = SyvarioLicense.read(s);
        int cUsers = s.readInt();
        int cLogins = s.readInt();
        int cAnalog = s.readInt();
        int cDigital = s.readInt();
        int cIP = s.readInt();
        int cDictation = s.readInt();
        int cDevices = s.readInt();
        int cPhoneAccess = s.readInt();
        // Read last, matching the writeUTF at the end of write.
        String sAppUses = s.readUTF();
        return new LicenseInfo(liSyvario, cUsers, cLogins, cAnalog, cDigital, cIP, cDictation, cDevices, cPhoneAccess, sAppUses);
    }

    /**
     * liSyvario must be non-null. The license goes first, then eight ints in constructor order,
     * then sAppUses as UTF.
     */
    public void write(ProtocolDataOutputStream s) throws IOException
    {
        liSyvario.write(s);
        s.writeInt(cUsers);
        s.writeInt(cLogins);
        s.writeInt(cAnalog);
        s.writeInt(cDigital);
        s.writeInt(cIP);
        s.writeInt(cDictation);
        s.writeInt(cDevices);
        s.writeInt(cPhoneAccess);
        s.writeUTF(sAppUses);
    }
}
