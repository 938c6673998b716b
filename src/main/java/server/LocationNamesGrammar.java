package server;

/**
 * This class is responsible for maintaining the grammar of location 
 * names from which speech recognizer determines the spoken text.
 * A separate grammar is maintained for each site name.
 */
public class LocationNamesGrammar extends EntityNamesGrammar
{
    private String sSiteName;
    private LocationSet ls;

    /**
     * Creates a location names grammar for a specified site.
     *
     * @param sSiteName The site name. A blank site specifies all locations.
     */
    public LocationNamesGrammar(String sSiteName)
    {
        // The name includes the site, so each site gets its own grammar. A blank site gives
        // "locationnames-".
        super("locationnames-" + sSiteName);

        this.sSiteName = sSiteName;
        // The location set is taken once here. Later changes are not seen by this instance.
        ls = getLocations();
        makeRuleSet();
    }

    /**
     * Gets the name of the root rule.
     *
     * @return "LocationName"
     */
    public String getRoot() { return "LocationName"; }
    
    // Gets all locations at the site from the name info cache.
    //
    private LocationSet getLocations() {
        LocationMan lm = s.getLocationMan();
        NameInfoSet nis = s.getNameInfoMan().getCache().
            getLocationNameInfo(sSiteName);
        LocationSet ls = new LocationSet();
        for (int i = 0; i < nis.size(); i++)
            ls.addMulti(lm.getLocation(nis.elementAt(i).getName()));
        return ls;
    }
    
    // Builds the list of rules. With no locations, each rule is void.
    //
    private void makeRuleSet() {
        // Build LocationName as a set of spoken and spelled names.
        if (ls.size() > 0) {
            rs.add(new DynamicGrammar.Rule("LocationName", new LocationNames(), true));
            rs.add(new DynamicGrammar.Rule("SpokenLocationName", new SpokenLocationNames(),
                true));
            if (isSpelledNames()) {
                rs.add(new DynamicGrammar.Rule("SpelledLocationName", new
                    SpelledLocationNames(), true));
            }
        } else {
            rs.add(new DynamicGrammar.Rule("LocationName", new DynamicGrammar.VoidPhrase(), true));
            rs.add(new DynamicGrammar.Rule("SpokenLocationName", new DynamicGrammar.VoidPhrase(), true));
            rs.add(new DynamicGrammar.Rule("SpelledLocationName", new DynamicGrammar.VoidPhrase(), true));
        }
    }

    // Object to write LocationName
    private class LocationNames extends DynamicGrammar.Phrase
    {
        public void write(SRGSWriter w) {
            w.startOneOf(true);
            if (isSpelledNames()) {
                // The two weights sum to 1. A spelling probability of 0.2 gives spoken 0.8 and
                // spelled 0.2.
                w.writeRuleRefItem("#SpokenLocationName",
                    1.0 - getProbSpelling(), "");
                w.writeRuleRefItem("#SpelledLocationName", getProbSpelling(), "");
            } else {
                w.writeRuleRefItem("#SpokenLocationName");
            }
            w.endOneOf();
            // Passes up the result of whichever rule matched.
            w.writeTag("out = rules.latest();");
        }
    }
    
    // Object to write SpokenLocationName.
    private class SpokenLocationNames extends DynamicGrammar.Phrase
    {
        public void write(SRGSWriter w) {
            PreparedNameWriter pw = new PreparedNameWriter(w);
            w.startOneOf(true);
            for (int i = 0; i < ls.size(); i++) {
                Location l = ls.elementAt(i);
                StringSet ssNames = l.getSpokenNames();
                int c = ssNames.size();
                w.startItem(false);
                // Several names become a nested one-of, and a single name is written directly.
                // Each location needs at least one spoken name, or elementAt(0) has nothing to
                // return.
                if (c > 1) {
                    w.startOneOf(false);
                    for (int j = 0; j < c; j++) {
                        w.startItem(false);
                        pw.write(prepareSpokenName(ssNames.elementAt(j)));
                        w.endItem();
                    }
                    w.endOneOf();
                } else {
                    pw.write(prepareSpokenName(ssNames.elementAt(0)));
                }
                // Every alternative returns the location's internal name, not the spoken text.
                w.writeTag("out = \"" + l.getName() + "\";");
                w.endItem();
            }
            w.endOneOf();
        }
    }
    
    // Object to write SpelledLocationName.
    private class SpelledLocationNames extends DynamicGrammar.Phrase
    {
        public void write(SRGSWriter w) {
            PreparedNameWriter pw = new PreparedNameWriter(w);
            w.startOneOf(true);
            for (int i = 0; i < ls.size(); i++) {
                Location l = ls.elementAt(i);
                StringSet ssNames = l.getSpelledNames();
                int c = ssNames.size();
                w.startItem(false);
                // Same shape as the spoken rule. Each location needs at least one spelled name.
                if (c > 1) {
                    w.startOneOf(false);
                    for (int j = 0; j < c; j++) {
                        w.startItem(false);
                        pw.write(prepareSpelledName(ssNames.elementAt(j)));
                        w.endItem();
                    }
                    w.endOneOf();
                } else {
                    pw.write(prepareSpelledName(ssNames.elementAt(0)));
                }
                w.writeTag("out = \"" + l.getName() + "\";");
                w.endItem();
            }
            w.endOneOf();
        }
    }
}
