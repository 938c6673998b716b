/*
 * Builds the spelled-entity-names JIT grammar from four rules, UserName, GroupName, LocationName
 * and AddressName. Each rule is a disjunction that expands over the sites in ssSites and, for
 * users, groups and addresses, over each site's partitions, ending in references that import a
 * per-site or per-partition names grammar. init must run before the phrase sets are walked,
 * because they read u, ssSites and gm. Each phrase set hands back one reused child object that
 * elementAt reconfigures, so a returned phrase has to be consumed before the next index is
 * requested.
 */
package server;

public class SpelledEntityNamesJITGrammar extends JITGrammar
{
    /**
     * Calling user; when null the buddy reference is disabled and its grammar is null.
     */
    private User u;
    /**
     * Sites that every rule iterates; set by init, not by the constructor.
     */
    private StringSet ssSites;

    private GroupMan gm;
    /**
     * Speech language of the primary locale when multiple speech packs are configured, otherwise
     * empty; it is only read on the multi-pack path.
     */
    private String sLang;
    private boolean bMultiSpeechPacks;

    public SpelledEntityNamesJITGrammar()
    {
        super( "spelled-entity-names" );
        // The rules are built while the fields are still unset, which works because the phrase
        // sets read ssSites, gm and u only when they are enumerated.
        makeRuleSet();
    }

    protected void makeRuleSet()
    {
        makeUserRule();
        makeGroupRule();
        makeLocationRule();
        makeAddressRule();
    }

    /**
     * Must run before the rules are expanded, since it replaces the site set and user that all
     * nested phrase sets share.
     */
    protected void init( Party p, User u, StringSet ssSites )
    {
        super.init( p );

        this.u = u;
        this.ssSites = ssSites;

        gm = s.getGroupMan();
        bMultiSpeechPacks = s.getConfig().isMultipleSpeechPacks();
        sLang = bMultiSpeechPacks ? s.getLocaleMan().getSpeechLanguageID( s.getLocaleMan().getPrimaryLocale() ) : "";
    }

    protected void makeUserRule()
    {
        // A user name matches either a directory user in one of the sites or an entry in the
        // caller's buddy list.
        Disj p = new Disj();
        p.add( new UserRefsDisj() );
        p.add( new BuddyNamesFileRef() );
        rs.add( new Rule( "UserName", p, true ) );
    }

    protected void makeGroupRule()
    {
        rs.add( new Rule( "GroupName", new GroupRefsDisj(), true ) );
    }

    protected void makeLocationRule()
    {
        rs.add( new Rule( "LocationName", new LocationRefsDisj(), true ) );
    }

    protected void makeAddressRule()
    {
        rs.add( new Rule( "AddressName", new AddressRefsDisj(), true ) );
    }

    /**
     * Top level of the user rule, with one alternative per site, each a weighted
     * UserRefsForSiteDisj.
     */
    private class UserRefsDisj extends AbstractDisj
    {
        private UserRefsPhraseSet ps = new UserRefsPhraseSet();

        class UserRefsPhraseSet extends AbstractPhraseSet
        {
            private UserRefsForSiteDisj p;
            /**
             * Total member count over all of ssSites, used as the denominator of every site
             * weight.
             */
            private int cAllSiteMembers;

            public UserRefsPhraseSet()
            {
                p = new UserRefsForSiteDisj();
            }

            @Override
            public int getCountPhrases()
            {
                return ssSites.size();
            }

            @Override
            public Phrase elementAt( int i )
            {
                // Recomputed on every call, so for three sites with 10, 30 and 80 members each
                // index sees 120 here.
                cAllSiteMembers = gm.getCountDeptAndNoDeptMembersForSites( ssSites );
                // Reuses the single UserRefsForSiteDisj p, overwriting its site and weight.
                p.setSite( ssSites.elementAt( i ), cAllSiteMembers );
                return p;
            }
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }
    }

    /**
     * One site's users split into partitions, weighted by the site's share of all members.
     */
    private class UserRefsForSiteDisj extends AbstractDisj
    {
        private UserRefsForSitePhraseSet ps = new UserRefsForSitePhraseSet();
        private double dWeight;

        class UserRefsForSitePhraseSet extends AbstractPhraseSet
        {
            private UserNamesFileRef p;
            private String sSite;
            private int cSiteMembers;

            public UserRefsForSitePhraseSet()
            {
                p = new UserNamesFileRef();
            }

            public void init( String sSite, int cSiteMembers )
            {
                this.sSite = sSite;
                this.cSiteMembers = cSiteMembers;
            }

            @Override
            public int getCountPhrases()
            {
                // One alternative per user partition of the site, so a site with no partitions
                // contributes none.
                return gm.getCountUserPartitions( sSite );
            }

            @Override
            public Phrase elementAt( int i )
            {
                p.init( sSite, i, cSiteMembers );
                return p;
            }
        }

        private void setSite( String sSite, int cAllSiteMembers )
        {
            int cSiteMembers = gm.getCountDeptAndNoDeptMembersForSite( sSite );
            // With the sites above, the 30-member site passes 30 and 120 to roundProb, so larger
            // sites weigh more within the user rule.
            dWeight = roundProb( cSiteMembers, cAllSiteMembers );
            // The site total is kept so that each partition reference can weigh itself against it.
            ps.init( sSite, cSiteMembers );
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }

        @Override
        public double getWeight()
        {
            return dWeight;
        }
    }

    /**
     * Import of one partition's user-names grammar, weighted by that partition's members relative
     * to its site.
     */
    private class UserNamesFileRef extends EntityNamesImportRef
    {
        private String sSite;
        private int iPartition;
        private double dWeight;

        public void init( String sSite, int iPartition, int cSiteMembers )
        {
            this.sSite = sSite;
            this.iPartition = iPartition;
            // For example, partition 0 holding 12 of the site's 30 members passes 12 and 30 to
            // roundProb.
            dWeight = roundProb( gm.getCountDeptAndNoDeptMembersForPartition( sSite, iPartition ), cSiteMembers );
        }

        @Override
        public Grammar getGrammar()
        {
            // With several speech packs the partition grammar is built for sLang; otherwise the
            // plain per-partition grammar is used.
            if (bMultiSpeechPacks)
            {
                return new UserNamesLangGrammar( iPartition, sSite, sLang );
            }
            return new UserNamesGrammar( iPartition, sSite );
        }

        @Override
        protected String getRuleName()
        {
            // Every partition import uses this same rule name; only the imported grammar differs.
            return "SpelledUserName";
        }

        @Override
        public double getWeight()
        {
            return dWeight;
        }
    }

    /**
     * The caller's personal buddy list, the second alternative beside the site users.
     */
    private class BuddyNamesFileRef extends EntityNamesImportRef
    {
        @Override
        protected Grammar getGrammar()
        {
            return u != null ? new BuddyNamesGrammar( u.getSiteName() ) : null;
        }

        @Override
        protected String getRuleName()
        {
            // The rule name is built from the user's name plus the _sp suffix, so it reads u
            // directly, unlike getGrammar.
            return makePersonalRuleName( u.getName() ) + "_sp";
        }

        @Override
        public boolean isEnabled()
        {
            // Enabled only for a known user whose buddy set has at least one entry, and only with
            // spelled names, as the buddy grammar writes its spelled rule only then.
            return (u != null && u.getUserBuddySet().size() > 0 && isSpelledNames());
        }
    }

    /**
     * Group rule with one GroupRefsForSiteDisj per site; no getWeight is overridden here, so the
     * AbstractDisj default applies.
     */
    private class GroupRefsDisj extends AbstractDisj
    {
        private GroupRefsPhraseSet ps = new GroupRefsPhraseSet();

        class GroupRefsPhraseSet extends AbstractPhraseSet
        {
            private GroupRefsForSiteDisj p;

            public GroupRefsPhraseSet()
            {
                p = new GroupRefsForSiteDisj();
            }

            @Override
            public int getCountPhrases()
            {
                return ssSites.size();
            }

            @Override
            public Phrase elementAt( int i )
            {
                // Reconfigures the one shared per-site disjunction instead of creating one per
                // site.
                p.setSite( ssSites.elementAt( i ) );
                return p;
            }
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }
    }

    private class GroupRefsForSiteDisj extends AbstractDisj
    {
        private GroupRefsForSitePhraseSet ps = new GroupRefsForSitePhraseSet();

        class GroupRefsForSitePhraseSet extends AbstractPhraseSet
        {
            private GroupNamesFileRef p;
            private String sSite;

            public GroupRefsForSitePhraseSet()
            {
                p = new GroupNamesFileRef();
            }

            public void init( String sSite )
            {
                this.sSite = sSite;
            }

            @Override
            public int getCountPhrases()
            {
                // The site's group partition count comes from GroupMan, giving one import per
                // partition.
                return gm.getCountPartitions( sSite );
            }

            @Override
            public Phrase elementAt( int i )
            {
                p.init( sSite, i );
                return p;
            }
        }

        private void setSite( String sSite )
        {
            ps.init( sSite );
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }
    }

    /**
     * Import of one group partition's names grammar, with the grammar chosen by speech-pack mode
     * as for users.
     */
    private class GroupNamesFileRef extends EntityNamesImportRef
    {
        private String sSite;
        private int iPartition;

        public void init( String sSite, int iPartition )
        {
            this.sSite = sSite;
            this.iPartition = iPartition;
        }

        @Override
        public Grammar getGrammar()
        {
            if (bMultiSpeechPacks)
            {
                return new GroupNamesLangGrammar( iPartition, sSite, sLang );
            }
            return new GroupNamesGrammar( iPartition, sSite );
        }

        @Override
        protected String getRuleName()
        {
            return "SpelledGroupName";
        }
    }

    /**
     * Locations are not partitioned, so each site maps straight to one location grammar import.
     */
    private class LocationRefsDisj extends AbstractDisj
    {
        private LocationRefsPhraseSet ps = new LocationRefsPhraseSet();

        class LocationRefsPhraseSet extends AbstractPhraseSet
        {
            private LocationNamesFileRef p;

            public LocationRefsPhraseSet()
            {
                p = new LocationNamesFileRef();
            }

            @Override
            public int getCountPhrases()
            {
                return ssSites.size();
            }

            @Override
            public Phrase elementAt( int i )
            {
                p.init( ssSites.elementAt( i ) );
                return p;
            }
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }
    }

    private class LocationNamesFileRef extends EntityNamesImportRef
    {
        private String sSite;

        public void init( String sSite )
        {
            this.sSite = sSite;
        }

        @Override
        protected Grammar getGrammar()
        {
            // There is no language-specific location grammar, so speech-pack mode is not
            // consulted.
            return new LocationNamesGrammar( sSite );
        }

        @Override
        protected String getRuleName()
        {
            return "SpelledLocationName";
        }
    }

    /**
     * Address rule over sites and then address partitions, which are counted by the user manager
     * rather than GroupMan.
     */
    private class AddressRefsDisj extends AbstractDisj
    {
        private AddressRefsPhraseSet ps = new AddressRefsPhraseSet();

        class AddressRefsPhraseSet extends AbstractPhraseSet
        {
            private AddressRefsForSiteDisj p;

            public AddressRefsPhraseSet()
            {
                p = new AddressRefsForSiteDisj();
            }

            @Override
            public int getCountPhrases()
            {
                return ssSites.size();
            }

            @Override
            public Phrase elementAt( int i )
            {
                p.setSite( ssSites.elementAt( i ) );
                return p;
            }
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }
    }

    private class AddressRefsForSiteDisj extends AbstractDisj
    {
        private AddressRefsForSitePhraseSet ps = new AddressRefsForSitePhraseSet();

        class AddressRefsForSitePhraseSet extends AbstractPhraseSet
        {
            private AddressNamesFileRef p;
            private String sSite;

            public AddressRefsForSitePhraseSet()
            {
                p = new AddressNamesFileRef();
            }

            public void init( String sSite )
            {
                this.sSite = sSite;
            }

            @Override
            public int getCountPhrases()
            {
                return s.getUserMan().getCountAddressPartitions( sSite );
            }

            @Override
            public Phrase elementAt( int i )
            {
                p.init( sSite, i );
                return p;
            }
        }

        private void setSite( String sSite )
        {
            ps.init( sSite );
        }

        @Override
        AbstractPhraseSet getPhraseSet()
        {
            return ps;
        }
    }

    private class AddressNamesFileRef extends EntityNamesImportRef
    {
        private String sSite;
        private int iPartition;

        public void init( String sSite, int iPartition )
        {
            this.sSite = sSite;
            this.iPartition = iPartition;
        }

        @Override
        protected Grammar getGrammar()
        {
            // As with locations, the address grammar ignores speech-pack mode.
            return new AddressNamesGrammar( iPartition, sSite );
        }

        @Override
        protected String getRuleName()
        {
            return "SpelledAddressName";
        }
    }

    /**
     * Shared base of the import references; binding registers whatever grammar the subclass
     * builds.
     */
    private abstract class EntityNamesImportRef extends ImportRef
    {
        @Override
        public void addBinding()
        {
            // getGrammar builds a new Grammar on each call, for the partitioned subclasses from
            // the site and partition set by their latest init.
            addImportBinding( getGrammar() );
        }
    }
}
