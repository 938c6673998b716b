/*
 * Loads per-locale settings from the resources.locale bundle and answers lookups on them, plus a
 * mapping from dialects to speech packs. The constructors turn a comma-separated locale list
 * (primary first) into a StringSet. The first call to getLocaleInfo builds and caches a
 * LocaleInfoSet from each locale's properties, and the getters that take a locale name read it
 * through find. Getters without a locale argument use the primary locale, which is element 0 of
 * that set. Construction ends in loadDialects, which already forces locale loading and fills the
 * table read by getSpeechPacksForDialect.
 */
package server;

import com.syvario.common.api.ISyvarioLocalizationVersion;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleMan extends ResourceMan {

	private static final Logger log = LoggerFactory.getLogger(LocaleMan.class);

	private LocaleInfoSet lis;
	/**
	 * Set true before the ServiceLoader scan, so when no provider exists the null result is kept
	 * and later calls don't rescan.
	 */
	private static boolean bLocalizationPackVersionInitialized = false;
	private static ISyvarioLocalizationVersion localizationPackVersion;

	/**
	 * Keeps the first non-null ISyvarioLocalizationVersion provider that ServiceLoader yields;
	 * with none the field stays null, which isLocalizationPackInstalled reports as false.
	 */
	private static void initLocalizationPackVersion() {
		bLocalizationPackVersionInitialized = true;

		ServiceLoader<ISyvarioLocalizationVersion> versionLoader = ServiceLoader.load(ISyvarioLocalizationVersion.class);
		for (ISyvarioLocalizationVersion version : versionLoader) {
			if (version != null) {
				localizationPackVersion = version;
				break;
			}
		}

	}

	public static final boolean isLocalizationPackInstalled() {
		if (!bLocalizationPackVersionInitialized) {
			initLocalizationPackVersion();
		}
		return localizationPackVersion != null;
	}

	public static final ISyvarioLocalizationVersion getLocalizationPackVersion() {
		if (!bLocalizationPackVersionInitialized) {
			initLocalizationPackVersion();
		}
		return localizationPackVersion;
	}

	/**
	 * Locale names as given to the constructor, primary first; read only on the first
	 * getLocaleInfo call, where an empty set means every locale listed in the bundle.
	 */
	private StringSet localeSet;

	/** map of dialect mapped to list of speech pack **/
	private Hashtable<String, StringSet> htDialects;

	public LocaleMan() {
		this(ServerConfig.getPrimaryLocale(), ServerConfig.getSecondaryLocales());
	}

	public LocaleMan(ServerConfig sc) {
		this();
	}

	public LocaleMan(String sPrimaryLocale, String sSecondaryLocales) {
		// Joins primary and secondary names into one comma list, e.g. "en_US" and "fr_CA,de_DE"
		// become "en_US,fr_CA,de_DE", while an empty secondary string leaves just "en_US".
		this(sSecondaryLocales.equals("") ? sPrimaryLocale : sPrimaryLocale + "," + sSecondaryLocales);
	}

	public LocaleMan(String sLocales) {
		this(StringSet.fromDelimited(sLocales, ","));
	}

	public LocaleMan(StringSet ssLocales) {
		localeSet = ssLocales;
		htDialects = new Hashtable<String, StringSet>();
		// loadDialects reads the primary locale, so this call already loads the locale properties
		// during construction.
		loadDialects();
	}

	/**
	 * Builds the LocaleInfoSet on first use and returns the cached one afterwards; lis stays null
	 * until then.
	 */
	public LocaleInfoSet getLocaleInfo() {
		if (lis == null)
			loadLocales(localeSet);

		return lis;
	}

	public StringSet getLocaleNames() {
		return getLocaleInfo().getLocaleNames();
	}

	/**
	 * Element 0 is the first name in the constructor's list, because loadLocales adds locales in
	 * list order.
	 */
	public String getPrimaryLocale() {
		return getLocaleInfo().elementAt(0).sLocale;
	}

	public String getFullName(String sLocale) {
		return find(sLocale).sFullName;
	}

	public Locale getLocale(String sLocale) {
		return find(sLocale).l;
	}

	public String getLanguageName(String sLocale) {
		return find(sLocale).sLanguageName;
	}

	public StringSet getLanguageNames() {
		return getLocaleInfo().getLanguageNames();
	}

	public String getLanguageID(String sLocale) {
		LocaleInfo li = find(sLocale);

		// Joins the Locale's language and country with a hyphen, e.g. language "fr" and country
		// "CA" give "fr-CA".
		return li.sLanguageCode + "-" + li.sCountryCode;
	}

	public String getPackage(String sLocale) {
		return find(sLocale).sPackage;
	}

	public String getGrammarDir(String sLocale) {
		return find(sLocale).sGrammarDir;
	}

	public StringSet getPersonas(String sLocale) {
		return find(sLocale).ssPersonas;
	}

	/**
	 * The first persona listed for the primary locale.
	 */
	public String getDefaultPersona() {
		return getPersonas(getPrimaryLocale()).elementAt(0);
	}

	/**
	 * Accepts a persona listed by any loaded locale; anything else is replaced by the primary
	 * locale's default persona.
	 */
	public String checkPersona(String sPersona) {
		if (getPersonas().contains(sPersona))
			return sPersona;

		return getDefaultPersona();
	}

	public String getPersonaLocale(String persona) {
		// Returns the first loaded locale whose persona list contains the persona; an empty result
		// is reported through Debug.fail.
		StringSet ssLocales = getLocaleInfo().getLocalesWithPersona(persona);
		if (ssLocales.size() <= 0)
			Debug.fail("Fatal Error - No supported locale includes persona '" + persona + "' not found.");

		return ssLocales.elementAt(0);
	}

	public StringSet getPersonas() {
		return getLocaleInfo().getPersonas();
	}

	public StringSet getPackages() {
		return getLocaleInfo().getPackages();
	}

	public String getVoice(String sLocale) {
		return find(sLocale).sVoice;
	}

	public String getDefaultVoice() {
		return getVoice(getPrimaryLocale());
	}

	public StringSet getVoices() {
		return getLocaleInfo().getVoices();
	}

	public String getSpokenTimeFormat(String sLocale) {
		return find(sLocale).sSpokenTimeFormat;
	}

	public String getSpokenTimeDateFormat(String sLocale) {
		return find(sLocale).sSpokenTimeDateFormat;
	}

	public String getDateFormat(String sLocale) {
		return find(sLocale).sDateFormat;
	}

	public String getDateFormat() {
		return find(getPrimaryLocale()).sDateFormat;
	}

	public String getLogDateFormat(String sLocale) {
		return find(sLocale).sLogDateFormat;
	}

	public String getValidNameChars() {
		return getValidNameChars(getPrimaryLocale());
	}

	public String getValidNameChars(String sLocale) {
		return find(sLocale).sValidNameChars;
	}

	public String getValidLoginChars() {
		return getValidLoginChars(getPrimaryLocale());
	}

	public String getValidLoginChars(String sLocale) {
		return find(sLocale).sValidLoginChars;
	}

	public String getSortRules() {
		return getSortRules(getPrimaryLocale());
	}

	public String getSortRules(String sLocale) {
		return find(sLocale).sSortRules;
	}

	public boolean isRequireAreaCode(String sLocale) {
		return find(sLocale).bRequireAreaCode;
	}

	public boolean isRequireAreaCode() {
		return isRequireAreaCode(getPrimaryLocale());
	}

	public int getSubscriberLength(String sLocale) {
		return find(sLocale).cSubscriber;
	}

	public int getSubscriberLength() {
		return getSubscriberLength(getPrimaryLocale());
	}

	public int getMaxAreaSubscriberLength(String sLocale) {
		return find(sLocale).cMaxAreaSubscriber;
	}

	public int getMaxAreaSubscriberLength() {
		return getMaxAreaSubscriberLength(getPrimaryLocale());
	}

	/**
	 * Looks the persona up as a key in the resources.personamap bundle for the primary locale.
	 */
	public String getMappedPersona(String sPersona) {
		return getString("resources.personamap", getPrimaryLocale(), sPersona);
	}

	public String getSpeechLanguageID(String sLocale) {
		// An empty SpeechLanguageID property falls back to "en-" plus the server's Nuance locale
		// setting, and only when that is also empty to the language ID, e.g. "de-DE".
		String speechLanguageID = find(sLocale).sSpeechLanguageID;
		if (speechLanguageID.isEmpty()) {
			String nuanceLocale = ServerConfig.getNuanceLocale();
			if (!nuanceLocale.isEmpty()) {
				speechLanguageID = "en-" + nuanceLocale;
			} else {
				speechLanguageID = getLanguageID(sLocale);
			}
		}
		return speechLanguageID;
	}

	public StringSet getTTSVoices(String sLocale) {
		StringSet ssTTSVoices = find(sLocale).ssTTSVoices;
		// With no TTSVoices values, the set returned by find is filled with the locale's voice
		// once per persona, so personas [a, b] and voice V give [V, V], matching the length check
		// in getTTSVoiceForPersona.
		if (ssTTSVoices.isEmpty()) {
			// Fill with the default voice, one entry per persona
			String sVoice = getVoice(sLocale);
			StringSet ssPersonas = getPersonas(sLocale);
			for (int i = 0; i < ssPersonas.size(); ++i) {
				ssTTSVoices.add(sVoice);
			}
		}

		return ssTTSVoices;
	}

	public String getTTSVoiceForPersona(String sLocale, String sPersona) {
		// Voices pair with personas by index, so the lookup is only used when both lists have the
		// same length; otherwise, or for an unknown persona, the locale's voice is returned and a
		// warning logged.
		StringSet ssTTSVoices = getTTSVoices(sLocale);
		StringSet ssPersonas = getPersonas(sLocale);
		String s = null;
		if (ssTTSVoices.size() == ssPersonas.size()) {
			int iIndex = ssPersonas.indexOf(sPersona);
			if (iIndex >= 0) {
				s = ssTTSVoices.elementAt(iIndex);
			}
		}
		if (s == null) {
			s = getVoice(sLocale);
			log.warn("getTTSVoiceForPersona(): locale: " + sLocale + ", persona:" + sPersona + ". "
			    + "Invalid locale properties! Personas: " + ssPersonas.toString() + ", TTSVoices:"
			    + ssTTSVoices.toString());
		}

		return s;
	}

	public boolean isEnableDialectSelection(String sLocale) {
		return find(sLocale).bEnableDialectSelection;
	}

	public boolean isEnableDialectSelection() {
		return isEnableDialectSelection(getPrimaryLocale());
	}

	public StringSet getDialectChoices(String sLocale) {
		return find(sLocale).ssDialectChoices;
	}

	public StringSet getMappedSpeechPacks(String sLocale) {
		return find(sLocale).ssMappedSpeechPacks;
	}

	/**
	 * Get speech packs to be used for a specific dialect. If the specified dialect is known, the speech packs
	 * mapped to it are returned. Otherwise, all available speech packs are provided.
	 * 
	 * @param sDialect
	 *          required dialect
	 * @return StringSet list of speech packs to be used
	 */
	public StringSet getSpeechPacksForDialect(String sDialect) {
		StringSet ssp;

		// htDialects is only filled when dialect selection is enabled for the primary locale, so
		// with it off every dialect takes the all-speech-packs branch.
		if (htDialects.containsKey(sDialect)) {
			// Found dialect matched to its mapped speech pack.
			ssp = htDialects.get(sDialect);
		} else {
			// Unknown dialect, return all speech packs.
			log.warn("Request to get speech packs for unknown dialect {}", sDialect);
			ssp = getAllSpeechPacks();
		}

		return ssp;
	}

	/**
	 * Load accents-to-mapped-speech-packs mapping defined in locale.properties.
	 */
	private void loadDialects() {
		// Only the primary locale's flag and lists are consulted; when selection is off the table
		// stays empty.
		if (!isEnableDialectSelection(getPrimaryLocale())) {
			// Dialect selection is not enabled.
			log.info("EnableDialectSelection is false.");
			return;
		}

		StringSet ssp = getAllSpeechPacks();
		log.info("All available speech packs: {}", ssp.toString());

		String sLocale = getPrimaryLocale();
		StringSet ssDialects = getDialectChoices(sLocale);
		StringSet ssMappedSpeechPacks = getMappedSpeechPacks(sLocale);

		// DialectChoices and MappedSpeechPacks are parallel lists where entry i of one names the
		// speech pack for entry i of the other, so both must be non-empty and of equal length.
		if (ssDialects.isEmpty()) {
			Debug.fail("Invalid DialectChoices property. Please check locale properties file.");
		}
		if (ssMappedSpeechPacks.isEmpty()) {
			Debug.fail("Invalid MappedSpeechPacks property. Please check locale properties file.");
		}
		if (ssDialects.size() != ssMappedSpeechPacks.size()) {
			Debug.fail("Different length of DialectChoices and MappedSpeechPacks property! "
			    + "There are " + ssDialects.size() + " DialectChoices but " + ssMappedSpeechPacks.size()
			    + " MappedSpeechPacks.");
		}

		for (int i = 0; i < ssDialects.size(); i++) {
			String sDialect = ssDialects.elementAt(i);
			String sMappedSpeechPack = ssMappedSpeechPacks.elementAt(i);
			StringSet ssMap = new StringSet();

			sDialect = sDialect.trim();
			sMappedSpeechPack = sMappedSpeechPack.trim();
			// E.g. dialects [d1, d2] mapped to [p1, p2] with available packs {p0, p1}: d1 maps to
			// [p1], while d2 maps to all of {p0, p1} because p2 is not available. Trimming first
			// keeps spaces after commas from blocking a match.
			if (ssp.contains(sMappedSpeechPack)) {
				// Speech pack mapped to the accent is available
				// and will be used.
				ssMap.add(sMappedSpeechPack);
				log.info("Mapped speech pack {} is available for accent {}.", sMappedSpeechPack, sDialect);
			} else {
				// Otherwise, all speech packs should be used.
				ssMap.add(ssp);
				log.info("Mapped speech pack {} is NOT available for accent {}. Using all",
				    sMappedSpeechPack, sDialect);
			}
			// A dialect name listed twice keeps only its last mapping.
			htDialects.put(sDialect, ssMap);
		}

		log.info("Mapping accents to speech pack list to be used by server.");
		for (String key : htDialects.keySet()) {
			log.info("{}: {}", key, htDialects.get(key).toString());
		}
	}

	/**
	 * Get the speech pack of the primary locale plus the additional speech packs defined in {@link ServerConfig}.
	 * 
	 * @return valid speech packs.
	 */
	public StringSet getAllSpeechPacks() {
		// The primary locale's speech language ID comes first, followed by the packs in
		// ServerConfig's additional speech packs setting.
		StringSet ssp = new StringSet();
		String sLocale = getPrimaryLocale();
		ssp.add(getSpeechLanguageID(sLocale));

		StringSet ssAdditionalPacks = ServerConfig.getAdditionalSpeechPacks();
		ssp.add(ssAdditionalPacks);

		return ssp;
	}

	public String getString(String sBundle, String sLocale, String sKey) {
		// Converts the locale name to its loaded Locale before the bundle lookup, so the name must
		// be one of the loaded locales.
		return getString(sBundle, getLocale(sLocale), sKey, null);
	}

	/**
	 * The getters that take a locale name go through here; a name that was not loaded is reported
	 * through Debug.fail.
	 */
	private LocaleInfo find(String sLocale) {
		LocaleInfo li = getLocaleInfo().find(sLocale);
		if (li == null)
			Debug.fail("Fatal error - Locale " + sLocale + " not loaded");

		return li;
	}

	private void loadLocales(StringSet ssLocales) {
		// The US copies of Locales, Languages and Countries are parallel lists: a locale name's
		// index selects its language and country codes.
		StringSet ssAllLocales = getStringSet(Locale.US, "Locales");
		StringSet ssAllLanguages = getStringSet(Locale.US, "Languages");
		StringSet ssAllCountries = getStringSet(Locale.US, "Countries");

		// An empty constructor list loads every locale named in the bundle.
		if (ssLocales.size() == 0)
			ssLocales = ssAllLocales;

		lis = new LocaleInfoSet();

		for (int i = 0; i < ssLocales.size(); i++) {
			String sLocale = ssLocales.elementAt(i);
			int iLocale = ssAllLocales.find(sLocale);
			if (iLocale == -1)
				Debug.fail("Fatal Error - Could not find locale " + sLocale);

			Locale l = new Locale(ssAllLanguages.elementAt(iLocale), ssAllCountries.elementAt(iLocale));

			loadLocale(l, sLocale);
		}
	}

	/**
	 * Missing string properties become empty strings, booleans false and integers -1 through the
	 * helpers below; string sets are required, except DialectChoices and MappedSpeechPacks, which
	 * default to empty sets.
	 */
	private void loadLocale(Locale l, String sLocale) {
		LocaleInfo li = new LocaleInfo();

		li.l = l;
		li.sLocale = sLocale;
		li.sLanguageCode = l.getLanguage();
		li.sCountryCode = l.getCountry();
		li.sFullName = getString(l, "FullName");
		li.sLanguageName = getString(l, "LanguageName");
		li.sPackage = getString(l, "Package");
		li.sGrammarDir = getString(l, "GrammarDir");
		li.ssPersonas = getStringSet(l, "Personas");
		li.ssSecondaryLocales = getStringSet(l, "SecondaryLocales");
		li.sVoice = getString(l, "Voice");
		li.sSpokenTimeFormat = getString(l, "SpokenTimeFormat");
		li.sSpokenTimeDateFormat = getString(l, "SpokenTimeDateFormat");
		li.sDateFormat = getString(l, "DateFormat");
		li.sLogDateFormat = getString(l, "LogDateFormat");
		li.sValidNameChars = getString(l, "ValidNameChars");
		li.sValidLoginChars = getString(l, "ValidLoginChars");
		li.sSortRules = getString(l, "SortRules");
		li.bRequireAreaCode = getBoolean(l, "RequireAreaCode");
		li.cSubscriber = getInt(l, "SubscriberLength");
		li.cMaxAreaSubscriber = getInt(l, "MaxAreaSubscriberLength");
		li.sSpeechLanguageID = getString(l, "SpeechLanguageID");
		li.ssTTSVoices = getStringSet(l, "TTSVoices");

		li.bEnableDialectSelection = getBoolean(l, "EnableDialectSelection");
		li.ssDialectChoices = getStringSet(l, "DialectChoices", new StringSet());
		li.ssMappedSpeechPacks = getStringSet(l, "MappedSpeechPacks", new StringSet());

		lis.add(li);
	}

	/**
	 * Required property: a null result is reported through Debug.fail.
	 */
	private StringSet getStringSet(Locale l, String sKey) {
		StringSet ss = getStringSet("resources.locale", l, sKey, null);
		if (ss == null)
			Debug.fail("Fatal error - property " + sKey + " not found in locale.properties for Locale " + l);

		return ss;
	}

	private StringSet getStringSet(Locale l, String sKey, StringSet ssDefault) {
		return getStringSet("resources.locale", l, sKey, ssDefault);
	}

	/**
	 * Maps a missing key to "" so callers can test isEmpty instead of null.
	 */
	private String getString(Locale l, String sKey) {
		String s = getString("resources.locale", l, sKey, null);

		return s == null ? "" : s;
	}

	private boolean getBoolean(Locale l, String sKey) {
		String s = getString(l, sKey);

		// Only "true" in any letter case, ignoring surrounding spaces, counts; an empty or missing
		// value gives false.
		return s.trim().equalsIgnoreCase("true");
	}

	private int getInt(Locale l, String sKey) {
		String s = getString(l, sKey);
		try {
			// Any parse failure, including the empty string from a missing key, gives -1.
			return Integer.parseInt(s);
		} catch (final Exception e) {
		}
		return -1;
	}

}
