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
 * Maintains one SRGS grammar file and one lexicon file per enrollment key: add() appends the
 * phrase to an existing pair or creates a new pair. Every public entry point logs a failure and
 * returns false rather than throwing.
 */
public class EnrolledPhraseWriter
{
	private static final Logger log = LoggerFactory.getLogger(EnrolledPhraseWriter.class);
	
	private EnrollmentMan em;
	private String sKey;
	private String sPhraseID;
	private String sName;
	private StringSet ssTranscriptions;
	private String sLang;
	
	public EnrolledPhraseWriter(EnrollmentMan em, Enrollment e, StringSet ssTranscriptions, String sLang) {
		this.em = em;
		this.sKey = em.makeEnrollmentKey(e);
		// The "A" prefix is part of the rule id and of the "#A..." ruleref, and doesPhraseExist
		// compares against "#" + this value, so all of them must agree.
		this.sPhraseID = "A" + e.sPhraseID;
		this.sName = e.sName;
		this.ssTranscriptions = ssTranscriptions;
		this.sLang = sLang;
	}

	public boolean add() {
		boolean bSuccess = false;
		if( em.isEnrollmentFile(sKey) ) 
			bSuccess = addEnrollment();
		else
			bSuccess = createEnrollment();
		return bSuccess;
	}

	public boolean addEnrollment() {
		log.info("Adding enrolled phrase.  Key={} PhraseID={} Name={} Transcription={}",
				sKey,sPhraseID,sName,ssTranscriptions);

		try {
			File fGrammar = new File(em.getEnrollmentFileName(sKey));
			File fLexicon = new File(em.getLexiconFileName(sKey));
			
			// Read the existing grammar file
			XML.Document d = new XMLParser().parse(fGrammar);
			
			// A phrase already listed in the contacts rule leaves both files untouched and still
			// returns true. Only the grammar is checked, so the lexicon gains an entry only
			// together with a new grammar entry.
			if (! doesPhraseExist(d,sPhraseID))
			{
				//add grammar elements.
				addPhraseToGrammarFile(d,fGrammar);
				// The grammar file is written before the lexicon file is cleaned, parsed and
				// written.
				addPhraseToLexiconFile(fLexicon,sName,ssTranscriptions);
			}
			else
			{
				log.info("Phrase {} already exists in grammar file {}!",sPhraseID,fGrammar.getName());
			}
			
		} catch (Exception ex) {
			// Failed to add the phrase, log it and return false
			log.error("Error while trying to add enrolled phrase {} for {}. Message={}, Stacktrace={}",sPhraseID,sKey,ex.getMessage(),Debug.getStackTrace(ex));
			return false;
		}
		
		return true;
	}
	
	private boolean checkFilesExist(File fGrammar, File fLexicon) {
		if (fGrammar.exists() && fGrammar.length() > 0 && fLexicon.exists() && fLexicon.length() > 0)
			return true;
		return false;
	}

	/**
	 * Both edits are made in memory and then written once, so the contacts item and its rule reach
	 * the file together.
	 */
	private void addPhraseToGrammarFile (XML.Document d, File fGrammar) throws Exception
	{
		// Add the enrolled phrase id to the contact item list
		addPhraseToContacts(d, sPhraseID);
		
    	// Add the enrolled phrase rule 
    	addPhraseRule(d, sPhraseID, sName);

    	// Write our enrollment file
    	writeFile(d,fGrammar);
	}
	
	public boolean createEnrollment()
	{
		File fGrammar = new File(em.getEnrollmentFileName(sKey));
		File fLexicon = new File(em.getLexiconFileName(sKey));
		log.info("Creating enrolled file.  Key={} PhraseID={} Name={} Transcription={} GramFile={} LexFile={}",
				sKey,sPhraseID,sName,ssTranscriptions, fGrammar.getName(), fLexicon.getName());
		
		try {
			createGrammarFile(fGrammar, sLang, sPhraseID, sName);
			createLexiconFile(fLexicon, sLang, sName, ssTranscriptions);
			
		} catch (Exception ex) {
			// Failed to add the phrase, log it and return false
			log.error("Error while trying to create enrollment file for phrase {} for {}. Message={}, Stacktrace={}",sPhraseID,sKey,ex.getMessage(),Debug.getStackTrace(ex));
			// Removes whichever file was written so that no half-created pair remains. Deleting a
			// file that was never created just returns false.
			fGrammar.delete(); // delete the file if it was created
			fLexicon.delete(); // delete the file if it was created
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * The root children must stay in the order lexicon, contacts rule, phrase rules.
	 * addPhraseToContacts and doesPhraseExist read the contacts rule at index 1.
	 */
	private void createGrammarFile(File f, String sLang, String sPhraseId, String sUser) throws Exception {
		
		try 
		{		
			String sLexiconPath = em.getLexiconURI(sKey);
			XML.Element eLexicon = createNodeWithAttribute("lexicon","uri",sLexiconPath);
			XML.Element eContacts = createContactRule(sPhraseId);
			XML.Element ePhrase = createPhraseRule(sPhraseId, sUser);
			
			/* 
			 * <grammar xmlns="http://www.w3.org/2001/06/grammar"  xml:lang="en-US" version="1.0" root="contacts" tag-format="semantics/1.0">
      		 */
			XML.AttributeSet asGram = new XML.AttributeSet();
			asGram.add(new XML.Attribute("xmlns","http://www.w3.org/2001/06/grammar"));
			asGram.add(new XML.Attribute("xml:lang",sLang));
			asGram.add(new XML.Attribute("version","1.0"));
			// Must match the id given in createContactRule.
			asGram.add(new XML.Attribute("root","contacts"));
			asGram.add(new XML.Attribute("tag-format","semantics/1.0"));
			XML.NodeSet nsGram = new XML.NodeSet();
			nsGram.add(eLexicon);
			nsGram.add(eContacts);
			nsGram.add(ePhrase);
			XML.Element eGram = new XML.Element("grammar", asGram, nsGram, 0);
			
			XML.AttributeSet asXd = new XML.AttributeSet();
			asXd.add(new XML.Attribute("version","1.0"));
			asXd.add(new XML.Attribute("encoding","ISO-8859-1"));
			XML.XMLDecl xd = new XML.XMLDecl(asXd, 0);
			
			XML.Document d = new XML.Document(xd, eGram, 0);

			writeFile(d, f);
			
		} catch (Exception ex) {
			log.error("Error in createGrammarFile() " + ex.getMessage());
			throw(ex);
		}
	}
	
	/**
	 * New lexicon with a single entry keyed by the user name, holding one definition per
	 * transcription.
	 */
	private void createLexiconFile(File f, String sLang, String sUser, StringSet ssDefinitions) throws Exception {
		
		try {	
			// <lexicon xml:lang="en-US" alphabet="application/sampa;localization=nuance">
			//   <entry key="..."> <definition value="..."/> </entry>
			// </lexicon>
			
			XML.AttributeSet asXd = new XML.AttributeSet();
			asXd.add(new XML.Attribute("version","1.0"));
			asXd.add(new XML.Attribute("encoding","ISO-8859-1"));
			XML.XMLDecl xd = new XML.XMLDecl(asXd, 0);
			
			XML.AttributeSet asLex = new XML.AttributeSet();
			asLex.add(new XML.Attribute("xml:lang",sLang));
			asLex.add(new XML.Attribute("alphabet","application/sampa;localization=nuance"));
			
			XML.Element eLexicon = new XML.Element("lexicon", asLex, new XML.NodeSet(), 0);
			
			XML.Element eEntry = createEntry(sUser, ssDefinitions);

			/* Create the Document XML.Object with the root object */
	        XML.Document d = new XML.Document(xd, eLexicon, 0);
	        /* Add the entry to the content of the root element */
	        XML.NodeSet nsEntries = d.getRoot().getContent();
	        nsEntries.add(eEntry);
		
	        writeFile(d, f);

		} catch (Exception ex) {
			log.error("Error in createLexiconFile() " + ex.getMessage());
			throw(ex);
		}
	}
	
	/**
	 * An empty set produces an entry with no definition children.
	 */
	private XML.Element createEntry(String sUser, StringSet ssDefinitions)
	{
		XML.NodeSet nsDef = new XML.NodeSet();
		
		for (int i = 0; i < ssDefinitions.size(); i++)
		{
			XML.Element eDef = createNodeWithAttribute("definition","value",ssDefinitions.elementAt(i));
			nsDef.add(eDef);
		}
		
		XML.AttributeSet as = new XML.AttributeSet();
		as.add(new XML.Attribute("key",sUser));
		XML.Element eEntry = new XML.Element("entry",as,nsDef, 0);
		
		return eEntry;
	}
	
	private XML.Element createNodeWithAttribute(String sName, String sKey, String sValue) 
	{
		/* AttributeSet to be used with Element Definition classes */
        XML.AttributeSet as = new XML.AttributeSet();
        as.add(new XML.Attribute(sKey, sValue));
        XML.Element eElement = new XML.Element(sName, as, new XML.NodeSet(), 0);
        
        return(eElement);
	}
	
	/* Create this phrase rule
	 * 
	 *      <rule id="A<phrase id>" scope="public">
	 *		  <one-of>
	 *		    <item>
	 *		      <text>user name</text>
	 *		      <tag>out = "user name";</tag>
	 *		    </item>
	 *		  </one-of>
	 *		</rule>
	 */
	private XML.Element createPhraseRule(String sPhraseId, String sUser) {

		// <text>user name</text>
		XML.Text tText = new XML.Text(sUser, 0);
		// <tag>out = "user name";</tag>
		XML.Tag tTag = new XML.Tag("out = \"" + sUser + "\";", 0);
		
		// Children of item 
		XML.NodeSet ns1 = new XML.NodeSet();
		ns1.add(tText);
		ns1.add(tTag);
		XML.Element eItem = new XML.Element("item",new XML.AttributeSet(), ns1, 0);
		
		// Children of one-of
		XML.NodeSet nsItems = new XML.NodeSet();
		nsItems.add(eItem);
		XML.Element eOneOf = new XML.Element("one-of",new XML.AttributeSet(), nsItems, 0);
		
		// Children of rule
		XML.NodeSet nsOneOf = new XML.NodeSet();
		nsOneOf.add(eOneOf);
		XML.AttributeSet as = new XML.AttributeSet();
		as.add(new XML.Attribute("id",sPhraseId));
		as.add(new XML.Attribute("scope","public"));
		XML.Element eRule = new XML.Element("rule",as, nsOneOf, 0);
		
		return(eRule);
	}
	
	/**
	 * Relies on the layout createGrammarFile writes: a lexicon at index 0 and the contacts rule at
	 * index 1, whose first child is the one-of. A different layout surfaces as a cast or index
	 * exception, which addEnrollment turns into false.
	 */
	private void addPhraseToContacts(XML.Document d, String sPhrase) throws Exception
	{
		// Parse the document and retrieve the contacts rule
		// <root attributes> 
		// <lexicon> 
		// <contact-rule (index=1)>
		XML.Element eContactsRule = (XML.Element)d.eRoot.getContent().elementAt(1);
		
		// <one-of>
		XML.Element eOneOf = (XML.Element)eContactsRule.getContent().elementAt(0);
		
		// Contact item list
		XML.NodeSet nsItems = eOneOf.getContent();
		
		XML.Element eItem = createContactItem(sPhrase);
		nsItems.add(eItem);
	}
	
	/*	Create this rule:
	 * 
 	 *	<rule id="contacts" scope="public">
     *	  <one-of>
     *	     <item><ruleref uri="#A<phrase id>"/><tag>out = rules.latest();</tag></item>
     *	  </one-of>
     *  </rule>
     */
    private XML.Element createContactRule(String sPhraseId) {
    	
    	// <ruleref uri="#A<phrase id>"/>
    	// <tag>out = rules.latest();</tag>	
    	XML.Element eItem = createContactItem(sPhraseId);
    	
    	// Children of one-of        	
    	XML.NodeSet nsItems = new XML.NodeSet();
    	nsItems.add(eItem);
    	XML.Element eOneOf = new XML.Element("one-of",new XML.AttributeSet(), nsItems, 0);
    	
    	// Children of rule
		XML.NodeSet nsOneOf = new XML.NodeSet();
		nsOneOf.add(eOneOf);
		XML.AttributeSet as = new XML.AttributeSet();
		as.add(new XML.Attribute("id","contacts"));
		as.add(new XML.Attribute("scope","public"));
		XML.Element eRule = new XML.Element("rule",as, nsOneOf, 0); 
			
		return(eRule);
    }
    
    /*
     *	<item><ruleref uri="#A<phrase id>"/><tag>out = rules.latest();</tag></item>
     *
     */
    private XML.Element createContactItem(String sPhraseId)
    {
    	// The ruleref goes in as item text. On a parsed file, doesPhraseExist expects it to be the
    	// item's first child element with a uri attribute.
    	String sRuleRef = "<ruleref uri=\"#" + sPhraseId + "\"/>";
    	XML.Text tText = new XML.Text(sRuleRef,0);        	
    	XML.Tag tTag = new XML.Tag("out = rules.latest();", 0);   
    	
    	// Children of Item        	
		XML.NodeSet nsItem = new XML.NodeSet();
		nsItem.add(tText);
		nsItem.add(tTag);
		
		XML.Element eItem = new XML.Element("item",new XML.AttributeSet(), nsItem, 0);
		
		return(eItem);
    }
    
    /**
     * Answers false for a root with fewer than 2 children, for an empty contacts rule and for any
     * exception. In all these cases addEnrollment goes on to add the phrase.
     */
    private boolean doesPhraseExist(XML.Document d,String sPhraseID)
    {
    	try
    	{
    		if (d.eRoot.getContent().size() < 2)
    			return false;
    		
    		// Get the contacts rule
    		XML.Element eContactsRule = (XML.Element)d.eRoot.getContent().elementAt(1);
    		if (eContactsRule.getContent().size()==0)
    			return false;
    			
    		XML.Element eOneOf = (XML.Element)eContactsRule.getContent().elementAt(0);
    		XML.NodeSet nsItems = eOneOf.getContent();
    		for (int i = 0; i < nsItems.size(); i++)
    		{
    			XML.Element eItem = (XML.Element)nsItems.elementAt(i);
    			XML.Element eRuleRef = (XML.Element)eItem.getContent().elementAt(0);
    			String sURI = eRuleRef.getAttribute("uri");
       			if (sURI.equals("#"+sPhraseID))
    				return true;
    		}
    		
    		return false;	     
    	} catch (Exception ex) {
    		log.error("Error in checking for phrase {}. Message {}",sPhraseID, ex.getMessage());
    		return false;
    	}
    	
    }
    
    /**
     * Appended after every existing child, so the contacts rule keeps index 1.
     */
    private void addPhraseRule(XML.Document d, String sPhrase, String sUser) throws Exception
    {
    	 // Get reference to content nodes from root element
    	 XML.NodeSet nsContent = d.eRoot.getContent();
    	 
    	 // Create the rule
    	 XML.Element eRule = createPhraseRule(sPhrase, sUser);

    	 // Add the rule node
    	 nsContent.add(eRule);
     }
	
	
	private void addPhraseToLexiconFile (File f, String sUser, StringSet ssDefinitions) throws Exception
	{
		/* Clean the lexicon file of apostrophes before proceeding with parsing */
		cleanLexiconForParsing();
		
		// Parse the document and retrieve the lexicon
		XML.Document d = new XMLParser().parse(f);
		
		XML.NodeSet nsEntries = d.getRoot().getContent();
		XML.Element eEntry = createEntry(sUser, ssDefinitions);
		
		// Insert the new child into the document 
		nsEntries.add(eEntry);

		// Write our enrollment file
    	writeFile(d,f);
			
	}
	
	private void writeFile(XML.Document d, File f) throws IOException
	{
		log.info("Writing file: " + f.getName());

		// Use writer to spit out the Document created
        XML.Writer w = new XML.Writer(d);
        w.write(f);
	}
	
	/**
	 * Rewrites the lexicon in place with every apostrophe replaced by &apos;. readLine drops line
	 * breaks, so the file is rewritten as one line. It reads and writes as ISO-8859-1, the
	 * encoding the lexicon is declared with. Errors are logged, not thrown.
	 */
	private void cleanLexiconForParsing()
	{
		try
		{
		 BufferedReader in = null;
		 StringBuffer sb = new StringBuffer();
		
		 File f = new File(em.getLexiconFileName(sKey));
		
		 try {
		   in = new BufferedReader(new InputStreamReader(
		     new FileInputStream(f), "ISO-8859-1"));
		    String str;
		    while ((str = in.readLine()) != null)
		    {
		    	sb.append(str.replace("'", "&apos;"));
		    }
		  } catch (IOException ex) {
			  log.error("Could not clean the enrollment lexicon file " + ex.getMessage());
		  } finally {
		    try {
		          in.close();
		    } catch (IOException ex) {
		    	log.error("Could not close the enrollment lexicon file " + ex.getMessage());
		    }
		  }
		 
		  // The file is deleted and then recreated under the same name from the buffered text.
		  f.delete();
		  BufferedWriter bwr = new BufferedWriter(new OutputStreamWriter(
		     new FileOutputStream(new File(em.getLexiconFileName(sKey))), "ISO-8859-1"));
		  bwr.write(sb.toString());
		  bwr.flush();
		  bwr.close();
		
		} catch (Exception ex) {
			  log.error("Error in cleaning enrollment lexicon file " + ex.getMessage());
		}
		log.info("Enrollment file cleaned successfully for parsing -" + em.getLexiconFileName(sKey));
	}
}
