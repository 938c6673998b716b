/*
 * For each parsed line, opens a record in an output value set and lets the subclass's
 * processLine() copy chosen fields into it under keys, tagged with the line number. The result is
 * one XVSet holding a record per line. The update helpers write nothing for an empty field, which
 * leaves the value unset. They treat the "*blank*" marker as a request to write a blank or empty
 * value instead.
 */
package server;

/**
 * Helper for reading & parsing lines in a CSV file.
 */
public abstract class CSVReader extends CSVLineReader {

    private VSDataOutputStream dos = new VSDataOutputStream(new XVSet());

    public static final String sDefaultForceBlank = "*blank*";

    // Maximum length of CSV line.
    private static final int cMaxLineLength = 1000;

    protected void process() throws DLException {
        // Bracketing processLine() keeps every write for one line inside a single record.
        dos.writeSet();
        processLine();
        dos.endWriteSet();
    }

    abstract void processLine() throws DLException;

    public XVSet getXVSet() {
        return dos.getXVSet();
    }

    public void getField(String sKey, int iField) {
        dos.write(sKey, getField(iField), iLine);
    }

    public void getField(String sKey, String sValue) {
        dos.write(sKey, sValue, iLine);
    }

    /**
     * Empty fields are dropped, so "a", "" and "c" give a two-element set.
     */
    public void getFields(String sKey, int iFieldA, int iFieldB, int iFieldC) {
        StringSet ss = new StringSet();
        ss.addNonEmpty(getField(iFieldA));
        ss.addNonEmpty(getField(iFieldB));
        ss.addNonEmpty(getField(iFieldC));
        dos.write(sKey, ss, iLine);
    }

    public void getDelimitedField(String sKey, int iField, String sDelimiter) {
        dos.write(sKey, StringSet.fromDelimited(getField(iField), sDelimiter), iLine);
    }

    public void getUpdateField(String sKey, int iField) {
        getUpdateField(sKey, iField, "");
    }

    public void getUpdateField(String sKey, int iField, String sBlankValue) {
        String sValue = getField(iField);
        // An empty field writes nothing; the marker writes sBlankValue (default "") instead of its
        // literal text.
        if (!sValue.equals(""))
            if (sValue.equals(sDefaultForceBlank))
                getField(sKey, sBlankValue);
            else
                getField(sKey, iField);
    }

    public void getUpdateFields(String sKey, int iFieldA, int iFieldB, int iFieldC) {
        StringSet ss = new StringSet();
        // Each marker adds 1, so three markers still write an empty set, while three empty fields
        // write nothing.
        int cForcedBlank =
                addNonEmpty(ss, iFieldA) +
                addNonEmpty(ss, iFieldB) +
                addNonEmpty(ss, iFieldC);
        if (!ss.isEmpty() || cForcedBlank > 0)
            dos.write(sKey, ss, iLine);
    }

    private int addNonEmpty(StringSet ss, int iField) {
        String s = getField(iField);
        if (s.equals(sDefaultForceBlank))
            return 1;
        if (!s.equals(""))
            ss.add(s);
        return 0;
    }

    public void getDelimitedUpdateField(String sKey, int iField, String sDelimiter) {
        String sValue = getField(iField);
        if (!sValue.equals(""))
            if (sValue.equals(sDefaultForceBlank))
                dos.write(sKey, new StringSet(), iLine);
            else
                getDelimitedField(sKey, iField, sDelimiter);
    }

}
