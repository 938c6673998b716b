/*
 * Builds one zip from a list of file names, in list order. Each entry is named relative to a root
 * and stamped with the file's modification time. zip reports success as a boolean, and the
 * exception behind a failure stays available from getException.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.StringSet;

/**
 * Writes the named files into a zip archive, each entry named by its path below sRoot and keeping
 * the file's modification time, so that Unzipper with the same root puts it back. Any failure is
 * stored for getException and ends zip with false.
 */
public class Zipper
   {
      private StringSet ssFileNames;

      private String sZipFileName;

      private String sRoot;

      /**
       * Null until a zip fails; a later successful zip does not clear it.
       */
      private Exception e;

      public Zipper( StringSet ssFileNames, String sZipFileName, String sRoot )
         {
            this.ssFileNames = ssFileNames;

            this.sZipFileName = sZipFileName;

            this.sRoot = sRoot;

            e = null;
         }

      public Zipper( String sFileName, String sZipFileName, String sRoot )
         {
            // Lets a single file name be zipped through the same path as a set of names.
            this( new StringSet( sFileName ), sZipFileName, sRoot );
         }

      public boolean zip()
         {
            // Closing the stream writes the zip's directory; after a failure the partly written
            // file stays on disk.
            try ( ZipOutputStream zos = new ZipOutputStream( new FileOutputStream( sZipFileName ) ) )
               {
                  for ( int i = 0; i < ssFileNames.size(); i++ )
                     {
                        File f = new File( ssFileNames.elementAt( i ) );

                        // Two files that map to the same entry name make putNextEntry throw, which
                        // ends the zip as a failure.
                        ZipEntry ze = new ZipEntry( getEntryName( ssFileNames.elementAt( i ) ) );
                        ze.setTime( f.lastModified() );

                        zos.putNextEntry( ze );
                        // Copies the file's bytes into the current entry; a missing file throws
                        // here and fails the zip.
                        Files.copy( f.toPath(), zos );
                        zos.closeEntry();
                     }
                  return true;
               }
            catch ( Exception e )
               {
                  // The catch parameter hides the field, hence this.e.
                  this.e = e;

                  return false;
               }
         }

      public Exception getException()
         {
            return e;
         }

      /**
       * The path below sRoot, with either separator accepted on both; a file outside the root is
       * entered under its bare name.
       */
      private String getEntryName( String sFileName )
         {
            String sFile = sFileName.replace( '\\', '/' );
            String sBase = sRoot.replace( '\\', '/' );

            // The match is textual and case-sensitive. With root "C:\data\", "C:\data\logs\a.txt"
            // becomes "logs/a.txt"; without the trailing separator it would be "/logs/a.txt".
            if ( sFile.startsWith( sBase ) )
               return sFile.substring( sBase.length() );

            return new File( sFileName ).getName();
         }

      @Override
      public String toString()
         {
            return "Zipper [sZipFileName=" + sZipFileName + ", sRoot=" + sRoot + ", e=" + e + "]";
         }

   }
