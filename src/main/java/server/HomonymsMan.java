package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a list of homonyms for reading back user names and groups.
 */
public class HomonymsMan
{

    private static final Logger log = LoggerFactory.getLogger(HomonymsMan.class);
   private Server s;
   private Hashtable ht;
   private static String sHomonymsFile = "homonyms.csv";

   public HomonymsMan(Server s)
   {
      this.s = s;
      ht = new Hashtable();

      load();
   }

   public StringSet getHomonyms(String sFirst)
   {
      if (s.getConfig().isHomonymsEnabled())
         return (StringSet)ht.get(Text.toLowerCase(sFirst));
      else
         return new StringSet();
   }

   private void load()
   {
      // The custom file loads after the standard one, so its lines replace or remove entries for
      // the same words.
      tryLoadStandardFile();
      tryLoadCustomFile();
   }

   private void tryLoadStandardFile()
   {
      LocaleMan lm = s.getLocaleMan();
      if (!tryLoad(SystemInfo.getSystemGrammarsDir()+"/"+lm.getGrammarDir(lm.getPrimaryLocale())))
          log.warn("WARNING - standard homonyms file not found.");
   }

   private void tryLoadCustomFile()
   {
      tryLoad(SystemInfo.getCustomLexiconsDir());
   }

   private boolean tryLoad(String sDir)
   {
      File f = new File(sDir, sHomonymsFile);
      // A missing file is not an error here. Only the standard file's absence is logged by the
      // caller.
      if (!f.exists()) return false;
      try
      {
         FileReader fr = new FileReader(f);
         BufferedReader br = new BufferedReader(fr);
         String sLine;
         // Blank lines and lines starting with '#' are skipped.
         while ((sLine = br.readLine()) != null)
            if (sLine.length() > 0)
               if (sLine.charAt(0) != '#')
                  processLine(sLine);
         fr.close();
         return true;
      }
      catch (IOException e)
      {
          log.error("WARNING - Error loading homonyms file: "+ sDir+ " "+sHomonymsFile+ ". "+e);
         return false;
      }
   }

   private void processLine(String sLine)
   {
      // A line of homonyms looks like this:
      // dr, doctor, doc
      // - the abbreviations can occur first in the list or last, or be in the middle.
      // To process it, we extract the list, and then we add all the homonyms to the table.
      StringSet ss = StringSet.fromDelimitedTrim(sLine, ",");
      // We're going to try adding each homonym to the table at different times,
      // then take that homonym out of the list for the next entry. That way we will
      // never try to add an entry to the table where the key and the data are the
      // same. If there's only one member of the set, and that member is a lookup key,
      // then we remove that key from the table.
      for (int i = 0; i < ss.size(); i++)
      {
         StringSet ssHoms = ss.copy();
         if (ssHoms.size() == 1)
            ht.remove(Text.toLowerCase(ssHoms.elementAt(i)));
         else
         {
            ssHoms.remove(i);
            ht.put(Text.toLowerCase(ss.elementAt(i)), ssHoms);
         }
      }
   }
}
