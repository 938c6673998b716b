package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Locale;

/**
 * Locale description sent between peers. Only the fields in read/write travel on the stream: l is
 * rebuilt after reading, and sLanguageID is never sent.
 */
public class LocaleInfo
{
	//
	// Instance variables
	//
	public Locale l;                    // Java Locale

    public String sLocale;				// e.g. en__US
	public String sLanguageCode;		// e.g. "en"
	public String sCountryCode;	    	// e.g. "US"

	public String sFullName;            // Full name with language and country e.g. "English (United States)"
	public String sLanguageName;	    // Name of language e.g. "English"
	public String sLanguageID;	    	// Name of language e.g. "English"
	public String sPackage;             // package (e.g. syvario_en_us_1, syvario_en_gb_1)
	public String sGrammarDir;          // directory for specific grammars (e.g. en-us, en-gb)
	public StringSet ssPersonas;        // (e.g. Flint, Catherine)
    public StringSet ssSecondaryLocales; // list of secondary Locales (sLocale)
	
	public String sVoice;				// Display name of the default voice
	public String sSpokenTimeFormat;	// fractional hour (i.e. half-past, quarter-after), or H:MM (e.g. 12:30)                                            
	public String sSpokenTimeDateFormat; // Method of combining spoken time and date
	public String sDateFormat;          // Pattern for a spoken date
	public String sLogDateFormat;		// Date format to use for log files
	public String sValidNameChars;		// Characters allowed in names                                
	public String sValidLoginChars;		// Characters allowed in sign-in names
	public String sSortRules;			// See GrammarMan.makeUnicodeSortRules(...) 
	public boolean bRequireAreaCode;
	public int cSubscriber;		        // Number of characters in a subscriber number
	public int cMaxAreaSubscriber;      // Number of characters to transmit, including area code and subscriber
	public String sSpeechLanguageID;	// e.g. "en", "ko-KR"
	public StringSet ssTTSVoices;        // Set of TTS voices available
	public boolean bEnableDialectSelection; // Should regional variations be allowed within this locale (es-US, pt-BR)
	public StringSet ssDialectChoices;      // List of available locale regional choices
	public StringSet ssMappedSpeechPacks;   // List of locale -> speech pack mappings
	
	//
	// Static methods
	//
	public static LocaleInfo read(ProtocolDataInputStream s) throws IOException
	{
		LocaleInfo li = new LocaleInfo();
		li.sLocale = s.readUTF();
		li.sLanguageCode = s.readUTF();
		li.sCountryCode = s.readUTF();
		li.sFullName = s.readUTF();
		li.sLanguageName = s.readUTF();
		li.sPackage = s.readUTF();
        li.sGrammarDir = s.readUTF();
        li.ssPersonas = StringSet.read(s);
        li.ssSecondaryLocales = StringSet.read(s);
		li.sVoice = s.readUTF();
		li.sSpokenTimeFormat = s.readUTF();
		li.sSpokenTimeDateFormat = s.readUTF();
		li.sDateFormat = s.readUTF();
		li.sLogDateFormat = s.readUTF();
		li.sValidNameChars = s.readUTF();
		li.sValidLoginChars = s.readUTF();
		li.sSortRules = s.readUTF();
		li.bRequireAreaCode = s.readBoolean();
		li.cSubscriber = s.readInt();
		li.cMaxAreaSubscriber = s.readInt();
		// These version gates must match the ones in write(), or the two sides lose alignment on
		// the stream.
		if (s.peerCompatibility(ControlStream.V5))
		    li.sSpeechLanguageID = s.readUTF();
		if (s.peerCompatibility(ControlStream.V6))
		    li.ssTTSVoices = StringSet.read(s);
		if (s.peerCompatibility(ControlStream.V8))
		{
	        li.bEnableDialectSelection = s.readBoolean();
	        li.ssDialectChoices = StringSet.read(s);
	        li.ssMappedSpeechPacks = StringSet.read(s);
		}
        // Derived, not transmitted: e.g. "en" and "US" give the Java locale en_US.
        li.l = new Locale(li.sLanguageCode, li.sCountryCode);
		return li;
	}
	
	//================================================================================================
	// INSTANCE METHODS
	//================================================================================================
	public void write(ProtocolDataOutputStream s) throws IOException
	{
		s.writeUTF(sLocale);
		s.writeUTF(sLanguageCode);
		s.writeUTF(sCountryCode);
		s.writeUTF(sFullName);
		s.writeUTF(sLanguageName);
		s.writeUTF(sPackage);
        s.writeUTF(sGrammarDir);
        ssPersonas.write(s);
        ssSecondaryLocales.write(s);
		s.writeUTF(sVoice);
		s.writeUTF(sSpokenTimeFormat);
		s.writeUTF(sSpokenTimeDateFormat);
		s.writeUTF(sDateFormat);
		s.writeUTF(sLogDateFormat);
		s.writeUTF(sValidNameChars);
		s.writeUTF(sValidLoginChars);
		s.writeUTF(sSortRules);
		s.writeBoolean(bRequireAreaCode);
		s.writeInt(cSubscriber);
		s.writeInt(cMaxAreaSubscriber);
		if (s.peerCompatibility(ControlStream.V5))
		    s.writeUTF(sSpeechLanguageID);
		if (s.peerCompatibility(ControlStream.V6))
		    ssTTSVoices.write(s);
		if (s.peerCompatibility(ControlStream.V8))
		{
	        s.writeBoolean(bEnableDialectSelection);
	        ssDialectChoices.write(s);
	        ssMappedSpeechPacks.write(s);
		}
	}
}
