/*
 * Gathers stateless helpers used across the program: file operations that report failure as false
 * with a logged warning, string and hex conversions, whole-array compression and decompression,
 * and a length-prefixed long array format. Registry values are set by running the reg command, and
 * only after init has detected Windows.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for files, strings, hex, compression and long arrays. File names are plain
 * strings; methods that take two names put the target first and the source second.
 */
public class Util
   {
      /**
       * Rename, copy and registry failures are logged here and returned as false, not thrown.
       */
      private static final Logger log = LoggerFactory.getLogger( Util.class );

      /**
       * Registry key of the vQoSManager service, whose PortList and DestPort values QOSPortMan sets.
       */
      private static final String sQOSRegKey = "HKLM\\SYSTEM\\CurrentControlSet\\Services\\vQoSManager\\Parameters";

      /**
       * Stays false until init runs, so the registry setters refuse every call made before init.
       */
      private static boolean bWindows;

      private Util()
         {
         }

      /**
       * Notes the platform; the registry setters work on Windows only.
       */
      public static void init()
         {
            // A missing os.name property reads as "", which counts as not Windows.
            bWindows = System.getProperty( "os.name", "" ).startsWith( "Windows" );
         }

      // ================ Files =================================================

      public static boolean fileExists( String sFileName )
         {
            return new File( sFileName ).exists();
         }

      public static boolean fileDelete( String sFileName )
         {
            // Returns false for a missing file or a non-empty directory.
            return new File( sFileName ).delete();
         }

      /**
       * Renames sSource to sTarget, replacing sTarget if present.
       */
      public static boolean fileRename( String sTarget, String sSource )
         {
            try
               {
                  // Note the order: sSource is moved onto sTarget, and any IOException becomes
                  // false.
                  Files.move( Paths.get( sSource ), Paths.get( sTarget ), StandardCopyOption.REPLACE_EXISTING );
                  return true;
               }
            catch ( IOException e )
               {
                  log.warn( "Could not rename " + sSource + " to " + sTarget + "; error was " + e.getMessage() );
                  return false;
               }
         }

      /**
       * Copies sSource to sTarget, replacing sTarget if present.
       */
      public static boolean fileCopy( String sTarget, String sSource )
         {
            try
               {
                  Files.copy( Paths.get( sSource ), Paths.get( sTarget ), StandardCopyOption.REPLACE_EXISTING );
                  return true;
               }
            catch ( IOException e )
               {
                  log.warn( "Could not copy " + sSource + " to " + sTarget + "; error was " + e.getMessage() );
                  return false;
               }
         }

      /**
       * Reads up to nMaxBytes from iPos on into by and returns the count read; -1 at or past the end.
       */
      public static int fileRead( String sFileName, long iPos, byte[] by, int nMaxBytes ) throws IOException
         {
            // The file is closed on every path, including when read or seek throws.
            try ( RandomAccessFile raf = new RandomAccessFile( sFileName, "r" ) )
               {
                  // Seeking past the end is allowed, and the first read there returns -1.
                  raf.seek( iPos );
                  int n = 0;
                  // One read may return fewer bytes than asked, so this loops. Example: a 10-byte
                  // file read from 6 with nMaxBytes 8 gets 4 bytes and then -1, returning 4;
                  // nMaxBytes 0 returns 0 without reading.
                  while ( n < nMaxBytes )
                     {
                        int nRead = raf.read( by, n, nMaxBytes - n );
                        if ( nRead < 0 )
                           return n > 0 ? n : -1;
                        n += nRead;
                     }
                  return n;
               }
         }

      /**
       * Creates the directories above the named file.
       */
      public static boolean fileCreatePath( String sFileName )
         {
            // getAbsoluteFile gives a bare name such as "x.txt" the working directory as its
            // parent instead of null.
            File fDir = new File( sFileName ).getAbsoluteFile().getParentFile();

            // True when there is no parent (a root), when the directory already exists, or when
            // mkdirs creates it.
            return fDir == null || fDir.isDirectory() || fDir.mkdirs();
         }

      public static boolean fileCreateDir( String sDir )
         {
            File fDir = new File( sDir );

            // An existing directory counts as success without calling mkdirs.
            return fDir.isDirectory() || fDir.mkdirs();
         }

      /**
       * The name without its extension, e.g. "/a/b/x.wav" gives "/a/b/x".
       */
      public static String fileRootName( String sFileName )
         {
            int iDot = sFileName.lastIndexOf( '.' );

            // A dot before the last separator is not an extension, so "a.b/c" comes back whole.
            if ( iDot < 0 || iDot < sFileName.lastIndexOf( '/' ) || iDot < sFileName.lastIndexOf( '\\' ) )
               return sFileName;

            return sFileName.substring( 0, iDot );
         }

      /**
       * Bytes free for this program on the drive or directory named.
       */
      public static long fileFreeDiskSpace( String sDrive )
         {
            // getUsableSpace gives 0 when the path does not name a partition.
            return new File( sDrive ).getUsableSpace();
         }

      // ================ Strings ===============================================

      public static String replaceString( String s, String sFind, String sReplace )
         {
            // Replaces every literal occurrence, with no regular expression involved.
            return s.replace( sFind, sReplace );
         }

      public static String replaceStringCI( String s, String sFind, String sReplace )
         {
            // quote treats sFind literally and quoteReplacement keeps '$' and '\' in sReplace
            // literal; e.g. ("A.b.a", "a", "x") gives "x.b.x".
            return java.util.regex.Pattern.compile( java.util.regex.Pattern.quote( sFind ),
                  java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE )
                  .matcher( s ).replaceAll( Matcher.quoteReplacement( sReplace ) );
         }

      /**
       * Index of s in sa, or -1.
       */
      public static int findStringInArray( String s, String[] sa )
         {
            for ( int i = 0; i < sa.length; i++ )
               {
                  // A null s never matches, while a null element of sa throws
                  // NullPointerException.
                  if ( sa[ i ].equals( s ) )
                     return i;
               }
            return -1;
         }

      public static int findStringInArrayCI( String s, String[] sa )
         {
            for ( int i = 0; i < sa.length; i++ )
               {
                  if ( sa[ i ].equalsIgnoreCase( s ) )
                     return i;
               }
            return -1;
         }

      public static boolean isNullOrEmpty( String s )
         {
            return s == null || s.length() == 0;
         }

      /**
       * Pads s on the right with spaces to nChars; longer strings are kept whole.
       */
      public static String pad( String s, int nChars )
         {
            StringBuilder sb = new StringBuilder( s );

            // Example: pad("ab", 4) gives "ab  ".
            while ( sb.length() < nChars )
               sb.append( ' ' );

            return sb.toString();
         }

      /**
       * The elements separated by spaces, as on a command line.
       */
      public static String stringArrayToString( String[] sa )
         {
            // An empty array gives "".
            return String.join( " ", sa );
         }

      /**
       * Time since iStartTime, e.g. "2 days 03:04:05".
       */
      public static String getUpTimeString( long iStartTime )
         {
            long cSeconds = ( System.currentTimeMillis() - iStartTime ) / 1000;

            // Example: 183845 seconds give "2 days 03:04:05".
            return String.format( "%d days %02d:%02d:%02d", cSeconds / 86400, cSeconds / 3600 % 24,
                  cSeconds / 60 % 60, cSeconds % 60 );
         }

      /**
       * 32-bit multiplicative hash (factor 65599) over the characters, as FileList hashes files.
       */
      public static int getStringHash( String s )
         {
            int iHash = 0;

            // Overflow wraps silently; "ab" gives 97, then 65599 × 97 + 98 = 6363201.
            for ( int i = 0; i < s.length(); i++ )
               iHash = 65599 * iHash + s.charAt( i );

            return iHash;
         }

      // ================ Hex ===================================================

      /**
       * Two lower-case hex digits per byte.
       */
      public static String byteArrayToHex( byte[] by )
         {
            StringBuilder sb = new StringBuilder( by.length * 2 );

            // Masking gives the unsigned byte, so (byte)0xFF prints as "ff", not a negative value.
            for ( int i = 0; i < by.length; i++ )
               sb.append( String.format( "%02x", by[ i ] & 0xff ) );

            return sb.toString();
         }

      public static byte[] hexToByteArray( String sHex )
         {
            // An odd length drops the last digit, and a non-hex pair throws NumberFormatException.
            byte[] by = new byte[ sHex.length() / 2 ];

            for ( int i = 0; i < by.length; i++ )
               by[ i ] = (byte)Integer.parseInt( sHex.substring( 2 * i, 2 * i + 2 ), 16 );

            return by;
         }

      /**
       * All eight hex digits, e.g. 0x12AB gives "000012ab".
       */
      public static String toHexFromInt( int i )
         {
            // Negative values show their two's complement, so -1 gives "ffffffff".
            return String.format( "%08x", i );
         }

      /**
       * Four hex digits of the low 16 bits, so -1 gives "ffff".
       */
      public static String toHexFromShort( int i )
         {
            return String.format( "%04x", i & 0xffff );
         }

      // ================ Compression ===========================================

      public static byte[] compressByteArray( byte[] by ) throws IOException
         {
            Deflater d = new Deflater();
            d.setInput( by );
            // finish marks the end of input so that deflate writes the stream's end and finished
            // can become true.
            d.finish();

            // The size is only a first guess; the stream grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream( by.length / 2 + 16 );
            byte[] byBuf = new byte[ 4096 ];
            while ( !d.finished() )
               baos.write( byBuf, 0, d.deflate( byBuf ) );
            // Frees the deflater's native memory once all output is taken.
            d.end();

            return baos.toByteArray();
         }

      /**
       * Reverses compressByteArray; truncated or foreign data throws DataFormatException.
       */
      public static byte[] decompressByteArray( byte[] by ) throws IOException, DataFormatException
         {
            Inflater inf = new Inflater();
            inf.setInput( by );

            ByteArrayOutputStream baos = new ByteArrayOutputStream( by.length * 2 );
            byte[] byBuf = new byte[ 4096 ];
            try
               {
                  while ( !inf.finished() )
                     {
                        int n = inf.inflate( byBuf );
                        // With truncated input, inflate returns 0 while needing more input, so
                        // without this check the loop would never end; a preset dictionary is also
                        // reported as bad data.
                        if ( n == 0 && ( inf.needsInput() || inf.needsDictionary() ) )
                           throw new DataFormatException( "Compressed data ends early" );
                        baos.write( byBuf, 0, n );
                     }
               }
            finally
               {
                  // Runs even when an exception is thrown, so the inflater's native memory is
                  // always freed.
                  inf.end();
               }

            return baos.toByteArray();
         }

      // ================ Long arrays ===========================================

      public static long[] copyLongArray( long[] ia )
         {
            // A clone of a primitive array is a full copy, and null passes through as null.
            return ia == null ? null : ia.clone();
         }

      /**
       * Writes the length and then each element; readLongArray reads it back.
       */
      public static void writeLongArray( DataOutputStream s, long[] ia ) throws IOException
         {
            // An int count followed by 8 bytes per element, big-endian as DataOutputStream writes
            // them.
            s.writeInt( ia.length );
            for ( int i = 0; i < ia.length; i++ )
               s.writeLong( ia[ i ] );
         }

      public static long[] readLongArray( DataInputStream s ) throws IOException
         {
            // A negative count throws NegativeArraySizeException before any element is read.
            long[] ia = new long[ s.readInt() ];
            for ( int i = 0; i < ia.length; i++ )
               ia[ i ] = s.readLong();
            return ia;
         }

      // ================ Windows registry ======================================

      /**
       * Sets the vQoSManager PortList value, e.g. "UDP/7500 UDP/7502". False off Windows or on failure.
       */
      public static boolean setRegPortListForQOS( String sPortList )
         {
            return setRegValue( "PortList", "REG_SZ", sPortList );
         }

      /**
       * Sets the vQoSManager DestPort value. False off Windows or on failure.
       */
      public static boolean setRegDestPortForQOS( int iPort )
         {
            // The number is passed to reg as a decimal string.
            return setRegValue( "DestPort", "REG_DWORD", "" + iPort );
         }

      private static boolean setRegValue( String sName, String sType, String sValue )
         {
            if ( !bWindows )
               {
                  log.warn( "Registry value " + sName + " of " + sQOSRegKey + " can only be set on Windows." );
                  return false;
               }
            try
               {
                  // /f overwrites an existing value without prompting, and reg's output and errors
                  // go to this process's standard output.
                  Process p = new ProcessBuilder( "reg", "add", sQOSRegKey, "/v", sName, "/t", sType, "/d", sValue, "/f" )
                        .redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.INHERIT ).start();
                  // Blocks until reg exits; only exit code 0 counts as success.
                  return p.waitFor() == 0;
               }
            catch ( IOException | InterruptedException e )
               {
                  log.warn( "Could not set registry value " + sName + " of " + sQOSRegKey + "; error was " + e.getMessage() );
                  return false;
               }
         }
   }
