/*
 * Walks the directory tree under a fixed root and reads every file whose name ends in a listed
 * source extension. It prints each file's path, then totals of files, lines, blank lines and
 * characters. start drives the recursion: scanDir lists a directory through getSourceFiles, whose
 * SourceFilter passes subdirectories and source files. It descends into subdirectories and hands
 * files to scanFile, which adds to the four counters held in the instance. The counters are never
 * reset, so a second start call adds to the first run's totals.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;

public class CodeCounter
    {
     private int cLines;
     private int cChars;
     private int cBlankLines;
     private int cFiles;
     
     private static final String sRootDir = "v:\\sources\\";
     private static final String[] saSourceExts = { ".java" };
     
     /***********************************************************************
     * Count various source code statistics.
     ***********************************************************************/

     public CodeCounter()
        {
        }

     public void start()
        {
         scanDir( new File( sRootDir ) );

         System.out.println( "\n#Files= " + cFiles + " #Lines= " + cLines +  " #BlankLines= " + cBlankLines +
                            "#chars= " + cChars ); 
        }
     
     private void scanDir( File fDir )
        {   
         File[] fa = getSourceFiles( fDir );

         for ( int i = 0 ; i < fa.length ; i++ )
            {
             if ( fa[ i ].isDirectory() )
                scanDir( fa[ i ] );
             else
                scanFile( fa[ i ] );
            }
        }
     
     private void scanFile( File f )
        {
         System.out.println( f.getPath() );
         
         cFiles++;
         
         try
            {
             FileReader fr = new FileReader( f );
             BufferedReader br = new BufferedReader( fr );
             String sLine = null;
             
             while( (sLine = br.readLine()) != null )
                {
                 cLines++;
                 // readLine strips the line terminator, so a file holding the lines "ab" and ""
                 // adds 2 lines and 2 characters.
                 cChars += sLine.length();
                 
                 if ( isWhite( sLine ) )
                    cBlankLines++;
                }
             
             br.close();
            }
         catch( IOException e )
            {
             System.out.println( "Read error for " + f.getName() );
             // Any read error ends the whole process with status 1, so no totals are printed.
             System.exit( 1 );
            }
         
        }
     
     /**
      * A zero-length line counts as blank, as does one of only whitespace; the first
      * non-whitespace character ends the scan early.
      */
     private boolean isWhite( String sLine )
        {
         int c = sLine.length();
         
         for ( int i = 0 ; i < c ; i++ )
            {
             if ( !Character.isWhitespace( sLine.charAt( i ) ) )
                return false;
            }
         
         return true;
        }
     
     private File[] getSourceFiles( File fDir )
        {
         File[] fList = fDir.listFiles( new SourceFilter() );
         
         // listFiles gives null when fDir is not a readable directory; an empty array lets scanDir
         // skip it instead of failing.
         if ( fList == null )
            fList = new File[0];
         
         return fList;
        }
     
     private class SourceFilter implements FileFilter
        {
         @Override
         public boolean accept( File f )
            {
             // Only accept directories or files with a source extension
             
             if ( f.isDirectory() )
                return true;

             String sName = f.getName();

             for ( int i = 0 ; i < saSourceExts.length ; i++ )
                 {
                  if ( sName.endsWith( saSourceExts[ i] ) )
                     return true;
                 }
             
             return false;
            }
        }
     
    }
