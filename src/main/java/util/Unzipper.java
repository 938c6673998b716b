/*
 * Extracts every file entry of one zip archive under a root directory, keeping each entry's
 * modification time. unzip passes each non-directory entry to the private unzip, which joins sRoot
 * and the entry name. It refuses targets that do not resolve strictly inside sRoot and copies the
 * bytes over any existing file. A failing entry is only logged and the rest continue; a failure
 * outside that step makes unzip return false and is kept for getException.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Unzipper
   {
      private static final Logger log = LoggerFactory.getLogger( Unzipper.class );

      private String sZipFileName;

      private String sRoot;

      /**
       * Set only by a failed unzip call and not cleared by a later successful one.
       */
      private Exception e;

      public Unzipper( String sZipFileName, String sRoot )
         {
            this.sZipFileName = sZipFileName;

            this.sRoot = sRoot;

            e = null;
         }

      public boolean unzip()
         {
            try ( ZipFile f = new ZipFile( sZipFileName ) )
               {
                  Enumeration<? extends ZipEntry> e = f.entries();
            
                  while ( e.hasMoreElements() )
                     {
                        ZipEntry ze = e.nextElement();
            
                        // Directory entries are skipped; paths are created per file
                        if ( !ze.isDirectory() )
                          {
                            unzip( ze, f );
                          }
                     }
                  return true;
               }
            catch ( Exception e )
               {
                  // The catch variable is also named e, so the field is reached through this.
                  this.e = e;

                  return false;
               }
         }

      public Exception getException()
         {
            return e;
         }

      private void unzip( ZipEntry zipEntry, ZipFile zipFile )
         {
            String zeName = zipEntry.getName();

            // sRoot is joined by plain concatenation, so it is expected to end with a separator; a
            // leading backslash on the name is dropped so it is not doubled.
            if( zeName.startsWith( "\\" ) && sRoot.endsWith( "\\" ) )
               {
                  zeName = zeName.substring( 1 );
               }

            String absoluteFilePath = sRoot + zeName;

            try ( InputStream is = zipFile.getInputStream( zipEntry ); )
               {
                  Path pBase = Paths.get( sRoot ).toAbsolutePath().normalize();
                  Path pTarget = Paths.get( absoluteFilePath ).toAbsolutePath().normalize();

                  // Normalising removes .. segments before the prefix test. With sRoot out/ and
                  // entry ../x.txt the target resolves beside out and is refused, as is a target
                  // equal to the root.
                  if ( !pTarget.startsWith( pBase ) || pTarget.equals( pBase ) )
                     {
                        throw new IOException( "Entry " + zipEntry.getName() + " is outside of " + sRoot );
                     }

                  Util.fileCreatePath( absoluteFilePath );
           
                  Files.copy( is, Paths.get( absoluteFilePath ), StandardCopyOption.REPLACE_EXISTING );

                  Files.setLastModifiedTime( Paths.get( absoluteFilePath ), zipEntry.getLastModifiedTime() );
               }
            catch ( Exception e )
               {
                  log.warn( "Could not unzip " + absoluteFilePath + "; error was " + e.getMessage() );
               }
         }

      @Override
      public String toString()
         {
            return "Unzipper [sZipFileName=" + sZipFileName + ", sRoot=" + sRoot + ", e=" + e + "]";
         }

   }
