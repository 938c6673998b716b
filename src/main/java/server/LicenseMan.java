package server;

import com.syvario.license.LicenseException;
import com.syvario.license.LicenseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see Server
 */
	public class LicenseMan

	    {
	        private static final Logger log = LoggerFactory.getLogger(LicenseMan.class);

	        private static volatile LicenseMan _singleton;

	        /**
	         * 1000*60*60*24 = 86,400,000, well inside int range, so the int product does not
	         * overflow before widening to long.
	         */
	        static final long DAY_IN_MILLIS = (1000 * 60 * 60 * 24);

	        /**
	         * checkNearlyExpired sends an alert on every timer tick while 0..5 days remain.
	         */
	        static final int EXPIRE_WARNING_DAYS = 5;

	        SyvarioLicense li;

	        Server s;

	        private AppLicenseMan alm;

	        File licenseDir;

	        /**
	         *
	         * @return the single instance of the license manager
	         */
	        public synchronized static LicenseMan getInstance()
	        {
	            // Created lazily under the class lock. The instance has no license or server until
	            // init runs, so every getter that reads li needs init first.
	            if (_singleton == null)
	            {
	                _singleton = new LicenseMan();
	            }
	            return _singleton;
	        }

	        private LicenseMan()
	        {
	            super();
	        }

	        /**
	         * Loads the current Syvario License into memory and then verifies the
	         * basic components of the license are within the range of what the
	         * application supports.
	         *
	         * @see SyvarioLicense
	         */
	        public void init(Server s) throws LicenseLoadException

	    {
                // s may be null. Then config is built standalone, load cannot stop a server, the
                // language check is skipped and no AppLicenseMan is created.
                this.s = s;
                String licDirPath = null;
                ServerConfig sc = loadServerConfig();

                licDirPath = sc.getString("licensepath");

                if (licDirPath != null)
                {
                    licenseDir = new File(licDirPath);
                }

                // Falls back to <SyvarioHome>/license when licensepath is unset or the directory
                // does not exist. On a repeat init with licensepath unset, the directory kept from
                // the earlier call is reused if it still exists.
                if ((licenseDir == null) || !licenseDir.exists())
                {
                    licenseDir = new File(ServerConfig.getSyvarioHome() +
                                          File.separator + "license");
                }

                load();

                // alm exists only when a server was given, and getAppLicense and getLicenseInfo
                // dereference it.
                if ((s != null) && (li != null))
                {
                    alm = new AppLicenseMan(s, li.getAppLicense().toString());
                }
            }

	    private ServerConfig loadServerConfig()
	        {
	            ServerConfig sc = null;

	            if (s != null)
	            {
	                sc = s.getConfig();
	            }
	            else
	            {
	                sc = new ServerConfig();
	            }

	            return (sc);
	        }

	    public boolean isInitialized()
	    {
	        // True once init was given a server, whether or not a license was loaded.
	        return (s != null);
	    }

    	    Server getServer()
    	    {
    	    	return(s);
    	    }
        /**
         * Checks the license information: users logins, devices
         * This method assumes that the server has already successfully loaded the
         * voice recognition modules and therefore does not check
         * those values.
         */
        public void start()
        {
            // Needs init with a non-null server, since every check dereferences s. A failed check
            // calls s.stop but the remaining checks still run. Each call to start creates another
            // self-rescheduling expiration timer.
            checkUserLicenses();
            checkUserLogins();
            checkPhoneAccess();
            checkDevices();
            checkExpiration();
        }

	    public SyvarioLicense getSyvarioLicense()
	    {
	    	return li;
	    }

	    public int getCountUsers()
	    {
	        return li.cUsers;
	    }

	    public int getCountLogins()
	    {
	        return li.cLogins;
	    }

	    public int getCountAnalog()
	    {
	        return li.cAnalogLines;
	    }

	    public int getCountDigital()
	    {
	        return li.cDigitalLines;
	    }

	    public int getCountIP()
	    {
	        return li.cIPLines;
	    }

	    public int getCountVMI()
	    {
	        return li.cVMI;
	    }

	    public int getCountDictation()
	    {
	        return(li.cDictation);
	    }

	    /**
	     * Under the 'demo' license configuration (represented by a license with 0
	     * users), we want to allow the use of PDX, EMR, etc. absent any license file
	     * or license signature. So we allow for an indefinite number of devices to be
	     * used.
	     *
	     * @return how many devices are allowed
	     */
	    public int getCountDevices()
	    {
	        // A zero-user license is the demo configuration; 100000 stands in as an effectively
	        // unlimited device count.
	        if (getCountUsers() == 0)
	            return 100000;
	        return li.cDevices;
	    }

	    /**
	     * @return how many Genie's to allow to call in on a DID.
	     */
	    public int getCountPhoneAccess()
	    {
	        // Floor of 3: a license granting 0 or 1 phone-access users still allows 3.
	        return Math.max(3, li.cPhoneAccess);
	    }

	    /**
	     * @return how many SIP Pro clients that will be allowed to connect
	     */
	    public int getCountPhoneClient()
	    {
	        // Fixed value, not taken from the license.
	        return (100000);
	    }

	    /**
	     * Look up whether we have a license for the given app or not
	     *
	     * @param sAppID
	     *            - App ID from licensekey
	     * @return whether the a request for the given appid should be honored.
	     */
	    public boolean getAppLicense(String sUserName, String sAppID)
	    {
	        return alm.getAppLicense(sUserName, sAppID);
	    }

	    public boolean isExpired()
	    {
	        return li.isExpired();
	    }

	    public int getCountSpeechPorts()
	    {
	        return (li.cSpeechPorts);
	    }

	    public int getCountLanguages()
	    {
	        return li.cLanguages;
	    }

	    public int getVRSLevel()
	    {
	    	// The demo license always gets VRS level 2, whatever the license's iVRS holds.
	    	if ( getCountUsers() == 0 )
	    	{
	    		return 2;
	    	}
	    	else
	    	{
	    		return li.iVRS;
	    	}
	    }

	    public int getGovernmentCode()
	    {
	    	return(li.iGovernment);
	    }

	    public boolean isDOD ()
	    {
	    	return(li.iGovernment == 1);
	    }

	    public boolean isRSIP()
	    {
	    	// Any positive rsipGateway count enables it.
	    	return( li.rsipGateway > 0 );
	    }


	    public File getLicenseDir()
        {
            return licenseDir;
        }

	    public LicenseInfo getLicenseInfo()
	    {
            // Needs a server and alm, so this works only after init with a non-null server.
            UserMan um = s.getUserMan();
            SiteMan sm = s.getSiteMan();
            DeviceMan dm = s.getDeviceMan();
            DictMan dim = s.getDictMan();

	        return( new LicenseInfo( li,
	                                 um.getCountUsers(),
	                                 um.getCountLogins(),
	                                 sm.getCountAnalog(),
	                                 sm.getCountDigital(),
	                                 sm.getCountIP(),
	                                 dim.getCountProfiles(),
	                                 dm.getCountDevices(),
	                                 um.getCountPhoneAccess(),
	                                 alm.getAppUsage() ));
	    }

	    /**
	     * Loads the current license
	     */
	    private void load() throws LicenseLoadException
	    {
	        log.info("Loading Syvario license");

	        // The catch also wraps the LicenseLoadException thrown below. Callers therefore always
	        // see the localized "Invalid Syvario License" text, never "No valid Syvario license
	        // found".
	        try
	        {
	            li = loadCurrentLicense(licenseDir);

	            if (li == null)
	    {
	                // Stops the server before throwing, so a missing license halts it even when
	                // the caller swallows the exception.
	                if (s != null)
	                {
	                    s.stop("Invalid Syvario License");
	                }

	                throw new LicenseLoadException("No valid Syvario license found");
                                }

                log.info("Loading license # {}", li.iLicenseNo);
                }
            catch (Exception ex)
                {
                log.error("Error loading Syvario License", ex);
                throw new LicenseLoadException(Text.get("T.Invalid Syvario License"));
            }

            // Reached only when li was loaded, so li is non-null from here on.
            log.info(printLicenseDetails());

            // The values carry no labels; their position in this CSV line is their only
            // identification.
            ReportLog.log("Server", 0, null, "License," + li.cUsers + "," + li.cLogins + ","
                    + li.cAnalogLines + "," + li.cDigitalLines + "," + li.cIPLines
                    + "," + li.cSpeechPorts + "," + li.cLanguages + "," + li.cVMI
                    + "," + li.cDictation + "," + li.cDevices + "," + li.cPhoneAccess);
        }

        public String printLicenseDetails()
        {
            return ("Active License: [" + "LicenseNo=" + li.iLicenseNo +
                    "; Users=" + li.cUsers + "; Logins="
                    + li.cLogins + "; IPLines=" + li.cIPLines + "; SpeechPorts="
                    + li.cSpeechPorts + "; Langs=" + li.cLanguages + "; VMI="
                    + li.cVMI + "; Devices=" + li.cDevices + "; PhoneAccess=" + li.cPhoneAccess
                    + "; VRS=" + li.iVRS + "; Apps=" + li.getAppLicense()
                    + "; GovernmentCode=" + li.iGovernment + "; RSIP=" + li.rsipGateway + "]");
        }

        /**
        *
        * @param license
        * @return an error message if the license is not usable, otherwise an empty string
        */
       private String isValidLicense(SyvarioLicense license)
       {
           // An empty string means usable; loadCurrentLicense tests isEmpty. The first failing
           // check decides which message is reported.
           if (null == license)
           {
               return Text.format("T.Invalid Syvario License");
           }
           if (!license.isValid())
           {
               return Text.format("T.Invalid Syvario License");
           }
           if (license.isExpired())
           {
               return Text.format("T.Syvario license has expired");
           }
           if (isLanguageViolation(license))
           {
               return Text.format("T.Syvario license does not cover installed language variant(s)");
           }
           if (license.cSpeechPorts == 0)
           {
               // The bootstrap license for auto upgrade has no speech ports, hence
               // we assume it is not suitable for general use.
               return Text.format("T.Syvario license has no speech ports - must be updated");
           }
           return "";
       }

       private boolean isLanguageViolation(SyvarioLicense li)
       {
           if (s != null)
           {
               LocaleMan lm = s.getLocaleMan();
               StringSet ssLanguages = lm.getLanguageNames();

               // Don't bother montioring single input modes as the user
               // can't change them anyway.
               if ((ssLanguages.size() == 1) &&
                   (lm.getLocaleNames().contains("US") ||
                    lm.getLocaleNames().contains("CA")) &&
                   (ssLanguages.elementAt(0).equals("North American English")))
               {
                   return(false);
               }

               // Violation when more languages are installed than licensed, e.g. 2 installed with
               // cLanguages 1.
               return li.cLanguages < ssLanguages.size();
           }

           return false;
       }

       /**
        * Checks if number of users allowed are less than the number of users in the
        * server. Stops the server if there is a problem
        */
       private void checkUserLicenses()
       {
           int cUsers = s.getUserMan().getCountUsers();

           // A limit of 0 means no user limit. Equal counts are allowed; only strictly more users
           // than licensed stops the server.
           if ((li.cUsers > 0) && (li.cUsers < cUsers))
           {
              	s.stop("Number of users in database (" + cUsers + ") exceeds number of licenses (" + li.cUsers + ")");
               }
           }

       /**
        * Checks if number of logins allowed are less than the number of logins in
        * the server. Stops the server if there is a problem
        */
       private void checkUserLogins()
       {
           int cLogins = s.getUserMan().getCountLogins();

           // Same rule as users: 0 means unlimited and only exceeding a positive limit stops the
           // server.
           if ((li.cLogins > 0) && (li.cLogins < cLogins))
           {
              	s.stop("Number of logins in database (" + cLogins + ") exceeds number of licenses (" + li.cLogins + ")");
               }
           }

       /**
        * Checks if number of licensed user's allowed phone access is less than
        * the number of users in the server with phone access enabled.
        * Stops the server if there is a problem
        */
       private void checkPhoneAccess()
       {
           int cPhoneAccess = s.getUserMan().getCountPhoneAccess();

           // Compares against the floored count, at least 3, while the message prints the raw
           // licensed value.
           if (getCountPhoneAccess() < cPhoneAccess)
           {
              	s.stop("Number of users with phone access to Genie enabled (" + cPhoneAccess + ") exceeds number of licenses (" + li.cPhoneAccess + ")");
               }
           }

       /**
        * Checks if number of devices allowed is less than the number of devices
        * defined in the server. Stops the server if there is a problem
        */
       private void checkDevices()
       {
           int cDevices = s.getDeviceMan().getCountDevices();

           // Under a zero-user license the limit is 100000.
           if ((getCountDevices() < cDevices))
           {
              	s.stop("Number of devices in database (" + cDevices + ") exceeds number of licenses (" + li.cDevices + ")");
           }
       }

       /**
        * Checks if the license has expired and creates a timer to periodically
        * check the licensing tables
        */
       private void checkExpiration()
       {
           // Interval comes from licenseCheckInterval, default one day, and the timer clamps it to
           // between one minute and one day. dispatch runs the first check immediately.
           new ExpirationCheckTimer(loadServerConfig().getLong("licenseCheckInterval",
                                                               DAY_IN_MILLIS)).dispatch();
       }

       /**
        * @param licenseDirectory
        *            - root directory to load search for licenses
        * @return first valid license found in licensedirectory
        */
       protected SyvarioLicense loadCurrentLicense(File licenseDirectory)
       {
           // Returns the first valid license in list order. Invalid ones are logged and skipped;
           // any exception is logged and yields null, never a throw.
           SyvarioLicense vl = null;
           String errMsg;
           try
           {
               List<SyvarioLicense> licenses = getLicenses(licenseDirectory);

               if (licenses == null)
               {
                   throw (new LicenseException("No licenses found!"));
               }

               for (Iterator<SyvarioLicense> iterator = licenses.iterator(); iterator.hasNext();)
               {
                   vl = iterator.next();
                   errMsg = isValidLicense(vl);
                   if (errMsg.isEmpty() == true)
                   {
                       return vl;
                   }

                   log.warn("Warning: Invalid license found - " + errMsg);
               }

               return null;
           }
           catch (Exception e)
           {
               log.error(Text.format("T.Error loading current license - ") + e.getMessage());
           }

           return null;
       }

       public List<SyvarioLicense> getLicenses() throws Exception
       {
           return (getLicenses(licenseDir));
       }

       public List<SyvarioLicense> getLicenses(File licenseDirectory) throws Exception
       {
           return (loadLicenseMaps(LicenseUtils.loadXMLLicenseKeys("VS", licenseDirectory)));
       }

       /**
        * Determines if there is a change in the current license that will require the
        * server to be restarted.
        *
        * @param currLic
        *            - current server license
        * @param newLic
        *            - potential new one
        * @return true if a restart is needed to apply new license
        */
       protected final static boolean isRestartRequired(SyvarioLicense currLic, SyvarioLicense newLic)
       {
           // Reference equality also covers both-null, which means no restart. A null on only one
           // side always needs a restart.
           if (currLic == newLic)
    {
               return (false);
    }
           else if ((currLic == null) || (newLic == null))
    {
               return (true);
           }
           else if (currLic.iLicenseNo == newLic.iLicenseNo)
           {
               // We are keeping the current license
               return (false);
           }

           // Other change that requires a restart

           return (currLic.cUsers > newLic.cUsers || currLic.cLogins > newLic.cLogins
                   || currLic.cDevices != newLic.cDevices
                   || currLic.cIPLines > newLic.cIPLines
                   || currLic.cLanguages != newLic.cLanguages
                   || currLic.cSpeechPorts != newLic.cSpeechPorts
                   || currLic.cVMI != newLic.cVMI
                   || currLic.cPhoneAccess != newLic.cPhoneAccess
                   || currLic.iVRS != newLic.iVRS
                   || currLic.iGovernment != newLic.iGovernment
                   || !StringUtils.equals(currLic.getsApps(), newLic.getsApps()));
       }

       /**
        * @param currLic
        *            - current server license
        * @param newLic
        *            - potential new one
        * @return number of additional SIP lines that are available
        */
       protected final static int getSipLineDiff(SyvarioLicense currLic, SyvarioLicense newLic)
       {
           // E.g. current 10 IP lines, new 14 gives 4; new null gives -10; current null with new
           // 14 gives 14.
           int diff = 0;

           if (currLic == null)
           {
               if (newLic != null)
               {
                   diff = newLic.cIPLines;
               }
           }
           else if (newLic == null)
           {
               diff -= currLic.cIPLines;
           }
           else
           {
               diff = newLic.cIPLines - currLic.cIPLines;
           }

           return (diff);
       }

       /**
        * Populates the set of available licenses.
        *
        * @see SyvarioLicense
        */
       public static List<SyvarioLicense> loadLicenseMaps(List<Map<String, String>> licenseKeysList)
       {
           // Never returns null. Null or empty maps are skipped, and maps that fail to build are
           // logged and dropped.
           List<SyvarioLicense> licenseList = new ArrayList<SyvarioLicense>();
           if (licenseKeysList != null && !licenseKeysList.isEmpty())
           {
               for (Iterator<Map<String, String>> iterator = licenseKeysList.iterator(); iterator.hasNext();)
               {
                   Map<String, String> licenseMap = iterator.next();
                   if (licenseMap != null && !licenseMap.isEmpty())
                   {
                       try
                       {
                           licenseList.add(new SyvarioLicense(licenseMap));
                       }
                       catch (Exception e)
                       {
                           log.error("Error creating license: ", e);
                       }
                   }
               }
           }
           return licenseList;
       }

       public LicenseReloadResult refreshLicense(String directoryToScan, boolean updatePhoneMan)
       {
           log.info("Refreshing license, current license is # "
                    + ((li == null) ? "" : "" + li.iLicenseNo));

           LicenseReloadResult lrr = new LicenseReloadResult();
           // Scans the given directory but leaves licenseDir unchanged.
           SyvarioLicense newLicense = loadCurrentLicense(new File(directoryToScan));

           if (newLicense == null)
           {
               lrr.messages.add(Text.get("T.No valid license found"));
               lrr.errorOccurred = true;
           }
           else if ((li != null) && (newLicense.iLicenseNo == li.iLicenseNo))
           {
               log.info("Keeping current license");
               lrr.messages.add(Text.format("T.Keeping current license # %1", Integer.valueOf(li.iLicenseNo)));
           }
           else
           {
               lrr.messages.add(Text.format("T.Found new license # %1.", Integer.valueOf(newLicense.iLicenseNo)));
               log.info("Found new license # " + newLicense.iLicenseNo);

               // On a restart-required change li is not replaced; the old license stays active
               // until restart.
               if (isRestartRequired(li, newLicense))
               {
                   lrr.requiresRestart = true;
                   lrr.messages.add(Text.get("T.The license changes require a server restart to take effect."));
               }
               else
               {
                   lrr.messages.add(Text.get("T.License successfully refreshed, no restart is required."));
                   if (updatePhoneMan)
                   {
                       int sipDiff = getSipLineDiff(li, newLicense);
                       // Only increases are released to PhoneMan; a decrease is not reclaimed
                       // here.
                       if (sipDiff > 0)
                       {
                           // Release the additional SIP line licenses to PhoneMan
                           log.info("Number of SIP lines has increased by " + sipDiff);
                           TelephonyInfo ti = new TelephonyInfo();
                           ti.iInterface = 2;
                           s.getPhoneMan().freeLicenses(ti, sipDiff);
                       }
                   }

                   // li is replaced only on this no-restart path.
                   li = newLicense;
               }

           }

           return lrr;
       }

       /**
        * Monitors the license to detect when the license is expiring or has
        * expired.
        */
       class ExpirationCheckTimer extends Q.Event
       {
           static final long MINIMUM_INTERVAL = (1000 * 60);
           private long millisecondInterval;

           ExpirationCheckTimer(long millisecondInterval)
           {
               // E.g. 0 becomes 60,000 ms, and two days becomes 86,400,000 ms.
               if (millisecondInterval < MINIMUM_INTERVAL)
               {
                   this.millisecondInterval = MINIMUM_INTERVAL;
               }
               else if (millisecondInterval > DAY_IN_MILLIS)
               {
                   this.millisecondInterval = DAY_IN_MILLIS;
               }
               else
               {
                   this.millisecondInterval = millisecondInterval;
               }
           }

           @Override
           public void dispatch()
           {
               log.trace("Checking license expiration");
               checkExpired();
               checkNearlyExpired();

               // Posts itself again after the checks, even when checkExpired has just stopped the
               // server.
               getServer().post(millisecondInterval, this);
           }

           void checkExpired()
           {
               if (isExpired())
               {
                   log.info("License has expired, polling for valid license.");

                   // Rescans licenseDir and passes true so added SIP lines are released. If a new
                   // license is adopted, the next tick checks that one.
                   LicenseReloadResult lrr = refreshLicense(getLicenseDir().getAbsolutePath(), true);
                  if (lrr.errorOccurred)
                   {
                   // On error li still holds the expired license, so its number is the one
                   // reported.
                   String sMessage = Text.format("T.WARNING: Syvario license #%1 expired, no valid license found, server has been stopped", Integer.valueOf(getSyvarioLicense().iLicenseNo));
                   getServer().getMailMan().sendAlert(sMessage);
                   getServer().stop(sMessage);
               }
                   else if (lrr.requiresRestart)
               {
                       String sMessage = Text.get("T.WARNING: Current Syvario license has expired. A valid license was found, but requires a restart to apply; server restarting with valid license.");
                       getServer().getMailMan().sendAlert(sMessage);
                       getServer().shutDown(sMessage, 1, 13);
               }
                   else
               {
                       // Here refreshLicense has either swapped in the new license or kept one
                       // with the same number.
                       String sMessage = Text.format("T.NOTICE: License has expired, server has successfully loaded valid license #[%1]. No restart is required.", Integer.valueOf(getSyvarioLicense().iLicenseNo));
                       log.info(sMessage);
                       getServer().getMailMan().sendAlert(sMessage);
                   }
               }
            }

           void checkNearlyExpired()
           {
               // -1 means the license never expires
               if (getSyvarioLicense().getDaysToExpiration() != -1 &&
                   getSyvarioLicense().getDaysToExpiration() <= EXPIRE_WARNING_DAYS)
         {
                   String sMessage = Text.format("T.WARNING: Syvario license expires in %1 day(s)", Integer.valueOf(getSyvarioLicense().getDaysToExpiration()));
                   getServer().getMailMan().sendAlert(sMessage);
               }
           }

           public long getMillisecondInterval()
           {
               return millisecondInterval;
           }
       }

       public static class LicenseReloadResult
       {
           /**
            * Set only by refreshLicense; callers read them through the getters.
            */
           boolean requiresRestart = false;
           boolean errorOccurred = false;
           /**
            * refreshLicense adds at most two messages.
            */
           List<String> messages = new ArrayList<String>(2);

           public LicenseReloadResult()
           {
               super();
           }

           public boolean isRequiresRestart()
           {
               return requiresRestart;
           }

           public boolean isErrorOccurred()
           {
               return errorOccurred;
           }

           public List<String> getMessages()
           {
               return messages;
           }

           @Override
           public String toString()
           {
               StringBuilder builder = new StringBuilder();
               builder.append("LicenseReloadResult [requiresRestart=");
               builder.append(requiresRestart);
               builder.append(", errorOccurred=");
               builder.append(errorOccurred);
               builder.append(", messages=");
               builder.append(messages);
               builder.append("]");
               return builder.toString();
           }

       }
    }
