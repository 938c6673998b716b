package server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will read a KVSet from a file and will return it either
 * synchronously or asynchronously.
 */
public class KVReader extends Thread {

  private static final Logger log = LoggerFactory.getLogger(KVReader.class);

  private Server server;
  private String sFileName;
  private DoneEvent ev;
  private BufferedReader br;
  private int iLine;

  public KVReader(Server server, String sFileName) {
    super("KVReader");
    this.server = server;
    this.sFileName = sFileName;
  }

  /**
   * Read file synchronously.
   *
   * @return KV
   */
  public KV read() throws DLException {
    return readFile();
  }

  /**
   * Read file asynchronously.
   *
   * @param ev
   *          the event DoneEvent to be posted in server queue
   */
  public void read(DoneEvent ev) {
    // A Thread can be started only once, so each KVReader serves a single asynchronous read.
    this.ev = ev;
    start();
  }

  /**
   * Read file.
   */
  @Override
  public void run() {
    try {
      // The event is posted whether reading succeeded or failed; callers check getException()
      // before using getKV().
      ev.setKV(readFile());
    } catch (DLException e) {
      ev.setException(e);
    }
    server.post(ev);
  }

  /**
   * Event to be posted when file reading is done.
   */
  public static abstract class DoneEvent extends Q.Event
  {
    protected DLException e;
    protected KV kv;
    public void setException(DLException e) { this.e = e; }
    public Exception getException() { return e; }
    public void setKV(KV kv) { this.kv = kv; }
    public KV getKV() { return kv; }
    @Override
    public void log() {}
  }

  /**
   * Read file.
   */
  private KV readFile() throws DLException {
    try {
      log("Reading file " + sFileName + "...");
      FileReader fr = new FileReader(sFileName);
      br = new BufferedReader(fr);
      iLine = 0;
      KV kv = readKV();
      fr.close();
      log("Read " + iLine + " lines.");
      return kv;
    } catch (IOException e) {
      // All I/O and format errors become a DLException with code 35; format errors carry the line
      // number in the message.
      throw new DLException(e.getMessage(), 35);
    }
  }

  /**
   * Read KV from file.
   */
  private KV readKV() throws IOException {
    String sLine = readLine();
    if (sLine == null)
      error(Text.get("T.Unexpected end of file"));
    int iEquals = sLine.indexOf("=");
    if (iEquals == -1)
      error(Text.get("T.Expecting ="));
    // Only the first '=' splits the line, so a value may contain '='; an empty key is allowed.
    String sKey = sLine.substring(0, iEquals).trim();
    String sValue = sLine.substring(iEquals + 1).trim();
    // "<SET>" and "<KVSET>" both open a keyed set, "<XVSET>" an indexed one; the bracketed body
    // follows on later lines.
    if (sValue.equals("<SET>") || sValue.equals("<KVSET>"))
      return new KV(sKey, readSet(new KVSet()), iLine);
    else if (sValue.equals("<XVSET>"))
      return new KV(sKey, readSet(new XVSet()), iLine);
    else
      return new KV(sKey, sValue, iLine);
  }

  /**
   * Read set from file.
   *
   * @param vs
   *          the VSet to read value into
   *
   * @return the input vs with added values
   */
  public VSet readSet(VSet vs) throws IOException {
    String sLine = readLine();
    if (sLine == null || !sLine.equals("["))
      error(Text.get("T.Expecting ["));
    while (true) {
      // Peek at the next line: unless it is "]", the reader and line counter are rewound so
      // readKV() reads it again. The peeked text, skipped blank and comment lines included, must
      // fit within 1000 characters or reset() fails.
      br.mark(1000);
      int iSaveLine = iLine;
      sLine = readLine();
      if (sLine == null)
        error(Text.get("T.Unexpected end of file.  Expecting ]"));
      if (sLine.equals("]"))
        break;
      iLine = iSaveLine;
      br.reset();
      vs.add(readKV());
    }
    return vs;
  }

  /**
   * Read a line from file.  Skip blank lines and comments.
   *
   * @return the line.
   */
  private String readLine() throws IOException {
    while (true) {
      // Counts every physical line, skipped ones included, so error messages match line numbers in
      // the file.
      iLine++;
      String sLine = br.readLine();
      if (sLine == null)
        return null;
      sLine = sLine.trim();
      // Lines are trimmed first, so indentation is free and a comment is any line whose first
      // non-blank character is '#'.
      if (sLine.equals("") || sLine.startsWith("#"))
        continue;
      return sLine;
    }
  }

  /**
   * Error while reading file.
   *
   * @param sError
   *          the error message.
   */
  private void error(String sError) throws IOException {
    throw new IOException(Text.format("T.Error at line %1: %2", new Integer(iLine), sError));
  }

  /**
   * Log a message.
   *
   * @param message
   *          the message to log.
   */
  private void log(String message) {
    log.info(message);
  }

}
