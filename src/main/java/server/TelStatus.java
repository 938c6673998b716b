/*
 * Holds one gateway status and moves it over the protocol stream as three strings and two ints in
 * a fixed order: site, address, licences, available lines, then ready text. read consumes them in
 * exactly that order, so adding or moving a field means changing write and read together.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * Status of one telephony gateway as the admin console shows it: its site, IP address, licensed
 * lines, lines free now and ready status text.
 */
public class TelStatus
{
	public String sSiteName;
	public String sIPAddr;
	/**
	 * Both counts are stored as given; nothing here checks that available lines stay within the
	 * licensed count.
	 */
	public int cLicenses;
	public int cLinesAvailable;
	public String sReadyStatus;

	public TelStatus(String sSiteName, String sIPAddr, int cLicenses, int cLinesAvailable, String sReadyStatus)
	{
		this.sSiteName = sSiteName;
		this.sIPAddr = sIPAddr;
		this.cLicenses = cLicenses;
		this.cLinesAvailable = cLinesAvailable;
		this.sReadyStatus = sReadyStatus;
	}

	public void write(ProtocolDataOutputStream s) throws IOException
	{
		s.writeUTF(sSiteName);
		s.writeUTF(sIPAddr);
		s.writeInt(cLicenses);
		s.writeInt(cLinesAvailable);
		s.writeUTF(sReadyStatus);
	}

	public static TelStatus read(ProtocolDataInputStream s) throws IOException
	{
		String sSiteName = s.readUTF();
		String sIPAddr = s.readUTF();
		int cLicenses = s.readInt();
		int cLinesAvailable = s.readInt();
		String sReadyStatus = s.readUTF();
		return new TelStatus(sSiteName, sIPAddr, cLicenses, cLinesAvailable, sReadyStatus);
	}
}
