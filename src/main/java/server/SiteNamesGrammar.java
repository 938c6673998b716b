package server;

/** Preloaded grammar of all site names in the system */
public class SiteNamesGrammar extends EntityNamesGrammar {


    private SiteSet ss;

    /** Constructor; collects the sites and builds the rule set */
    public SiteNamesGrammar() {
        super("sitenames");
        // Sites follow the order of the name-info cache, and one site may appear more than once.
        this.ss = getSites();
        makeRuleSet();
    }


    public String getRoot() {
        return "SiteName";
    }


    /** Get site objects for sites; may contain duplicates */
    private SiteSet getSites() {
        SiteMan sm = s.getSiteMan();
        NameInfoSet nis = s.getNameInfoMan().getCache().getSiteNameInfo();
        SiteSet ss = new SiteSet();
        for (int i = 0; i < nis.size(); i++)
            ss.addMulti(sm.getSite(nis.elementAt(i).getName()));
        return ss;
    }


    private void makeRuleSet() {
        rs.add(new DynamicGrammar.Rule("SiteName", new SiteNames(), true));
        rs.add(new DynamicGrammar.Rule("SpokenSiteName",
                new SpokenSiteNames(), true));
        if (isSpelledNames())
            rs.add(new DynamicGrammar.Rule("SpelledSiteName",
                    new SpelledSiteNames(), true));
    }

    /** The Site Name subgrammar for the SiteNames grammar */
    private class SiteNames extends Phrase {
        public void write(SRGSWriter w) {
            w.startOneOf(true);
            if (isSpelledNames()) {
                // Weights split between spoken and spelled. Example: with getProbSpelling 0.2,
                // spoken gets 0.8 and spelled 0.2.
                w.writeRuleRefItem("#SpokenSiteName",
                        1.0 - getProbSpelling(), "");
                w.writeRuleRefItem("#SpelledSiteName",
                        getProbSpelling(), "");
            }
            else
                w.writeRuleRefItem("#SpokenSiteName"); // full weights
            w.endOneOf();
            w.writeTag("out = rules.latest();"); // top-level needs tag target
        }
    }


    /** The Spoken Site Name subgrammar for the SiteNames grammar */
    private class SpokenSiteNames extends Phrase {
        public void write(SRGSWriter w) {
            PreparedNameWriter pw = new PreparedNameWriter(w);
            w.startOneOf(true);
            for (int i = 0; i < ss.size(); i++) {
                Site sit = ss.elementAt(i);
                StringSet ssNames = sit.getSpokenNames();
                // Each site needs at least one spoken name, because c of 0 still reaches
                // elementAt(0).
                int c = ssNames.size();
                w.startItem(false);
                // Several names form an inner one-of, so any of them yields the same tag.
                if (c > 1) {  // if more than one name for the site
                    w.startOneOf(false);
                    for (int j = 0; j < c; j++) {
                        w.startItem(false);
                        pw.write(prepareSpokenName(ssNames.elementAt(j)));
                        w.endItem();
                    }
                    w.endOneOf();
                }
                else
                    pw.write(prepareSpokenName(ssNames.elementAt(0)));
                // The tag outputs the internal site name, not the spoken name, so callers get a
                // key for SiteMan.getSite.
                w.writeTag("out = \"" + sit.getName() + "\";");
                w.endItem();
            }
            w.endOneOf();
        }
    }


    /** The Spelled Site Name subgrammar for the SiteNames grammar */
    private class SpelledSiteNames extends Phrase {
        public void write(SRGSWriter w) {
            PreparedNameWriter pw = new PreparedNameWriter(w);
            w.startOneOf(true);
            for (int i = 0; i < ss.size(); i++) {
                Site sit = ss.elementAt(i);
                StringSet ssNames = sit.getSpelledNames();
                int c = ssNames.size();
                w.startItem(false);
                if (c > 1) {  // if more than one name for the site
                    w.startOneOf(false);
                    for (int j = 0; j < c; j++) {
                        w.startItem(false);
                        pw.write(prepareSpelledName(ssNames.elementAt(j)));
                        w.endItem();
                    }
                    w.endOneOf();
                }
                else
                    pw.write(prepareSpelledName(ssNames.elementAt(0)));
                w.writeTag("out = \"" + sit.getName() + "\";");
                w.endItem();
            }
            w.endOneOf();
        }
    }
}
