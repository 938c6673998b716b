package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Comparator;
import java.util.Vector;

import util.QuickSort;

/**
* Holds an arbitrary set of name infos. It should be called a NameInfoList, since duplicates are allowed.  
* Certain methods are optimized for use when the set is sorted by sort key.
*/

public class NameInfoSet {
	private Vector vNameInfo = new Vector();
	private SortKey sk;
	private NameInfoIndexer iIndexer;
	
	/**
	* Creates an empty NameInfoSet. Indexing is not enabled.
	*/
	public NameInfoSet() {
		this(new DefaultSortKey(), false);
	}
	
	/**
	* Create an empty SET. 
	* @param bEnableIndex
	*/
	public NameInfoSet(boolean bEnableIndex) {
		this(new DefaultSortKey(), bEnableIndex); 
	}
	
	/**
	* Creates an empty NameInfoSet with the specified sort key. Indexing is not enabled.
	*
	* @param sk The sort key.
	*/
	public NameInfoSet(SortKey sk) {
		this(sk, false);
	}
	
	/*
	 * Indexer is available or not. 
	 */	
	public boolean isIndexerEnabled() {
		return iIndexer != null;
	}
	
	/**
	* Creates an empty NameInfoSet with the specified sort key.
	*
	* @param sk The sort key.
	* @param bEnableIndex Enable Indexer.
	*/
	public NameInfoSet(SortKey sk, boolean bEnableIndex) {
		this.sk = sk;
		if (bEnableIndex)  {
			iIndexer = new NameInfoIndexer(true);
		}
	}
	
	/**
	* Creates a NameInfoSet, adding all elements of the specified NameInfoSet.
	*
	* @param nis The nis whose elements to add.
	*/
	public NameInfoSet(NameInfoSet nis, boolean bEnableIndex) {
		this(nis.sk, bEnableIndex);
		addMulti(nis);
	}
	
	/**
	* Adds a name info to the set. If the name info matches a name info already in the set,
	* the name info is not added.
	*
	* @param n The name info to add.
	*
	* @return true: The name info was added; false: The name info was not added.
	*/
	public boolean add(NameInfo n) {
		// Duplicates are judged by NameInfo.equals, not by name. The contains check is a linear
		// scan, so adding n items costs O(n^2).
		if (vNameInfo.contains(n)) 
			return false;
		vNameInfo.addElement(n);
		addIndex(n);
		return true;
	}

	/**
	* Adds a name info to the set. Name infos with duplicate names are allowed.
	*
	* @param n The name info.
	*/
	public void addMulti(NameInfo n) {
		// No duplicate check is made. The index is kept in step with the vector.
		vNameInfo.addElement(n);		
		addIndex(n);
	}

	/**
	* Adds a name info to the set. If the name info is null, a name info is not added.
	* Name infos with duplicate names are allowed.
	*
	* @param n The name info.
	*/
	public void addMultiNonNull(NameInfo n) {
		if (n != null) {
			vNameInfo.addElement(n);
			addIndex(n);
		}
	}
	
	private void addIndex(NameInfo ni) {
		if (iIndexer != null) {
			iIndexer.addIndex(ni);
		}
	}
	
	private void removeIndex(NameInfo ni) {
		if (iIndexer != null) {
			iIndexer.removeIndex(ni);
		}
	}
	
	/**
	* Adds all the name infos in the specified set to this set. Name infos with duplicate names
	* are never added.
	*
	* @param nis The name info set to add.
	*/
	public void add(NameInfoSet nis) {
		for (int i = 0; i < nis.size(); i++) {
			add(nis.elementAt(i));
		}
	}
	
	/**
	* Adds all the name infos in the specified set to this set. Name infos with duplicate names
	* are always added.
	*
	* @param nis The name info set to add.
	*/
	public void addMulti(NameInfoSet nis) {
		for (int i = 0; i < nis.size(); i++) {
			addMulti(nis.elementAt(i));
		}
	}
	
	/**
	* Returns a copy of this set.
	*
	* @return The copy of this set.
	*/
	public NameInfoSet copy() {
		return new NameInfoSet(this, false);
	}
	
	/**
	* Removes the specified name info from the set.
	*
	* @param ni The name info.
	*/
	public void remove(NameInfo ni) {
		// Only the first equal element is removed. removeIndex runs even when nothing was removed.
		vNameInfo.removeElement(ni);
		removeIndex(ni);
	}
	
	/**
	* Gets the element at the specified index.
	*/
	public NameInfo elementAt(int i) {
		return (NameInfo)vNameInfo.elementAt(i);
	}
	   
   /**
   * Sets the element at the specified index.
   */
   public void setElementAt(NameInfo ni, int i) {
   	Debug.assertx(0 <= i && i <= size()); 
   	NameInfo niOld = elementAt(i);
   	vNameInfo.setElementAt(ni, i);
   	removeIndex(niOld);
   	addIndex(ni);
   }

	/**
	* Gets the size of the list of name infos.
	*
	* @return Size of the list of name infos.
	*/
	public int size() {
		return vNameInfo.size();
	}
	
	/**
	* Sorts the list of names, case insensitive.
	*/
	public void sort() {
		// Keys are gathered in element order, so the i-th key belongs to the i-th element being
		// sorted.
		Text.sortCI(vNameInfo, getSortKeys());
	}
	
	/**
	* Gets the sort key for the specified NameInfo.
	*/
	public String getSortKey(NameInfo ni) {
		return sk.getSortKey(ni);
	}
	
	/**
	* Gets the set of sort keys, one for each name info in order.
	*/
	private StringSet getSortKeys() {
		StringSet ssKeys = new StringSet();
		for (int i = 0; i < size(); i++) {
			ssKeys.addMulti(sk.getSortKey(elementAt(i)));
		}
		return ssKeys;
	}
	
	/**
	* Gets a set of all names.
	*
	* @return The list of names.
	*/
	public StringSet getNames() {
		StringSet ssNames = new StringSet();
		for (int i = 0; i < size(); i++) {
			ssNames.addMulti(elementAt(i).getName());
		}	
		return ssNames;
	}
	
	/**
	* Gets a set of all user names.
	* @return The list of names.
	*/
	public StringSet getUserNames() {
		return getNamesOfType(3);
	}
	
	/** Gets a set of all group names.
	* @return The list of names.
	*/
	public StringSet getGroupNames() {
		return getNamesOfType(2);
	}
	
	/**
	*  Gets a set of all location names.
	* @return The list of names.
	*/
	public StringSet getLocationNames() {
		return getNamesOfType(4);
	}
	
	/*
	* Returns a set of all the site names 
	*/
	public StringSet getSiteNames() {
		return getNamesOfType(1);
	}
	
	/**
	* Gets a set of names of a specified entity type.
	*/
	private StringSet getNamesOfType(int iEntityType) {
		StringSet ssNames = new StringSet();
		for (int i = 0; i < size(); i++) {
			if (elementAt(i).getType() == iEntityType) 
				ssNames.addMulti(elementAt(i).getName());
		}
		return ssNames;
	}
	
	/**
	* Finds the name info with the specified name.
	*
	* @param sName The name to find.
	*
	* @return The name info or null if not found. The name info must match the name exactly.
	*/
	public NameInfo find(String sName) {
		for (int i = 0; i < size(); i++) {
			// A null sName throws NullPointerException here.
			if (sName.equals(elementAt(i).getName()))
				return elementAt(i);
		}
		return null;
	}
	
	/**
	* Finds the name info with the specified name, case insensitive.
	*
	* @param sName The name to find.
	*
	* @return The name info or null if not found.
	*/
	public NameInfo findIgnoreCase(String sName) {
		for (int i = 0, c = size(); i < c; i++) {
			if (Text.equalsIgnoreCase(sName, elementAt(i).getName()))
				return elementAt(i);
		}
		return null;
	}

	/**
	* Inserts the specified NameInfoSet into this set in sorted order. Both sets must be sorted.
	*/
	public void insertSorted(NameInfoSet nis) {
		for (int i = 0, c = nis.size(); i < c; i++) {
			insertSorted(nis.elementAt(i));
		}
	}

	/**
	* Inserts the specified name info into the name info set in sorted order. If a name info matching
	* the specified name info was already in the set, the name info is not added. The set must be sorted.
	*/
	public void insertSorted(NameInfo ni) {
		// Starts at the first element whose key is not less than ni's key. It scans the run of
		// equal keys for this exact object, compared by identity, so a different object with an
		// equal key is still inserted.
		int iInsert = findInsertPoint(ni);				
		for (int i = iInsert; i < size(); i++) {
			if (ni == elementAt(i)) {
				// the name info is already in the set
				return;
			}
			if (compare(elementAt(i), ni) != 0) {
				// we can safely insert here
				break;
			}
		}
		// The new element goes in front of any existing elements with an equal key.
		vNameInfo.insertElementAt(ni, iInsert);
		addIndex(ni);		
	}

	/**
	* Removes a name in the set. The set must be sorted by sort key.
	*
	* @param ni The name info.
	*/
	public void removeSorted(NameInfo ni) {
		for (int i = findInsertPoint(ni); i < size(); i++) {
			// Matching is by identity. Only the run of equal keys is searched, so an element out
			// of sorted position is not found.
			if (ni == elementAt(i)) {
				vNameInfo.removeElementAt(i);
				removeIndex(ni);
				break;
			}
			if (compare(elementAt(i), ni) != 0) {
				// we can exit since the name was not found
				break;
			}
		}
	}

	/**
	* Find the first match. The list must be sorted by name.
	*
	* @param sMatch The string to match.
	*
	* @return The index into the list of the first name info that matches. If no match is found,
	* return -1.
	*/
	public int findFirstMatch(String sMatch) {
		// Keys starting with sMatch are contiguous in a sorted set and begin at the insertion
		// point of sMatch.
		int i = findInsertPoint(sMatch);
		if (size() > 0 && i < size() && matches(elementAt(i), sMatch)) 
			return i;
		return -1;
	}
	
	/**
	* Finds the last match.  The list must be sorted by name.
	*
	* @param sMatch The string to match.
	*
	* @return The index into the list of the last name info that matches. If no match is found,
	* return -1.
	*/
	public int findLastMatch(String sMatch) {
		int i = findFirstMatch(sMatch);
		if (i != -1) {
			while (i + 1 < size() && matches(elementAt(i + 1), sMatch)) 
				i++;
		}
		return i;
	}
	
	/**
	* Finds all name info matches. The list must be sorted by name.
	*
	* @param sMatch The string to match
	*
	* @return A set of matches or empty set if no match is found.
	*/
	public NameInfoSet findMatches(String sMatch) {
		return findMatches(sMatch, size());
	}
	
	
	/**
	* Finds up to cElements matches. The list must be sorted by name.
	*
	* @param sMatch The string to match.
	* @param cElements The maximum number of matches to return.
	*
	* @return A set of matches or empty set if no match is found.
	*/
	public NameInfoSet findMatches(String sMatch, int cElements) {
		NameInfoSet nis = new NameInfoSet();
		int i = findFirstMatch(sMatch);
		if (i != -1) {
			do {
				// The limit is checked before each add, so a cElements of 0 returns an empty set.
				if (nis.size() == cElements) 
					return nis;
				nis.addMulti(elementAt(i++));
			} while (i < size() && matches(elementAt(i), sMatch));
		}
		return nis;
	}
	
	/**
	* Finds the insertion point for an element using the sort key.
	*
	* @param ni The name info for which to find the insertion point.
	*
	* @return The index of the insertion point ranging from 0 to the size of the set. If the name is
	* before the first element of the set, 0 is returned. If the name is equal to an existing element
	* of the set, its index is returned. If the name is after the last element of the set, the
	* size of the set is returned. If the name would be inserted between two existing names,
	* the index of the first name is returned.
	*/
	public int findInsertPoint(NameInfo ni) {
		return findInsertPoint(sk.getSortKey(ni)); 
	}
	
	/**
	* Finds the insertion point for an element using the specified sort key.
	*
	* @param sSortKey The sort key of the name info for which to find the insertion point.
	*
	* @return The index of the insertion point ranging from 0 to the size of the set. If the key is
	* before the first element of the set, 0 is returned. If the name is equal to an existing element
	* of the set, its index is returned. If the key is after the last element of the set, the
	* size of the set is returned. If the key would be inserted between two existing keys,
	* the index of the first key is returned.
	*/
	private int findInsertPoint(String sSortKey) {
		// Binary search for the first index whose key is not less than sSortKey. The loop keeps
		// key(iFirst) < sSortKey <= key(iLast). With keys a, c, c, e and target c, it returns 1;
		// with keys a, e and target c, it also returns 1, the index of e.
		int iFirst = 0, iLast = size() - 1, iMiddle, iCompare;
		if (iLast == -1) {
			// the list is empty
			return 0;
		}
		// check the last name
		if (compare(elementAt(iLast), sSortKey) < 0) {
			return iLast + 1;
		}
		// check the first name
		if (compare(elementAt(iFirst), sSortKey) >= 0) {
			return iFirst;
		}
		while (true) {
			iMiddle = (iLast + iFirst) / 2;
			iCompare = compare(elementAt(iMiddle), sSortKey);			
			if (iCompare >= 0) {
				iLast = iMiddle;
			} 
			else if (iFirst == iMiddle) {
				return iLast;
			} 
			else {
				iFirst = iMiddle;
			}
		}
	}
   
   /**
   * Gets a subset of the set, starting after the specified sort key. The set must be in sorted order.
   *
   * @param sSortKey The sort key. If this is an empty string, return the subset at the beginning of
   * the set.
   * @param cElements The maximum number of name infos to return.
   *
   * @return The arbitrarily sized subset of the set.
   */
   public NameInfoSet getSubset(String sSortKey, int cElements) {
      int iStart = findInsertPoint(sSortKey), iEnd;
   	// Skips elements whose own sort key equals sSortKey, so the subset starts strictly after the
   	// given key. Passing the last key of the previous page continues from where that page ended.
   	while (iStart < size() && sSortKey.equals(sk.getSortKey(elementAt(iStart)))) {
   		iStart++;
   	}    
      iEnd = Math.min(size(), iStart + cElements);
      // The end is extended so a run of equal keys is never split. The result can therefore exceed
      // cElements: with cElements 2 and keys a, b, b, b, c, it returns a, b, b, b.
      while (iEnd > 0 && iEnd < size() && sk.getSortKey(elementAt(iEnd - 1)).equals(sk.getSortKey(elementAt(iEnd)))) {
      	iEnd++;
      }
      NameInfoSet nis = new NameInfoSet();
      for (int i = iStart; i < iEnd; i++) {
      	nis.addMulti(elementAt(i));
      }  
      return nis; 	
   }
	
	/**
	* Sorts this NameInfoSet according to the specified sort key. 
	*
	* @param sk The sort key.
	*
	* @return The sorted set.
	*/
	public NameInfoSet sort(SortKey sk) {
      Object[] oa = vNameInfo.toArray();
      class SortKeyComparator implements Comparator {
         private SortKey sk;
         public SortKeyComparator(SortKey sk) {
            this.sk = sk;
         }
         public int compare(Object oA, Object oB) {
            return Text.compare(this.sk.getSortKey((NameInfo)oA), this.sk.getSortKey((NameInfo)oB));
         }
      }
      new QuickSort(oa, new SortKeyComparator(sk)).sort();
      // The result is a new, indexed set using the given key. This set is left unchanged.
      NameInfoSet nis = new NameInfoSet(sk, true);	
      
		for (int i = 0, cLength = oa.length; i < cLength; i++) {
			nis.addMulti((NameInfo)oa[i]);
		}
		return nis;
	}

	/**
	* Compares a string to the specified name sort key. Ignore case.
	*
	* @param ni The name info.
	* @param sKey The string to compare.
	*
	* @return 0: inputs are identical; > 0: ni is greater; < 0: sKey is greater.
	*/
	private int compare(NameInfo ni, String sKey) {
		return Text.compare(sk.getSortKey(ni), sKey);
	}

	/**
	* Compare two name infos, ignoring case.
	*
	* @param niA The name info to compare.
	* @param niB The other name info to compare.
	*
	* @return 0: inputs are identical; > 0: niA is greater; < 0: niB is greater.
	*/
	private int compare(NameInfo niA, NameInfo niB) {
		return Text.compare(sk.getSortKey(niA), sk.getSortKey(niB));
	}
	
	/**
	* Tests if the name of a name info starts with the specified string, ignoring case.
	*
	* @param ni The name info.
	* @param sMatch The string to match ignoring case.
	*
	* @return true: name starts with the specified string; false: name does not start with
	* the specified string.
	*/
	private boolean matches(NameInfo ni, String sMatch) {
		return Text.startsWithCI(sk.getSortKey(ni), sMatch);
	}   
	
	/**
	* Search for the given Criteria. Indexing needs to be enabled.
	* @param sc Search Criteria.
	* @return NameInfo. that matches the Search Criteria.
	*/
    public NameInfoIndexer.NameInfoSearchResult search(NameInfo.SearchCriteria sc) { 
    	// Only sets built with indexing enabled can be searched. Sets made by sort(SortKey) have
    	// it; copy() and the no-argument constructor do not.
    	if (iIndexer == null) {
    		throw new IllegalStateException("Developer Note: Indexing is disabled. Please enable indexing while creating NameInfoSet"); 
    	}	
        String sCriteria = sc.getCriteria();
       	return iIndexer.search(sCriteria);		
    }	
    
    /**
     * Suggests up to iLimit results for the given Criteria. Indexing needs to be enabled.
     * @param sc Search Criteria.
     * @param iLimit The maximum number of results.
     * @return NameInfo. that matches the Search Criteria.
     */
    public NameInfoIndexer.NameInfoSearchResult suggest(NameInfo.SearchCriteria sc, int iLimit) {    	
    	if (iIndexer == null) {
    		throw new IllegalStateException("Developer Note: Indexing is disabled. Please enable indexing while creating NameInfoSet"); 
    	}	
        String sCriteria = sc.getCriteria();
       	return iIndexer.suggest(sCriteria, iLimit, sc.getSort(), null);   	
    }
    
	/**
	* Reads a NameInfoSet from the provided protocol data input stream.
	*
	* @param s The stream from which to read the NameInfoSet.
	* @exception IOException Unable to read the NameInfoSet.
	*/
	public static NameInfoSet read(ProtocolDataInputStream s) throws IOException {
			int c = s.readInt();
			NameInfoSet nis = new NameInfoSet(false);
			for (int i = 0; i < c; i++) {
				// Every entry is kept, duplicates included, matching what write sends.
				nis.addMulti(NameInfo.read(s));
			}
			return nis;
	}

	/**
	* Writes the name info set to the provided protocol data output stream.
	*
	* @param s The stream to which to write the element.
	* @exception IOException Unable to write the name info set.
	*/
	public void write(ProtocolDataOutputStream s) throws IOException {
		int c = size();
		s.writeInt(c);
		for (int i = 0; i < c; i++) {
			elementAt(i).write(s);
		}	
	}
	
	/**
	* Returns the default index key of the nameinfo object.
	*/
	private static class DefaultSortKey implements SortKey {
		public String getSortKey(NameInfo ni) {
			return ni.getSortKey();
		}
	}	
	
	/**
	* This is used as a key for storing and retrieving NameInfo object. 
	*/
	public static interface SortKey {
		public String getSortKey(NameInfo ni);
	}	
}
