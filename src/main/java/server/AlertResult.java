/*
 * Carries one per-user outcome of an alert request, a user name and a status code, and reads and
 * writes it on data streams. Set holds a list of these and writes a count followed by each entry.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AlertResult
{
   public final static int scAccepted  = 0;  // user accepted alert for delivery
   public final static int scInvalidUser = 1;
   public final static int scInvalidRecipient = 2;
   public final static int scUserNotLoggedIn = 3;
   public final static int scUserNotOnline = 4;
   public final static int scUserNotAvailable = 5;

   public static final String[] saStatusStrings = {
      "Accepted",
      "Invalid sender user id",
      "Invalid recipient user id or qualified group name",
   "User not logged in", "User not on network", "User not available" };



// Alert delivery acknowledgement codes. There are two acknowledgement levels: delivered and read.
   public final static int acDelivered = 0;  // alert access - delivered only
   public final static int acRead = 1;  // alert access - delivered and read


   public String sUserName;
   public int iStatusCode;


   public AlertResult(String sUserName, int iStatusCode) {
      this.sUserName = sUserName;
      this.iStatusCode = iStatusCode;
   }


   public static String getStatusString(int iStatusCode) {
      // Codes index saStatusStrings directly, so only 0 to 5 are valid; for example,
      // scUserNotOnline (4) gives the not-on-network text. Any other value throws
      // ArrayIndexOutOfBoundsException.
      return saStatusStrings[iStatusCode];
   }



   /**
    * The wire form is the user name in modified UTF-8 followed by a 4-byte int, and read must
    * consume them in the same order.
    */
   public void write(DataOutputStream s) throws IOException {
      s.writeUTF(sUserName);
      s.writeInt(iStatusCode);
   }


   public static AlertResult read(DataInputStream s) throws IOException {
      String sUserName = s.readUTF();
      int iStatusCode = s.readInt();
      return new AlertResult(sUserName, iStatusCode);
   }



   public static class Set {
      private Vector vResults;

      public Set() {
         vResults = new Vector();
      }

      public void add(String sUserName, int iStatusCode) {
         // A second result for a user already present is ignored, so the first status is kept.
         if (find(sUserName) == -1)
            addMulti(new AlertResult(sUserName, iStatusCode));
      }


      public void addMulti(AlertResult ar) {
         vResults.addElement(ar);
      }



      public AlertResult elementAt(int i) {
         Debug.assertx (0 <= i && i < size());
         return (AlertResult)vResults.elementAt(i);
      }


      public int size() {
         return vResults.size();
      }


      /**
       * Scans linearly for an exact name match and returns -1 when the name is absent.
       */
      public int find(String sUserName) {
         for (int i = 0; i < size(); i++)
            if (elementAt(i).sUserName.equals(sUserName))
               return i;

         return -1;
      }


      public void write(DataOutputStream s) throws IOException {
         // The count is written first so that read knows how many entries follow.
         s.writeInt(size());
         for (int i = 0; i < size(); i++)
            elementAt(i).write(s);
      }


      public static Set read(DataInputStream s) throws IOException {
         AlertResult.Set ars = new AlertResult.Set();

         int c = s.readInt();

         // This uses addMulti, so duplicate names in the stream are kept, unlike with add.
         for (int i = 0; i < c; i++)
            ars.addMulti(AlertResult.read(s));

         return ars;
      }

   } // end of class Set
}
