/*
 * Converts legacy ".en" voice enrollment files found in one folder. Settings come from a
 * properties file through readConfig, or from the server's locale and system info through
 * setProperties. Then generateEnrolledList collects the files, and process runs one
 * RestoreEnrollmentConverterThread per file on a fixed-size pool and waits for all of them to
 * finish. Worker threads report their results through the synchronized static updateTableMap into
 * the shared static enrollments list, which updateDB writes to the server database in one
 * transaction and printSummary logs. When no .en files remain, needUpgrade instead rewrites
 * existing .grxml files whose lexicon URIs don't match the current SSL setting.
 */
package server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreEnrollmentConverter {
    private final static Logger log =
            LoggerFactory.getLogger(RestoreEnrollmentConverter.class);
    /**
     * Holds the keys read by generateEnrolledList, needUpgrade and process: enrollmentsDir,
     * numThreads, gpmFile, nuanceBin and speechLanguage.
     */
    Properties p = new Properties();
    ArrayList<File> enrollmentFiles;
    String backupFolder;
    String enrollmentsFolder;
    /**
     * Static, so it is shared by every instance, and the latest readConfig call decides its value.
     */
    static String hostIPAddress;
    /**
     * Shared by all converter threads. Each entry is a one-key map from a user name to that user's
     * phrase-name-to-phrase-ID map, and entries are only added through the synchronized
     * updateTableMap.
     */
    static ArrayList<HashMap> enrollments = new ArrayList<HashMap>();
    private Server s;
    /**
     * Base folder of the language mapping files and the extraction tool, built from the
     * SYVARIO_DRIVE environment variable; setProperties appends the region folder or the tool path
     * to it.
     */
    private String nuanceGPMS = System.getenv("SYVARIO_DRIVE") + "\\\\vocera\\\\Nuance\\\\Gpms\\\\";

    //read config file
    public void readConfig(String configFile) throws FileNotFoundException, IOException {
        // Loads into the same Properties object that setProperties fills, so whichever of the two
        // runs last wins for a shared key.
        p.load(new FileInputStream(configFile));
        //get the IP address
        InetAddress addr = InetAddress.getLocalHost();
        hostIPAddress = addr.getHostAddress();
        //check if hostIP is present, if so overwrite
        String ip = p.getProperty("hostIP");
        // A configured hostIP takes precedence over the address resolved from the local host name.
        if (ip != null) {
            hostIPAddress = ip;
        }
    }

    /**
     * Matching is case-insensitive, so both "bob.EN" and "bob.en" are accepted.
     */
    FilenameFilter enFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(".en")) {
                return true;
            } else {
                return false;
            }
        }
    };
    FilenameFilter grxmlFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(".grxml")) {
                return true;
            } else {
                return false;
            }
        }
    };

    public void generateEnrolledList() {
        // Requires enrollmentsDir to be set and to name a folder that can be listed.
        File f = new File(p.getProperty("enrollmentsDir"));

        enrollmentFiles = new ArrayList<File>(Arrays.asList(f.listFiles(enFilter)));
        // Only stored here; process works from enrollmentFiles alone.
        enrollmentsFolder = f.getAbsolutePath();
        // An empty list is not an error: process then submits no tasks and returns once the pool
        // has shut down.
        if (enrollmentFiles.size() == 0) {
            log.info("There are no 4.x enrollments to upgrade");
        }

    }

    /**
     * Returns true as soon as any .en file exists. Otherwise only the first .grxml file is
     * checked, as a sample for all of them, and if it needs fixing every .grxml in the folder is
     * rewritten.
     */
    public boolean needUpgrade() {
        File f = new File(p.getProperty("enrollmentsDir"));
        File[] enFiles = f.listFiles(enFilter);
        if (enFiles.length == 0) {
            File[] grxmlFiles = f.listFiles(grxmlFilter);
            //grxmls that still refer to file:/// uris or to the wrong
            //http/https scheme for the current ssl setting need an update
            if ((grxmlFiles.length > 0) && (checkIfGrxmlNeedsFix(grxmlFiles[0]))) {
                fixGrxmls(grxmlFiles);
            }
            log.info("No 4.x enrollments to upgrade");
            return false;
        }
        return true;

    }

    private void fixGrxmls(File[] f) {
        for (int i = 0; i < f.length; i++) {
            try {
                String fileContent = readFile(f[i].getAbsolutePath());
                fileContent = fileContent.replaceAll("file:///[A-Za-z]:", "http://localhost");
                String outFile;
                if (System.getenv("SYVARIO_SSL").equalsIgnoreCase("on")) {
                    outFile = fileContent.replace("http://localhost", "https://localhost");
                } else {
                    outFile = fileContent.replace("https://localhost", "http://localhost");
                }
                BufferedWriter out = new BufferedWriter(new FileWriter(f[i].getAbsolutePath()));
                out.write(outFile);
                out.close();
            } catch (IOException ex) {
                log.warn(ex.getLocalizedMessage());
            }

        }
    }

    private boolean checkIfGrxmlNeedsFix(File f) {
        try {
            String fileContent = readFile(f.getAbsolutePath());
            try {
                if (System.getenv("SYVARIO_SSL").equalsIgnoreCase("on")) {
                    //since ssl is on, should not refer to file: and http:// uri's
                    if (fileContent.contains("http://localhost") || fileContent.contains("file:///")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    //ssl is off, check for https in grmxls, should not be there
                    if (fileContent.contains("https://localhost") || fileContent.contains("file:///")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Exception ex) {
                log.warn(ex.getLocalizedMessage());
            }
        } catch (IOException ex) {
            log.warn(ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Joins the lines with the platform separator and adds no trailing separator, so an empty file
     * yields "" and the original line endings are replaced by the platform's.
     */
    private String readFile(String pathname) throws IOException {

        File file = new File(pathname);
        // The file length is only a capacity hint for the builder.
        StringBuilder fileContents = new StringBuilder((int) file.length());
        Scanner scanner = new Scanner(new BufferedReader(new FileReader(file)));
        String lineSeparator = System.getProperty("line.separator");

        try {
            if (scanner.hasNextLine()) {
                fileContents.append(scanner.nextLine());
            }
            while (scanner.hasNextLine()) {
                fileContents.append(lineSeparator + scanner.nextLine());
            }
            return fileContents.toString();
        } finally {
            scanner.close();
        }
    }

    /**
     * Needs the properties to be filled by readConfig or setProperties, and generateEnrolledList
     * to have run. The call blocks until every submitted conversion has finished.
     */
    public void process() {
        int numThreads = Integer.valueOf(p.getProperty("numThreads"));
        String gpmFile = p.getProperty("gpmFile");
        String nuanceBinary = p.getProperty("nuanceBin");

        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        for (File en : enrollmentFiles) {
            // This check is case-sensitive, unlike enFilter, so a listed "bob.EN" is not
            // submitted.
            if (en.getName().endsWith(".en")) {
                Runnable convert = new RestoreEnrollmentConverterThread(gpmFile, en, nuanceBinary, p.getProperty("speechLanguage"));
                executor.execute(convert);
            }
        }
        // This will make the executor accept no new threads
        // and finish all existing threads in the queue
        executor.shutdown();
        // Wait until all threads are finish
        while (!executor.isTerminated()) {
        }
    }

    /**
     * Writes every (user, phrase name, phrase ID) triple collected from the threads between
     * pushTrans and popTrans. It needs setServer to have been called first.
     */
    public void updateDB() {
        s.getDB().flush();
        s.getDB().pushTrans();
        for (HashMap<String, HashMap<String, String>> enrollmentTable : enrollments) {
            Set<String> keys1 = enrollmentTable.keySet();
            for (String userName : keys1) {
                HashMap<String, String> phrases = enrollmentTable.get(userName);
                Set<String> keys2 = phrases.keySet();
                for (String name : keys2) {
                    s.getDB().insertEnrollment(userName, name, phrases.get(name));
                }
            }
        }
        s.getDB().popTrans();

    }

    //thread safe
    public synchronized static void updateTableMap(String userName, HashMap<String, RestoreEnrolledPhrases> phraseMap) {
        // Keeps only each phrase's ID under its name. Every call appends a new entry, so a user
        // reported twice appears twice in enrollments.
        HashMap<String, HashMap<String, String>> enrollmentTable = new HashMap<String, HashMap<String, String>>();

        HashMap<String, String> phrases = new HashMap<String, String>();

        Set<String> keys = phraseMap.keySet();
        for (String name : keys) {
            phrases.put(name, phraseMap.get(name).getEnrolledPhraseID());
        }
        enrollmentTable.put(userName, phrases);
        enrollments.add(enrollmentTable);
    }

    /**
     * Logs one tab-separated user, name and ID line per phrase. The success line is logged only if
     * at least one conversion reported results.
     */
    public void printSummary() {
        for (HashMap<String, HashMap<String, String>> enrollmentTable : enrollments) {

            Set<String> keys1 = enrollmentTable.keySet();

            for (String userName : keys1) {
                HashMap<String, String> phrases = enrollmentTable.get(userName);
                Set<String> keys2 = phrases.keySet();
                for (String name : keys2) {
                    log.info(userName + "\t|\t" + name + "\t|\t" + phrases.get(name));
                }
            }
        }

        if (enrollments.size() > 0) {
            log.info("Upgraded all 4.x enrollments to support NR 10");
        }

    }

    public void setProperties() {
        // The region is taken from the second hyphen-separated part. For example, "en-US" gives
        // partsID[1] = "US", so gpmFile becomes nuanceGPMS + "US" + the GpmMapping suffix. An ID
        // without a hyphen makes partsID[1] throw ArrayIndexOutOfBoundsException.
        String speechLanguageID = s.getLocaleMan().getSpeechLanguageID(s.getLocaleMan().getPrimaryLocale());
        String[] partsID = speechLanguageID.split("-");

        int cores = Runtime.getRuntime().availableProcessors();
        if (cores <= 0) {
            cores = 1;
        }
        //two conversion threads per core
        cores = cores * 2;

        log.info("Setting number of conversion threads to: " + cores);
        p.setProperty("enrollmentsDir", s.getSystemInfo().getEnrollmentsDir());
        p.setProperty("numThreads", String.valueOf(cores));
        p.setProperty("gpmFile", nuanceGPMS + partsID[1] + "\\\\GpmMapping");
        p.setProperty("nuanceBin", nuanceGPMS + "bin\\\\extract_nuance_prons.exe");
        p.setProperty("speechLanguage", speechLanguageID);
        log.info("Setting speech language to: " + speechLanguageID);


    }

    /**
     * Must be called before setProperties and updateDB, since both use the server.
     */
    public void setServer(Server s) {
        this.s = s;

    }
}
