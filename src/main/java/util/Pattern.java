/*
 * Answers whether one file name fits a wildcard by building a glob PathMatcher for each call.
 */
package util;

import java.nio.file.FileSystems;
import java.nio.file.Paths;

/**
 * Matches file names against wildcard patterns such as "*.cfg" or "unload*.txt" ('*' any run of
 * characters, '?' one character), using the JDK's glob matcher.
 */
public class Pattern
   {
      private Pattern()
         {
         }

      /**
       * The name comes first and the wildcard pattern second.
       */
      public static boolean matches( String sName, String sWildcard )
         {
            // The whole name must match, and '*' does not cross a directory separator, so "*.cfg"
            // does not match "dir/a.cfg".
            return FileSystems.getDefault().getPathMatcher( "glob:" + sWildcard ).matches( Paths.get( sName ) );
         }
   }
