/*
 * Hashes a byte array in 12-byte blocks into three 32-bit words a, b and c, mixing after each
 * block and once more after the remaining bytes, then returns c. The words are fields, so hash is
 * synchronized to keep concurrent calls from corrupting each other's state.
 */
package util;

/**
 * Bob Jenkins' 32-bit hash (lookup2) of a byte array with a seed. The result is the unsigned
 * 32-bit value in a long, so a hash can seed the next one.
 */
public class StringHash
   {
      private int a;

      private int b;

      private int c;

      public StringHash()
         {
         }

      /**
       * Only the low 32 bits of iSeed are used; an empty array still runs one mix over the start
       * values with a length of 0.
       */
      public synchronized long hash( byte[] by, long iSeed )
         {
            int n = by.length;
            int i = 0;

            a = b = 0x9e3779b9;
            c = (int)iSeed;

            // Whole 12-byte blocks
            for ( ; n - i >= 12; i += 12 )
               {
                  a += getInt( by, i, 4 );
                  b += getInt( by, i + 4, 4 );
                  c += getInt( by, i + 8, 4 );
                  mix();
               }

            // The last 0 to 11 bytes; the low byte of c is kept for the length.
            c += n;
            int cLeft = n - i;
            a += getInt( by, i, Math.min( cLeft, 4 ) );
            b += getInt( by, i + 4, Math.min( Math.max( cLeft - 4, 0 ), 4 ) );
            c += getInt( by, i + 8, Math.max( cLeft - 8, 0 ) ) << 8;
            mix();

            // The mask turns the int into its unsigned value, e.g. -1 becomes 4294967295.
            return c & 0xffffffffL;
         }

      /**
       * Little-endian value of cBytes (0 to 4) bytes at iOffset.
       */
      private static int getInt( byte[] by, int iOffset, int cBytes )
         {
            int i = 0;

            for ( int j = 0; j < cBytes; j++ )
               i += ( by[ iOffset + j ] & 0xff ) << ( 8 * j );

            return i;
         }

      private void mix()
         {
            a -= b; a -= c; a ^= ( c >>> 13 );
            b -= c; b -= a; b ^= ( a << 8 );
            c -= a; c -= b; c ^= ( b >>> 13 );
            a -= b; a -= c; a ^= ( c >>> 12 );
            b -= c; b -= a; b ^= ( a << 16 );
            c -= a; c -= b; c ^= ( b >>> 5 );
            a -= b; a -= c; a ^= ( c >>> 3 );
            b -= c; b -= a; b ^= ( a << 10 );
            c -= a; c -= b; c ^= ( b >>> 15 );
         }
   }
