/*
 * Subclasses implement process and call read with a file path. read opens the file, splits each
 * non-blank line into ssFields and then calls process, which pulls fields with getField or
 * getRequiredField while that line is current. iLine and cRead are reset at the start of every
 * read, so one reader can be reused for several files. An exception from process stops reading at
 * once, and I/O errors are turned into DLException.
 */
package server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a CSV file line by line and calls process() for each non-blank line, with its fields
 * split at commas. A field in double quotes may hold commas, and "" in it stands for one quote.
 */
public abstract class CSVLineReader {

    // Line of the file being processed, counted from 1 over every line, blank ones included.
    protected int iLine;
    /**
     * Raised only after process returns normally, so a line that throws is not counted.
     */
    private int cRead;
    private StringSet ssFields;

    protected abstract void process() throws DLException;

    public void read(String sFileName) throws DLException {
        iLine = 0;
        cRead = 0;
        try {
            // The finally closes the file on every exit, including an exception thrown from
            // process.
            BufferedReader br = new BufferedReader(new FileReader(sFileName));
            try {
                String sLine;
                while ((sLine = br.readLine()) != null) {
                    iLine++;
                    if (sLine.trim().equals(""))
                        continue;
                    ssFields = split(sLine);
                    process();
                    cRead++;
                }
            } finally {
                br.close();
            }
        } catch (DLException e) {
            // Caught first so that errors from process pass through unwrapped instead of being
            // treated as I/O failures.
            throw e;
        } catch (IOException e) {
            throw new DLException(e.getMessage(), 35);
        }
    }

    /**
     * Number of lines processed.
     */
    public int getCountRead() {
        return cRead;
    }

    /**
     * Field i (from 0) of the current line, or "" when the line has fewer fields.
     */
    public String getField(int i) {
        return i < ssFields.size() ? ssFields.elementAt(i) : "";
    }

    public String getRequiredField(int i) throws DLException {
        String s = getField(i);
        // Fields are numbered from 1 in the message, so index 0 is reported as field 1. An empty
        // field counts as missing.
        if (s.equals(""))
            throw new DLException(iLine, Text.format("T.Field %1 is required", new Integer(i + 1)));
        return s;
    }

    private static StringSet split(String sLine) {
        StringSet ss = new StringSet();
        StringBuffer sb = new StringBuffer();
        boolean bQuoted = false;
        for (int i = 0; i < sLine.length(); i++) {
            char c = sLine.charAt(i);
            if (bQuoted) {
                // Example: the line a,"b,""c""",d gives three fields: a, then b,"c", then d. A
                // doubled quote inside quotes becomes one quote, and the closing quote is dropped.
                if (c != '"')
                    sb.append(c);
                else if (i + 1 < sLine.length() && sLine.charAt(i + 1) == '"')
                    sb.append(sLine.charAt(++i));
                else
                    bQuoted = false;
            } else if (c == '"')
                bQuoted = true;
            else if (c == ',') {
                ss.addMulti(sb.toString());
                sb.setLength(0);
            } else
                sb.append(c);
        }
        // The last field is always added, so a line with n commas gives n+1 fields, and a trailing
        // comma gives an empty last field.
        ss.addMulti(sb.toString());
        return ss;
    }
}
