/*
 * Carries a site's internal name and SiteInfo in two encodings. In the protocol stream, the base
 * class writes its own part before the SiteInfo; in the labelled data stream, the name appears
 * under "Internal Name". Reading the protocol form takes the name from the caller, while reading
 * the data stream passes a default SiteData's name and info to the readers.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * This is a serializable class that represents site information.
 *
 */
public class SiteData extends EntityData {
    public SiteInfo si;

    public SiteData(String sName, SiteInfo si) {
        super(1, sName);
        this.si = si;
    }

    public SiteData(SiteInfo si) {
        this("", si);
    }

    public SiteData() { }

    public void write(ProtocolDataOutputStream s) throws IOException {
        super.write(s);
        si.write(s);
    }

    public static SiteData read(ProtocolDataInputStream s, String sName) throws IOException {
        // Only the SiteInfo is read from the stream, so the caller must already have read the
        // name.
        SiteInfo si = SiteInfo.read(s);

        return new SiteData(sName, si);
    }

    public void write(VSDataOutputStream s) {
        s.writeEntityName("Internal Name", sName);
        si.write(s);
    }

    public static SiteData read(VSDataInputStream s, SiteData sdDefault) throws DLException {
        String sName = s.readSiteName("Internal Name", sdDefault.sName, false);
        SiteInfo si = SiteInfo.read(s, sdDefault.si);

        return new SiteData(sName, si);
    }
}
