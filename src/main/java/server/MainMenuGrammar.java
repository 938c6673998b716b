/*
 * Builds the per-caller main menu speech grammar from one shared instance created by init.
 * writeJITFiles initialises the inherited enrolled-phrase grammar and an entity-names grammar for
 * the party's user and for its connected and global sites. It then writes both JIT files and
 * returns the URI of the MainMenu rule. getImportBindings binds the entity-names grammar at the
 * URI saved by that write, adds the inherited bindings, and adds a PhoneExtension rule chosen from
 * the phone system's extension length.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* Grammar used for "main menu" of server.
*/


public class MainMenuGrammar extends EnrolledPhrasesSystemGrammar {
    private static final Logger log = LoggerFactory.getLogger(MainMenuGrammar.class);

	/**
	 * Set only by init, which must run before writeJITFiles or that call fails on a null instance.
	 */
	private static MainMenuGrammar g;

    // Names defined in JIT grammars listed below
	private static final String[] saNameRules =
						new String[] {	"UserName",
										"GroupName",
										"LocationName",
										"AddressName",
										"SiteName",
										"PhoneExtension",
										"PagerExtension"};

	// Enrolled phrases with SPOKEN TAGS
	private static final String[] saEnrolledPhraseRules =
	        new String[] {	"VECall",
                            "VEPlayMessages",
                            "VEPlayOldMessages",
                            "VEPage",
			                "VEBroadcastTo",
                            "VEDialExtension",
                            "VELogOut",
                            "VEOne",
                            "VETwo",
                            "VEThree",
                            "VEFour",
                            "VEFive",
                            "VESix",
                            "VESeven",
                            "VEEight",
                            "VENine",
                            "VEZero",
                            "VEOh",
			                "VEAddMeToGroup",
                            "VERemoveMeFromGroup",
			                "VERecordAMessageFor",
                            "VEForwardMyCallsTo",
                            "VEStopForwarding",
			                "VELocate",
                            "VEDelete",
			                "VELearn",
                            "VEUnlearn",
			                "VETransfer",
                            "VEConference",
                            "VEUrgentCallTo",
                            "VEUrgentBroadcastTo",
                            "VECallOutside",
                            "VELearnName",
                            "VEUnlearnName"};

	// Enrolled phrases - actual strings
	private static final String[] saEnrolledPhrases =
	        new String[] {	"k-call",
                            "k-play_messages",
                            "k-play_old_messages",
                            "k-page",
			                "k-broadcast_to",
                            "k-dial_extension",
                            "k-log_out",
                            "k-one",
                            "k-two",
                            "k-three",
                            "k-four",
                            "k-five",
                            "k-six",
                            "k-seven",
                            "k-eight",
                            "k-nine",
                            "k-zero",
                            "k-oh",
			                "k-add_me_to_group",
                            "k-remove_me_from_group",
		                    "k-record_a_message_for",
                            "k-forward_my_calls_to",
                            "k-stop_forwarding",
		                    "k-locate",
                            "k-delete",
			                "k-learn",
                            "k-unlearn",
			                "k-transfer",
                            "k-conference",
                            "k-urgent-call-to",
                            "k-urgent-broadcast-to",
                            "k-call-outside",
                            "k-learn_a_name",
                            "k-unlearn_a_name"};

	// Variable phone extension names based on PBX, indexed by extension length
	private static final String[] saPhoneExtensionNames =
		new String[] {	"PhoneExtension",
						"OneDigitExtension",
						"TwoDigitExtension",
						"ThreeDigitExtension",
						"FourDigitExtension",
						"FiveDigitExtension",
						"SixDigitExtension",
						"SevenDigitExtension"};
	/**
	 * Reinitialised for each party by init(Party), so it always holds the data of the party
	 * written last.
	 */
	private EntityNamesJITGrammar gE;
	/**
	 * URI returned by the most recent entity-names write; getImportBindings reads it, so bindings
	 * match the last party written.
	 */
	private String sEntityNamesURI;

	// Creates the shared grammar instance
	public static void init() {
		g = new MainMenuGrammar();
	}

	private MainMenuGrammar() {
		// Each rule name lines up by position with its phrase string, 34 of each, so when adding
		// or removing a phrase both arrays must change in the same position.
		super("mainmenu", "mainmenu.gram", saEnrolledPhraseRules, saEnrolledPhrases);
		gE = new EntityNamesJITGrammar();
	}

	public static String writeJITFiles(Party p) {
		return g.write(p);
	}
	
	/**
	 * Every call replaces the shared state of this single instance with the given party's data.
	 * The logged time covers only the two file writes, not init.
	 */
	private String write(Party p) {
		long iStart, iEnd;

		init(p);
		iStart = System.currentTimeMillis();
		super.writeJITFile();
		sEntityNamesURI = gE.writeJITFile();

		iEnd = System.currentTimeMillis();
		log.info("TOOK " + (iEnd - iStart) + "ms. TO WRITE JIT FILES");
		return getURI("MainMenu");
	}

	public void init(Party p) {
		User u;	

		u = p.getUser();
		super.init(p, u);
		// Entity names are limited to the party's connected site plus the global site.
		gE.init(p, u, getSiteNames(p));		
	}

	private static StringSet getSiteNames(Party p) {
		return new StringSet(p.getConnectedSiteName(), SiteMan.getGlobal());
	}

	/**
	 * The entity-names binding comes first, then the inherited bindings. The PhoneExtension rule
	 * URI is built against those inherited bindings in bsP.
	 */
	public ImportBinding.Set getImportBindings() {
		ImportBinding.Set bs, bsP;
		bs = new ImportBinding.Set();
		bs.add(gE, sEntityNamesURI);

		bsP = super.getImportBindings();
		bs.add(bsP);
		bs.add("PhoneExtension", PhoneNumberGrammar.getRuleURI(getParty().getUser(), getPhoneExtensionRule(), bsP));
		return bs;
	}

	// Extension rule to use is based on length of extensions in current tenant's phone system
	private String getPhoneExtensionRule() {
		TelephonyInfo ti;

		ti = getParty().getSite().getPBXSite().getTelephonyInfo();
		// The extension length indexes the table directly, so a length of 4 selects
		// FourDigitExtension and 0 selects the generic PhoneExtension. Lengths outside 0 to 7
		// throw ArrayIndexOutOfBoundsException.
		return saPhoneExtensionNames[ti.getExtensionLength()];
	}
}
