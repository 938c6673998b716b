/*
 * Decodes update requests from a binary stream into typed signal objects and writes the matching
 * replies. read checks a fixed header of signature, code and sequence number, then hands the rest
 * of the stream to the nested subclass chosen by the code. Each subclass's write emits the Signal
 * header and sequence number through the base write, then its own payload taken from the Updater,
 * the script file or DeviceMgr. writePeer re-encodes a request, prefixed with the sender's host
 * address, in the same field order read consumes.
 */
package updater;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import server.Debug;
import server.MACAddr;
import server.Signal;
import server.Version;

class UpdateSignal extends Signal
{
public static final int siFirmwareVersions = 1;
public static final int siFirmwareChunk    = 2;
public static final int siOpenSession      = 3;
public static final int siCloseSession     = 4;
public static final int siScriptFileInfo   = 5;
public static final int siScriptFileLine   = 6;
public static final int siScriptFileError  = 7;
public static final int siBadgeVersionInfo   = 8;
public static final int siFileIndexGetChunkGen2 = 16;
public static final int siGetTime = 17;
public static final int siFileNameGetChunk = 18;
public static final int siGetTimeEx = 19;
/**
 * Sequence number from the request, echoed in every reply and in writePeer.
 */
protected int iSequenceNumber;
protected InetAddress ina;
protected Updater u;
/**
 * Construction time, used only by getLifetime.
 */
protected long msTimeConstructed;
/**
 * Indexed directly by signal code. The blank entries fill codes 9 to 15 so that code 16 lands on
 * GetFileIndexChunkGen2.
 */
public static final String[] sNames = {
	"None",
	"FirmwareVersions",
	"FirmwareChunk",
	"OpenSession",
	"CloseSession",
	"ScriptFileInfo",
	"ScriptFileLine",
	"ScriptFileError",
	"BadgeVersionInfo",
	"", "", "", "", "", "", "",
	"GetFileIndexChunkGen2",
	"GetTime",
	"GetFileNameChunkGen2",
	"GetTimeEx"
};

protected UpdateSignal(int iCode, int iSequenceNumber, InetAddress ina, Updater u)
	{
	super(iCode);
	this.iSequenceNumber = iSequenceNumber;
	this.ina = ina;
	this.u = u;
	this.msTimeConstructed = System.currentTimeMillis();
	}

/**
 * All three header fields are read before the signature is checked, so a rejected message still
 * consumes them and yields null. An unrecognised code calls Debug.fail and also yields null.
 */
public static UpdateSignal read(ProtocolDataInputStream s, InetAddress ina, Updater u) throws IOException
	{
	int iSignature = s.readInt();
	int iCode = s.readShort();
	int iSequenceNumber = s.readInt();
	// The same constant is written by writePeer, so the two must change together.
	if (iSignature != -1364283730) // update signal signature
		return null;
	switch (iCode)
		{
		case siFirmwareVersions:  return FirmwareVersions.read(s,  iSequenceNumber, ina, u);
		case siFirmwareChunk:     return FirmwareChunk.read(s,     iSequenceNumber, ina, u);
		case siOpenSession:       return OpenSession.read(s,       iSequenceNumber, ina, u);
		case siCloseSession:      return CloseSession.read(s,      iSequenceNumber, ina, u);
		case siScriptFileInfo:    return ScriptFileInfo.read(s,    iSequenceNumber, ina, u);
		case siScriptFileLine:    return ScriptFileLine.read(s,    iSequenceNumber, ina, u);
		case siScriptFileError:   return ScriptFileError.read(s,   iSequenceNumber, ina, u);
		case siBadgeVersionInfo:  return BadgeVersionInfo.read(s,  iSequenceNumber, ina, u);
		case siFileIndexGetChunkGen2: return GetFileIndexChunkGen2.read(s, iSequenceNumber, ina, u);
		case siGetTime:			  return GetTime.read(s, iSequenceNumber, ina, u);
		case siFileNameGetChunk:  return GetFileNameChunk.read(s,  iSequenceNumber, ina, u);
		case siGetTimeEx: 		  return GetTimeEx.read(s, iSequenceNumber, ina, u);
		default:
			Debug.fail();
			return null;
		}
	}

/**
 * Replies start with the base Signal header followed by the request's sequence number. Subclasses
 * that do not override write reply with only this.
 */
public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	s.writeInt(iSequenceNumber);
	}

// Writes the common header; subclasses append their own fields.
public void writePeer(ProtocolDataOutputStream s) throws IOException
	{
	// The host address comes first as a UTF string, and the fields after it follow the order read
	// expects.
	s.writeUTF(ina.getHostAddress());
	s.writeInt(-1364283730);
	s.writeShort(getCode());
	s.writeInt(iSequenceNumber);
	}

public String getName()
	{
	return sNames[getCode()];
	}

public int getSequenceNumber()
	{
	return iSequenceNumber;
	}

public InetAddress getIPAddr()
	{
	return ina;
	}

/**
 * -1 means the signal carries no file offset; the two chunk signals override this with the
 * requested offset.
 */
public int getFileOffset()
	{
	return -1;
	}

public long getLifetime()
	{
	return System.currentTimeMillis() - msTimeConstructed;
	}

public String toString()
	{
	return "[" + ina.getHostAddress() + " " + iSequenceNumber + "] " + getName();
	}

/**
 * The one-byte prefix holds the character count, and the bytes use the platform default charset;
 * the BadgeVersionInfo lock message is written this way.
 */
protected void writeCharString(ProtocolDataOutputStream dos, String s) throws IOException
	{
	dos.writeByte(s.length());
	dos.write(s.getBytes());
	}

/**
 * Takes no payload; the reply lists the firmware images known to the Updater.
 */
private static class FirmwareVersions extends UpdateSignal
{
private FirmwareVersions(int iSequenceNumber, InetAddress ina, Updater u)
	{
	super(siFirmwareVersions, iSequenceNumber, ina, u);
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	return new FirmwareVersions(iSequenceNumber, ina, u);
	}

/**
 * Each image is written as index, flash offset, word count and minor version, and then -1 ends the
 * list. The four Version parts follow, and another -1 closes the reply. With two images, indices 0
 * and 1 precede the first -1.
 */
public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	FCI[] fci = u.getFCI();
	for (int i = 0; i < fci.length; i++)
		{
		s.writeShort(i);
		s.writeInt(fci[i].getFlashOffset());
		s.writeInt(fci[i].getNumberWords());
		s.writeShort(fci[i].getMinorVersion());
		}
	s.writeShort(-1);
	s.writeShort(Version.getMajor());
	s.writeShort(Version.getMinor());
	s.writeShort(Version.getRevision());
	s.writeShort(Version.getBuild());
	s.writeShort(-1);
	}
}

/**
 * Requests nWords 16-bit words starting at lOffset from the firmware image at index h of the
 * Updater's FCI array.
 */
private static class FirmwareChunk extends UpdateSignal
{
private int h;
private int lOffset;
private int nWords;

private FirmwareChunk(int iSequenceNumber, InetAddress ina, Updater u, int h, int lOffset, int nWords)
	{
	super(siFirmwareChunk, iSequenceNumber, ina, u);
	this.h = h;
	this.lOffset = lOffset;
	this.nWords = nWords;
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	int h = s.readShort();
	int lOffset = s.readInt();
	int nWords = s.readShort();
	return new FirmwareChunk(iSequenceNumber, ina, u, h, lOffset, nWords);
	}

public void write(ProtocolDataOutputStream s) throws IOException
	{
	FCI[] fci = u.getFCI();
	// Both checks run before super.write, so an invalid request throws before any reply bytes are
	// written.
	if (h < 0 || h >= fci.length)
		throw new IOException("Invalid firmware handle " + h);
	short[] iData = fci[h].getData();
	// The long cast keeps the sum from overflowing int. For example, offset 100 and 50 words
	// against 120 words of data gives 150 > 120 and is rejected. nWords comes from a signed short,
	// so negative counts are caught here too.
	if (lOffset < 0 || nWords < 0 || (long)lOffset + nWords > iData.length)
		throw new IOException("Invalid firmware chunk offset " + lOffset + " words " + nWords);
	super.write(s);
	s.writeShort(h);
	s.writeInt(lOffset);
	s.writeShort(nWords);
	for (int i = 0; i < nWords; i++)
		s.writeShort(iData[lOffset + i]);
	}

public String toString()
	{
	return super.toString() + " Handle=" + h + " Offset=" + lOffset + " nWords=" + nWords;
	}
}

/**
 * Only the MAC address is read. write is not overridden, so the reply is just the header and
 * sequence number.
 */
private static class OpenSession extends UpdateSignal
{
private MACAddr ma;

private OpenSession(int iSequenceNumber, InetAddress ina, Updater u, MACAddr ma)
	{
	super(siOpenSession, iSequenceNumber, ina, u);
	this.ma = ma;
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	MACAddr ma = MACAddr.read(s);
	return new OpenSession(iSequenceNumber, ina, u, ma);
	}
}

/**
 * Same shape as OpenSession: it reads a MAC address and replies with the header alone.
 */
private static class CloseSession extends UpdateSignal
{
private MACAddr ma;

private CloseSession(int iSequenceNumber, InetAddress ina, Updater u, MACAddr ma)
	{
	super(siCloseSession, iSequenceNumber, ina, u);
	this.ma = ma;
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	MACAddr ma = MACAddr.read(s);
	return new CloseSession(iSequenceNumber, ina, u, ma);
	}
}

private static class ScriptFileInfo extends UpdateSignal
{
private ScriptFileInfo(int iSequenceNumber, InetAddress ina, Updater u)
	{
	super(siScriptFileInfo, iSequenceNumber, ina, u);
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	return new ScriptFileInfo(iSequenceNumber, ina, u);
	}

/**
 * The count includes the PrimaryLocale and PropertyVersion pairs that ScriptFile appends, so valid
 * line indices run from 0 to this value minus one.
 */
public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	s.writeShort(u.getScriptFile().getNumberProperties());
	}
}

private static class ScriptFileLine extends UpdateSignal
{
/**
 * Zero-based index into the script file's properties.
 */
private int iCommand;

private ScriptFileLine(int iSequenceNumber, InetAddress ina, Updater u, int iCommand)
	{
	super(siScriptFileLine, iSequenceNumber, ina, u);
	this.iCommand = iCommand;
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	int iCommand = s.readShort();
	return new ScriptFileLine(iSequenceNumber, ina, u, iCommand);
	}

public void write(ProtocolDataOutputStream s) throws IOException
	{
	ScriptFile sf = u.getScriptFile();
	// Validated before super.write, so an out-of-range index throws before anything is written.
	if (iCommand < 0 || iCommand >= sf.getNumberProperties())
		throw new IOException("Invalid script file line " + iCommand);
	super.write(s);
	String[] saCommand = sf.getNthProperty(iCommand);
	// Each line goes out as three strings: the literal pc, the property name and its value.
	s.writeShort(3); // Number of String
	writeString(s, "pc");
	writeString(s, saCommand[0]);
	writeString(s, saCommand[1]);
	}

private void writeString(ProtocolDataOutputStream s, String sText) throws IOException
	{
	s.writeByte(sText.length());
	s.writeBytes(sText);
	}

@Override
public String toString()
	{
	return super.toString() + " Line=" + iCommand;
	}
}

private static class ScriptFileError extends UpdateSignal
{
private int iCommand;
private String sError;

private ScriptFileError(int iSequenceNumber, InetAddress ina, Updater u, int iCommand, String sError)
	{
	super(siScriptFileError, iSequenceNumber, ina, u);
	this.iCommand = iCommand;
	this.sError = sError;
	}

/**
 * Only the line index is read, and the error text is always the fixed string Error. With no write
 * override, the reply is the bare header.
 */
public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	int iCommand = s.readShort();
	return new ScriptFileError(iSequenceNumber, ina, u, iCommand, "Error");
	}

@Override
public String toString()
	{
	return super.toString() + " Line=" + iCommand + " Error=" + sError;
	}
}

private static class BadgeVersionInfo extends UpdateSignal
{
/**
 * Static, so shared by every BadgeVersionInfo reply.
 */
static short iClientFlags = 1;
BadgeVersion bv;

private BadgeVersionInfo(int iSequenceNumber, InetAddress ina, Updater u, BadgeVersion bv)
	{
	super(siBadgeVersionInfo, iSequenceNumber, ina, u);
	this.bv = bv;
	}

/**
 * Reads five 16-bit fields in order: the product's major, minor, revision and build, then the
 * device code.
 */
public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	int iProductMajorVersion = s.readShort();
	int iProductMinorVersion = s.readShort();
	int iProductRevision = s.readShort();
	int iProductBuildNumber = s.readShort();
	int iDeviceCode = s.readShort();
	BadgeVersion bv = new BadgeVersion(iProductMajorVersion, iProductMinorVersion, iProductRevision, iProductBuildNumber, iDeviceCode);
	return new BadgeVersionInfo(iSequenceNumber, ina, u, bv);
	}

public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	s.writeShort(iClientFlags);
	// Any non-zero device code locks the badge and is followed by a length-prefixed message whose
	// lines are separated by newlines. Code 0 sends only the unlocked flag, with no message.
	if (bv.getDeviceCode() != 0)
		{
		s.writeShort(1); // Set Badge Locked
		writeCharString(s, "Only Gen 1.x\nBadges\nSupported");
		}
	else
		{
		s.writeShort(0); // Don't set Badge Locked
		}
	}

public String toString()
	{
	return super.toString();
	}
}

/**
 * Requests a byte range, given by iOffset and nBytesRequested, of the file numbered iFileIndex for
 * the device identified by the MAC and source address.
 */
private static class GetFileIndexChunkGen2 extends UpdateSignal
{
private int iReserved;
private MACAddr ma;
private int iOffset;
private int nBytesRequested;
private int iFileIndex;

private GetFileIndexChunkGen2(int iSequenceNumber, InetAddress ina, Updater u, int iReserved, MACAddr ma, int iOffset, int nBytesRequested, int iFileIndex)
	{
	super(siFileIndexGetChunkGen2, iSequenceNumber, ina, u);
	this.iReserved = iReserved;
	this.ma = ma;
	this.iOffset = iOffset;
	this.nBytesRequested = nBytesRequested;
	this.iFileIndex = iFileIndex;
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	int iReserved = s.readInt();
	MACAddr ma = MACAddr.read(s);
	int iOffset = s.readInt();
	int nBytesRequested = s.readInt();
	int iFileIndex = s.readInt();
	return new GetFileIndexChunkGen2(iSequenceNumber, ina, u, iReserved, ma, iOffset, nBytesRequested, iFileIndex);
	}

public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	// DeviceMgr supplies the bytes, and the reply carries their actual length as an int ahead of
	// them, whatever count was requested.
	byte[] byData = DeviceMgr.get().getDataFromFileIndex(iOffset, nBytesRequested, iFileIndex, ina, ma);
	s.writeInt(byData.length);
	s.write(byData, 0, byData.length);
	}

// Mirror the request fields for the peer; the reserved field is written as zero.
public void writePeer(ProtocolDataOutputStream s) throws IOException
	{
	super.writePeer(s);
	s.writeInt(0);
	ma.write(s);
	s.writeInt(iOffset);
	s.writeInt(nBytesRequested);
	s.writeInt(iFileIndex);
	}
public int getFileOffset()
	{
	return iOffset;
	}

public String toString()
	{
	return super.toString() + " offset " + iOffset;
	}
}

private static class GetTime extends UpdateSignal
{
private GetTime(int iSequenceNumber, InetAddress ina, Updater u)
	{
	super(siGetTime, iSequenceNumber, ina, u);
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	return new GetTime(iSequenceNumber, ina, u);
	}

public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	byte[] byDateTime = getBadgeFormatDateTime();
	s.writeInt(byDateTime.length);
	s.write(byDateTime);
	}

/**
 * Produces 12 digits (month, day, hour, minute, four-digit year) in the JVM default time zone
 * followed by a NUL, 13 bytes in all, sent after a 4-byte length.
 */
private byte[] getBadgeFormatDateTime()
	{
	// The trailing space in the format is replaced by a NUL terminator
	SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy ");
	String sDateTime = sdf.format(new Date());
	byte[] byDateTime = sDateTime.getBytes();
	byDateTime[byDateTime.length - 1] = 0;
	return byDateTime;
	}

}

/**
 * Same request as GetFileIndexChunkGen2, except that the file is named by a UTF string instead of
 * an index.
 */
private static class GetFileNameChunk extends UpdateSignal
{
private int iReserved;
private MACAddr ma;
private int iOffset;
private int nBytesRequested;
private String sFileName;

private GetFileNameChunk(int iSequenceNumber, InetAddress ina, Updater u, int iReserved, MACAddr ma, int iOffset, int nBytesRequested, String sFileName)
	{
	super(siFileNameGetChunk, iSequenceNumber, ina, u);
	this.iReserved = iReserved;
	this.ma = ma;
	this.iOffset = iOffset;
	this.nBytesRequested = nBytesRequested;
	this.sFileName = sFileName;
	}

public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException
	{
	int iReserved = s.readInt();
	MACAddr ma = MACAddr.read(s);
	int iOffset = s.readInt();
	int nBytesRequested = s.readInt();
	String sFileName = s.readUTF();
	return new GetFileNameChunk(iSequenceNumber, ina, u, iReserved, ma, iOffset, nBytesRequested, sFileName);
	}

public void write(ProtocolDataOutputStream s) throws IOException
	{
	super.write(s);
	// The data for the named file comes from DeviceMgr and is sent length-prefixed, as in the
	// index variant.
	byte[] byData = DeviceMgr.get().getDataFromFileName(iOffset, nBytesRequested, sFileName, ina, ma);
	s.writeInt(byData.length);
	s.write(byData, 0, byData.length);
	}

// Mirror the request fields for the peer; the reserved field is written as zero.
public void writePeer(ProtocolDataOutputStream s) throws IOException
	{
	super.writePeer(s);
	s.writeInt(0);
	ma.write(s);
	s.writeInt(iOffset);
	s.writeInt(nBytesRequested);
	s.writeUTF(sFileName);
	}
public int getFileOffset()
	{
	return iOffset;
	}

public String toString()
	{
	return super.toString() + " offset " + iOffset + ", file " + sFileName;
	}
}

/**
 * Like GetTime, but the reply text also includes seconds and the time-zone offset.
 */
private static class GetTimeEx extends UpdateSignal {
    private GetTimeEx(int iSequenceNumber, InetAddress ina, Updater u) {
        super(siGetTimeEx, iSequenceNumber, ina, u);
    }

    public static UpdateSignal read(ProtocolDataInputStream s, int iSequenceNumber, InetAddress ina, Updater u) throws IOException {
        return new GetTimeEx(iSequenceNumber, ina, u);
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
        super.write(s);
        byte[] byDateTime = getBadgeFormatDateTime();
        s.writeInt(byDateTime.length);
        s.write(byDateTime);
    }

    /**
     * The pattern yields the GetTime digits, a dot, two seconds digits and a five-character offset
     * such as +0000 from Z. A NUL replaces the trailing space, giving 21 bytes.
     */
    private byte[] getBadgeFormatDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ssZ ");
        String sDateTime = sdf.format(new Date());
	byte[] byDateTime = sDateTime.getBytes();
	byDateTime[byDateTime.length - 1] = 0;
	return byDateTime;
    }
}

}
