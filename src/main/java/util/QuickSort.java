/*
 * Holds an array and a comparator and sorts that same array in place when sort is called.
 */
package util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts an object array in place with the given comparator; the JDK's sort does the work.
 */
public class QuickSort
   {
      private Object[] oa;

      /**
       * Raw type, which is why sort needs the unchecked suppression.
       */
      private Comparator c;

      public QuickSort( Object[] oa, Comparator c )
         {
            this.oa = oa;

            this.c = c;
         }

      @SuppressWarnings( "unchecked" )
      public void sort()
         {
            // Arrays.sort with a comparator is stable, and a null comparator sorts by natural
            // order.
            Arrays.sort( oa, c );
         }
   }
