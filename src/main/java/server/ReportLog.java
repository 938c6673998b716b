/*
 * Writes the server's comma-separated report log. init reads the configuration and opens the
 * rotating report file. start enables logging, logs the company and, when the rmNames bit is set,
 * every user, group and membership, then schedules a self-repeating sync event. log and the audit
 * helpers never write directly: they post a LogEvent to the server, and the line, with its date
 * and unique stamp, is built and written only when that event is dispatched. init must run before
 * start or log, since all shared state is static and set there; entries logged before start are
 * dropped.
 */
package server;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import util.LogFile;

//--------------------------------------------------------------------------------------------------
public class ReportLog
{
    /**
     * Report mask values: rmNone turns logging off, any other mask enables event lines, and the
     * rmNames bit also enables the roster dump at start.
     */
    public static final int        rmNone = 0;
    public static final int        rmEvents = 1;
    public static final int        rmNames = 2;

    private static SimpleDateFormat
                                   df;
    private static LogFile         lf;

    private static Server          s;
    private static int             iReportMask;
    /**
     * Last stamp handed out, kept so stamps keep rising even when the clock does not.
     */
    private static long            iLastTimeStamp;

    private static long            cReportSyncInterval;

    /**
     * False until start; log drops every entry while it is false.
     */
    private static boolean         bStarted;

    //----------------------------------------------------------------------------------------------
    public static void init(Server s)
    {
        ServerConfig sc = s.getConfig();
        ReportLog.s = s;

        // The pattern contains a comma, so date and time land in two separate fields of each line.
        df = new SimpleDateFormat("MM/dd/yy,HH:mm:ss");
        // Files are rooted at report with the .txt suffix in the configured log directory and are
        // not echoed to console. getReportLogFileInfo finds them by that same prefix and suffix.
        lf = new ReportLogFile(sc.getLogDir(), "report", ".txt", false, 3000, sc.getMaxReportLogLines(), sc.getMaxReportLogFiles());
        iReportMask = sc.getReportMask();

        cReportSyncInterval = sc.getReportSyncIntervalMillis();
    }

    //----------------------------------------------------------------------------------------------
    public static void start()
    {
        // Set before the startup entries so the company and roster lines are not dropped by log.
        bStarted = true;
        logCompany();
        logUsersAndGroups();
        // Posts only the first sync; the event reposts itself every interval from then on.
        s.post(cReportSyncInterval, new ReportSyncEvent());
    }

    //----------------------------------------------------------------------------------------------
    public static void startNewLogFile()
    {
        lf.startNewLogFile();
    }

    //----------------------------------------------------------------------------------------------
    public static void log(final String sType, final int iSerial, final Entity e, final String sAction)
    {
        // The entity's report name is read now, and a null entity gives an empty field. Date and
        // stamp are read at dispatch, so a line's time is when it is written, not when it was
        // requested.
        if (bStarted && iReportMask != rmNone)
        {
            class LogEvent extends Q.Event
            {
                private String sType;
                private int    iSerial;
                private String sEntity;
                private String sAction;

                public LogEvent(String sType, int iSerial, Entity e, String sAction)
                {
                    this.sType = sType;
                    this.iSerial = iSerial;
                    this.sEntity = e == null ? "" : e.getReportName();
                    this.sAction = sAction;
                }

                public void log()
                {
                }

                public void dispatch()
                {
                    write(makeLogLine());
                }

                private String makeLogLine()
                {
                    // Produces MM/dd/yy,HH:mm:ss,stamp,type,serial,entity,action. The action may
                    // itself hold commas, as the audit and roster lines do, so it spans the
                    // remaining fields.
                    StringBuffer sb = new StringBuffer();

                    sb.append(df.format(new Date()));
                    sb.append(",");
                    sb.append(getUniqueTimeStamp());
                    sb.append(",");
                    sb.append(sType);
                    sb.append(",");
                    sb.append(iSerial);
                    sb.append(",");
                    sb.append(sEntity);
                    sb.append(",");
                    sb.append(sAction);

                    return sb.toString();
                }

                public String toString()
                {
                    return "LogEvent: Type: " + sType + " Serial: " + iSerial + " Entity: " + sEntity + " Action: " + sAction;
                }
            }

            s.post(new LogEvent(sType, iSerial, e, sAction));
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void write(String sLine)
    {
        lf.println(sLine);
    }

    //----------------------------------------------------------------------------------------------
    public static void save()
    {
        lf.save();
    }

    //----------------------------------------------------------------------------------------------
    public static void audit(String sLogin, String sOperation)
    {
        audit(sLogin, sOperation, "", "");
    }

    //----------------------------------------------------------------------------------------------
    public static void audit(String sLogin, String sOperation, String sName)
    {
        audit(sLogin, sOperation, sName, "");
    }

    //----------------------------------------------------------------------------------------------
    public static void audit(String sLogin, String sOperation, String sName1, String sName2)
    {
        Party p = s.getUserMan().getUserWithLogin(sLogin);
        // The action packs login, operation and the two names resolved by getReportName, with
        // empty fields for names not given. If the login lookup returns null, LogEvent writes an
        // empty entity field.
        log("Audit", 0, p, sLogin + "," + sOperation + "," + getReportName(sName1) + "," + getReportName(sName2));
    }

    //----------------------------------------------------------------------------------------------
    public static FileInfoSet getReportLogFileInfo(final long iLastMod)
    {
        class Filter implements FileFilter
        {
            public boolean accept(File f)
            {
                return f.getName().startsWith("report")       // name begins with "report" 
                       && f.getName().endsWith(".txt")        // ends in ".txt"
                       && f.lastModified() > iLastMod;        // modified after iLastMod
            }
        }

        // Only files modified strictly after iLastMod are listed, so passing the time of an
        // earlier call returns just files written since.
        File fDir = new File(s.getConfig().getLogDir());
        File[] fList = fDir.listFiles(new Filter());
        // listFiles returns null when the directory is missing or unreadable; an empty array turns
        // that into an empty set.
        if (fList == null)
            fList = new File[0];

        FileInfoSet fis = new FileInfoSet();
        for (int i = 0; i < fList.length; i++)
            fis.add(new FileInfo(fList[i].getPath()));

        return fis;
    }

    //----------------------------------------------------------------------------------------------
    private static String getReportName(String sName)
    {
        // Empty stays empty, the system name maps to localized text, and a name that resolves to
        // no entity becomes [Deleted].
        if (sName.equals(""))
            return "";
        else if (sName.equals("x-system"))
            return Text.get("T.System");
        else
        {
            Entity e = Entity.getEntity(s, sName);
            if (e == null)
                return "[Deleted]";
            else
                return e.getReportName();
        }
    }

    //----------------------------------------------------------------------------------------------
    private static long getUniqueTimeStamp()
    {
        // Returns the clock unless it would not exceed the last stamp. For example, last 1000 and
        // clock 1000 gives 1001, and another call at clock 1000 gives 1002, so stamps strictly
        // increase within a run.
        iLastTimeStamp = Math.max(System.currentTimeMillis(), iLastTimeStamp + 1);
        return iLastTimeStamp;
    }

    //----------------------------------------------------------------------------------------------
    private static void logCompany()
    {
        log("Company", 0, null, s.getSystemInfo().sCompany);
    }

    //----------------------------------------------------------------------------------------------
    private static void logUsersAndGroups()
    {
        // Only the rmNames bit triggers the roster dump; rmEvents alone leaves it out.
        if ((iReportMask & rmNames) != 0)
        {
            NameInfoSet nis = Entity.getNameInfoSet(s, "");
            logUsers(nis.getUserNames());
            logGroups(nis.getGroupNames());
        }
    }

    //----------------------------------------------------------------------------------------------
    private static void logUsers(StringSet ssUsers)
    {
        for (int i = 0; i < ssUsers.size(); i++)
            logUser(ssUsers.elementAt(i));
    }

    //----------------------------------------------------------------------------------------------
    private static void logUser(String sUser)
    {
        User u = s.getUserMan().getUser(sUser);
        Debug.assertx(u != null);
        // Writes report name, name, MAC address and department names as consecutive fields of the
        // action.
        log("User", 0, null, u.getReportName() + "," + u.getName() + "," + u.getMACAddr() + "," + u.getDepartments().getNames());
    }

    //----------------------------------------------------------------------------------------------
    private static void logGroups(StringSet ssGroups)
    {
        for (int i = 0; i < ssGroups.size(); i++)
            logGroup(ssGroups.elementAt(i));
    }

    //----------------------------------------------------------------------------------------------
    private static void logGroup(String sGroup)
    {
        Group g = s.getGroupMan().getGroup(sGroup);
        Debug.assertx(g != null);
        // One Group line followed by one Member line per immediate member, so nested members
        // appear only under their own group.
        log("Group", 0, null, g.getReportName() + ", " + g.getName());

        EntitySet esMembers = g.getImmediateMembers();
        for (int i = 0; i < esMembers.size(); i++)
            log("Member", 0, null, g.getReportName() + ", " + esMembers.elementAt(i).getReportName());
    }

    //----------------------------------------------------------------------------------------------
    private static class ReportLogFile extends LogFile
    {
        private boolean bNewLog;
        private boolean bFirstLog;

        public ReportLogFile(String sLogDir, String sRoot, String sExt, boolean bConsole, 
                             long cSaveMillis, int cMaxLogLines, int cMaxLogFiles)
        {
            super(sLogDir, sRoot, sExt, bConsole, cSaveMillis, cMaxLogLines, cMaxLogFiles);
        }

        public void newLog(boolean bFirstLog)
        {
            // When a file other than the first is opened, a Server version line is logged. It goes
            // through log, so it is queued like any other entry and needs logging to be started.
            if (!bFirstLog)
                log("Server", 0, null, "Version," + s.getVersionString());

            bNewLog = true;
            this.bFirstLog = bFirstLog;
        }

        protected void deleteOldest() throws IOException
        {
            ExecutorService executor = s.getExecutor();
            // Deletion of the oldest file is handed to asyncDeleteOldest with the server's
            // executor instead of being done inline.
            asyncDeleteOldest(executor);
        }
    }

    //----------------------------------------------------------------------------------------------
    private static class ReportSyncEvent extends Q.Event
    {
        public void log()
        {
        }

        public void dispatch()
        {
            // Notifies the cluster manager, then reposts this same instance, so syncs repeat every
            // cReportSyncInterval milliseconds while the server dispatches events.
            s.getClusterMan().notifyReportLogs();
            s.post(cReportSyncInterval, this);
        }
    }
}
