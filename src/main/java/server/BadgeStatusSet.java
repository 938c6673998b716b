/*
 * Collects badge statuses in insertion order together with a timestamp, and moves the whole set
 * over the protocol stream as a timestamp, a count and then each status. add skips a status object
 * already in the set, while both addMulti methods append without that check. The timestamp is the
 * creation time unless read overwrites it with the sender's value.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

//  BadgeStatusSet
// -------------------------------------------------------------------------------------------------

public class BadgeStatusSet
{
        /** BadgeStatus[] */
        private Vector vBadgeStatus = new Vector();
        /**
         * Milliseconds since the epoch at construction; read replaces it, so a received set keeps
         * the sender's time.
         */
        private long iTimestamp = Calendar.getInstance().getTimeInMillis();

        public BadgeStatusSet()
        { }

        public long getTimestamp()
        { return iTimestamp; }

        public boolean add(BadgeStatus bs)
        {
                // BadgeStatus does not override equals, so this rejects only the very same object,
                // not an equal-looking status.
                if (vBadgeStatus.contains(bs))
                        return false;

                vBadgeStatus.addElement(bs);
                return true;
        }

        //  add BadgeStatus without unique check
        public void addMulti(BadgeStatus bs)
        { vBadgeStatus.addElement(bs); }

        //  add BadgeStatus without unique check
        public void addMulti(BadgeStatusSet bss)
        {
                // Appends the other set's elements by reference, so the two sets then share those
                // status objects.
                for (int i = 0; i < bss.size(); i++)
                        addMulti(bss.elementAt(i));
        }

        public BadgeStatus elementAt(int i)
        {
                Debug.assertx(0 <= i && i < size());
                return (BadgeStatus)vBadgeStatus.elementAt(i);
        }

        public int size()
        { return vBadgeStatus.size(); }

        /**
         * Every status read is a new object, so add never rejects one here. A count of 0 yields an
         * empty set that still has the sender's timestamp.
         */
        public static BadgeStatusSet read(ProtocolDataInputStream s) throws IOException
        {
                long iTimestamp = s.readLong();
                int c = s.readInt();
                BadgeStatusSet bss = new BadgeStatusSet();
                for (int i = 0; i < c; i++)
                        bss.add(BadgeStatus.read(s));
                // Set after the loop because construction stamped the receiver's current time.
                bss.iTimestamp = iTimestamp;
                return bss;
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
                int c = size();
                // The timestamp goes first and the count second, matching the order in read.
                s.writeLong(iTimestamp);
                s.writeInt(c);
                for (int i = 0; i < c; i++)
                        elementAt(i).write(s);
        }
}
