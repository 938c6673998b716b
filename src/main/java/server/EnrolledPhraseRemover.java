package server;

import com.syvario.common.legacy.util.XML;
import com.syvario.common.legacy.util.XMLParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes one enrolled phrase from both the enrollment grammar file and the lexicon file on disk.
 */
public class EnrolledPhraseRemover {
  
  private static final Logger log = LoggerFactory.getLogger(EnrolledPhraseRemover.class);
  private EnrollmentMan em;
  private String sKey;
  private String sPhraseID;
  private String sName;
    	
  public EnrolledPhraseRemover(EnrollmentMan emNew, Enrollment e) {
    em = emNew;
    sKey = em.makeEnrollmentKey(e);
    // Grammar rule ids are the phrase ID prefixed with "A": phrase ID "7" gives rule id "A7",
    // referenced from Contacts as "#A7".
    sPhraseID = "A" + e.sPhraseID;
    sName = e.sName;
  }
  
  public boolean remove() {
    log.info("Removing enrolled phrase.  Key=" + sKey +
        " PhraseID=" + sPhraseID +
        " Name=" + sName);
    try {
      // The grammar is written first, so if the lexicon step fails the grammar change stays on
      // disk and remove() returns false.
      removePhraseFromGrammarFile();
      removeNameFromLexiconFile();
      return true;
    }
    catch (EnrollmentException ex) {
      log.error("Encountered error while trying to remove enrolled phrase: " + ex.getMessage());
      return false;
    }
  }
  
  private void removePhraseFromGrammarFile() throws EnrollmentException {
    File f = new File(em.getEnrollmentFileName(sKey));
    try {
      XML.Document d = new XMLParser().parse(f);
      removePhraseFromContactsRule(d);
      removePhraseIDRule(d);
      writeFile(d, f);
    }
    catch (EnrollmentException e) {
      log.error("Error in removePhraseFromGrammarFile for enrollment file " +
          f.getName() + " while removing phraseID " + sPhraseID + " :" + e);
      throw e;
    }
    catch (Exception e) {
      log.error("Error in removePhraseFromGrammarFile for enrollment file " +
          f.getName() + " while removing phraseID " + sPhraseID + " :" + e);
      throw new EnrollmentException(e.getMessage());
    }
    
  }
  
  private void removePhraseFromContactsRule(XML.Document d) throws EnrollmentException {
    // Get the "Contacts" rule to point to the remaining phrases
    XML.Element eContactsRule = (XML.Element)d.eRoot.getContent().elementAt(1);
    
    // Get the first child of the contacts rule, which should be the set of
    // <item> elements, one for each phrase rule id
    XML.Element eOneOf = (XML.Element)eContactsRule.getContent().elementAt(0);
    // Root layout assumed here and in removePhraseIDRule: child 1 is the Contacts rule, and
    // children from index 2 on are phrase rules.
    XML.NodeSet nsItems = eOneOf.getContent();
    
    // If no item matches, the method returns without error and the grammar file is still rewritten
    // unchanged.
    if (nsItems.size() == 0)
      throw new EnrollmentException("Error in removePhraseFromContactsRule. Invalid enrollment grammar file: There are no entries in the " +
      "Contacts rule in the grammar file!");
    
    // Go through all the <item> elements to find the relevant one
    for (int i = 0; i < nsItems.size();i++) {
      
      XML.Element eItem = (XML.Element)nsItems.elementAt(i);      
      XML.Element eRuleRef = (XML.Element)eItem.getContent().elementAt(0);
      String sURI = eRuleRef.getAttribute("uri");

      // If the <item> element references the right id, remove only that first match.
      if (sURI.equals("#" + sPhraseID)) {
        // Removing the last item throws before writeFile runs, so the grammar file on disk is left
        // as it was.
        nsItems.remove(i);
        if (nsItems.size() == 0)
          throw new EnrollmentException("Error in removePhraseFromContactsRule.. Invalid enrollment grammar file: After removing Phrase ID" + sPhraseID + 
              ", there are no remaining entries in the grammar file!");
        return;        
      }
        
    }
        
  }
  
  private void removePhraseIDRule(XML.Document d) {
    // Remove the <rule> element with id == the phraseID we're removing.
    XML.NodeSet nsContent = d.eRoot.getContent();
    // Starts at 2 to skip the first two root children, which include the Contacts rule. Only the
    // first rule with a matching id is removed.
    for (int i = 2; i < nsContent.size();i++) {

      XML.Element eRule = (XML.Element)nsContent.elementAt(i);
      if (eRule.getAttribute("id").equals(sPhraseID)) {
        nsContent.remove(i);
        break;
      }
    }    
  }
  
  private void removeNameFromLexiconFile() throws EnrollmentException {
    File f = new File(em.getLexiconFileName(sKey));
    try {
      // The escaped file replaces the original on disk before parsing, even if the parse then
      // fails.
      cleanLexiconForParsing();
      XML.Document d = new XMLParser().parse(f);
      removeNameFromLexicon(d);
      writeFile(d, f);
    }
    catch (EnrollmentException e) {
      log.error("Error in removeNameFromLexiconFile for Enrollment lexicon file " +
          f.getName() + " while removing entries for key " + sKey + ": " + e);
      throw e;
    }
    catch (Exception e) {
      log.error("Error in removeNameFromLexiconFile for Enrollment lexicon file " +
          f.getName() + " while removing entries for key " + sKey + ": " + e);
      throw new EnrollmentException(e.getMessage());
    }
  }
  
  //This method rewrites the lexicon file with every apostrophe "'" escaped
  //as "&apos;" so that the file can be parsed.
  private void cleanLexiconForParsing() throws EnrollmentException {
      
      try {
          BufferedReader in = null;
          StringBuffer sb = new StringBuffer();
          File f = new File(em.getLexiconFileName(sKey));
          
          //Place the contents of the lexicon file in a StringBufer and replace "'" 
          //with "&apos;"
          try {
              in = new BufferedReader(new InputStreamReader (new FileInputStream(f), "ISO-8859-1" ));
              String str;
              while ((str = in.readLine()) != null) {
                // readLine drops line terminators and none are added back, so the rewritten
                // lexicon is a single line.
                sb.append(str.replace("'" , "&apos;"));
              }
          }
          catch (IOException ex) {
              log.error("Could not clean the enrollment lexicon file " + ex.getMessage());
              throw ex;
          }
          finally {
              try{
                  if (in != null)
                      in.close();
              }
              catch (IOException ex){
                  log.error("Could not close the enrollment lexicon file " + ex.getMessage());
                  // A failure to close is rethrown as an IOException; the outer catch turns it
                  // into an EnrollmentException.
                  throw ex;
              }
          }
          
          //Delete the file 
          f.delete();
          
          //Create a new file and over write the file contents with the string
          //buffer contents
          BufferedWriter bwr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(em.getLexiconFileName(sKey))), "ISO-8859-1"));

          //write contents of StringBuffer to a file
          bwr.write(sb.toString());

          //flush the cache to the file
          bwr.flush();

          //close file
          bwr.close();
      }
      catch (IOException ex) {
          log.error("Error in cleaning enrollment lexicon file " + ex.getMessage());
          throw new EnrollmentException(ex.getMessage());
      }
      
      log.info("Enrollment file cleaned successfully for parsing -" + em.getLexiconFileName(sKey));
  }
  
  
  private void removeNameFromLexicon(XML.Document d) throws EnrollmentException {
    // The lexicon must hold at least two entries
    XML.NodeSet nsEntries = d.getRoot().getContent();
    
    // A lexicon with fewer than two entries is rejected before anything is removed. After that,
    // only the first entry whose key equals sName is removed, and no match is silent.
    if (nsEntries.size() < 2)
      throw new EnrollmentException("Error in removeNameFromLexicon. Invalid enrollment lexicon file:" + " #entries: " + nsEntries.size());
    
    // Remove the matching entry headworded by <sName>
    for (int i = 0; i < nsEntries.size();i++) {

      XML.Element eEntry = (XML.Element)nsEntries.elementAt(i);
      String sEntryName = eEntry.getAttribute("key");
      if (sEntryName.equals(sName)) {
        nsEntries.remove(i);
        break;
      }
    }    
  }
  
  /**
   * Overwrites f with the serialized document.
   */
  private void writeFile(XML.Document d, File f) throws IOException {
    // Write the document to disk
    XML.Writer w = new XML.Writer(d);
    w.write(f);    
  }
    
  /**
   * Extends IOException, so writeFile's IOException flows through the same catches. Callers
   * rethrow it unchanged, while other exceptions are wrapped keeping only their message.
   */
  public static class EnrollmentException extends IOException {
    
    public EnrollmentException() {
    
    }
    
    public EnrollmentException(String sMessage) {
        super(sMessage);
    }
    
  }
  
}
