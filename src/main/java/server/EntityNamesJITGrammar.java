/*
 * Builds the "entity-names" speech grammar, with five rules (UserName, SiteName, GroupName,
 * LocationName, AddressName), each a disjunction of imported name grammars and per-user enrollment
 * grammars. The constructor builds the phrase tree once, and init must run afterwards to fill the
 * shared fields (user, sites, department info, managers, speech packs). The nested phrase sets
 * read those fields lazily when counted or indexed. Each phrase set hands out one reused child
 * object and reinitializes it in elementAt, so a returned phrase holds only until the next
 * elementAt call on that set. When department probabilities are enabled, weights are rounded
 * probabilities; otherwise they are -1.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityNamesJITGrammar extends JITGrammar {
    private static final Logger log = LoggerFactory.getLogger(EntityNamesJITGrammar.class);

    protected User u;
    /**
     * Names enrolled for the current user, or an empty set when there is no user;
     * EntityEnrollmentRef.isEnabled scans it to decide whether any enrollment rule reference is
     * written.
     */
    protected StringSet ssEnrolledNames;
    protected StringSet ssSites;
    /**
     * Frequent-department entries for the user on the given sites; each entry becomes one UserName
     * branch ahead of the generic per-site branch.
     */
    protected FreqDeptInfoSet fdis;
    protected Group gDept;  // current department
    protected GroupMan gm;
    /**
     * When false, every getWeight below returns -1 instead of a rounded probability.
     */
    protected boolean bDeptProbabilities;

    private EnrollmentMan em;
    private boolean bMultiSpeechPacks;
    /**
     * Speech packs to generate per-language grammars for; stays empty and unused unless multiple
     * speech packs are configured.
     */
    private StringSet ssLang;

    protected void makeRuleSet() {
	makeUserRule();
	makeSiteRule();
	makeGroupRule();
	makeLocationRule();
	makeAddressRule();
    }

    /**
     * makeRuleSet runs here, before init, which works because the nested constructors only create
     * child objects and never read u, ssSites, fdis, gm or ssLang.
     */
    public EntityNamesJITGrammar() {
	super("entity-names");
	makeRuleSet();
    }

    /**
     * Must be called before the grammar is written, since phrase counts and weights are computed
     * from the fields set here.
     */
    protected void init(Party p, User u, StringSet ssSites) {
	super.init(p);
	this.u = u;
	gm = s.getGroupMan();
	em = s.getEnrollmentMan();
	this.ssSites = ssSites;
	// With no user, the enrollment set and the frequent-department set are empty, so the
	// enrollment refs disable themselves and UserName falls through to the per-site user
	// references only.
	ssEnrolledNames = (u == null) ? new StringSet() : em.getEnrollmentsForPersona(u, "").getNames();
	fdis = (u == null) ? new FreqDeptInfoSet() : u.getFreqDeptInfoSet(ssSites);
	// Either configuration flag alone turns on weighting.
	bDeptProbabilities = s.getConfig().isDeptProbabilities() || s.getConfig().isEnableFreqDepts();

        // speech packs: those for the user's dialect, otherwise all of them
        bMultiSpeechPacks = s.getConfig().isMultipleSpeechPacks();
        ssLang = new StringSet();
        if (bMultiSpeechPacks) {
            // The dialect is used only when there is a user with user info and dialect selection
            // is enabled; any missing piece means all speech packs are used.
            if ((u != null) && (u.getUserInfo() != null) && s.getLocaleMan().isEnableDialectSelection()) {
                String sDialect = u.getUserInfo().p.sDialect;
                ssLang = s.getLocaleMan().getSpeechPacksForDialect(sDialect);
            } else {
                ssLang = s.getLocaleMan().getAllSpeechPacks();
            }
        }
    }

    /**
     * Alternatives are frequent departments (followed by the catch-all per-site users), the user's
     * buddies, then the user's own enrolled names.
     */
    protected void makeUserRule() {
	Disj p = new Disj();
	p.add(new FreqDeptRefsDisj());
	p.add(new BuddyNamesFileRef());
	p.add(new UserEnrollmentRef());
	rs.add(new Rule("UserName", p, true));
    }

    protected void makeGroupRule() {
	Disj p = new Disj();
	p.add(new GroupRefsDisj());
	p.add(new GroupEnrollmentRef());
	rs.add(new Rule("GroupName", p, true));
    }

    protected void makeLocationRule() {
	Disj p = new Disj();
	p.add(new LocationRefsDisj());
	p.add(new LocationEnrollmentRef());
	rs.add(new Rule("LocationName", p, true));
    }

    protected void makeAddressRule() {
	Disj p = new Disj();
	p.add(new AddressRefsDisj());
	p.add(new AddressEnrollmentRef());
	rs.add(new Rule("AddressName", p, true));
    }

    protected void makeSiteRule() {
	Disj p = new Disj();
	p.add(new SiteNamesFileRef());
	rs.add(new Rule("SiteName", p, true));
    }

    /**
     * Lists one reference per frequent department and then one UserRefsDisj covering all users of
     * the sites.
     */
    private class FreqDeptRefsDisj extends AbstractDisj {
	private FreqDeptRefsPhraseSet ps;

	class FreqDeptRefsPhraseSet extends AbstractPhraseSet {
	    private FreqDeptFileRef pFreq;
	    private UserRefsDisj pUserRefsDisj;

	    public FreqDeptRefsPhraseSet() {
		pFreq = new FreqDeptFileRef();
		pUserRefsDisj = new UserRefsDisj();
	    }

	    /**
	     * The extra phrase is the catch-all; for example, 3 frequent departments give 4 phrases,
	     * with indices 0 to 2 being departments and index 3 being UserRefsDisj.
	     */
	    public int getCountPhrases() {
		return fdis.size() + 1;
	    }

	    public Phrase elementAt(int i) {
		if (i < fdis.size()) {
		    pFreq.init(fdis.elementAt(i));
		    return pFreq;
		} else {
		    // Refreshes the total member count of all sites before the catch-all is handed out,
		    // because its per-site weights divide by that total.
		    pUserRefsDisj.init();
		    return pUserRefsDisj;
		}
	    }
	}

	public FreqDeptRefsDisj() {
	    ps = new FreqDeptRefsPhraseSet();
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}
    }

    private class FreqDeptFileRef extends EntityNamesImportRef {
	private String sDeptName;
	private String sSiteName;
	private int iPartition;
	private double dWeight;

	public void init(FreqDeptInfo fdi) {
	    sDeptName = fdi.sDeptName;
	    // The site comes from the department's group, not from ssSites, and the partition is
	    // looked up for that department within its site.
	    sSiteName = gm.getGroup(sDeptName).getSiteName();
	    iPartition = gm.getDeptPartition(sDeptName, sSiteName);
	    dWeight = bDeptProbabilities ? roundProb(fdi.dProbability) : -1;
	}

	public Grammar getGrammar() {
            if (bMultiSpeechPacks) {
                // Department grammars always use the first speech pack in ssLang, whereas per-site
                // user references iterate over every pack.
                return new UserNamesLangGrammar(iPartition, sSiteName, ssLang.elementAt(0)); //always use first one
            } else {
                return new UserNamesGrammar(iPartition, sSiteName);
            }
	}

	protected String getRuleName() {
	    // Each department gets its own rule name derived from "UserName" and the department name,
	    // unlike per-site partitions, which all share "UserName".
	    return makeRuleName("UserName", sDeptName);
	}

	public double getWeight() {
	    return dWeight;
	}
    }

    /**
     * Catch-all branch over every site in ssSites, weighted by the probability left after the
     * frequent departments.
     */
    private class UserRefsDisj extends AbstractDisj {
	private UserRefsPhraseSet ps;
	private int cAllSiteMembers;

	class UserRefsPhraseSet extends AbstractPhraseSet {
	    private UserRefsForSiteDisj p;
	    private int cAllSiteMembers;

	    public UserRefsPhraseSet() {
		p = new UserRefsForSiteDisj();
	    }

	    public void init() {
		// Counted once across all sites, so it serves as the shared denominator for each site's
		// weight.
		cAllSiteMembers = gm.getCountDeptAndNoDeptMembersForSites(ssSites);
	    }

	    public int getCountPhrases() {
		return ssSites.size();
	    }

	    public Phrase elementAt(int i) {
		p.setSite(ssSites.elementAt(i), cAllSiteMembers);
		return p;
	    }
	}

	public UserRefsDisj() {
	    ps = new UserRefsPhraseSet();
	}
	
	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}

	public void init() {
	    ps.init();
	}

	public double getWeight() {
	    // For example, if the frequent departments have a total probability of 0.7, this branch
	    // gets roundProb(0.3).
	    return bDeptProbabilities ? roundProb(1 - fdis.getTotalProbability()) : -1;
	}
    }

    /**
     * One site's users, split into partitions (and speech packs); the weight is the site's share
     * of the members of all sites.
     */
    private class UserRefsForSiteDisj extends AbstractDisj {
	private double dWeight;
	private UserRefsForSitePhraseSet ps;

	class UserRefsForSitePhraseSet extends AbstractPhraseSet {
	    private UserNamesFileRef p;
	    private String sSite;
	    private int cSiteMembers; 

	    public void init(String sSite, int cSiteMembers) {
		this.sSite = sSite;
		this.cSiteMembers = cSiteMembers;
	    }

	    public UserRefsForSitePhraseSet() {
		p = new UserNamesFileRef();
	    }

	    public int getCountPhrases() {
                // With multiple speech packs, each partition appears once per pack, so the count
                // is partitions times packs.
                int countp = gm.getCountUserPartitions(sSite);
                if (bMultiSpeechPacks) {
                    return countp * ssLang.size();
                } else {
                    return countp;
                }
	    }

	    public Phrase elementAt(int i) {
                if (bMultiSpeechPacks) {
                    // phrases run through all partitions for each speech pack in turn
                    int countp = gm.getCountUserPartitions(sSite);
                    // Index i is split into partition and pack: with 3 partitions and 2 packs, i
                    // runs from 0 to 5, and i=4 gives partition 1 of pack 1.
                    int iPartition = i % countp;
                    int iLang = i / countp;
                    log.debug("UserRefsForSitePhraseSet: countp={} iPartition={} iLang={} lang={}", new Object[] {Integer.valueOf(countp), Integer.valueOf(iPartition), Integer.valueOf(iLang), ssLang.elementAt(iLang)});
                    p.init(sSite, iPartition, cSiteMembers, ssLang.elementAt(iLang));
                } else {
                    p.init(sSite, i, cSiteMembers);
                }
		return p;
	    }
	}

	public UserRefsForSiteDisj() {
	    ps = new UserRefsForSitePhraseSet();
	}

	private void setSite(String sSite, int cAllSiteMembers) {
	    int cSiteMembers = gm.getCountDeptAndNoDeptMembersForSite(sSite);
	    // For example, a site with 40 members out of 200 on all sites passes roundProb(40, 200);
	    // cSiteMembers is kept as the denominator for the partition weights.
	    dWeight = bDeptProbabilities ? roundProb(cSiteMembers, cAllSiteMembers) : -1;
	    ps.init(sSite, cSiteMembers);
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}

	public double getWeight() {
	    return dWeight;
	}
    }

    private class UserNamesFileRef extends EntityNamesImportRef {
	private String sSite;
	private int iPartition;
	private double dWeight;
        private String sLang;

	public void init(String sSite, int iPartition, int cSiteMembers) {
            // The single-pack overload passes an empty language, which getGrammar ignores because
            // it then builds the language-less grammar.
            init(sSite, iPartition, cSiteMembers, "");
        }
	public void init(String sSite, int iPartition, int cSiteMembers, String sLang) {
	    this.sSite = sSite;
	    this.iPartition = iPartition;
	    // The partition weight is the partition's member count over the site's member count.
	    dWeight = bDeptProbabilities ? roundProb(gm.getCountDeptAndNoDeptMembersForPartition(sSite, iPartition), cSiteMembers) : -1;
            this.sLang = sLang;
	}

	public Grammar getGrammar() {
            if (bMultiSpeechPacks) {
                return new UserNamesLangGrammar(iPartition, sSite, sLang);
            } else {
                return new UserNamesGrammar(iPartition, sSite);
            }
	}

	protected String getRuleName() {
	    return "UserName";
	}

	public double getWeight() {
	    return dWeight;
	}
    }

    private class UserEnrollmentRef extends EntityEnrollmentRef {
	protected String getKey() {
	    return em.makeUserEnrollmentKey(u);
	}

	protected boolean filterEnrollment(String sName) {
	    // Address names are excluded here because AddressEnrollmentRef claims exactly those user
	    // names.
	    return Entity.isUserName(sName) && !UserMan.isAddressName(sName);
	}
    }

    private class BuddyNamesFileRef extends EntityNamesImportRef {
	protected Grammar getGrammar() {
	    // There is no buddy grammar without a user; isEnabled is also false in that case.
	    return (u != null) ? new BuddyNamesGrammar(u.getSiteName()) : null;
	}

	protected String getRuleName() {
	    return makePersonalRuleName(u.getName());
	}

	public boolean isEnabled() {
	    // Enabled only when the user has at least one buddy.
	    return (u != null) && (u.getUserBuddySet().size() > 0);
	}
    }

    /**
     * Per-site group references, each expanded into partitions (and speech packs); no weights are
     * set.
     */
    private class GroupRefsDisj extends AbstractDisj {
	private GroupRefsPhraseSet ps;

	class GroupRefsPhraseSet extends AbstractPhraseSet {
	    private GroupRefsForSiteDisj p;

	    public GroupRefsPhraseSet() {
		p = new GroupRefsForSiteDisj();
	    }

	    public int getCountPhrases() {
		return ssSites.size();
	    }

	    public Phrase elementAt(int i) {
		p.setSite(ssSites.elementAt(i));
		return p;
	    }
	}

	public GroupRefsDisj() {
	    ps = new GroupRefsPhraseSet();
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}
    }

    private class GroupRefsForSiteDisj extends AbstractDisj {
	private GroupRefsForSitePhraseSet ps;

	class GroupRefsForSitePhraseSet extends AbstractPhraseSet {
	    private GroupNamesFileRef p;
	    private String sSite;

	    public GroupRefsForSitePhraseSet() {
		p = new GroupNamesFileRef();
	    }

	    public void init(String sSite) {
		this.sSite = sSite;
	    }

	    public int getCountPhrases() {
                int countp = gm.getCountPartitions(sSite);
                if (bMultiSpeechPacks) {
                    return countp * ssLang.size();
                } else {
                    return countp;
                }
	    }

	    public Phrase elementAt(int i) {
                if (bMultiSpeechPacks) {
                    // phrases run through all partitions for each speech pack in turn
                    int countp = gm.getCountPartitions(sSite);
                    // Same split as for users: with 4 group partitions and 2 packs, i=6 gives
                    // partition 2 of pack 1.
                    int iPartition = i % countp;
                    int iLang = i / countp;
                    log.debug("GroupRefsForSitePhraseSet: countp={} iParition={} iLang={} lang={}", new Object[] {Integer.valueOf(countp), Integer.valueOf(iPartition), Integer.valueOf(iLang), ssLang.elementAt(iLang)});
                    p.init(sSite, iPartition, ssLang.elementAt(iLang));
                } else {
                    p.init(sSite, i);
                }
		return p;
	    }
	}

	public GroupRefsForSiteDisj() {
	    ps = new GroupRefsForSitePhraseSet();
	}

	private void setSite(String sSite) {
	    ps.init(sSite);
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}
    }

    private class GroupNamesFileRef extends EntityNamesImportRef {
	private String sSite;
	private int iPartition;
        private String sLang;

	/**
	 * The empty language is used only when multiple speech packs are off, where getGrammar ignores
	 * it.
	 */
	public void init(String sSite, int iPartition) {
            init(sSite, iPartition, "");
        }
	public void init(String sSite, int iPartition, String sLang) {
	    this.sSite = sSite;
	    this.iPartition = iPartition;
            this.sLang = sLang;
	}

	public Grammar getGrammar() {
            if (bMultiSpeechPacks) {
                return new GroupNamesLangGrammar(iPartition, sSite, sLang);
            } else {
                return new GroupNamesGrammar(iPartition, sSite);
            }
	}

	protected String getRuleName() {
	    return "GroupName";
	}
    }

    private class GroupEnrollmentRef extends EntityEnrollmentRef {
	protected String getKey() {
	    return em.makeGroupEnrollmentKey(u);
	}

	protected boolean filterEnrollment(String sName) {
	    return Entity.isGroupName(sName);
	}
    }

    /**
     * One location grammar per site, with no partitions or speech packs.
     */
    private class LocationRefsDisj extends AbstractDisj {
	private LocationRefsPhraseSet ps;

	class LocationRefsPhraseSet extends AbstractPhraseSet {
	    private LocationNamesFileRef p;

	    public LocationRefsPhraseSet() {
		p = new LocationNamesFileRef();
	    }

	    public int getCountPhrases() {
		return ssSites.size();
	    }

	    public Phrase elementAt(int i) {
		p.init(ssSites.elementAt(i));
		return p;
	    }
	}

	public LocationRefsDisj() {
	    ps = new LocationRefsPhraseSet();
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}
    }

    private class LocationNamesFileRef extends EntityNamesImportRef {
	private String sSite;

	public void init(String sSite) {
	    this.sSite = sSite;
	}

	protected Grammar getGrammar() {
	    return new LocationNamesGrammar(sSite);
	}

	protected String getRuleName() {
	    return "LocationName";
	}
    }

    private class LocationEnrollmentRef extends EntityEnrollmentRef {
	protected String getKey() {
	    return em.makeLocationEnrollmentKey(u);
	}

	protected boolean filterEnrollment(String sName) {
	    return Entity.isLocationName(sName);
	}
    }

    /**
     * Per-site address references, each expanded into that site's address partitions without
     * speech packs.
     */
    private class AddressRefsDisj extends AbstractDisj {
	private AddressRefsPhraseSet ps;

	class AddressRefsPhraseSet extends AbstractPhraseSet {
	    private AddressRefsForSiteDisj p;

	    public AddressRefsPhraseSet() {
		p = new AddressRefsForSiteDisj();
	    }

	    public int getCountPhrases() {
		return ssSites.size();
	    }

	    public Phrase elementAt(int i) {
		p.setSite(ssSites.elementAt(i));
		return p;
	    }
	}

	public AddressRefsDisj() {
	    ps = new AddressRefsPhraseSet();
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}
    }

    private class AddressRefsForSiteDisj extends AbstractDisj {
	private AddressRefsForSitePhraseSet ps;

	class AddressRefsForSitePhraseSet extends AbstractPhraseSet {
	    private AddressNamesFileRef p;
	    private String sSite;

	    public AddressRefsForSitePhraseSet() {
		p = new AddressNamesFileRef();
	    }

	    public void init(String sSite) {
		this.sSite = sSite;
	    }

	    public int getCountPhrases() {
		// The address partition count comes from the user manager, not from the group manager used
		// for users and groups.
		return Grammar.s.getUserMan().getCountAddressPartitions(sSite);
	    }

	    public Phrase elementAt(int i) {
		p.init(sSite, i);
		return p;
	    }
	}

	public AddressRefsForSiteDisj() {
	    ps = new AddressRefsForSitePhraseSet();
	}

	private void setSite(String sSite) {
	    ps.init(sSite);
	}

	AbstractPhraseSet getPhraseSet() {
	    return ps;
	}
    }

    private class AddressNamesFileRef extends EntityNamesImportRef {
	private String sSite;
	private int iPartition;

	public void init(String sSite, int iPartition) {
	    this.sSite = sSite;
	    this.iPartition = iPartition;
	}

	protected Grammar getGrammar() {
	    return new AddressNamesGrammar(iPartition, sSite);
	}

	protected String getRuleName() {
	    return "AddressName";
	}
    }

    private class AddressEnrollmentRef extends EntityEnrollmentRef {
	protected String getKey() {
	    return em.makeAddressEnrollmentKey(u);
	}

	protected boolean filterEnrollment(String sName) {
	    // Takes only user names that are address names, the complement of UserEnrollmentRef's
	    // filter.
	    return Entity.isUserName(sName) && UserMan.isAddressName(sName);
	}
    }

    /**
     * A single site-name grammar built with no site argument, so it does not vary with ssSites.
     */
    private class SiteNamesFileRef extends EntityNamesImportRef {
	protected Grammar getGrammar() {
	    return new SiteNamesGrammar();
	}

	protected String getRuleName() {
	    return "SiteName";
	}
    }

    /**
     * Binding imports whatever grammar the subclass builds for the current state set by its last
     * init.
     */
    private abstract class EntityNamesImportRef extends ImportRef {
	public void addBinding() {
	    addImportBinding(getGrammar());
	}
    }

    /**
     * References a per-user enrollment grammar by URI instead of importing a name grammar;
     * subclasses supply the key and a name filter.
     */
    private abstract class EntityEnrollmentRef extends Phrase {
	public void write(SRGSWriter w) {
	    // When written, the rule reference sets its output to the latest result of the referenced
	    // rule.
	    if (isEnabled())
		w.writeRuleRefItem(getURI(), 1, "out = rules.latest();");
	}

	/**
	 * True as soon as one enrolled name passes the filter and has an enrollment file; an empty
	 * enrolled set gives false, so nothing is written.
	 */
	public boolean isEnabled() {
	    for (int i = 0; i < ssEnrolledNames.size(); i++)
		if (filterEnrollment(ssEnrolledNames.elementAt(i)) &&
			s.getEnrollmentMan().isEnrollmentFile(
			    u,
			    ssEnrolledNames.elementAt(i)))
		    return true;
	    return false;
	}

	protected abstract String getKey();
	protected abstract boolean filterEnrollment(String sName);

	/**
	 * The URI is resolved by the enrollment manager from the subclass's per-user key.
	 */
	public String getURI() {
	    return em.getURI(getKey());
	}
    }
}
