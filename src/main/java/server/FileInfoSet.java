/*
 * Keeps an ordered list of FileInfo entries in a Vector. add skips an entry that is already
 * present, while addMulti always appends, so duplicates can exist. Entries are looked up by file
 * name through find, or compared with FileInfo.equals through contains and difference.
 * getFileNames and getLocal build new collections from the entries in order. The set is written to
 * a data stream as a count followed by each entry, and read back the same way.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////

public class FileInfoSet
{
   /**
    * Raw Vector that holds only FileInfo objects; elementAt casts each one back.
    */
   private Vector vFileInfo = new Vector();
   
   ///////////////////////////////////////////////////////////////////////////
   
   public FileInfoSet()
   {
     
   }
      
   public FileInfoSet(FileInfo fi)
   {
      this();
      addMulti(fi);
   }
   
   public FileInfoSet(StringSet ssFileNames)
   {
      this("", ssFileNames);
   }
   
   public FileInfoSet(String sDir, StringSet ssFileNames)
   {
      this();
   
      for (int i = 0; i < ssFileNames.size(); i++)
         addMulti(new FileInfo(sDir, ssFileNames.elementAt(i)));
   }
      
   ///////////////////////////////////////////////////////////////////////////
      
   public boolean add(FileInfo fi)
   {
      // Vector.contains compares with equals, so an equal entry is rejected and false is returned;
      // otherwise the entry is appended and true is returned.
      if (vFileInfo.contains(fi))
         return false;         
      vFileInfo.addElement(fi);
      return true;
   }
   
   /**
    * Appends with no duplicate check, so the same entry can appear more than once.
    */
   public void addMulti(FileInfo fi)
   {
      vFileInfo.addElement(fi);
   }
   
   public void addMulti(FileInfoSet fis)
   {
      for (int i = 0; i < fis.size(); i++)
         addMulti(fis.elementAt(i));  
   }
   
   public void remove(String sFileName)
   {
      FileInfo fi;
      
      // Removes at most one entry: the first one whose name matches. Nothing happens when no entry
      // has that name.
      if ((fi = find(sFileName)) != null)
         remove(fi);       
   }
   
   public void remove(FileInfo fi)
   {
      // removeElement drops only the first equal occurrence; later duplicates stay.
      vFileInfo.removeElement(fi);  
   }
      
   public StringSet getFileNames()
   {
      StringSet ssFileNames = new StringSet();
   
      for (int i = 0; i < size(); i++)
         ssFileNames.add(elementAt(i).getFileName());
         
      return ssFileNames;  
   }
   
   /**
    * Exact, case-sensitive name match. Returns the first hit, or null when nothing matches.
    */
   public FileInfo find(String sFileName)
   {
      for (int i = 0; i < size(); i++)
         if (elementAt(i).getFileName().equals(sFileName))
            return elementAt(i);
   
      return null;
   }
   
   public FileInfoSet getLocal()
   {
      FileInfoSet fisLocal = new FileInfoSet();
   
      for (int i = 0; i < size(); i++)
         fisLocal.addMulti(elementAt(i).getLocal());
         
      return fisLocal;  
   }
   
   
   /**
    * Duplicates in this set are kept. For example, {a, b, a} minus {b} gives {a, a}.
    */
   public FileInfoSet difference(FileInfoSet fis)
   {
      FileInfoSet fisD = new FileInfoSet();
      
      for (int i = 0; i < size(); i++)
         if (!fis.contains(elementAt(i)))
            fisD.addMulti(elementAt(i));
         
      return fisD;       
   }
                  
   public boolean contains(FileInfo fi)
   {
      for (int i = 0; i < size(); i++)
         if (elementAt(i).equals(fi))
            return true;
      
      return false;      
   }
   
   public FileInfo elementAt(int i)
   {  
      // Index must lie in 0 to size()-1.
      Debug.assertx(0 <= i && i < size());
       
      return (FileInfo) vFileInfo.elementAt(i);
   }
   
   public void empty()
   {
      vFileInfo.removeAllElements();
   }
   
   public int size()
   {
      return vFileInfo.size();
   }
   
   ///////////////////////////////////////////////////////////////////////////   

   public static FileInfoSet read(DataInputStream s) throws IOException
   {
      // The count comes first, as write emits it. A zero or negative count yields an empty set
      // because the loop never runs.
      int c = s.readInt();
      FileInfoSet fis = new FileInfoSet();
      
      for (int i = 0; i < c; i++)
         fis.addMulti(FileInfo.read(s));

      return fis;
   }
   
   public void write(DataOutputStream s) throws IOException
   {
      int c = size();
      
      // The count is written before the entries so read knows how many FileInfo records follow.
      s.writeInt(c);      
      
      for (int i = 0; i < c; i++)
         elementAt(i).write(s);
   }
    
   public String toString()
   {
      return getFileNames().toString();
   }
   
   ///////////////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////////////
