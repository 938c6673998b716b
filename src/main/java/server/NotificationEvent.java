/*
 * Base of the notification events carried on data streams, whose wire form begins with the event
 * type's enum name as a UTF string. read consumes that name and passes the rest of the stream to
 * the matching subclass reader. write emits only the name and does not write the timestamp.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NotificationEvent {

	public enum EventType {
		etUserEventType,
		etSystemEventType,
		etMembershipEventType,
	}

	public NotificationEvent(EventType et, long lTimeStamp) {
		sEventType= et.name();
		lTimestamp= lTimeStamp;
	}

	public String getEventType() {
		return sEventType;
	}
	
	public long getTimestamp() {
		return lTimestamp;
	}
	
	public static NotificationEvent read(DataInputStream s, int iSession) throws IOException {
		// valueOf throws IllegalArgumentException for a name outside EventType, so the default
		// branch is reached only by a constant that has no case.
		EventType et= EventType.valueOf(s.readUTF());
		switch (et) {
			case etUserEventType:
				return UserEvent.read(s, iSession);
			case etSystemEventType:
				return SystemEvent.read(s, iSession);
			case etMembershipEventType:
				return MembershipEvent.read(s, iSession);
			default:
				throw new IllegalStateException("[NotificationEvent][EventType="+et.name()+"] Unknown Event Type");
		}
	}

	public void write(DataOutputStream s) throws IOException {
		s.writeUTF(sEventType);
	}

	String sEventType;
	long lTimestamp;
}
