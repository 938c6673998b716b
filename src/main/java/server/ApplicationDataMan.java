package server;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Manages application data.  

public class ApplicationDataMan 
{
    /**
     * Class-wide logger, used when a directory cannot be created.
     */
    private static final Logger log = LoggerFactory.getLogger(ApplicationDataMan.class);
    private static final int cMaxVersions = 3; // max # of past versions of dir to keep
    
    private Server s;
    private ServerStream ss; // just an alias for s.getServerStream()
    private String sAppsDirName; // name of the applications directory
    
    private Q q;
    /**
     * Cache filled on first read and replaced on every write. Nothing in this class removes
     * entries, so a file is read from disk at most once unless a write replaces it.
     */
    private Hashtable ht; // file full name -> KV
    
    public ApplicationDataMan(Server s)
    {
        this.s = s;	
        this.ss = s.getServerStream();
        // Reads and writes are posted to this queue rather than run on the caller's thread.
        // Replies go back through the server's queue.
        this.q = new Q("ApplicationDataQueue");
        this.ht = new Hashtable();

        this.sAppsDirName = s.getSystemInfo().getApplicationsDir();
    }
    
    // Start.
    public void start()
    {
        q.start();
    }

    /*
     * APIs for mainq.
     */
    
    // Read data.
    public void read(int iSession, String sAppName, String sFileName, String sPath)
    {
        // Asynchronous: the data reaches the session later as a SetVSet signal followed by an ack,
        // or as an error ack.
        q.post(new ReadRequest(iSession, sAppName, sFileName, sPath));
    }
    
    // write data.
    public void write(int iSession, String sAppName, String sFileName, String sPath,
                      VSet vs)
    { 
        // Asynchronous: the ack or error reaches the session later, and the cluster is told of the
        // write afterwards.
        q.post(new WriteRequest(iSession, sAppName, sFileName, sPath, vs));
    }
    
    // Write application certificate file.
    public int writeCertificateFile(String sAppName, String sFileName, Certificate c)
    {
        // Any failure here, including an app name rejected with code 26, is reported as 35.
        try {	
            createDirs(sAppName);
        } catch (DLException e) { return 35; }
        
        return s.getAuthenticationMan().writeAppCertificateFile(sAppName, sFileName, c); 
    }

    /*
     * Internal APIs.
     */
    
    // Handle read request.
    private void handleReadRequest(int iSession, String sAppName, String sFileName, String sPath)
    {
        try {
            VSet vsPath = read(sAppName, sFileName, sPath);   
            // Session 0 has no one to reply to, so the data is read but not sent.
            if (iSession != 0)
                sendSignal(iSession, new ControlStream.SetVSet(iSession, vsPath));
        } catch (DLException e) { sendError(iSession, e); }
    }
    
    // Read data from a file.
    private VSet read(String sAppName, String sFileName, String sPath)
        throws DLException
    {
        // Names are checked before any path is built from them, so neither can reach outside the
        // apps directory.
        checkNames(sAppName, sFileName);
        String sFullName = getFullName(sAppName, sFileName);
        
        KV kv = (KV)ht.get(sFullName);
        if (kv == null) { // not cached so read kv from disk
            // read data file
            KVReader r = new KVReader(s, sFullName);
            kv = r.read();
            // A file whose top-level key is not "Data" or whose value is not a set is rejected
            // with code 26. It is not cached, so the next read tries the disk again.
            if (!kv.getKey().equals("Data") || !kv.isVSet())
                throw new DLException(Text.get("T.Invalid application data file"),
                                      26);
            ht.put(sFullName, kv);
        } 
        // An empty path gives the top-level set. writeOnPath relies on this to fetch the whole
        // file.
        return ((VSet)kv.getValue()).getSetOnPath(sPath);
    }
    
    // Handle write request.
    private void handleWriteRequest(int iSession, String sAppName, String sFileName, String sPath, VSet vs)
    {    
        // An empty path replaces the whole file. Any other path does a read/modify/write of the
        // top-level set.
        if (sPath.equals("")) // top-level set
            writeTopLevel(iSession, sAppName, sFileName, vs);
        else
            writeOnPath(iSession, sAppName, sFileName, sPath, vs);
        
        // Notify the cluster of the written data
        class Sync extends Q.Event { 
            private String sAppName, sFileName, sPath;
            private VSet vs;
            
            public Sync(String sAppName, String sFileName, String sPath, VSet vs) {
                this.sAppName = sAppName; this.sFileName = sFileName; this.sPath = sPath; 
                this.vs = vs;
            }
            
            public void log() {}
            public void dispatch() {
                s.getClusterMan().notifyApplicationData(sAppName, sFileName, 
                                                        sPath, vs);
            }
        }
        // Runs on the server queue after the write attempt, so it follows the ack or error posted
        // by that write.
        s.post(new Sync(sAppName, sFileName, sPath, vs));
    } 
    
    // Write data set at top level.
    private void writeTopLevel(int iSession, String sAppName, String sFileName, VSet vs)
    {   
        try {
            createDirs(sAppName);
            writeTopLevel(sAppName, sFileName, vs);
            if (iSession != 0)	
                sendAck(iSession, 0, ""); // success
        } catch (DLException e) { sendError(iSession, e); }
    } 
    
    // Write data set at top level.
    private void writeTopLevel(String sAppName, String sFileName, VSet vs)
        throws DLException
    {
        // write kv to disk
        checkNames(sAppName, sFileName);
        String sFullName = getFullName(sAppName, sFileName);
        // The key must be "Data" or a later read from disk rejects the file.
        KV kv = new KV("Data", vs, 0);	
        KVWriter w = new KVWriter(s, sFullName, kv, null);
        // If the disk write throws, the cache below is not updated and keeps the previous value.
        w.write();	
        // write kv to cache
        ht.put(sFullName, kv);
    }
    
    // Write data on a non-top-level path.  This does read/modify/write.
    private void writeOnPath(int iSession, String sAppName, String sFileName, String sPath, VSet vs)
    {   
        try {
            // Reads through the cache, falling back to disk, so the change is applied to the
            // current contents.
            VSet vsTop = read(sAppName, sFileName, "");
            vsTop.putSetOnPath(sPath, vs);
            // Uses the session overload, which also creates the directories and sends the ack or
            // error.
            writeTopLevel(iSession, sAppName, sFileName, vsTop);
        } catch (DLException e) { sendError(iSession, e); }
    }
    
    // Create apps dir, subdir if nec.
    private void createDirs(String sAppName)
        throws DLException
    {
        // The app name is checked before any directory is made from it.
        if (!isRelativeInside(sAppName))
            throw new DLException(Text.get("T.Invalid application data file"), 26);
        
        // create apps dir if nec.
        createDir(sAppsDirName);
        
        // create app subdir if nec.
        createDir(getAppDirName(sAppName));
    }
    
    // Create dir (of any name). 
    private void createDir(String sDirName)
        throws DLException
    {
        // create dir if nec.
        File fDir = new File(sDirName);
        // An existing entry counts as done. The error carries code 35.
        if (!fDir.exists() && !fDir.mkdir())  {
            log.warn("Could not create directory " + sDirName);
            throw new DLException(Text.format("T.Could not create directory %1", sDirName),
                                  35);
        }
    }
    
    // Check that application and file names stay inside their parent directories.
    private void checkNames(String sAppName, String sFileName)
        throws DLException
    {
        if (!isRelativeInside(sAppName) || !isRelativeInside(sFileName))
            throw new DLException(Text.get("T.Invalid application data file"), 26);
    }
    
    // Return true if the name is a relative path that does not leave its parent directory.
    private static boolean isRelativeInside(String sName)
    {
        // Null and empty names are rejected outright.
        if (sName == null || sName.isEmpty()) return false;
        try {
            // Normalizing collapses "." and ".." first: "a/../../x" becomes "../x", caught by the
            // first-name check, and "a/.." becomes the empty path, caught by the empty-string
            // check.
            Path p = Paths.get(sName).normalize();
            // Both the root and the absolute test are used: on Windows a drive-relative name such
            // as "C:x" has a root but is not absolute.
            return p.getRoot() == null && !p.isAbsolute() && p.getNameCount() > 0
                && !p.toString().isEmpty() && !p.getName(0).toString().equals("..");
        } catch (InvalidPathException e) { return false; }
    }
    
    // Get full name for application data file.
    private String getFullName(String sAppName, String sFileName)
    {
        // Paths are joined with "/"; java.io.File also accepts this on Windows.
        return getAppDirName(sAppName) + "/" + sFileName;
    }
    
    // Get subdir for application.
    private String getAppDirName(String sAppName)
    {	
        return sAppsDirName + "/" + sAppName;
    }
    
    private void sendError(int iSession, DLException e)
    {
        sendError(iSession, e.getResultCode(), e.getMessage());
    }
    
    private void sendError(int iSession, int iResultCode, String sMessage)
    {
        // ignore synchronous writes from other servers 
        if (iSession != 0) sendAck(iSession, iResultCode, sMessage); 
    }
    
    // Post the signal back to the client, followed by a success ack.
    private void sendSignal(final int iSession, final Signal si)
    {
        // Posted to the server's queue so the stream is used from there.
        class Post extends Q.Event
        {
            public void log() {}
            
            public void dispatch()
            {
                ss.sendSignal(si);
                // The success ack follows the signal, so the client has the data before it sees
                // success.
                ss.sendAck(iSession, 0);
            }
        }
        
        s.post(new Post());
    }
    
    private void sendAck(final int iSession, final int iResultCode, final String sMessage)
    {
        class Post extends Q.Event
        {
            public void log() {}
            
            public void dispatch()
            {
                ss.sendAck(iSession, iResultCode, sMessage);
            }
        }
        
        s.post(new Post());
    }
    
    // A request packaged up as an event.
    private class Request extends Q.Event
    {
        protected int iSession;
        protected String sAppName;
        protected String sFileName;
        protected String sPath;
        
        public Request(int iSession, String sAppName,
                       String sFileName, String sPath)
        {
            this.iSession = iSession; this.sAppName = sAppName;
            this.sFileName = sFileName; this.sPath = sPath;
        }
        
        public void log() {}
    }
    
    private class ReadRequest extends Request
    {
        public ReadRequest(int iSession, String sAppName, String sFileName,
                String sPath)
        {
            super(iSession, sAppName, sFileName, sPath);
        }
        
        public void dispatch()
        {
            handleReadRequest(iSession, sAppName, sFileName, sPath);
        }
    }
    
    private class WriteRequest extends Request
    {
        private VSet vs;
        
        public WriteRequest(int iSession, String sAppName, String sFileName,
                String sPath, VSet vs)
        {
            super(iSession, sAppName, sFileName, sPath);
            this.vs = vs;
        }
        
        public void dispatch()
        {
            handleWriteRequest(iSession, sAppName, sFileName, sPath, vs);
        }
    }
}
