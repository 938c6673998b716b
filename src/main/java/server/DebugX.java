/*
 * Console failure helpers that need no server. fail writes to standard error, prints the stack
 * traces of the current thread and the ServerQ thread, and then blocks forever instead of exiting.
 * This means DebugX never rolls back the database or writes a report log.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class DebugX {
    public static void fail() {
        fail("");
    }

    public static void fail(Object o) {
        print("Fail: " + o);
        printAllStackTraces();
        waitForever();
    }

    public static void fail(Object o, Exception e) {
        print("Fail: " +o);
        e.printStackTrace();
        printAllStackTraces();
        waitForever();
    }

    /**
     * Interrupts are ignored, so a failing thread never resumes.
     */
    private static void waitForever() {
        while (true) {
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {}
        }
    }

    public static void assertx(boolean b) {
        assertx(b, "");
    }

    public static void assertx(boolean b, Object o) {
        if (! b)
            fail(o);
    }

    public static void print(String s) {
        System.err.print(s);
    }

    public static void println(String s) {
        System.err.println(s);
    }

    /**
     * Uses Debug.getAllStackTraces, so only the current thread and ServerQ appear.
     */
    public static void printAllStackTraces() {
        print(Debug.getAllStackTraces());
    }

    public static void printStackTrace() {
        (new Error()).printStackTrace();
    }

    public static String getStackTrace() {
        return getStackTrace(new Exception());
    }

    public static String getStackTrace(Exception e) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        e.printStackTrace(new PrintWriter(bos, true));
        return bos.toString();
    }
}
