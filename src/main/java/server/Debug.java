/*
 * Handles fatal failures for the server, plus small stack-trace and timing helpers. Every fail
 * overload funnels into the four-argument fail. That method writes a ReportLog entry and an error
 * log line, rolls back the database, and then either blocks the thread forever or exits the
 * server, depending on the configured debug level. init must run before any fail or failDB,
 * because both use the stored server.
 */
package server;

import com.syvario.logging.LoggingUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debug {
	
	private static final Logger log = LoggerFactory.getLogger(Debug.class);
	
    /**
     * A debug level of dlWait makes failures block in waitForever; any other level makes them exit
     * the server.
     */
    public static final int dlWait = 0;
    public static final int dlExit = 2;

    /**
     * Only flStop changes the exit code; flGeneral and flFatal both lead to a restart.
     */
    public static final int flGeneral = 0;
    public static final int flFatal = 1;
    public static final int flStop = 3;

    private static Server s;
    private static int iDebugLevel;
    private static long iInitTime;

    /**
     * Set when waitForever starts and never cleared, so isInWaitLoop stays true from then on.
     */
    private static boolean bWaitLoop;

    public static void init(Server s) {
        Debug.s = s;
        iDebugLevel = s.getConfig().getDebugLevel();
    }

    public static int getDebugLevel() {
        return iDebugLevel;
    }

    public static void fail() {
        fail(flGeneral, null, "");
    }

    public static void fail(Object o) {
        fail(flGeneral, null, o);
    }

    public static void fail(Object o, Throwable t) {
    	fail(flGeneral, null, o, t);
    }

    public static void fail(Party p, Object o) {
        fail(flGeneral, p, o, null);
    }

    public static void fail(Party p, Object o, Throwable t) {
        fail(flGeneral, p, o, t);
    }

     public static void fail(int iFailLevel,
                            Object o) {
        fail(iFailLevel, null, o, null);
    }
    
    public static void fail(int iFailLevel,
                            Party p,
                            Object o) {
        fail(iFailLevel, p, o, null);
    }
    
    public static void fail(int iFailLevel, Party p, Object o, Throwable t) {
        // A Throwable passed as the message is also used as the cause, so its stack trace is
        // logged.
        if (t == null && o != null && o instanceof Throwable)
            t = (Throwable) o;
    	reportLog(p, o, t);
        log.error(LoggingUtils.makeLogLineFirstElementFormat(p, o != null && o instanceof Party ? o.toString() : o), t);
    	// The rollback runs before the wait or exit, so no open database work survives the
    	// failure.
    	s.getDB().rollback();
        switch (iDebugLevel) {
            case dlWait: {
                waitForever();
                break;
            }
            default: {
                // For example, fail(flStop, p, o) exits with Server.ecStop, while fail(o) uses
                // flGeneral and exits with Server.ecRestart; both report Server.rcFail.
                s.exit((iFailLevel == flStop ? Server.ecStop : Server.ecRestart), Server.rcFail);
            }
        }
    }

    /**
     * Unlike fail, this does no rollback, and outside dlWait it always restarts with rcDBFailure.
     */
    public static void failDB(Exception e) {
        reportLog(null, "MySQL Failure", e);
        log.error("MySQL Failure!", e);
        switch (iDebugLevel) {
            case dlWait: {
                waitForever();
                break;
            }
            default: {
                s.exit(Server.ecRestart, Server.rcDBFailure);
            }
        }
    }

    /**
     * Joins the message and throwable text, with null turning into an empty string. For example,
     * failDB logs "MySQL Failure" followed by the exception's text.
     */
    private static void reportLog(Party p, Object o, Throwable t) {
        ReportLog.log("Fail",
                      0, p,
                      toString(o) + toString(t));
    }

    private static String toString(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * InterruptedException is swallowed, so this never returns and the calling thread stays parked
     * in 10-second sleeps.
     */
    private static void waitForever() {
        bWaitLoop = true;
        while (true) {
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {}
        }
    }

    public static boolean isInWaitLoop() {
        return bWaitLoop;
    }

    public static void assertx(boolean b) {
        assertx(b, "");
    }

    public static void assertx(boolean b, Object o) {
        if (! b)
            fail(o);
    }

    public static void print(String s) {
        System.out.print(s);
    }

    public static void println(String s) {
        System.out.println(s);
    }
    
    
    public static void printStackTrace() {
        (new Error()).printStackTrace();
    }

    public static String getStackTrace() {
        return getStackTrace(new Exception());
    }

    public static String getStackTrace(Throwable t) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        t.printStackTrace(new PrintWriter(bos, true));
        return bos.toString();
    }

    /**
     * Always includes the current thread, and adds the thread named ServerQ only when it exists
     * and is a different thread.
     */
    public static String getAllStackTraces() {
        Map m = Thread.getAllStackTraces();
        Set<Thread> s = m.keySet();
        StringBuffer sb = new StringBuffer();
        Thread thCurrent = Thread.currentThread();
        Thread thServerQ = getThread("ServerQ", s);
        appendStackTrace(thCurrent, sb);
        if (thServerQ != thCurrent && thServerQ != null)
            appendStackTrace(thServerQ, sb);
        return sb.toString();
    }

    private static Thread getThread(String sName, Set<Thread> s) {
        for (Thread th : s)
            if (th.getName().equals(sName))
                return th;
        return null;
    }

    private static void appendStackTrace(Thread th, StringBuffer sb) {
        sb.append("\n\n" + (th == Thread.currentThread() ? "Current thread " : "Thread "));
        sb.append(th.getName() + ": [" + th.getState() + "] " +
               "Thread ID: " + th.getId() + " Priority: " + th.getPriority());
        for (StackTraceElement se : th.getStackTrace())
            sb.append("\n  " + se);
    }

    public static void initTime() {
        iInitTime = System.currentTimeMillis();
    }

    /**
     * Prints the milliseconds elapsed since initTime; call initTime first, or the base is zero.
     */
    public static void printTime(String sMessage) {
        printTime(iInitTime, sMessage);
    }

    public static void printTime(long iInit, String sMessage) {
        println(sMessage + ": " + (System.currentTimeMillis() - iInit));
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }
}
