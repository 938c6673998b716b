/*
 * Enforces per-app limits on how many devices can hold a license at once. The license key is
 * parsed into per-app counts. Each app keeps a set of device uses that expire after a configured
 * window, and a device that asks again renews its use instead of taking another. Grants and
 * denials are logged, and nearing or passing a limit sends a warning mail with the configured
 * interval. getAppUsage reports current use per app in the same name-plus-count form as the key.
 */
package server;

import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLicenseMan
{
   private final static Logger log = LoggerFactory.getLogger(AppLicenseMan.class);
   
   private Server s;
   private AppLicenseSet als;
   private Hashtable ht;  // map app name to AppUseSet
   private int cWarningInterval;

   private static final long cMillisPerDay = 24 * 60 * 60 * 1000;
   private static final long cDefaultWindowSizeMillis = cMillisPerDay;
   //The default seconds an app license warning needs to be separated from another.
   private static final int cDefaultWarningInterval = 24 * 60 * 60;
   private static final double dDefaultAlertThreshold = 0.9;

   // sAppLicenseKey format <appname><count>+<appname><count>
   public AppLicenseMan(Server s, String sAppsLicense) {
      this.s = s;
      als = new AppLicenseSet(sAppsLicense);
      ht = new Hashtable();
      cWarningInterval = s.getConfig().getAppLicenseAlertInterval(cDefaultWarningInterval);
   }


   public boolean getAppLicense(String sDeviceID, String sAppID) {
      // An empty app ID needs no license and is granted without being counted.
      if (sAppID.equals(""))
         return true;

      int cLicenses = als.getCountUses(sAppID);
      AppUseSet aus = getUseSet(sAppID);

      aus.removeExpired();

      int cUsed = aus.size();
      AppUse au = aus.find(sDeviceID);
      // A device that already holds a use just extends it, so cUsed stays the same and the request
      // is granted.
      if (au != null) {
         au.renew();
      }
      else if (cUsed++ < cLicenses)
         aus.addMulti(new AppUse (sDeviceID, sAppID));

      // cUsed is incremented whether or not the new use fits, so a refusal leaves it one over the
      // limit. With 3 licenses and 3 in use, a new device makes cUsed 4, and 3 >= 4 fails.
      if (cLicenses >= cUsed)
         log.info("Granted app license for <deviceid,app>: <" + sDeviceID + "," + sAppID + ">." + " Have now used " + cUsed + "/" + cLicenses + " licenses for this app.");
      else
         log.info("Denying app license for <deviceid,app>: <" + sDeviceID + "," + sAppID + ">." + "  All " + cLicenses + " licenses are currently in use.");

      checkWarning(cLicenses, cUsed, sAppID, sDeviceID);

      return cLicenses >= cUsed;
   }


   private void checkWarning(int cLicenses, int cUsed, String sAppID, String sDeviceID) {
      // A warning goes out once the next use would reach the threshold share of licenses. With 10
      // licenses and the default 0.9, a cUsed of 8 gives 9 >= 9 and warns.
      if (cUsed > cLicenses)
         sendWarning(Text.format("T.WARNING - the license limit of %1 simultaneous uses of app %2 has been reached. Denying login for device %3", new Integer(cLicenses), sAppID, sDeviceID));
      else if (cUsed + 1 >= cLicenses * s.getConfig().getAppLicenseAlertThreshold(dDefaultAlertThreshold))
         sendWarning(Text.format("T.WARNING - the system is close to exceeding the license limit of %1 simultaneous uses of app %2", new Integer(cLicenses), sAppID));
   }


   private void sendWarning(String sText) {
      s.getMailMan().sendWarning (sText, "applicense", cWarningInterval);
   }


   public String getAppUsage() {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < als.size(); i++) {
         AppLicense al = als.elementAt(i);
         if (i > 0)
            sb.append('+');

         sb.append(al.sID);
         // Only unexpired uses are counted, because getUseSet prunes first; apps a with 2 uses and
         // b with none give a2+b0.
         sb.append(getUseSet(al.sID).size());
      }
      return sb.toString();
   }


   private AppUseSet getUseSet(String sAppID) {
      AppUseSet aus = (AppUseSet)ht.get(sAppID);
      // Sets are created lazily, so an app with no uses yet still reports a size of 0.
      if (aus == null) {
         aus = new AppUseSet();
         ht.put(sAppID, aus);
      }
      aus.removeExpired();

      return aus;
   }


   private static long getAppWindowSize(String sAppID) {
      return new ServerConfig().getAppExpireTime(cDefaultWindowSizeMillis);
   } 


   private static class AppUse {
      public String sDeviceID;
      public String sAppID;
      public long iExpireTime;


      public AppUse(String sDeviceID, String sAppID) {
         this.sDeviceID = sDeviceID;
         this.sAppID = sAppID;
         renew();
      }


      public void renew() {
         // Each new or renewed use is valid for the configured window from now.
         iExpireTime = System.currentTimeMillis() + getAppWindowSize(sAppID);
      }


      public boolean isExpired() {
         return iExpireTime < System.currentTimeMillis();
      }
   }


   private static class AppUseSet
   {
      private Vector vAppUses;

      public AppUseSet() {
         vAppUses = new Vector();
      }


      public void addMulti(AppUse au) {
         vAppUses.addElement(au);
      }


      public AppUse find(String sDeviceID) {
         for (int i = 0; i < size(); i++)
            if (elementAt(i).sDeviceID.equals(sDeviceID))
               return elementAt(i);

         return null;
      }


      /**
       * The loop walks from the end, so removing an element doesn't shift the elements still to be
       * checked.
       */
      public void removeExpired() {
         int i = size();
         while (i-- > 0)  {
            if (elementAt(i).isExpired())
               remove(i);
         }
      }


      public AppUse elementAt(int i) {
         Debug.assertx(0 <= i && i < size());
         return (AppUse)vAppUses.elementAt(i);
      }


      public void remove(int i) {
         vAppUses.removeElementAt(i);
      }


      public int size() {
         return vAppUses.size();
      }
   } // end of class AppUseSet




   private static class AppLicense {
      public String sID;
      public int cUses;


      public AppLicense(String sApp) {
         // The entry splits at the first digit, so voice25 gives ID voice and 25 uses. Any parse
         // failure is reported through Debug.fail.
         int iDigits = findFirstDigit(sApp);  // get where ID ends and count begins
         try {
            sID = sApp.substring(0, iDigits);
            cUses = Integer.parseInt(sApp.substring(iDigits));
         }
         catch (Exception e) {
            Debug.fail(e);
         }
      }

      private int findFirstDigit(String s) {
         for (int i = 0; i < s.length(); i++)
            if (Character.isDigit(s.charAt(i)))
               return i;

         Debug.fail();
         return 0;
      }



      public AppLicense(String sID, int cUses) {
         this.sID = sID;
         this.cUses = cUses;
      }
   }


   private static class AppLicenseSet
   {
      private Vector vAppLicenses;

      public AppLicenseSet(String sAppLicenseKey) {
         this();
         StringSet ss = StringSet.fromDelimited(sAppLicenseKey, "+");
         for (int i = 0; i < ss.size(); i++) {
            addMulti(new AppLicense(ss.elementAt(i)));
         }
      }


      public AppLicenseSet() {
         vAppLicenses = new Vector();
      }


      public void addMulti(AppLicense al) {
         vAppLicenses.addElement(al);
      }


      public int getCountUses(String sID) {
         int i = find(sID);

         // Apps absent from the key have 0 licenses, so every request for them is denied.
         if (i == -1)
            return 0;

         return elementAt(i).cUses;
      }


      public int find(String sID) {
         for (int i = 0; i < size(); i++)
            if (elementAt(i).sID.equals(sID))
               return i;

         return -1;
      }


      public AppLicense elementAt(int i) {
         Debug.assertx(0 <= i && i < size());
         return (AppLicense)vAppLicenses.elementAt(i);
      }


      public int size() {
         return vAppLicenses.size();
      }


   }


}
