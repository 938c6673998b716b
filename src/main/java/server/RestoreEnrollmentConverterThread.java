/*
 * Converts one legacy .en enrollment file in four steps. It runs an external extraction tool and
 * parses its output into phrases per enrolled name. It writes those pronunciations to a text
 * lexicon and converts it with conv_userdict into an XML lexicon. It generates a .grxml grammar
 * that references the lexicon and has one rule per phrase, then deletes the inputs. The steps
 * share state through enrolledUsers, keyed by the .en path, and toDelete, and extractPron stores
 * an entry only when extraction succeeds, so the later steps write nothing for a failed file.
 * Results reach RestoreEnrollmentConverter through its static updateTableMap, and each output file
 * (.txt, .xml, .grxml) takes the .en file's folder and base name.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreEnrollmentConverterThread implements Runnable {

    private final static Logger log =
            LoggerFactory.getLogger(RestoreEnrollmentConverterThread.class);
    private String gpmFile = "";
    private String enrolledFile = "";
    private String nuanceTool = "";
    private File enFile;
    private String enFileName = "";
    private String enPathName = "";
    private String speechLanguage = "";
    /**
     * Keyed by the absolute .en path, and extractPron adds at most that one key, so the loops in
     * creatDict and creatGram run once or not at all.
     */
    private HashMap<String, HashMap<String, RestoreEnrolledPhrases>> enrolledUsers =
            new HashMap<String, HashMap<String, RestoreEnrolledPhrases>>();
    /**
     * Paths removed by cleanup: the .en file after a successful extraction and the .txt lexicon
     * once its conversion has started.
     */
    private ArrayList<String> toDelete = new ArrayList<String>();

    public RestoreEnrollmentConverterThread(String gpm, File en, String nuanceBinary, String speechLanguage) {
        enrolledFile = en.getAbsolutePath();
        gpmFile = gpm;
        nuanceTool = nuanceBinary;
        enFile = en;
        enFileName = en.getName();
        enPathName = en.getParent();
        this.speechLanguage = speechLanguage;
    }

    /**
     * The steps must run in this order because each reads state the previous one left. Any of the
     * three exceptions skips the remaining steps, including cleanup, so the .en file is kept and
     * only the message is logged.
     */
    @Override
    public void run() {
        try {
            //run nuance tool
            extractPron();
            //generate txt files from pronunications
            //run Nuance conversion tool
            creatDict();
            //generate grxml file
            creatGram();
            //delete old *.en and intermediate txt files
            cleanup();
        } catch (XMLStreamException ex) {
            log.warn(ex.getMessage());
        } catch (InterruptedException ex) {
            log.warn(ex.getMessage());
        } catch (IOException ex) {
            log.warn(ex.getMessage());
        }

    }

    private void cleanup() {

        // The results of delete are not checked.
        for (String f : toDelete) {
            new File(f).delete();
        }
        toDelete.clear();
        log.info("Deleted 4.x enrollment " + enFileName);
    }

    private void compileGram() {
        String srcGram = enPathName + "\\" + enFileName.replaceAll("\\.en", ".grxml");
        String binGram = enPathName + "\\" + enFileName.replaceAll("\\.en", ".bin");
        String compileGram = "sgc " + srcGram + " -out " + binGram;
        try {
            Runtime.getRuntime().exec(String.format("cmd /C %s", compileGram));
        } catch (IOException ex) {
            log.error(null, ex);
        }
    }

    /**
     * For example, "bob-EN.en" produces "bob-EN.grxml" in the same folder, written in ISO-8859-1.
     * The lexicon URI is the .en folder with the SYVARIO_DRIVE prefix removed and backslashes
     * turned into slashes, placed under http or https localhost by SYVARIO_SSL. This is the same
     * scheme check that the converter's checkIfGrxmlNeedsFix applies.
     */
    private void creatGram() throws XMLStreamException, IOException {
        for (String file : enrolledUsers.keySet()) {
            HashMap<String, RestoreEnrolledPhrases> enrollments =
                    new HashMap<String, RestoreEnrolledPhrases>();
            enrollments = enrolledUsers.get(file);

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            String outGramFile = enPathName + "\\" + enFileName.replaceAll("\\.en", ".grxml");
            log.info("Creating enrollment grammar: " + outGramFile);

            XMLStreamWriter grammar =
                    factory.createXMLStreamWriter(new FileOutputStream(outGramFile),
                    "ISO-8859-1");

            grammar.writeStartDocument("ISO-8859-1", "1.0");
            grammar.writeStartElement("grammar");

            grammar.writeAttribute("xmlns", "http://www.w3.org/2001/06/grammar");
            grammar.writeAttribute("xml:lang", speechLanguage);
            grammar.writeAttribute("version", "1.0");
            grammar.writeAttribute("root", "contacts");
            grammar.writeAttribute("tag-format", "semantics/1.0");
            // The uri attribute written next attaches to this empty lexicon element, so nothing
            // else may be written between the two calls.
            grammar.writeEmptyElement("lexicon");

            if (System.getenv("SYVARIO_SSL").equalsIgnoreCase("on")) {
                grammar.writeAttribute("uri", "https://localhost/"
                        + enPathName.replace(System.getenv("SYVARIO_DRIVE"), "").replace("\\", "/")
                        + "/" + enFileName.replaceAll("\\.en", ".xml"));
            } else {
                grammar.writeAttribute("uri", "http://localhost/"
                        + enPathName.replace(System.getenv("SYVARIO_DRIVE"), "").replace("\\", "/")
                        + "/" + enFileName.replaceAll("\\.en", ".xml"));
            }

            // The contacts rule comes first and is the grammar's root; the per-phrase rules it
            // references follow.
            grammar = createContactsRule(grammar, enrollments);

            grammar = createPhraseRules(grammar, enrollments);


            // Also closes the still-open grammar element.
            grammar.writeEndDocument();
            grammar.flush();
            grammar.close();

            // Reported only after the grammar has been written, under the user name taken from the
            // file name.
            RestoreEnrollmentConverter.updateTableMap(extractUserName(enFileName), enrollments);

        }


    }

    /**
     * For example, "jsmith-k-3-EN.en" loses "-EN.en" to give "jsmith-k-3", then everything from
     * "-k-" is cut, leaving "jsmith". Both patterns are regexes, so the dot matches any character.
     */
    private String extractUserName(String enFileName2) {
        String t = (enFileName2.replaceAll("-EN.en", ""));
        t = t.replaceAll("-k-.*", "");
        return t;
    }

    /**
     * Each phrase gets a public rule "A" + its ID that matches the lowercased name and returns
     * that name as its value. For example, "Bob Smith" with ID "17" gives rule A17, which matches
     * "bob smith" and outputs "bob smith".
     */
    private XMLStreamWriter createPhraseRules(XMLStreamWriter grammar, HashMap<String,
            RestoreEnrolledPhrases> enrollments) throws XMLStreamException {
        Set<String> keys = enrollments.keySet();

        for (String enrolledName : keys) {
            String id = enrollments.get(enrolledName).getEnrolledPhraseID();
            grammar.writeStartElement("rule");
            grammar.writeAttribute("id", "A" + id);
            grammar.writeAttribute("scope", "public");
            grammar.writeStartElement("one-of");
            grammar.writeStartElement("item");
            grammar.writeCharacters(enrolledName.toLowerCase());
            grammar.writeStartElement("tag");
            grammar.writeCharacters("out =\"" + enrolledName.toLowerCase() + "\";");
            //end tag
            grammar.writeEndElement();
            //end item
            grammar.writeEndElement();
            //end one of
            grammar.writeEndElement();
            //end rule
            grammar.writeEndElement();

        }
        return grammar;
    }

    /**
     * The rule offers one alternative per phrase, each referencing "#A" + ID, so these IDs must
     * match the rule IDs that createPhraseRules writes.
     */
    private XMLStreamWriter createContactsRule(XMLStreamWriter grammar, HashMap<String, RestoreEnrolledPhrases> enrollments) throws XMLStreamException {
        grammar.writeStartElement("rule");
        grammar.writeAttribute("id", "contacts");
        grammar.writeAttribute("scope", "public");
        grammar.writeStartElement("one-of");

        Set<String> keys = enrollments.keySet();

        for (String enrolledName : keys) {
            String id = enrollments.get(enrolledName).getEnrolledPhraseID();
            grammar.writeStartElement("item");
            grammar.writeEmptyElement("ruleref");
            grammar.writeAttribute("uri", "#A" + id);

            grammar.writeStartElement("tag");
            //pass on the result of the referenced phrase rule
            grammar.writeCharacters("out = rules.latest();");
            //end tag
            grammar.writeEndElement();
            //end item
            grammar.writeEndElement();
        }
        //end one-of
        grammar.writeEndElement();
        //end rule
        grammar.writeEndElement();

        return grammar;
    }

    /**
     * Writes one "name pronunciation" line per pronunciation in UTF-8, then runs conv_userdict
     * through cmd to produce the XML lexicon that the grammar references.
     */
    private void creatDict() throws XMLStreamException, IOException, InterruptedException {

        for (String file : enrolledUsers.keySet()) {
            HashMap<String, RestoreEnrolledPhrases> enrollments = new HashMap<String, RestoreEnrolledPhrases>();
            enrollments = enrolledUsers.get(file);
            String dictFile = enPathName + "\\" + enFileName.replaceAll("\\.en", ".txt");
            String nr10DictFile = enPathName + "\\" + enFileName.replaceAll("\\.en", ".xml");
            PrintWriter lexicon = new PrintWriter(dictFile, "UTF-8");

            Set<String> keys = enrollments.keySet();

            for (String enrolledName : keys) {

                ArrayList<String> al = enrollments.get(enrolledName).getPronounciations();
                for (String pron : al) {
                    lexicon.println(enrolledName + " " + pron);
                }

            }
            lexicon.flush();
            lexicon.close();

            String convDictCommand = generateConvDictCommand(dictFile, nr10DictFile,speechLanguage);
            ProcessBuilder pb = new ProcessBuilder("cmd", "/C", convDictCommand);
            // Merges stderr into stdout, which is then closed unread.
            pb.redirectErrorStream(true);

            Process p = pb.start();
            p.getInputStream().close();
            p.getOutputStream().close();
            toDelete.add(dictFile);

            // Blocks until the conversion tool exits, and only exit code 0 counts as success.
            int exitValue = p.waitFor();

            if (exitValue == 0) {
                toDelete.add(dictFile);
            } else {
                // On failure the entry is removed and the .en file is taken off the delete list,
                // so creatGram writes no grammar and cleanup keeps the original.
                enrolledUsers.remove(enrolledFile);
                toDelete.remove(enrolledFile);
                log.warn("Warning: Unable to convert enrollment for file - " + enrolledFile);
            }

        }

    }

    /**
     * Parses the tool's output line by line. A line containing "nl: {return" starts a new entry,
     * whose name is the text between the first "(" and the first ")". A "phrase:" line sets the ID
     * to the text starting two characters after the first colon, so "phrase: 17" gives "17". A
     * "mapped:" line passes a pronunciation to setPronounciations.
     */
    private void extractPron() throws IOException, InterruptedException {
        String command = generateExtractCommand(nuanceTool, enrolledFile, gpmFile);
        HashMap<String, RestoreEnrolledPhrases> enrolledUserEnrollments =
                new HashMap<String, RestoreEnrolledPhrases>();
        // The already quoted command is wrapped in one more pair of quotes, so that cmd /C keeps
        // the inner quotes around each path.
        Process p = Runtime.getRuntime().exec(String.format("cmd /C \"%s\"", command));

        BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(p.getInputStream()));
        String s = null;
        // Placeholder entry that is handed to checkAddEP at the first header. When its name or ID
        // is empty it is rejected, and no warning is logged because the map is still empty.
        RestoreEnrolledPhrases ep = new RestoreEnrolledPhrases();

        boolean bValid = true;
        while ((s = stdInput.readLine()) != null) {

            if (s.contains("nl: {return")) {
                //found a new enrolled username
                //add the previous one to the map
                checkAddEP(enrolledUserEnrollments, ep);
                String name = s.substring(s.indexOf("(") + 1, s.indexOf(")"));
                ep = new RestoreEnrolledPhrases();
                ep.setEnrolledUsername(name);
            }
            if (s.contains("phrase:")) {
                String id = s.substring(s.indexOf(":") + 2, s.length());
                ep.setEnrolledPhraseID(id);
            }
            if (s.contains("mapped:")) {
                String pron = s.substring(s.indexOf(":") + 2, s.length());
                ep.setPronounciations(pron);
            }

        }

        // Only the last entry's result affects bValid; earlier invalid entries are dropped with a
        // warning but do not fail the file.
        bValid &= checkAddEP(enrolledUserEnrollments, ep);


        p.getErrorStream().close();
        p.getInputStream().close();
        p.getOutputStream().close();


        int exitValue = p.waitFor();

        // The file is kept for later steps and marked for deletion only when the tool succeeded
        // and the final entry was valid.
        if (exitValue == 0 && bValid) {
            enrolledUsers.put(enrolledFile, enrolledUserEnrollments);
            toDelete.add(enrolledFile);
        } else {
            log.warn("Warning: Unable to convert enrollment for file - " + enrolledFile);
        }
    }

    /**
     * An entry is accepted only when both its name and its phrase ID are non-empty; a later entry
     * with the same name replaces the earlier one.
     */
    private boolean checkAddEP(HashMap<String, RestoreEnrolledPhrases> enrolledUserEnrollments, RestoreEnrolledPhrases ep) {
        boolean bValid = true;
        //before adding to collection
        if (ep.getEnrolledUsername().length() == 0) {
            bValid = false;
        }
        if (ep.getEnrolledPhraseID().length() == 0) {
            bValid = false;
        }
        if (bValid) {
            enrolledUserEnrollments.put(ep.getEnrolledUsername(), ep);
        } else {
            if (enrolledUserEnrollments.size() > 0) {
                log.warn("Warning: encountered empty enrolled phrase!");
            }

        }

        return bValid;
    }

    /**
     * For example, with a dictionary "D:\e\bob-EN.txt" and language "en-US" the result is
     * "conv_userdict -inuance D:\e\bob-EN.txt -o D:\e\bob-EN.xml -l en-US -oa sampa".
     */
    private String generateConvDictCommand(String dictFile, String nr10DictFile,String speechLanguage) {
        StringBuilder sb = new StringBuilder();

        sb.append("conv_userdict -inuance ");
        sb.append(dictFile);
        sb.append(" -o ");
        sb.append(nr10DictFile);
        sb.append(" -l ");
        sb.append(speechLanguage);
        sb.append(" -oa sampa");

        return sb.toString();
    }

    /**
     * Builds "<tool> <en file> <mapping file>", each in double quotes, separated by single spaces.
     */
    private String generateExtractCommand(String nuanceTool, String enrolledFile, String gpmFile) {
        StringBuilder sb = new StringBuilder();

        sb.append("\"").append(nuanceTool).append("\"");
        sb.append(" ");
        sb.append("\"").append(enrolledFile).append("\"");
        sb.append(" ");
        sb.append("\"").append(gpmFile).append("\"");
        return sb.toString();

    }
}
