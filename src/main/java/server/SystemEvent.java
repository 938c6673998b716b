/*
 * Defines system notification events identified by an integer code that also indexes saNames.
 * Writing emits the base event fields, the code and the timestamp, and subclasses append their own
 * fields. Reading starts at the code and dispatches on it to the matching subclass reader,
 * throwing IllegalStateException for an unknown code.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class SystemEvent extends NotificationEvent
{
	// Event codes.
	public static final int siVCGConnectionUpdate = 0;
	private static final String[] saNames = { "VCGConnectionUpdate"
	};

	int iCode;

	public SystemEvent(EventType eventType, int iCode, long lTimestamp)
	{
		super(eventType, lTimestamp);
		this.iCode = iCode;
	}

	public int getCode()
	{
		return iCode;
	}

	public String getName()
	{
		// A code outside saNames throws ArrayIndexOutOfBoundsException.
		return saNames[iCode];
	}

	public static SystemEvent createVCGConnectionUpdateEvent(String sIPList)
	{
		return new VCGConnectionUpdateEvent(sIPList);
	}

	public void write(DataOutputStream s) throws IOException
	{
		super.write(s);
		s.writeInt(iCode);
		s.writeLong(lTimestamp);
	}

	public static SystemEvent read(DataInputStream s, int iSession) throws IOException
	{
		int iEventCode = s.readInt();
		switch (iEventCode) {
			case SystemEvent.siVCGConnectionUpdate:
				return VCGConnectionUpdateEvent.read(s);
		}
		throw new IllegalStateException("[SystemEvent][EventCode=" + iEventCode + "] Unknown Event Code");
	}

	static public class VCGConnectionUpdateEvent extends SystemEvent
	{
		public String sIPList;

		private VCGConnectionUpdateEvent(String sIPList)
		{
			// Stamps the event with the current time.
			super(EventType.etSystemEventType, siVCGConnectionUpdate, Calendar.getInstance().getTimeInMillis());
			this.sIPList = sIPList;
		}

		public VCGConnectionUpdateEvent(long lTimestamp, String sIPList)
		{
			super(EventType.etSystemEventType, siVCGConnectionUpdate, lTimestamp);
			this.sIPList = sIPList;
		}

		public static SystemEvent read(DataInputStream s) throws IOException
		{
			// Reads the timestamp and then the IP list, the order write produces after the code.
			long lTimestamp = s.readLong();
			String sIPList = s.readUTF();
			return new VCGConnectionUpdateEvent(lTimestamp, sIPList);
		}

		public void write(DataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sIPList);
		}
	}

}
