package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Ordered list of locales. Insertion order is kept and duplicates are not rejected.
 */
public class LocaleInfoSet
{
	//
	// Instance variables
	//
	private Vector<LocaleInfo> vLocaleInfo;

	//
	// Constructor
	//
	public LocaleInfoSet()
	{
		vLocaleInfo = new Vector<LocaleInfo>();
	}
	
	//
	// Instance methods
	//
	public void add(LocaleInfo li)
	{
	    vLocaleInfo.addElement(li);
	}
	
	public LocaleInfo elementAt(int i)
	{
	    // Only indexes 0 to size()-1 are valid.
	    DebugX.assertx(0 <= i && i < size());
	    return vLocaleInfo.elementAt(i);
	}
	
	public int size()
	{
	    return vLocaleInfo.size();
	}
	
	public LocaleInfo find(String sLocale)
	{
	    // A null locale finds nothing. Otherwise returns the first exact, case-sensitive match on
	    // sLocale.
	    if (sLocale == null)
	        return null;
	    for (LocaleInfo li : vLocaleInfo)
	        if (sLocale.equals(li.sLocale))
	            return li;
	    return null;
	}
	
	//
	// Return a StringSet containing the names of each installed locale
	//
	public StringSet getLocaleNames()
	{
	    StringSet ssNames = new StringSet();
	    for (LocaleInfo li : vLocaleInfo)
	        ssNames.add(li.sLocale);
	    return ssNames;
	}

	//
    // Return a StringSet containing the names of each installed language
    //
    public StringSet getLanguageNames()
    {
        StringSet ssNames = new StringSet();
        for (LocaleInfo li : vLocaleInfo)
            ssNames.add(li.sLanguageName);
        return ssNames;
    }

	//
	// Return a StringSet of names of locales installed in the system
	// e.g. (["Spanish (Spain)","English (United Kingdom)"])
	//
	public StringSet getFullNames()
	{
		StringSet ssFullNames = new StringSet();
		for (int i = 0; i < size(); i++)
			ssFullNames.add(elementAt(i).sFullName);
		return ssFullNames;
	}
	
	//
	// Return a StringSet of all the personas installed in the system
	// e.g. (["Flint","Rocket","Ay Leen"])
	//
	public StringSet getPersonas()
	{
	    StringSet ssPersonas = new StringSet();
	    for (int i = 0; i < size(); i++)
	        ssPersonas.add(elementAt(i).ssPersonas);
	    return ssPersonas;
	}
	
	//
	// Return a StringSet of locales that use a persona
	// e.g. (["en__US","es__US"])
	//
	public StringSet getLocalesWithPersona(String sPersona)
	{
	    StringSet ssLocales = new StringSet();
	    // Lists each locale whose persona set contains the name, in list order.
	    for (int i = 0; i < size(); i++)
	        if (elementAt(i).ssPersonas.contains(sPersona))
	            ssLocales.add(elementAt(i).sLocale);
	    return ssLocales;
	}
	
	//
	// Return a StringSet of packages installed in the system
	// e.g. (["syvario_en_uk","syvario_es_es"])
	//
	public StringSet getPackages()
	{
		StringSet ssPackages = new StringSet();
		for (int i = 0; i < size(); i++)
			ssPackages.add(elementAt(i).sPackage);
		return ssPackages;
	}
	
    //
    // Return a StringSet of grammar dirs installed in the system
    // e.g. (["en-us","en-gb","es-es"])
    //
    public StringSet getGrammarDirs()
    {
        StringSet ssDirs = new StringSet();
        for (int i = 0; i < size(); i++)
            ssDirs.add(elementAt(i).sGrammarDir);
        return ssDirs;
    }

	//	
	// Return a StringSet containing the list of installed voices
	// e.g. (["Catherine","Vanessa","Tomas"])
	//
	public StringSet getVoices()
	{
		StringSet ssVoices = new StringSet();
		for (int i = 0; i < size(); i++)
			ssVoices.add(elementAt(i).sVoice);
		return ssVoices;
	}
	
	//================================================================================================
	// STATIC METHODS
	//================================================================================================
	public static LocaleInfoSet read(ProtocolDataInputStream s) throws IOException
	{
		LocaleInfoSet lis = new LocaleInfoSet();
		// Wire format: an int count, then that many LocaleInfo entries. A count of zero or less
		// yields an empty set.
		int c = s.readInt();
		while (c-- > 0)
			lis.add(LocaleInfo.read(s));
		return lis;
	}
	
	//================================================================================================
	// INSTANCE METHODS
	//================================================================================================
	public void write(ProtocolDataOutputStream s) throws IOException
	{
		int c = size();
		// The count goes first, matching what read() expects.
		s.writeInt(c);
		for (int i = 0; i < c; i++)
			elementAt(i).write(s);
	}
}
