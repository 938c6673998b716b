/*
 * Holds a 6-byte MAC address and converts it to and from 12-digit hex strings, a long, and binary
 * streams. In a stream, one address is 6 raw bytes, and an array is an int count followed by that
 * many addresses. The all-zero address maNull prints as an empty string, and an empty string
 * parses back to maNull. Equality compares the six bytes, and hashCode uses the hex text, so equal
 * addresses hash alike.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 6-byte MAC address
 */
public class MACAddr
{
	 private byte[] by;

	// All-zero address
	public static final MACAddr maNull = new MACAddr();

	public static final String sSyvarioPrefix = "0009EF";
	public static final String sMarvellPrefix = "001641";

	public static final String sValidHexChars = "0123456789ABCDEFabcdef";

	public MACAddr()
	{
		this.by = new byte[6];
   	}

   	public MACAddr(int b0, int b1, int b2, int b3, int b4, int b5)
   	{
		this.by = new byte[6];
        this.by[0] = (byte)b0;
	        this.by[1] = (byte)b1;
	        this.by[2] = (byte)b2;
	        this.by[3] = (byte)b3;
	        this.by[4] = (byte)b4;
	        this.by[5] = (byte)b5;
	}

	public MACAddr(byte[] by)
	{
		// The array is kept as given, not copied; getBytes, equals and toHexString read at least
		// six entries from it.
		this.by = by;
	}

	public boolean isNull()
	{
		return equals(maNull);
	}

	public byte[] getBytes()
	{
		return by;
	}

	public void write(DataOutputStream s) throws IOException
	{
		s.write(getBytes(), 0, 6);
	}

	public static MACAddr read(DataInputStream s) throws IOException
	{
		MACAddr ma = new MACAddr();
        // readFully fills the internal array directly, because getBytes returns the field itself.
        s.readFully(ma.getBytes(), 0, 6);
        return ma;
	}

	public static MACAddr[] readArray(DataInputStream s) throws IOException
	{
		int c = s.readInt();
		// A negative count is rejected here. A count larger than the remaining data fails inside
		// read, when readFully hits end of stream.
		if (c < 0)
			throw new IOException("Invalid MAC address count: " + c);
		List<MACAddr> list = new ArrayList<MACAddr>();
		for (int i = 0; i < c; i++)
			list.add(MACAddr.read(s));
		return list.toArray(new MACAddr[list.size()]);
	}

	public static void writeArray(DataOutputStream s, MACAddr[] ma) throws IOException
	{
		s.writeInt(ma.length);
		for (int i = 0; i < ma.length; i++)
			ma[i].write(s);
	}


	public static boolean isValidHex(String sHex)
	{
		// Accepts exactly 12 hex digits in either case, with no separators, so "00:11:22:33:44:55"
		// is rejected.
		if (sHex.length() != 12)
			return false;
		for (int i = 0; i < 12; i++)
		{
			if (sValidHexChars.indexOf(sHex.charAt(i)) == -1)
				return false;
		}
		return true;
	}

	// Returns an empty string for the null address
	public String toHexString()
	{
		if (isNull())
			return "";
		String s = "";
		Debug.assertx(by.length == 6);
		for (int i = 0; i < 6; i++)
		{
			// byteToInt maps the signed byte into 0..255; for example, -1 becomes 255, giving
			// "ff". The padding turns 10 into "0a", and the output is lowercase.
			String sHex = Integer.toHexString(byteToInt(this.by[i]));
			while (sHex.length() < 2)
				sHex = "0" + sHex;
			s += sHex;
		}
		return s;
	}

	public static MACAddr fromHexString(String s)
	{
		if( s.equals(""))
		{
			return maNull;
		}

		// Invalid text returns null, unlike the empty string, which returns maNull, so callers
		// must handle both.
		if (!isValidHex(s))
			return null;

		byte[] by = new byte[6];
		for (int i = 0; i < 6; i++)
		{
			try
			{
				by[i] = intToByte(Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
			}
			catch (Exception e)
			{
				Debug.fail(e);  // We already checked that the string was valid, so this can't happen
			}
		}
		return new MACAddr(by);
	}

	public long toLong()
	{
		try
		{
			// Twelve hex digits are 48 bits, which always fits in a long; the null address maps to
			// 0.
			return (isNull()) ? 0 : Long.parseLong(toHexString(), 16);
		}
		catch (NumberFormatException e)
		{
			Debug.fail();
		}
		return 0;
	}


	// MACAddr methods
    private static int byteToInt(byte by)
    {
		if (by < 0)
			return 256 + by;
		return (int)by;
	}

    private static byte intToByte(int i)
    {
		if (i <= Byte.MAX_VALUE)
			return (byte)i;
		// Values 128..255 wrap to negative bytes; for example, 200 becomes -56, which byteToInt
		// maps back to 200.
		return (byte)(i - 256);
	}

	// java.lang.object methods

    public String toString()
    {
        return toHexString();
    }

    public int hashCode()
    {
		return toString().hashCode();
	}

	public boolean equals(Object o)
	{
		// Casts without a type check and compares exactly six bytes.
		byte[] by = ((MACAddr)o).by;
		for(int i = 0; i < 6; i++)
		{
			if (this.by[i] != by[i])
				return false;
		}
		return true;
	}
}
