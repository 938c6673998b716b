package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Writes and reads an EnumSet to and from a data stream as a bit vector of ordinals.
 *
 */
public class SerializableEnumSet<E extends Enum<E>> {

    EnumSet<E> es;

    public SerializableEnumSet(EnumSet<E> es) {
        this.es = es;
    }

    // write the set as an int with one bit per ordinal
    void write (DataOutputStream s) throws IOException {
        int iBitVector = 0;
        for (Object o : es) {
            Enum e = (Enum)o;
            // A single int holds only ordinals 0 to 31. Java masks the shift count, so ordinal 32
            // would set the same bit as 0.
            iBitVector |= 1 << e.ordinal();
        }
        s.writeInt( iBitVector );
    }

    // read a set written by write()
    EnumSet read(DataInputStream s, Class<E> e ) throws IOException {
        int iBitVector = s.readInt();
        EnumSet es = EnumSet.noneOf( e );
        while (true) {
            // A zero vector gives an empty set.
            if (iBitVector == 0) return es;
            // Take the lowest set bit, then clear it. For example, 0b1010 gives ordinals 1 and 3.
            int ordinal = Integer.numberOfTrailingZeros( iBitVector );
            iBitVector ^= Integer.lowestOneBit(iBitVector);
            // A bit beyond the enum's constants throws ArrayIndexOutOfBoundsException.
            E option = e.getEnumConstants()[ordinal];
            es.add(option);
        }
    }

    public boolean equals( Object o ) {
        if( o == null ) return false;
        // Only a plain EnumSet with the same members compares equal. Another SerializableEnumSet
        // is never equal.
        if( o instanceof EnumSet ) {
            EnumSet es = (EnumSet)o;
            return es.containsAll( this.es ) && this.es.containsAll(es);
        }
        else return false;
    }

    public boolean contains ( E eInput )
    {
        return es.contains( eInput );
    }

}
