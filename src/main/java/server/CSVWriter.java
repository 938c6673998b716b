/*
 * Writes an exported value set to a file on its own thread, one CSV line per record. The
 * subclass's write() calls the put helpers, which quote fields and buffer them in sb until
 * newLine() writes the line. Completion and failure are posted to the server queue as events, so
 * the unloader's reportDone and reportError run there, not on the writer thread. cLines serves as
 * the position in every DLException.
 */
package server;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes input stream to CSV file.
 */
public abstract class CSVWriter {

    private Server s;
    private CSVUnloader ul;
    private String sFileName;
    private FileWriter fw;
    private BufferedWriter bw;
    private StringBuffer sb;
    private int cLines, cFields;
    protected VSDataInputStream is;

    public CSVWriter(Server s, CSVUnloader ul, String sFileName) {
        this.s = s;
        this.ul = ul;
        this.sFileName = sFileName;
    }

    public void write(VSet vs) {
        is = new VSDataInputStream(vs);
        // Returns at once; the new thread reads is until it finishes.
        new WriteThread().start();
    }

    protected abstract void write() throws DLException;

    private class WriteThread extends Thread {

        class WriteDone extends Q.Event {

            public void log() {
                return;
            }

            public void dispatch() {
                ul.reportDone();
            }
        }

        class WriteError extends Q.Event {

            private DLException e;

            public WriteError(DLException e) {
                this.e = e;
            }

            public void log() {
                return;
            }

            public void dispatch() {
                ul.reportError(e);
            }
        }

        public WriteThread() {
            super("CSVWriter");
        }

        public void run() {
            try {
                open(sFileName);
                // newLine() after write() only emits fields still buffered; helpers such as
                // putStringSet emit their own lines.
                for (int i = 0; i < is.size(); i++) {
                    is.readSet(i);
                    write();
                    newLine();
                    is.endReadSet();
                }
                bw.flush();
                s.post(new WriteDone());
            } catch (DLException e) {
                s.post(new WriteError(e));
            } catch (java.io.IOException e) {
                // An I/O failure, such as on flush, is wrapped with the current line count.
                s.post(new WriteError(new DLException(cLines, e.getMessage())));
            } finally {
                // Runs on every path; closing bw also closes fw.
                close();
            }
        }
    }

    private void open(String sFileName) throws DLException {
        try {
            // false overwrites any existing file rather than appending.
            fw = new FileWriter(sFileName, false);
            bw = new BufferedWriter(fw);
            sb = new StringBuffer();
        } catch (java.io.IOException e) {
            close();
            // Rethrows as a DLException carrying the line count, which run() catches and posts.
            error(e.getMessage());
        }
    }

    private void close() {
        try {
            if (bw != null)
                bw.close();
        } catch (java.io.IOException e) {
        }
    }

    protected void putString(String sKey) throws DLException {
        putField(is.read(sKey, ""));
    }

    protected void putStrings(String sKey, int cFields) throws DLException {
        StringSet ss = is.read(sKey, new StringSet());
        // Pads or truncates to exactly cFields columns; cFields 3 and set {a} give "a,,".
        for (int i = 0; i < cFields; i++)
            if (i < ss.size())
                putField(ss.elementAt(i));
            else
                putField("");
    }

    protected void putDelimited(String sKey, String sDelimiter) throws DLException {
        StringSet ss = is.read(sKey, new StringSet());
        putField(ss.toDelimited(sDelimiter));
    }

    protected void putInt(String sKey) throws DLException {
        putField("" + is.read(sKey, 0));
    }

    protected void putLong(String sKey) throws DLException {
        putField("" + is.read(sKey, (long)0));
    }

    protected void putBoolean(String sKey) throws DLException {
        // False becomes an empty field, not the text "false".
        putField(is.read(sKey, false) ? "true" : "");
    }

    /**
     * Writes one line per element of the Y set, each led by X: "g" with {a,b} gives "g,a" and
     * "g,b". Fields already buffered end up at the start of the first line, and an empty set
     * writes no line.
     */
    protected void putStringSet(String sKeyX, String sKeyY) throws DLException {
        String sX = is.read(sKeyX, "");
        StringSet ssY = is.read(sKeyY, new StringSet());
        for (int i = 0; i < ssY.size(); i++) {
            putField(sX);
            putField(ssY.elementAt(i));
            newLine();
        }
    }

    protected void putSet(String sKeyX, String sKeyY, String sKeyZ) throws DLException {
        String sX = is.read(sKeyX, "");
        // Descends into the nested set, so c counts nested records; the last endReadSet leaves it.
        is.readSetX(sKeyY);
        int c = is.size();
        for (int i = 0; i < c; i++) {
            is.readSet(i);
            putField(sX);
            putString(sKeyZ);
            newLine();
            is.endReadSet();
        }
        is.endReadSet();
    }

    protected void putField(String sField) {
        // A field with a comma, quote, CR or LF is wrapped in quotes with inner quotes doubled:
        // a"b becomes "a""b".
        if (sField.indexOf(",") != -1 || sField.indexOf("\"") != -1
                || sField.indexOf("\n") != -1 || sField.indexOf("\r") != -1)
            sField = "\"" + sField.replace("\"", "\"\"") + "\"";
        // Puts a comma before every field except the first on the line.
        if (cFields++ > 0)
            sb.append(",");
        sb.append(sField);
    }

    private void newLine() throws DLException {
        // Nothing buffered means no line, so a record with no fields leaves no blank line.
        if (cFields == 0)
            return;
        try {
            // Counting first makes an error name the line being written.
            cLines++;
            bw.write(sb.toString());
            bw.newLine();
            sb.setLength(0);
            cFields = 0;
        } catch (java.io.IOException e) {
            error(e.getMessage());
        }
    }

    public int getCountWritten() {
        return cLines;
    }

    protected void error(String sError) throws DLException {
        throw new DLException(cLines, sError);
    }
}
